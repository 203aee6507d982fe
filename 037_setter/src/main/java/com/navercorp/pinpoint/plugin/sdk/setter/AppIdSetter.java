package com.navercorp.pinpoint.plugin.sdk.setter;

// Mark: injection that intercepts field and method access of target object through byte code manipulation is supported by pinpoint bci module.
public interface AppIdSetter {
    /**
     * The prefixed name keeps this injected setter apart from the target class's own methods.
     */
    void _$PINPOINT$_setAppId(String appId);
}
