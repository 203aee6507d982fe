/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): annotation read by the weaver.
 */
package com.navercorp.pinpoint.bootstrap.interceptor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TargetMethods {
    TargetMethod[] value();
}
