package com.navercorp.pinpoint.thrift.io;

/**
 * Gives each thread its own deserializer, made once by the wrapped factory.
 */
public class ThreadLocalHeaderTBaseDeserializerFactory implements DeserializerFactory<HeaderTBaseDeserializer> {

    private final ThreadLocal<HeaderTBaseDeserializer> cache;

    public ThreadLocalHeaderTBaseDeserializerFactory(DeserializerFactory<HeaderTBaseDeserializer> factory) {
        this.cache = ThreadLocal.withInitial(factory::createDeserializer);
    }

    @Override
    public HeaderTBaseDeserializer createDeserializer() {
        return cache.get();
    }
}
