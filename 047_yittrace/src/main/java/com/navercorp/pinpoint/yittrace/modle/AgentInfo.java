/*
 * Read-only pair of an agent id and its start time; only the two-argument constructor sets them,
 * while the empty one leaves null and 0.
 */
package com.navercorp.pinpoint.yittrace.modle;

/**
 * The agent a command report comes from.
 */
public class AgentInfo {

    private String agentId;
    private long startTime;

    public AgentInfo() {
    }

    public AgentInfo(String agentId, long startTime) {
        this.agentId = agentId;
        this.startTime = startTime;
    }

    public String getAgentId() {
        return agentId;
    }

    public long getStartTime() {
        return startTime;
    }
}
