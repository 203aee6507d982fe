package com.navercorp.pinpoint.plugin.redis.jedis;

/**
 * What a Jedis command read: the approximate size of its reply, -1 while none was read.
 */
public class CommandContext {

    private long resultSize = -1;

    public long getResultSize() {
        return resultSize;
    }

    public void setResultSize(long resultSize) {
        this.resultSize = resultSize;
    }
}
