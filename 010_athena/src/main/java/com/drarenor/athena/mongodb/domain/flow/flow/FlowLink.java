/*
 * Edge of a flow, holding from, to and a condition as strings.
 */
package com.drarenor.athena.mongodb.domain.flow.flow;

import lombok.Data;

@Data
public class FlowLink {
    private String condition;
    private String from;
    private String to;
}
