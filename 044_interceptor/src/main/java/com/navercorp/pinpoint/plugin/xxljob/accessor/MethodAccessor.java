package com.navercorp.pinpoint.plugin.xxljob.accessor;

/**
 * Field added to MethodJobHandler: the @XxlJob name of the method it runs.
 */
public interface MethodAccessor {
    void _$PINPOINT$_setMethodName(String methodName);

    String _$PINPOINT$_getMethodName();
}
