/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): marks an abstract method that stands for the target method's original body.
 */
package com.navercorp.pinpoint.bootstrap.instrument.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JointPoint {
}
