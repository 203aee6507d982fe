/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): finds (once per descriptor) the reflected
 * method an intercepted method descriptor names.
 */
package com.navercorp.pinpoint.bootstrap.repeater;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodInfoManager {

    @FunctionalInterface
    public interface ClassFinder {
        Class<?> find(String className) throws ClassNotFoundException;
    }

    private final ClassFinder classFinder;
    private final Map<String, MethodInfo> methodInfos = new ConcurrentHashMap<>();

    public MethodInfoManager(ClassFinder classFinder) {
        this.classFinder = classFinder;
    }

    /** null when the class or the method cannot be found */
    public MethodInfo getOrCreate(MethodDescriptor descriptor, SkipMethodFilter skipMethodFilter) {
        final String key = descriptor.getClassName() + "." + descriptor.getMethodName() + "(" + String.join(",", descriptor.getParameterTypes()) + ")";
        MethodInfo methodInfo = methodInfos.get(key);
        if (methodInfo != null) {
            return methodInfo;
        }
        final Method method = findMethod(descriptor);
        if (method == null) {
            return null;
        }
        methodInfo = new MethodInfo(method, skipMethodFilter.skip(method));
        methodInfos.put(key, methodInfo);
        return methodInfo;
    }

    private Method findMethod(MethodDescriptor descriptor) {
        final Class<?> clazz;
        try {
            clazz = classFinder.find(descriptor.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
        final String[] parameterTypes = descriptor.getParameterTypes();
        for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(descriptor.getMethodName()) && sameTypes(method.getParameterTypes(), parameterTypes)) {
                    return method;
                }
            }
        }
        return null;
    }

    private static boolean sameTypes(Class<?>[] types, String[] names) {
        final int length = names == null ? 0 : names.length;
        if (types.length != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (!types[i].getName().equals(names[i]) && !types[i].getTypeName().equals(names[i])) {
                return false;
            }
        }
        return true;
    }
}
