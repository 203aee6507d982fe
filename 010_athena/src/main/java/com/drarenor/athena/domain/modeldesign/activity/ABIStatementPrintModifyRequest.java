/*
 * Carries a code and type with the action id and the parameter mappings passed to that action.
 */
package com.drarenor.athena.domain.modeldesign.activity;

import com.drarenor.athena.domain.pageview.ParamMapping;

import java.util.List;

import lombok.Data;

@Data
public class ABIStatementPrintModifyRequest {
    private String actionId;
    private List<ParamMapping> actionParams;
    private String code;
    private String type;
}
