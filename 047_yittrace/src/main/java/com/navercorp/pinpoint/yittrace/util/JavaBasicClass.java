/*
 * Classifies a type as basic when it is a primitive other than void, String, or any subclass of
 * Number.
 */
package com.navercorp.pinpoint.yittrace.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JavaBasicClass {
    private final static Set<Class> JAVA_BASIC_CLASS;
    static {
        Set<Class> basicClass = new HashSet<Class>();
        basicClass.add(Boolean.TYPE);
        basicClass.add(Byte.TYPE);
        basicClass.add(Integer.TYPE);
        basicClass.add(Long.TYPE);
        basicClass.add(Character.TYPE);
        basicClass.add(Short.TYPE);
        basicClass.add(Float.TYPE);
        basicClass.add(Double.TYPE);

        basicClass.add(String.class);

        JAVA_BASIC_CLASS = Collections.unmodifiableSet(basicClass);
    }

    public static boolean isBasicClass(Class clazz) {
        if (JAVA_BASIC_CLASS.contains(clazz)) {
            return true;
        }
        // Catches boxed numbers and other Number types such as BigDecimal. Boolean.class and
        // Character.class are not Number subtypes, so they return false even though boolean.class
        // and char.class return true. A null clazz throws NullPointerException here.
        if (Number.class.isAssignableFrom(clazz)) {
            return true;
        }
        return false;
    }
}
