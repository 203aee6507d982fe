/*
 * Stores one utterance-generation task as a MongoDB document in asa_model_utterances_task,
 * recording its intent, project, model, type, version and status fields. Lombok supplies the
 * accessors, builder and constructors, and no field has a default.
 */
package com.drarenor.athena.asa.domain.model;

import com.drarenor.athena.mongodb.domain.BaseObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "asa_model_utterances_task")
public class AssitantAiUtterancesNewTask extends BaseObject {

     /**
      * Maps to the MongoDB _id of the document.
      */
     @Id
     private String objectId;
     private String intent;             // 意图名称
     private String projectCode;        // 服务代号
     private String modelCode;          // 语料模型代号
    private String assessCode;          // 质检码
     private String taskId;             // 生成语料任务id
     /**
      * Kept as an Integer code; its meaning is set by the code that writes it.
      */
     private Integer corpusType;        // 语料类型(新增,rag,增强)
    private String modelType;           // 模型类型(内测,正式)
    private String generateType;        // 生成类型(手动emu,自动auto)
    private String baseVersion;         // 基准版本(for rag)
     private String originalVersion;    // 原始语料版本
     private String status;             // 任务状态
     private String msg;                // 错误信息
     private String tenantId;           // 租户id

}
