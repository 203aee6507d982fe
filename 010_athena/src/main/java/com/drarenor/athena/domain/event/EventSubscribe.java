/*
 * A subscription of a process to an event: the tenant and application, the dispatch mode and async
 * flag, the processor type and settings, the trigger, and who edited and modified it. Unlike the
 * other Mongo classes here it carries no @Document, so Spring Data's default collection naming
 * applies.
 */
package com.drarenor.athena.domain.event;

import com.drarenor.athena.mongodb.MongoBaseDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;

@Data
@EqualsAndHashCode(callSuper = false)
public class EventSubscribe extends MongoBaseDto {
    private String adpTenantId;
    private String application;
    private String bizCode;
    private Boolean dispatchAsync;
    private String dispatchType;
    private String editBy;
    private String eventId;
    private String modifyBy;
    /**
     * Maps to the Mongo document id; equals and hashCode skip MongoBaseDto's fields.
     */
    @Id
    private String objectId;
    private String processId;
    private String processName;
    private Integer processType;
    private ProcessorConfig processorConfig;
    private String processorType;
    private String source;
    private String subscribeProd;
    private String subscribeType;
    private String triggerType;
}
