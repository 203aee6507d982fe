/*
 * Lists the node types a process can hold. Each constant carries the camel-case string returned by
 * getNodeType, e.g. MANUAL_APPROVE gives manualApprove.
 */
package com.drarenor.athena.constant;

/**
 * Node types of a process.
 */
public enum ProcessNodeTypeEnum {
    START_PROJECT("startProject"),
    MANUAL_APPROVE("manualApprove"),
    MANUAL_EXECUTION("manualExecution"),
    CONDITION_BRANCH("conditionBranch"),
    PARALLEL_GATEWAY_CONDITION_BRANCH("parallelGatewayConditionBranch"),
    MSG_SEND("msgSend"),
    WAIT("wait");

    private final String nodeType;

    ProcessNodeTypeEnum(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getNodeType() {
        return nodeType;
    }
}
