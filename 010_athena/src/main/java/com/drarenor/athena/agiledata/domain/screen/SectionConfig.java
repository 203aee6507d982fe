/*
 * Maps one section's configuration to the MongoDB collection "agiledata_section_config", with
 * Lombok generating accessors, chained setters, a builder and both constructors. Sections nest
 * through subSections, so a configuration forms a tree of this one type. setPropertiesFrom copies
 * another section's settings onto this one while keeping its own identity and children.
 */
package com.drarenor.athena.agiledata.domain.screen;

import com.drarenor.athena.agiledata.domain.sceneTrigger.BaseFieldInfo;
import com.drarenor.athena.agiledata.domain.sceneTrigger.DefaultConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ShowConfig;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * With chain = true, each generated setter returns this, so calls such as setCode(a).setName(b)
 * can be chained.
 */
@Document(collection="agiledata_section_config")
@Data
@Accessors(chain = true)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SectionConfig extends MongoBaseDto {
    /**
     * Spring Data stores this field as the document's _id.
     */
    @Id
    private String objectId;

    /**
     * 配置ID
     */
    private String code;

    /**
     * 名称
     */
    private String name;

    /**
     * 应用ID
     */
    private String application;

    /**
     * 流程ID
     */
    private String flowCode;

    /**
     * 流程名称
     */
    private String flowName;

    /**
     * 备注
     */
    private String desc;

    /**
     * 多语言
     */
    private Map<String, MultiLanguageDTO> lang;

    /**
     * 默认参数集合
     */
    private List<BaseFieldInfo> defaultParam;

    /**
     * 数据集定义中配置的数据集信息
     */
    private DefaultConfig dataSetConfig;

    /**
     * 状态
     */
    private Integer status;

    /**
     * 展示配置
     */
    private ShowConfig showConfig;

    /**
     * 筛选条件
     */
    private List<FilterBasicConfig> filterConfigs;

    /**
     * 子组件区域的集合
     */
    private List<SectionConfig> subSections;


    /**
     * 复制除 objectId 与 subSections 之外的属性
     */
    public void setPropertiesFrom(SectionConfig other) {
        // A null argument throws NullPointerException here, before any field changes.
        this.code = other.getCode();
        this.name = other.getName();
        this.application = other.getApplication();
        this.flowCode = other.getFlowCode();
        this.flowName = other.getFlowName();
        this.desc = other.getDesc();
        // Only references are assigned, so lang, defaultParam, filterConfigs and the config
        // objects stay shared with other, and mutating one object's list or map shows in both.
        this.lang = other.getLang();
        this.defaultParam = other.getDefaultParam();
        this.dataSetConfig = other.getDataSetConfig();
        this.status = other.getStatus();
        this.showConfig = other.getShowConfig();
        // objectId and subSections are not touched, so this object keeps its identity and its own
        // children.
        this.filterConfigs = other.getFilterConfigs();
    }
}
