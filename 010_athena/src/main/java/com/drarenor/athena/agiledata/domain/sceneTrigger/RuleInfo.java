package com.drarenor.athena.agiledata.domain.sceneTrigger;

import java.util.List;

import lombok.Data;

/**
 * Class Name: RuleInfo
 * Description: 规则信息
 */
@Data
public class RuleInfo {
    /**
     * 实体id
     */
    private String applyToField;
    /**
     * 操作枚举
     * type in ("EQUALS", "UNEQUALS", "EQUAL_OR_GREATER_THAN", "EQUAL_OR_LESS_THAN", "GREATER_THAN", "LESS_THAN", "IN", "BETWEEN", "CURRENT_MONTH", "SPECIFIC", "MATCH", "IS_EMPTY", "NOT_EMPTY")
     */
    private String type;
    /**
     * 经营指标规则判断, 枚举
     * enum: INCREASE（上涨）, DOWNRISE（下跌）, UNCHANGE（持平）,ABNORMAL（异常）
     */
    private String direction;
    /**
     * 规则定义,范围区间
     */
    private List<AreaDefine> areaDefine;

    /**
     * Kept as an unparsed string; this class checks no format, so any layout parsing must happen
     * where the value is read.
     */
    private String fieldsLayout;
}
