/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  registers a TransformCallback for a class name.
 */
package com.navercorp.pinpoint.bootstrap.instrument.transformer;

public interface TransformTemplate {

    void transform(String className, TransformCallback transformCallback);
}
