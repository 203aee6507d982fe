/*
 * Lombok data holder for a trigger's basic information: status, function codes, trigger type and a
 * standard polling rule.
 */
package com.drarenor.athena.agiledata.domain.sceneTrigger;

import com.drarenor.athena.mongodb.domain.monitorRule.StandardPollingRule;

import java.util.List;

import lombok.Data;

@Data
public class BasicInfo {

    private Integer status;

    private List<String> functionCodes;

    private String triggerType;

    private StandardPollingRule standardPollingRule;


}
