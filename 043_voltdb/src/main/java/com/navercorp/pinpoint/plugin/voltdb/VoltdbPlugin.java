/*
 * Instruments the VoltDB client class org.voltdb.client.ClientImpl when it is loaded. The callback
 * adds two accessor fields, attaches VoltdbConnectInterceptor to the connection method, adds the
 * scoped call-procedure interceptor, and returns the rewritten bytecode. The framework must inject
 * the TransformTemplate through setTransformTemplate before setup registers the transform.
 */
package com.navercorp.pinpoint.plugin.voltdb;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.MethodFilters;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.common.util.VarArgs;

import java.security.ProtectionDomain;

public class VoltdbPlugin implements ProfilerPlugin, TransformTemplateAware {
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    /**
     * Null until setTransformTemplate runs; setup dereferences it, so calling setup first throws
     * NullPointerException.
     */
    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        addVoltdbClientClassEditor();
    }

    private void addVoltdbClientClassEditor() {
        transformTemplate.transform("org.voltdb.client.ClientImpl", new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className,
                                        Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
                    throws InstrumentException {

                final InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // Adds per-instance storage on each client; VoltdbConnectInterceptor casts the
                // client to DatabaseInfoAccessor and skips any target that lacks it.
                target.addField("com.navercorp.pinpoint.bootstrap.plugin.jdbc.DatabaseInfoAccessor");
                target.addField("com.navercorp.pinpoint.bootstrap.plugin.jdbc.ParsingResultAccessor");
                // Every declared overload with this name gets the connect interceptor; if none is
                // found, no connection info is recorded.
                for (InstrumentMethod method : target.getDeclaredMethods(MethodFilters.name("createConnectionWithHashedCredentials"))) {
                    method.addInterceptor("com.navercorp.pinpoint.plugin.voltdb.interceptor.VoltdbConnectInterceptor");
                }

                // Passed through VarArgs as the extra constructor argument, so the interceptor's
                // four-argument constructor taking maxSqlBindValueLength is chosen; the methods it
                // wraps come from its @TargetMethods annotation.
                int maxBindValueSize = 10;
                target.addScopedInterceptor("com.navercorp.pinpoint.plugin.voltdb.interceptor.VoltdbCallProcedureInterceptor", VarArgs.va(maxBindValueSize), VoltdbConstants.VOLTDB_SCOPE);
                return target.toBytecode();
            }
        });
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }
}
