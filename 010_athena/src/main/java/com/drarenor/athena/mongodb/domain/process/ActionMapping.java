/*
 * Mutable Lombok data holder that pairs an expression with an action type, its config and flags.
 */
package com.drarenor.athena.mongodb.domain.process;

import lombok.Data;

@Data
public class ActionMapping {
    private String expression;
    private String actionType;
    private String adpType;
    private ActionConfig actionCfg;
    private String exceptionPolicy;
    private Boolean expand;
}
