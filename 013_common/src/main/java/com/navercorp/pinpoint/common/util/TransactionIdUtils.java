/*
 * Splits a transaction id on the caret delimiter into a TransactionId, checking that there are
 * exactly three parts before it parses the two numeric ones.
 */
package com.navercorp.pinpoint.common.util;

public final class TransactionIdUtils {

    public static final String TRANSACTION_ID_DELIMITER = "^";

    private TransactionIdUtils() {
    }

    /**
     * Parses "agentId^agentStartTime^transactionSequence".
     *
     * @throws IllegalArgumentException when the id has not three parts or a number part is not a
     *                                  number
     */
    public static TransactionId parseTransactionId(String transactionId) {
        if (transactionId == null) {
            throw new NullPointerException("transactionId");
        }
        int first = transactionId.indexOf(TRANSACTION_ID_DELIMITER);
        int second = first < 0 ? -1 : transactionId.indexOf(TRANSACTION_ID_DELIMITER, first + 1);
        // first <= 0 rejects both a missing delimiter and an empty agent id, and a third caret
        // rejects a fourth part: "a^1^2" passes, while "^1^2" and "a^1^2^3" throw.
        if (first <= 0 || second < 0 || transactionId.indexOf(TRANSACTION_ID_DELIMITER, second + 1) >= 0) {
            throw new IllegalArgumentException("transactionId is not agentId^agentStartTime^sequence: " + transactionId);
        }
        try {
            // An empty number part, as in "a^^2" or "a^1^", fails parseLong and is rethrown as
            // IllegalArgumentException; a sign is accepted, so "a^-1^2" parses.
            long agentStartTime = Long.parseLong(transactionId.substring(first + 1, second));
            long sequence = Long.parseLong(transactionId.substring(second + 1));
            return new TransactionId(transactionId.substring(0, first), agentStartTime, sequence);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("transactionId number part error: " + transactionId, e);
        }
    }
}
