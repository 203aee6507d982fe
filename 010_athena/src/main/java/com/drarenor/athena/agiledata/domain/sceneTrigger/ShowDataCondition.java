package com.drarenor.athena.agiledata.domain.sceneTrigger;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Class Name: ShowDataCondition
 * Description: 模板的showData的condition
 */
@Data
@Accessors(chain = true)
public class ShowDataCondition {
    /**
     * 唯一模板的唯一维度字段
     */
    private String[] fields;
    /**
     * 统计方式
     */
    private List<ShowDataConditionStatistic> statistics;
}
