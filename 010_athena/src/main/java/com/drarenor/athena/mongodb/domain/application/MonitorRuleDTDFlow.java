/*
 * One step of a monitor rule flow, pointing to the next step by code and type; setters chain.
 */
package com.drarenor.athena.mongodb.domain.application;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MonitorRuleDTDFlow {
    private String code;
    private String name;
    private String nextCode;
    private String nextType;
    private String type;
}
