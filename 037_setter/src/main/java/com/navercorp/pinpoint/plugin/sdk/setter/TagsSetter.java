package com.navercorp.pinpoint.plugin.sdk.setter;

import java.util.Map;

// Mark: injection that intercepts field and method access of target object through byte code manipulation is supported by pinpoint bci module.
public interface TagsSetter {
    /**
     * Tags arrive as one string-to-string map, separate from the baggage map.
     */
    void _$PINPOINT$_setTags(Map<String, String> tags);
}
