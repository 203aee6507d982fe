/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): reflection helpers the micro-service plug-in
 * uses on library classes it does not link against. Lookups that fail give null; a failing invocation throws
 * an unchecked exception carrying the cause.
 */
package com.navercorp.pinpoint.bootstrap.microservice;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class ClassLoadUtils {

    private ClassLoadUtils() {
    }

    /** the class of that name seen from the loader (the system loader when null), or null if it is absent */
    public static Class loadClass(ClassLoader classLoader, String className) {
        try {
            return Class.forName(className, false, classLoader == null ? ClassLoader.getSystemClassLoader() : classLoader);
        } catch (Throwable e) {
            return null;
        }
    }

    /** the method of the class or one of its supertypes (public or not), made accessible; null if absent */
    public static Method getMethod(Class clazz, String name, Class... parameterTypes) {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (RuntimeException e) {
                return null;
            }
        }
        try {
            return clazz == null ? null : clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static Method getMethod(ClassLoader classLoader, String className, String name, Class[] parameterTypes) {
        Class clazz = loadClass(classLoader, className);
        return clazz == null ? null : getMethod(clazz, name, parameterTypes);
    }

    public static Object invokeMethod(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the field declared by the class or a superclass, made accessible; null if absent */
    public static Field getField(Class clazz, String name) {
        Field field = findField(clazz, name);
        if (field != null) {
            field.setAccessible(true);
        }
        return field;
    }

    public static Object getField(Field field, Object target) {
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Field findField(Class clazz, String name) {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    public static void setField(Field field, Object target, Object value) {
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets a final field be written by reflection. Before JDK 12 this clears FINAL in the Field's own modifiers;
     * later JDKs refuse that, but there setAccessible(true) is enough for a final instance field.
     */
    public static void updateFinalModifierField(Field field) {
        field.setAccessible(true);
        if (!Modifier.isFinal(field.getModifiers())) {
            return;
        }
        try {
            Field modifiers = Field.class.getDeclaredField("modifiers");
            modifiers.setAccessible(true);
            modifiers.setInt(field, field.getModifiers() & ~Modifier.FINAL);
        } catch (Throwable e) {
            // JDK 12+: no "modifiers" field; the accessible field is writable as long as it is not static
        }
    }
}
