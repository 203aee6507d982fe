/*
 * Directed edge from fromId to toId in a process graph, which may carry a condition expression
 * with its variable map.
 */
package com.drarenor.athena.mongodb.domain.process;

import java.util.Map;

import lombok.Data;

@Data
public class ProcessConfigLink {
    private String conditionExpression;
    private String conditionType;
    private Map<String,String> conditionVariableMap;
    private String fromId;
    private String id;
    private String sort;
    private String toId;
}
