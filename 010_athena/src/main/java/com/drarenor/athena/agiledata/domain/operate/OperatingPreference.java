/*
 * Holds one user's operating preferences for an application as a MongoDB document: a default tab,
 * an auto-refresh switch, the selected schema field parameters and several consistency-check
 * switches. Lombok generates the accessors, a builder and both constructors, so the class carries
 * no hand-written logic.
 */
package com.drarenor.athena.agiledata.domain.operate;

import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored in the agiledata_operate_preference collection, with objectId mapped to the document's
 * _id key. Setters are chained and return this. The switches are Boolean wrappers, so an unset
 * switch stays null rather than false.
 */
@Document(collection = "agiledata_operate_preference")
@Data
@Builder
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class OperatingPreference extends MongoBaseDto {
    /**
     * 主键id
     */
    @Id
    private String objectId;
    /**
     * 用户id
     */
    private String userId;
    /**
     * 基础应用代号
     */
    private String code;
    /**
     * 应用类型
     */
    private String application;
    /**
     * 默认tab
     */
    private String defaultTab;
    /**
     * 作业项自动刷新开关
     */
    private Boolean autoUpdate;
    /**
     * 全量选择的字段参数
     */
    private List<SchemaParam> schemaParams;
    /**
     * 引数一致性校验开关
     */
    private Boolean paramCheck;
    /**
     * 企业级脚本字段一致性校验开关
     */
    private Boolean companyFieldCheck;
    /**
     * 情境级脚本字段一致性校验开关
     */
    private Boolean sceneFieldCheck;

    /**
     * 拉取型节点自动生成的方式
     */
    private Boolean pullingNodeInherit;
}
