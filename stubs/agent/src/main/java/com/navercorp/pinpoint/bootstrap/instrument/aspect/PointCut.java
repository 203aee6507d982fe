/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): marks a method that takes the place of the target method of the same name.
 */
package com.navercorp.pinpoint.bootstrap.instrument.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PointCut {
}
