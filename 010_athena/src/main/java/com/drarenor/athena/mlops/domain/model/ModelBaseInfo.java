/*
 * Maps one model's base record to the aimlops_model_base_info MongoDB collection through Spring
 * Data, keyed by id; three deprecated fields stay mapped so stored documents keep them.
 */
package com.drarenor.athena.mlops.domain.model;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.mlops.domain.deploy.LearningConfig;
import com.drarenor.athena.mongodb.MongoBaseDto;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Lombok's generated equals and hashCode do not call MongoBaseDto's, so inherited fields do not
 * affect equality.
 */
@Data
@Document(collection = "aimlops_model_base_info")
public class ModelBaseInfo extends MongoBaseDto {

    /**
     * 主键id
     */
    @Id
    private String id;

    /**
     * 场景id
     */
    private String sceneId;

    /**
     * 模型名称
     */
    private String modelName;

    /**
     * 目录id
     */
    private String categoryDirectoryId;

    /**
     * 当前版本
     */
    private Integer currentVersion;

    /**
     * 版本前缀
     */
    private String versionPrefix;

    /**
     * 流水线id
     */
    @Deprecated
    private String cubeStudioPipelineId;

    /**
     * 任务id
     */
    @Deprecated
    private String cubeStudioTaskId;

    /**
     * 模型类型
     */
    private String type;

    /**
     * 自动训练配置
     */
    @Deprecated
    private LearningConfig learningConfig;

    /**
     * 服务来源
     */
    private String application;

    private String tenantId;

    private String testTenantId;

    /**
     * Held as a fastjson JSONObject, so its keys are not fixed by this class.
     */
    private JSONObject lang;

}
