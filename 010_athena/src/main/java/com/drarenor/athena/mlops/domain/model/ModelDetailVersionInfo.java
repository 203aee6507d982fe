package com.drarenor.athena.mlops.domain.model;

import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * <p>
 * 模型详情版本信息
 * </p>
 *
 */
@Data
@Document("aimlops_model_detail_version_info")
public class ModelDetailVersionInfo extends MongoBaseDto {
    /**
     * id
     */
    @Id
    private String id;

    /**
     * 环境
     */
    private String envId;

    /**
     * 模型详情id
     */
    private String modelDetailId;

    /**
     * 版本
     */
    private Integer version;

    /**
     * obs中存储标识
     */
    private String obsKey;

    /**
     * 模型存储文件上传路径
     */
    private String modelObsKey;

    /**
     * 模型存储文件下载地址
     */
    private String modelObsShareUrl;

    /**
     * 特征重要性
     */
    private List<Object> featureImportance;

    /**
     * 评估指标
     */
    private List<ModelEvaluate> evaluate;

    /**
     * 历史评估指标
     */
    private List<ModelEvaluate> historyEvaluate;

    /**
     * 预测结果保存地址
     */
    private String predictResultKey;

    /**
     * 预测结果下载地址
     */
    private String predictResultShareUrl;

    /**
     * 训练异常信息
     */
    private String trainError;

    /**
     * 租户id
     */
    private String tenantId;

    /**
     * 应用id
     */
    private String application;
    /**
     * 特征重要性报告上传路径
     */
    private String featureImportanceReportObjectKey;

    /**
     * 特征重要性报告下载地址
     */
    private String featureImportanceReportShareUrl;
    /**
     * 执行进度
     */
    private Integer trainProgress;
    /**
     * 优于上一版本
     */
    private Boolean betterVersion;
}
