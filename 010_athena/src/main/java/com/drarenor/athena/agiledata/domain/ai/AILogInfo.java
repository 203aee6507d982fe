/*
 * Maps one AI call log record to the agiledata_ai_log Mongo collection, holding token counts,
 * model details, caller identity, raw input and output text, and a generic data field for prompt
 * arguments.
 */
package com.drarenor.athena.agiledata.domain.ai;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Accessors(chain = true)
@Document(collection = "agiledata_ai_log")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AILogInfo<T> {
    /** 输入內容TokenCounts */
    private Integer inputTokenCount;
    /** 输出內容TokenCounts */
    private Integer outputTokenCount;
    /** 全部TokenCounts */
    private Integer totalTokenCount;
    /** 模型名称 */
    private String model;
    /** 模型版本 */
    private String modelVersion;
    /** 应用代码 */
    private String appCode;
    /** 租户ID */
    private String tenantId;
    /** 用户名 */
    private String userName;
    /** 日志类型 */
    private String type;
    /** 输入内容 */
    private String inputStr;
    /** 输出内容 */
    private String outputStr;
    /** 创建时间 */
    private Date createTime;
    /** 关联ID */
    private String relationId;

    /** ID */
    @Id
    private String id;
    /** Prompt入参 */
    private T data;
}
