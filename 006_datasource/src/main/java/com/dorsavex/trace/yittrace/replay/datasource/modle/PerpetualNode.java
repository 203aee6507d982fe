/*
 * Pairs one PerpetualData with its PerpetualIndex under a group and a transaction string. equals
 * and hashCode cover all four fields, so two nodes are equal only when both strings, the data and
 * the index all match.
 */
package com.dorsavex.trace.yittrace.replay.datasource.modle;

import java.util.Objects;

public class PerpetualNode {

    private String group;

    private String transaction;

    private PerpetualData perpetualData;

    private PerpetualIndex perpetualIndex;

    public PerpetualData getPerpetualData() {
        return perpetualData;
    }

    public void setPerpetualData(PerpetualData perpetualData) {
        this.perpetualData = perpetualData;
    }

    public PerpetualIndex getPerpetualIndex() {
        return perpetualIndex;
    }

    public void setPerpetualIndex(PerpetualIndex perpetualIndex) {
        this.perpetualIndex = perpetualIndex;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PerpetualNode)) return false;
        PerpetualNode that = (PerpetualNode) o;
        // Null fields are allowed through Objects.equals; the data is compared by
        // PerpetualData.equals, which ignores tags.
        return Objects.equals(getGroup(), that.getGroup()) &&
                Objects.equals(getTransaction(), that.getTransaction()) &&
                Objects.equals(getPerpetualData(), that.getPerpetualData()) &&
                Objects.equals(getPerpetualIndex(), that.getPerpetualIndex());
    }

    @Override
    public int hashCode() {

        // Built from the same four fields as equals, so equal nodes hash alike.
        return Objects.hash(getGroup(), getTransaction(), getPerpetualData(), getPerpetualIndex());
    }
}
