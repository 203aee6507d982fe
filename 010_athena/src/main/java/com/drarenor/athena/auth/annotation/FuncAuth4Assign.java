package com.drarenor.athena.auth.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Several function permissions an endpoint requires, combined by operate ("and" or "or").
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FuncAuth4Assign {
    FuncAuth[] funcAuth();

    String operate() default "and";
}
