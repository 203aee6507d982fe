/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): marks a class whose methods are woven into the target class.
 */
package com.navercorp.pinpoint.bootstrap.instrument.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Aspect {
}
