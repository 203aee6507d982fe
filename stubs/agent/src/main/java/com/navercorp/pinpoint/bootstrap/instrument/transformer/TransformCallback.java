/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  changes a class when it loads.
 */
package com.navercorp.pinpoint.bootstrap.instrument.transformer;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;

import java.security.ProtectionDomain;

public interface TransformCallback {

    byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                         ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException;
}
