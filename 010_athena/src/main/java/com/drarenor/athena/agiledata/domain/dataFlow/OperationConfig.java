/*
 * Flat Lombok data holder for one operation's settings, with field groups for join, select, sql,
 * sort, filter, distinct, group sorting, serial-number concatenation and accumulation presets.
 * nodeId, mappingId and configType are shared by all of them. Fields outside the group an
 * operation uses are never set by this class and stay null.
 */
package com.drarenor.athena.agiledata.domain.dataFlow;

import com.drarenor.athena.agiledata.domain.sceneTrigger.BaseFieldInfo;
import com.drarenor.athena.agiledata.domain.sceneTrigger.CalculateConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.FilterConditions;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SortConfig;
import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 功能配置
 */
@Data
public class OperationConfig {
    // join类型的配置参数
    private String action;
    private String joinType;
    private JoinFieldsInfo left;
    private JoinFieldsInfo right;

    // select类型的配置参数
    private FieldConfig fieldConfig;

    // sql类型的配置参数
    private List<CalculateConfig> calcField;
    /**
     * Declared as Integer rather than int, so an unset query count is null instead of zero.
     */
    private Integer queryNum;

    // sort类型的配置参数
    private List<SortConfig> sort;

    // filter类型的配置参数
    private FilterConditions filter;

    //公共配置参数 nodeId mappingId configType
    private String nodeId;
    private String mappingId;
    private String configType;

    //去重配置参数
    private List<BaseFieldInfo> distinctFields;
    //分组排序参数
    private GroupSorting groupSorting;
    //流水号拼接参数
    private NumberRange numberRange;
    //累加时预设值参数
    private AccSumConfig accSumConfig;

    // 新增函数需要的字段
    private String newField;
    private String name;
    private Map<String, MultiLanguageDTO> lang;
    private String defaultValueType;
    /**
     * These fields mirror NumberRange, but the default value's type is held in
     * defaultValueDataType and there is no data type for rangeCheckField.
     */
    private String defaultValueDataType;
    private String defaultValue;
    private String rangeCheckField;
    private List<NumberRangeRule> rule;
}
