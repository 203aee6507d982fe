package com.drarenor.athena.agiledata.domain.screen;

import com.drarenor.athena.agiledata.domain.sceneTrigger.BaseFieldInfo;
import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

/**
 * 筛选器基础配置
 */
@Data
public class FilterBasicConfig {

    /**
     * 筛选器编码
     */
    private String filterCode;

    /**
     * 流程编码
     */
    private String flowCode;

    /**
     * 流程名称
     */
    private String flowName;

    /**
     * 筛选器名称
     */
    private String filterName;

    /**
     * 【显示字段】（用于配置看板通用部件显示的筛选字段）
     */
    private BaseFieldInfo showField;

    /**
     * 【选项值对应的字段】
     */
    private BaseFieldInfo filterValue;

    /**
     * 筛选字段:筛选的查询字段
     */
    private BaseFieldInfo filterField;

    /**
     * 描述
     */
    private String description;

    /**
     * 筛选器的语言包
     */
    private Map<String, MultiLanguageDTO<String>> lang;
}
