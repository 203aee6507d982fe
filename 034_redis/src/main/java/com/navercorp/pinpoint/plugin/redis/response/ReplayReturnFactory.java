/*
 * Supplies the return value for a replayed call from its target, and createStatic builds one that
 * returns a fixed value.
 */
package com.navercorp.pinpoint.plugin.redis.response;

public interface ReplayReturnFactory {

    Object create(Object target);


    static ReplayReturnFactory createStatic(Object returnObj) {
        return new StaticReturnFactory(returnObj);
    }

    class StaticReturnFactory implements ReplayReturnFactory {
        private final Object result;

        StaticReturnFactory(Object result) {
            this.result = result;
        }

        @Override
        public Object create(Object target) {
            // The target is ignored, so every call yields the same object, even when that object
            // is null.
            return this.result;
        }
    }
}
