package com.drarenor.athena.annotation;

import com.drarenor.athena.enums.SolutionPermissionVerificationEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an application operation (create, compile, publish, switch) that needs the solution of
 * the application's type to be bought by the tenant.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SolutionPermissionVerification {
    SolutionPermissionVerificationEnum type();
}
