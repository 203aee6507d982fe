/*
 * One node of a flow graph; graphData is kept as a string, and type and gateType are free text.
 */
package com.drarenor.athena.mongodb.domain.flow.flow;

import lombok.Data;

@Data
public class FlowNode {
    private String activityCode;
    private String dataKey;
    private String dataStateCode;
    private String gateType;
    private String graphData;
    private String id;
    private String type;
    private String name;
}
