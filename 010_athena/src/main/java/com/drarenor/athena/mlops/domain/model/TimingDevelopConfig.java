/*
 * Plain data holder for timing model development settings: fields to preprocess, interval
 * features, the learning method name and hyperparameter entries.
 */
package com.drarenor.athena.mlops.domain.model;

import java.util.List;

import lombok.Data;

@Data
public class TimingDevelopConfig {
    /**
     * 待处理字段
     */
    private List<DictItem> manualPreprocess;

    /**
     * 间隔特征
     */
    private List<DictItem> featureEngineer;

    /**
     * 学习模型
     */
    private String method;

    /**
     * 超参数
     */
    private List<DictItem> superParamConfig;
}
