package com.navercorp.pinpoint.plugin.micro.service.common;

import com.navercorp.pinpoint.bootstrap.microservice.outlier.OutlierConfig;

/**
 * Isolation state of one ejected endpoint: when it is taken back, and how many times in a row it was ejected (the
 * multiple of the configured isolation time it is kept out for, capped at the configured maximum multiple).
 */
public class IsolationContext {
    private volatile long recoverTime;
    private volatile int isolationTimeMultiple = 1;

    public long getRecoverTime() {
        return recoverTime;
    }

    public void setRecoverTime(long recoverTime) {
        this.recoverTime = recoverTime;
    }

    public int getIsolationTimeMultiple() {
        return isolationTimeMultiple;
    }

    public void addIsolationTimeMultiple() {
        isolationTimeMultiple++;
    }

    public void resetIsolationTimeMultiple() {
        isolationTimeMultiple = 1;
    }

    public long getIsolationTime(OutlierConfig outlierConfig) {
        return Math.min(isolationTimeMultiple, outlierConfig.getMaxIsolationTimeMultiple()) * outlierConfig.getIsolationTime();
    }

    @Override
    public String toString() {
        return "IsolationContext{recoverTime=" + recoverTime + ", isolationTimeMultiple=" + isolationTimeMultiple + "}";
    }
}
