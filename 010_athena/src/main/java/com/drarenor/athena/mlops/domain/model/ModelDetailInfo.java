/*
 * Holds the stored state of one model version as a MongoDB document: a reference to its parent
 * model, its lifecycle status, its merge settings and results, training progress and errors, and
 * resource limits. It also keeps OBS object keys, each paired with a share URL, for charts, model
 * files, prediction results and feature-importance reports. Lombok @Data generates the getters,
 * setters, equals, hashCode and toString from these fields.
 */
package com.drarenor.athena.mlops.domain.model;

import com.drarenor.athena.mlops.domain.dataset.MergeConfig;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Spring Data MongoDB stores each instance in the aimlops_model_detail_info collection, with field
 * names used as document keys, so renaming a field changes the stored key and leaves that field
 * unfilled when older documents are read. A newly constructed instance starts with analyzedFeature
 * set to false, not null.
 */
@Document("aimlops_model_detail_info")
@Data
public class ModelDetailInfo extends MongoBaseDto {

    /**
     * Maps this field to the document's _id; when it is null on insert, Spring Data MongoDB
     * generates an ObjectId and writes its string form back here.
     */
    @Id
    private String id;

    /**
     * 模型ID
     */
    private String baseId;

    /**
     * 模型版本
     */
    private String version;

    /**
     * 合版配置
     */
    private MergeConfig mergeConfig;

    /**
     * 合版状态
     */
    private String mergeStatus;

    /**
     * 合版数量
     */
    private Integer nextSubVersion;

    /**
     * 合版异常详情
     */
    private String mergeErrorMsg;

    /**
     * 模型版本状态（创建中、调优中、开发中、结束开发、待上线、运行中、已停机）
     */
    private String status;

    /**
     * 部署节点
     */
    private String node;

    /**
     * 数据配置
     */
    private List<ModelDataConfig> dataConfig;

    /**
     * 按工序调优配置
     */
    private TimingHandleConfig timingHandleConfig;

    /**
     * 按工序开发配置
     */
    private TimingDevelopConfig timingDevelopConfig;

    /**
     * 特征重要度
     */
    private List<DictItem> featureImportant;

    /**
     * 模型效果图OBS存储路径
     */
    private String obsKey;

    /**
     * 模型效果图OBS分享租期路径
     */
    private String obsShareUrl;

    /**
     * 模型文件OBS存储路径
     */
    private String modelObsKey;

    /**
     * 模型文件OBS分享租期路径
     */
    private String modelObsShareUrl;

    /**
     * 模型评价
     */
    private List<ModelEvaluate> evaluate;

    /**
     * 预测结果文件OBS存储路径
     */
    private String predictResultKey;

    /**
     * 预测结果文件OBS分享租期路径
     */
    private String predictResultShareUrl;

    /**
     * 特征重要度报告文件OBS存储路径
     */
    private String featureImportanceReportObjectKey;

    /**
     * 特征重要度报告文件OBS分享租期路径
     */
    private String featureImportanceReportShareUrl;

    /**
     * 训练进度
     */
    private Integer trainProgress;

    /**
     * 训练过程中的异常信息
     */
    private String trainError;

    /**
     * 区分 mq rq
     */
    private String application;

    /**
     * 租户ID
     */
    private String tenantId;

    /**
     * 内存
     */
    private Integer memory;

    /**
     * CPU
     */
    private Integer cpu;

    /**
     * GPU(bool)
     */
    private String gpu;

    /**
     * 超时时间
     */
    private Integer timeout;

    /**
     * 预计完成时间
     */
    private String plannedCompletionTime;

    /**
     * 错误码
     */
    private String errorCode;

    /**
     * 错误详情（出现问题等级、问题描述）
     */
    private String errorDetail;

    /**
     * 错误的解决方案
     */
    private String errorSolution;

    /**
     * 解决方案详细解释
     */
    private String errorExplain;

    /**
     * 合版错误码
     */
    private String mergeErrorCode;

    /**
     * 合版错误详情
     */
    private String mergeErrorDetail;

    /**
     * 合版错误解决方案
     */
    private String mergeErrorSolution;

    /**
     * 合版解决方案详细解释
     */
    private String mergeErrorExplain;

    /**
     * 是否分析特征
     */
    private Boolean analyzedFeature = false;
}
