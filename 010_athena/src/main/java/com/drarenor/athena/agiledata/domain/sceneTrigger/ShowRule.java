/*
 * Describes a visualization rule layered on the inherited base field data.
 */
package com.drarenor.athena.agiledata.domain.sceneTrigger;

import java.util.List;

import lombok.Data;

/**
 * Lombok's generated equals and hashCode compare only the fields declared here, not the inherited
 * ones.
 */
@Data
public class ShowRule extends BaseFieldInfo {
    /**
     * 可视化规则
     */
    private String rule;

    /**
     * 适用图表
     */
    private String applicableGraph;

    /**
     * 展示样式
     */
    private String showStyle;

    /**
     * 数据字段
     */
    private List<BaseFieldInfo> dataFields;
}
