package com.navercorp.pinpoint.plugin.sdk.setter;

// Mark: injection that intercepts field and method access of target object through byte code manipulation is supported by pinpoint bci module.
public interface SampledSetter {
    /**
     * A primitive boolean, so no null reaches the injected sampled setter.
     */
    void _$PINPOINT$_setSampled(boolean sampled);
}
