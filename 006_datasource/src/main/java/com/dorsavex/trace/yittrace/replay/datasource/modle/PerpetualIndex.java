/*
 * Bean for an index entry, holding one nested Value with a status byte and a map of string tags.
 * Equality is value-based at both levels: two entries are equal when their Values are equal.
 * Values compare the status with == and the tags with Objects.equals, so two null tag maps count
 * as equal.
 */
package com.dorsavex.trace.yittrace.replay.datasource.modle;

import java.util.Map;
import java.util.Objects;

/**
 * Index entry of a stored node: its PerpetualDataStatus code and its user tags.
 */
public class PerpetualIndex {

    /**
     * May be null; equals and hashCode pass it through Objects, so a null value does not throw.
     */
    private Value value;

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    public static class Value {

        // PerpetualDataStatus code
        private byte status;

        private Map<String, String> tags;

        public byte getStatus() {
            return status;
        }

        public void setStatus(byte status) {
            this.status = status;
        }

        public Map<String, String> getTags() {
            return tags;
        }

        public void setTags(Map<String, String> tags) {
            this.tags = tags;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Value)) return false;
            Value value = (Value) o;
            // status is a primitive byte, so == compares the numbers directly.
            return getStatus() == value.getStatus() &&
                    Objects.equals(getTags(), value.getTags());
        }

        @Override
        public int hashCode() {
            // The hash boxes the status and combines it with the tags, using the same two fields
            // as equals so that equal Values hash alike.
            return Objects.hash(getStatus(), getTags());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PerpetualIndex)) return false;
        PerpetualIndex that = (PerpetualIndex) o;
        return Objects.equals(getValue(), that.getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getValue());
    }
}
