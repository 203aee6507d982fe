/*
 * Carries a recorded event's own id plus three optional links named parent span, parent event and
 * next span. Only the id is primitive and defaults to 0. The links are boxed so that null can mean
 * not recorded. equals and hashCode use the same four fields, which keeps them consistent.
 */
package com.navercorp.pinpoint.yittrace.record.result;

import java.util.Objects;

public class RecordEventInfo  {
    private int id;
    /**
     * A null here, and in the two fields below, means the link was never set. Boxed nulls compare
     * equal through Objects.equals.
     */
    private Long parentSpanId;
    private Integer parentEventId;
    private Long nextSpanId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Long getNextSpanId() {
        return nextSpanId;
    }

    public void setNextSpanId(Long nextSpanId) {
        this.nextSpanId = nextSpanId;
    }

    public Long getParentSpanId() {
        return parentSpanId;
    }

    public void setParentSpanId(Long parentSpanId) {
        this.parentSpanId = parentSpanId;
    }

    public Integer getParentEventId() {
        return parentEventId;
    }

    public void setParentEventId(Integer parentEventId) {
        this.parentEventId = parentEventId;
    }

    /**
     * The id is compared as a primitive and the boxed links with Objects.equals, so two infos both
     * missing a link still match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecordEventInfo)) return false;
        RecordEventInfo that = (RecordEventInfo) o;
        return getId() == that.getId() &&
                Objects.equals(getParentSpanId(), that.getParentSpanId()) &&
                Objects.equals(getParentEventId(), that.getParentEventId()) &&
                Objects.equals(getNextSpanId(), that.getNextSpanId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getParentSpanId(), getParentEventId(), getNextSpanId());
    }
}
