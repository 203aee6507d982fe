/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): call statistics of one endpoint (and method, or "*" for all)
 * over the outlier time window.
 */
package com.navercorp.pinpoint.bootstrap.microservice.outlier;

public class StatisticsData {

    private final long lastInvokeTimeStamp;
    private final long count;
    private final long error;
    private final long bizErr;

    public StatisticsData(long lastInvokeTimeStamp, long count, long error, long bizErr) {
        this.lastInvokeTimeStamp = lastInvokeTimeStamp;
        this.count = count;
        this.error = error;
        this.bizErr = bizErr;
    }

    public long getLastInvokeTimeStamp() {
        return lastInvokeTimeStamp;
    }

    public long getCount() {
        return count;
    }

    public long getError() {
        return error;
    }

    public long getBizErr() {
        return bizErr;
    }

    /** share of calls with neither a system nor a business error */
    public double getSuccessRate() {
        return count == 0 ? 1.0d : (double) (count - error - bizErr) / count;
    }

    /** share of calls without a system error */
    public double getSuccessRateSys() {
        return count == 0 ? 1.0d : (double) (count - error) / count;
    }

    @Override
    public String toString() {
        return "StatisticsData{count=" + count + ", error=" + error + ", bizErr=" + bizErr + ", last=" + lastInvokeTimeStamp + "}";
    }
}
