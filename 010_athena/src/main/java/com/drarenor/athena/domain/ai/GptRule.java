package com.drarenor.athena.domain.ai;

import lombok.Data;

/**
 * A field rule the AI proposed: its key (rule kind), when it fires, on which schema, the condition, parameter and message.
 */
@Data
public class GptRule {
    /** The field it belongs to: field id, or "table.fieldId" for a child table's field. */
    private String schema;
    private String key;
    private String triggerPoint;
    private Object targetSchema;
    private String condition;
    private String parameter;
    private String msg;
}
