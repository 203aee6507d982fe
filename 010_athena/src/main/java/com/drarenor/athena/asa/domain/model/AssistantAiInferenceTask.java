package com.drarenor.athena.asa.domain.model;

import com.drarenor.athena.mongodb.domain.BaseObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One evaluation or inference task of a project's model. status is "doing" while it runs, then
 * the outcome; transmitMap carries values handed from one step of the task to the next.
 */
@Data
@Document(collection = "asa_model_inference_task")
public class AssistantAiInferenceTask extends BaseObject {

    @Id
    private String objectId;
    private String projectCode;        // 专案代号
    private String modelCode;          // 模型代号
    private String taskId;             // 远端任务id
    private String taskType;           // 任务类型
    private String modelType;          // 模型类型
    private String trainModelName;     // 训练模型名
    private String baseVersion;        // 基准版本
    private String trainVersion;       // 训练版本
    private String status;             // 任务状态
    private String msg;                // 错误信息
    private String tenantId;           // 租户id
    private Date startTime;            // 开始时间
    private Map<String, Object> transmitMap = new HashMap<>();
}
