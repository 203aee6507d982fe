/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): method lookups that give null when absent.
 */
package com.navercorp.pinpoint.bootstrap.plugin.util;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;

public final class InstrumentUtils {

    private InstrumentUtils() {
    }

    /** the declared method, or null when the class has none of that name and parameter types */
    public static InstrumentMethod findMethod(InstrumentClass target, String methodName, String... parameterTypes) {
        return target.getDeclaredMethod(methodName, parameterTypes);
    }

    /** the constructor, or null when the class has none of those parameter types */
    public static InstrumentMethod findConstructor(InstrumentClass target, String... parameterTypes) {
        return target.getConstructor(parameterTypes);
    }
}
