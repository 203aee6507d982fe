/*
 * Plain data holder for timing data handling settings: data cropping, step count and unit,
 * grouping fields, clustering choice and parameters, and sliding and prediction windows.
 */
package com.drarenor.athena.mlops.domain.model;

import java.util.List;

import lombok.Data;

@Data
public class TimingHandleConfig {
    /**
     * 切割数据
     */
    private String dataCrop;

    /**
     * 间隔期数
     */
    private Integer dateStep;

    /**
     * 期数单位
     */
    private String dateUnit;

    /**
     * 分组维度
     */
    private List<String> groupBy;

    /**
     * 数据分群
     */
    private String cluster;

    /**
     * 分群方式
     */
    private String clusterMethod;

    /**
     * 分群技术参数
     */
    private ClusterDimension clusterDimension;

    /**
     * 滑动窗口
     */
    private Integer slideWindow;

    /**
     * 预测窗口
     */
    private Integer predictWindow;
}
