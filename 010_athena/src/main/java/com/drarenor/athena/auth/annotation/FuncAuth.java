package com.drarenor.athena.auth.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Function permission an endpoint requires: the actions on a resource (resourceId "Var:$x" names a
 * variable of the request).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FuncAuth {
    String resourceType();

    String resourceId();

    String actions();

    /**
     * For a resourceId "RelatePrimaryKey:collection#keyField#resultField||...": the index of the argument whose
     * value is looked up as keyField; the first match gives resultField as the resource id.
     */
    String primaryKey() default "";
}
