package com.drarenor.athena.mlops.domain.deploy;

import com.drarenor.athena.mongodb.MongoBaseDto;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 模型部署日志
 */
@Data
@Document(value = "aimlops_model_deploy_log")
public class ModelDeployLog extends MongoBaseDto {
    /**
     * 主键id
     */
    @Id
    private String id;

    /**
     * 服务id
     */
    private String serviceId;

    /**
     * 环境标识
     */
    private String env;

    /**
     * 模型基本信息id
     */
    private String baseId;

    /**
     * 模型详情id
     */
    private String modelDetailId;

    /**
     * 版本号
     */
    private String version;

    /**
     * 继续学习标识
     */
    private Boolean keepLearning;

    /**
     * 是否支持继续学习
     */
    private Boolean supportLearning;

    /**
     * 自动训练配置
     */
    private LearningConfig learningConfig;

    /**
     * 服务来源
     */
    private String application;

    /**
     * 租户id
     */
    private String tenantId;
}
