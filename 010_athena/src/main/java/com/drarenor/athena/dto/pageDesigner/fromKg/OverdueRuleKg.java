/*
 * Holds one overdue rule's settings: process and message types, message text, delay, interval
 * between sends, how many sends, and free-form operations.
 */
package com.drarenor.athena.dto.pageDesigner.fromKg;

import com.drarenor.athena.runtime.neo4j.domain.DomainEntity;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class OverdueRuleKg extends DomainEntity {

    //流程类型
    private String processType;

    //消息类型
    private String messageType;

    //消息内容
    private String messageContent;

    //延时时间
    private Long delayTime;

    //间隔时间
    private Long sendInterval;

    //发送次数
    private Integer sendCount;

    /**
     * Each operation is an untyped key-value map; this class fixes no keys.
     */
    private List<Map<String, Object>> operations;
}
