package com.drarenor.athena.agiledata.domain.sceneTrigger;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 统计条件信息
 */
@Data
@Accessors(chain = true)
public class ShowDataConditionStatistic {

    /**
     * 统计的字段
     */
    private String[] statisticalFields;
    /**
     * 统计方法 ：合计、筛选满足XX条件的数据条数、计算百分比、分组统计[{变量：一名称，m=自由分组字段；n=自由分组聚合方法},...]
     */
    private String statisticalMethod;

    /**
     * 分组方式
     * 单层分组[“类型／变量一”],多层分组[“类型／变量一”+“类型／变量二”]
     */
    private String mode;

    private String type;
    /**
     * 截止位置
     */
    private String endPos;
    /**
     * 变量名称
     */
    private String title;
    /**
     * 语系
     */
    private Map<String,MultiLanguageDTO> lang;

    /**
     * Used only by the percentage method: holds the alias name for the computed value, as the note
     * at the end of the class describes.
     */
    private String newField;

    /**
     * Calculation formula for the percentage method. Setters return this, so calls can be chained.
     */
    private String percent;

    /**
     * [合计] hbase|hive里面没有统计方法，
     * [筛选满足xx条件的数据总数] filter:筛选满足XX条件的数据总数
     * [计算百分比] newField:Alias名称; percent:计算公式。
     * [自由分组] 分组依据：1.单层分组 dataField, 2.多层分组 dataField+dataField
     *
     */
}
