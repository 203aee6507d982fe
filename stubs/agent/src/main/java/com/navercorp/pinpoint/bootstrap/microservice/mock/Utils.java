/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): JSON of mocked return values: a value text read as a number,
 * string, boolean, map or list, or bound to a class; a failure is logged and gives null. Also the no-argument
 * constructor of a callback class and the method name of a "name(types)" text.
 */
package com.navercorp.pinpoint.bootstrap.microservice.mock;

import com.navercorp.pinpoint.bootstrap.microservice.JsonText;
import com.navercorp.pinpoint.common.arms.logging.PLogger;

public final class Utils {

    private Utils() {
    }

    public static Object parse(String json, PLogger logger) {
        try {
            return JsonText.parse(json);
        } catch (RuntimeException e) {
            logger.error("error when parsing " + json + ": " + e.getMessage());
            return null;
        }
    }

    public static <T> T parseObjectUsingClass(String json, Class<T> type, PLogger logger) {
        try {
            return JsonText.bind(JsonText.parse(json), type);
        } catch (RuntimeException e) {
            logger.error("error when parsing " + json + " as " + type.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /** the constructor without parameters among them, or null */
    public static java.lang.reflect.Constructor<?> getDefaultConstructor(java.lang.reflect.Constructor<?>[] constructors) {
        for (java.lang.reflect.Constructor<?> constructor : constructors) {
            if (constructor.getParameterTypes().length == 0) {
                return constructor;
            }
        }
        return null;
    }

    /** the method name of "name(types)": "viewCart(java.lang.String)" gives "viewCart" */
    public static String parseMethod(String method) {
        int i = method.indexOf('(');
        return i < 0 ? method : method.substring(0, i);
    }
}
