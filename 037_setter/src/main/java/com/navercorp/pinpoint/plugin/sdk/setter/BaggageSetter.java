package com.navercorp.pinpoint.plugin.sdk.setter;

import java.util.Map;

// Mark: injection that intercepts field and method access of target object through byte code manipulation is supported by pinpoint bci module.
public interface BaggageSetter {
    /**
     * Receives the whole baggage map at once, keyed and valued by strings.
     */
    void _$PINPOINT$_setBaggage(Map<String, String> baggage);
}
