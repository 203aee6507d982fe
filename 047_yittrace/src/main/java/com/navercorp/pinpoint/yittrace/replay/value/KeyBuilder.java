/*
 * Strategy that turns event metadata into the grouping key used for replay lookups.
 */
package com.navercorp.pinpoint.yittrace.replay.value;

public interface KeyBuilder<K, M> {
    K buildKey(M meta);
}
