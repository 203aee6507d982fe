/*
 * Holds one recorded method call in three optional parts: info with ids and span links, meta
 * describing the call, and body with result and throwable. The convenience setters for id, next
 * span, result and throwable create the missing part before writing. The matching getters return a
 * sentinel or null when the part is absent, so reading never creates state. Meta has no such
 * shortcuts and stays null until set. Equality and hash cover all three parts through their own
 * equals.
 */
package com.navercorp.pinpoint.yittrace.record.result;

import java.util.Objects;

/**
 *
 * 一个方法调用事件, 从(before->(before->finally)->after)
 *
 */
public class RecordEvent {

    private RecordEventInfo info;

    private RecordEventMeta meta;

    private RecordEventBody body;

    public int getId(){
        // Integer.MIN_VALUE signals that no info part exists. This keeps it apart from a real id
        // of 0, which is the default of a freshly created info.
        return info == null ? Integer.MIN_VALUE : info.getId();
    }

    public void setId(int id) {
        createInfoWhenEmpty();
        info.setId(id);
    }

    public RecordEventMeta getMeta() {
        return meta;
    }

    public void setMeta(RecordEventMeta meta) {
        this.meta = meta;
    }

    public RecordEventBody getBody() {
        return body;
    }

    public void setBody(RecordEventBody body) {
        this.body = body;
    }

    /**
     * Writing only a result still creates a body, whose throwable then stays null.
     */
    public void setResult(BaseData result) {
        createBodyWhenEmpty();
        this.body.setResult(result);
    }

    public BaseData getResult(){
        return this.body == null ? null : this.body.getResult();
    }

    public void setThrowable(BaseData throwable) {
        createBodyWhenEmpty();
        this.body.setThrowable(throwable);
    }

    public BaseData getThrowable(){
        return this.body == null ? null : this.body.getThrowable();
    }

    /**
     * The primitive is boxed into the info's Long field, so after this call getNextSpanId no
     * longer returns null.
     */
    public void setNextSpanId(long spanId) {
        createInfoWhenEmpty();
        info.setNextSpanId(spanId);
    }

    /**
     * Returns null both when there is no info and when info exists but its next span id was never
     * set.
     */
    public Long getNextSpanId(){
        if (info == null) {
            return  null;
        }
        return this.info.getNextSpanId();
    }

    public byte[] getMetaBytes(){
        return null;
    }

    private void createBodyWhenEmpty(){
        if (this.body == null) {
            this.body = new RecordEventBody();
        }
    }

    private void createInfoWhenEmpty(){
        if (this.info == null) {
            this.info = new RecordEventInfo();
        }
    }

    /**
     * Replaces the whole info, so an id or next span id set earlier through the shortcuts is
     * dropped.
     */
    public void setInfo(RecordEventInfo info) {
        this.info = info;
    }

    public RecordEventInfo getInfo() {
        return info;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecordEvent)) return false;
        RecordEvent that = (RecordEvent) o;
        return Objects.equals(getInfo(), that.getInfo()) &&
                Objects.equals(getMeta(), that.getMeta()) &&
                Objects.equals(getBody(), that.getBody());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getInfo(), getMeta(), getBody());
    }

}
