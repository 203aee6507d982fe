/*
 * Holds a call's result and throwable as two BaseData values; either may be null, and equality
 * compares both through BaseData's content-based equals.
 */
package com.navercorp.pinpoint.yittrace.record.result;

import java.util.Objects;

/**
 * The outcome of a recorded call: its result or the throwable it ended with.
 */
public class RecordEventBody {

    private BaseData result;

    private BaseData throwable;

    public RecordEventBody() {
    }

    public BaseData getResult() {
        return result;
    }

    public void setResult(BaseData result) {
        this.result = result;
    }

    public BaseData getThrowable() {
        return throwable;
    }

    public void setThrowable(BaseData throwable) {
        this.throwable = throwable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecordEventBody)) return false;
        RecordEventBody that = (RecordEventBody) o;
        // Objects.equals treats two nulls as equal, so two empty bodies are equal.
        return Objects.equals(result, that.result) &&
                Objects.equals(throwable, that.throwable);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the same two fields keeps hashCode in step with equals.
        return Objects.hash(result, throwable);
    }
}
