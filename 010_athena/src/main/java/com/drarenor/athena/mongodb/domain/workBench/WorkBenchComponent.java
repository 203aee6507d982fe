package com.drarenor.athena.mongodb.domain.workBench;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 组件基本信息
 */
@Data
@Document(collection = "wb_component")
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Accessors(chain = true)
public class WorkBenchComponent extends WorkBenchBaseObject{

    /**
     * ID
     */
    @Id
    private String id;
    /**
     * 组件名称
     */
    private String name;
    /**
     * 应用
     */
    private String application;
    /**
     * 租户 ID
     */
    private String tenantId;
    /**
     * 图标
     */
    private String icon;
    /**
     * 描述
     */
    private String remark;
    /**
     * 客户端类型
     */
    private String clientType;
    /**
     * 组件分类
     */
    private Integer category;
    /**
     * 组件子类
     */
    private Integer subCategory;
    /**
     * 内容属性
     */
    private Map<String,Object> contentConfig;
    /**
     * 展示方式
     */
    private Integer showType;
    /**
     * 发布
     */
    private Boolean publishFlag;
    /**
     * 多语言
     */
    private Map<String, MultiLanguageDTO<String>> lang;

}
