package com.drarenor.athena.domain.modeldesign.model;

import com.drarenor.athena.mongodb.domain.action.ActionMetaData;

import lombok.Data;

/**
 * One model (modelCode of serviceCode) whose fields are asked for, answered in modelFieldInfoVo; with
 * isVariableStruct the action (actionId) is answered too.
 */
@Data
public class ModelFieldQuery {
    private String modelCode;
    private String serviceCode;
    private String variableCode;
    private Boolean isHasChildren;
    private Boolean isVariableStruct;
    private String actionId;
    private ModelFieldInfoVo modelFieldInfoVo;
    private ActionMetaData actionMetaData;
}
