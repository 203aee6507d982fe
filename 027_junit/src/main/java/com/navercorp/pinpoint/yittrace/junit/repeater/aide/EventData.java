package com.navercorp.pinpoint.yittrace.junit.repeater.aide;

/**
 * One recorded call as a test reads it: its arguments, decoded on request.
 */
public interface EventData {

    <T> T getArg(int index);

    <T> T getArg(int index, TypeReference<T> typeReference);
}
