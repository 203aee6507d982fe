/*
 * Response payload that gathers what is shown about one model training instance: version and run
 * status, merge status, error fields, evaluation results, feature importance, a dataset preview,
 * data and timing configuration, and resource limits. It holds data only and has no logic of its
 * own.
 */
package com.drarenor.athena.mlops.dto.model.resp;

import com.drarenor.athena.mlops.domain.model.ModelDataConfig;
import com.drarenor.athena.mlops.domain.model.ModelEvaluate;
import com.drarenor.athena.mlops.domain.model.TimingDevelopConfig;
import com.drarenor.athena.mlops.domain.model.TimingHandleConfig;

import java.util.List;

import lombok.Data;

@Data
public class ModelDetailInfoRespDTO {
    /**
     * 训练实例
     */
    private String modelDetailId;
    /**
     * 模型版本
     */
    private String modelVersion;
    /**
     * 模型状态
     */
    private String status;
    /**
     * 多节点id
     */
    private String node;
    /**
     * 合并状态
     */
    private String mergeStatus;
    /**
     * 错误信息
     */
    private String errorMsg;
    /**
     * 合并错误信息
     */
    private String mergeErrorMsg;
    /**
     * 评估结果
     */
    private List<ModelEvaluate> evaluate;
    /**
     * 特征重要性信息
     */
    private FeatureImportantDTO featureImportant;
    /**
     * 特征重要性信息分享链接
     */
    private String featureImportantInfoShareUrl;
    /**
     * 当前模型训练进度
     */
    private Integer trainProgress;
    /**
     * 预览数据集
     */
    private PreviewDataDTO dataset;
    /**
     * 模型训练配置
     */
    private List<ModelDataConfig> dataConfig;
    /**
     * 定时任务数据获取配置
     */
    private TimingHandleConfig timingHandleConfig;
    /**
     * 定时任务开发配置
     */
    private TimingDevelopConfig timingDevelopConfig;
    /**
     * 内存
     */
    private Integer memory;
    /**
     * cpu
     */
    private Integer cpu;
    /**
     * gpu
     */
    private String gpu;
    /**
     * 超时时间
     */
    private Integer timeout;

    /**
     * 错误代码
     */
    private String errorCode;

    /**
     * 错误类型
     */
    private String errorType;

    /**
     * 错误明细
     */
    private String errorDetail;

    /**
     * 错误解决方案
     */
    private String errorSolution;

    /**
     * 错误说明
     */
    private String errorExplain;
}
