/*
 * Maps each document of the MongoDB collection monitorRuleProductConfig to one object holding a
 * monitor rule's product parameter settings, with Lombok generating the accessors, equals,
 * hashCode and toString.
 */
package com.drarenor.athena.mongodb.knowledgegraphSystem.domain;

import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 规则产品参数设定表映射
 */
@Data
@Document(collection = "monitorRuleProductConfig")
public class MonitorRuleProductConfigSource extends MongoBaseDto {

    /**
     * Spring Data maps a field named id to the document's _id key.
     */
    private String id;

    /**
     * 规则id
     */
    private String monitorRuleId;

    /**
     * 规则参数设置
     */
    private Map<String, Object> settings;

    /**
     * EOC 规则名称
     */
    private String application;

    /**
     * 执行过监控动作的事项
     */
    private List<String> checkExecutingActionIds;

    /**
     * 产品名称（无实际意义）
     */
    private String productName;

    /**
     * (非必填)1.实体映射关系，未配置则为Athena内 entity to monitorItem ，2.实体为WhitelistEntity为白名单检测
     */
    private Object entityMapping;

    /**
     * (非必填)字段映射
     */
    private List<Object> fieldMappings;

    //产品方法参数
    private List<Object> actionParams;
    /**
     * Untyped Object members take whatever nested shape the stored document holds, with no schema
     * check on read.
     */
    private List<Object> defaultParams;
    private Object dynamicCondition;
    private List<Object> dynamicParams;
    private List<Object> staticParams;

    // 轮询
    /**
     * 是否采用轮询规则
     */
    private Boolean isPollingIds;

    // EOC告警层级
    /**
     * EOC告警层级
     */
    private String eocLevel;

    /**
     * 存储过程名
     */
    private String procedure_name;
    private List<Object> procedure_input;

    /**
     * 事项是否被过滤
     */
    private Boolean is_deduplication;

    /**
     * Untyped, like the parameter lists above.
     */
    private Object bk_info;
}
