/*
 * Immutable holder of the three parts of a parsed transaction id, set once by the constructor and
 * read back through getters; TransactionIdUtils.parseTransactionId builds it.
 */
package com.navercorp.pinpoint.common.util;

/**
 * The parts of a transaction id "agentId^agentStartTime^transactionSequence".
 */
public class TransactionId {

    /**
     * Text before the first delimiter; parseTransactionId never leaves it empty.
     */
    private final String agentId;
    private final long agentStartTime;
    private final long transactionSequence;

    public TransactionId(String agentId, long agentStartTime, long transactionSequence) {
        this.agentId = agentId;
        this.agentStartTime = agentStartTime;
        this.transactionSequence = transactionSequence;
    }

    public String getAgentId() {
        return agentId;
    }

    public long getAgentStartTime() {
        return agentStartTime;
    }

    public long getTransactionSequence() {
        return transactionSequence;
    }
}
