/*
 * Pairs a transaction id with a span id as a value key. Two keys are equal when both parts match,
 * and hashCode combines the same two parts, so equal keys land in the same hash bucket.
 */
package com.navercorp.pinpoint.plugin.junit.model;

import java.util.Objects;

/**
 * The key of a span in JunitSpanDatum: transaction id and span id.
 */
public class IndexKey {
    private final String txId;
    private final long spanId;

    public IndexKey(String txId, long spanId) {
        this.txId = txId;
        this.spanId = spanId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IndexKey)) return false;
        IndexKey indexKey = (IndexKey) o;
        return spanId == indexKey.spanId && Objects.equals(txId, indexKey.txId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(txId, spanId);
    }
}
