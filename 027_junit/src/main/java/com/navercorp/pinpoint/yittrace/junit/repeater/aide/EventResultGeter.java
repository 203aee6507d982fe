package com.navercorp.pinpoint.yittrace.junit.repeater.aide;

/**
 * The recorded result of a call, decoded to the type asked for.
 */
public interface EventResultGeter {

    <T> T getResult(TypeReference<T> typeReference);
}
