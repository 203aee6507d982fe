/*
 * Weaves MySQL Connector/J driver classes of the 5.1 and com.mysql.cj lines. setup registers one
 * callback for six class names. The callback picks the package of the matching driver line's
 * interceptors, then edits a connection, a statement or a multi-host proxy based on the class
 * name. Connections get a DatabaseInfo field and interceptors on their constructors and statement
 * factories. Statements get DatabaseInfo and parsing-result fields plus the batch and query
 * interceptors. When replay is on, getInstance also gets a replay interceptor.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql;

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
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.DatabaseInfoAccessor;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.ParsingResultAccessor;
import com.navercorp.pinpoint.plugin.jdbc.mysql.interceptor.ConnectionCreateInterceptor;
import com.navercorp.pinpoint.plugin.jdbc.mysql.interceptor.EmptyReplayConnection;
import com.navercorp.pinpoint.plugin.jdbc.mysql.interceptor.MysqlStatementExecuteQueryInterceptor;
import com.navercorp.pinpoint.plugin.jdbc.mysql.interceptor.StatementCreateInterceptor;
import com.navercorp.pinpoint.plugin.jdbc.mysql.mysql6.interceptor.DatabaseGetter;
import com.navercorp.pinpoint.plugin.jdbc.mysql.mysql6.interceptor.OrigHostToConnectToGetter;
import com.navercorp.pinpoint.plugin.jdbc.mysql.mysql6.interceptor.OrigPortToConnectToGetter;

import java.security.ProtectionDomain;

/**
 * MySQL Connector/J 5.1 (com.mysql.jdbc), 6.0 and 8.0 (com.mysql.cj; 8.0 is told by com.mysql.cj.Query): connections
 * keep their DatabaseInfo and hand it to their statements, executeBatch records the batch's SQL, 5.1's
 * Statement.executeQuery records the result's size, multi-host connections are cached for discovery. With
 * profiler.replay.enable, ConnectionImpl.getInstance returns an empty connection.
 */
public class MySqlPlugin implements ProfilerPlugin, TransformTemplateAware {

    /**
     * Package prefix for interceptor class names that are built as strings.
     */
    private static final String INTERCEPTORS = "com.navercorp.pinpoint.plugin.jdbc.mysql.";

    private TransformTemplate transformTemplate;
    /**
     * Set at the start of setup and read later, when a connection class is transformed.
     */
    private boolean replayEnable;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        this.replayEnable = context.getConfig().isProfilerReplayEnable();
        // One callback serves all six classes and tells them apart by the class name.
        TransformCallback callback = new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className,
                                        Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // The line is worked out for each class, because whether com.mysql.cj.Query exists
                // depends on the class loader.
                String line = line(instrumentor, classLoader, className);
                // Names are checked by suffix, so both the com.mysql.jdbc and com.mysql.cj.jdbc
                // versions of each class match.
                if (className.endsWith(".ConnectionImpl")) {
                    editConnection(target);
                } else if (className.endsWith(".StatementImpl")) {
                    editStatement(target, line);
                } else {
                    // the interceptor's TargetConstructor names the line's constructor
                    target.addInterceptor(line + "MultiHostConnectionProxyInterceptor");
                }
                return target.toBytecode();
            }
        };
        // Three kinds of class for the two package roots; 6.0 and 8.0 share the com.mysql.cj
        // names.
        for (String className : new String[]{"com.mysql.jdbc.ConnectionImpl", "com.mysql.cj.jdbc.ConnectionImpl",
                "com.mysql.jdbc.StatementImpl", "com.mysql.cj.jdbc.StatementImpl", "com.mysql.jdbc.MultiHostConnectionProxy",
                "com.mysql.cj.jdbc.ha.MultiHostConnectionProxy"}) {
            transformTemplate.transform(className, callback);
        }
    }

    /** the package of the line's own interceptors: interceptor (5.1), mysql6.interceptor, mysql8.interceptor */
    private static String line(Instrumentor instrumentor, ClassLoader classLoader, String className) {
        // For example, com.mysql.jdbc.StatementImpl gives INTERCEPTORS + "interceptor.", while
        // com.mysql.cj.jdbc.StatementImpl gives the "mysql8.interceptor." package when
        // com.mysql.cj.Query loads and "mysql6.interceptor." when it does not.
        if (className.startsWith("com.mysql.jdbc.")) {
            return INTERCEPTORS + "interceptor.";
        }
        return INTERCEPTORS + (instrumentor.exist(classLoader, "com.mysql.cj.Query") ? "mysql8" : "mysql6") + ".interceptor.";
    }

    private void editConnection(InstrumentClass target) throws InstrumentException {
        // The field and the three getters are what ConnectionCreateInterceptor reads and writes on
        // the connection.
        target.addField(DatabaseInfoAccessor.class.getName());
        target.addGetter(DatabaseGetter.class.getName(), "database");
        target.addGetter(OrigHostToConnectToGetter.class.getName(), "origHostToConnectTo");
        target.addGetter(OrigPortToConnectToGetter.class.getName(), "origPortToConnectTo");
        // Only constructors with parameters are intercepted; a no-argument constructor gets no
        // DatabaseInfo.
        for (InstrumentMethod constructor : target.getDeclaredConstructors()) {
            if (constructor.getParameterTypes().length > 0) {
                constructor.addInterceptor(ConnectionCreateInterceptor.class.getName());
            }
        }
        // Every overload of the four statement factories gets StatementCreateInterceptor.
        for (InstrumentMethod method : target.getDeclaredMethods(MethodFilters.name("createStatement",
                "prepareStatement", "clientPrepareStatement", "serverPrepareStatement"))) {
            method.addInterceptor(StatementCreateInterceptor.class.getName());
        }
        // The replay interceptor goes on getInstance only when replay is on.
        if (replayEnable) {
            for (InstrumentMethod getInstance : target.getDeclaredMethods(MethodFilters.name("getInstance"))) {
                getInstance.addReplayInterceptor(EmptyReplayConnection.class.getName(), false);
            }
        }
    }

    private void editStatement(InstrumentClass target, String line) throws InstrumentException {
        target.addField(DatabaseInfoAccessor.class.getName());
        target.addField(ParsingResultAccessor.class.getName());
        // The getter class comes from the line's package; the 8.0 line reads the field "query" and
        // the others read "batchedArgs".
        target.addGetter(line + "BatchArgsGetter", line.contains("mysql8") ? "query" : "batchedArgs");
        InstrumentMethod executeBatch = target.getDeclaredMethod("executeBatch");
        // A StatementImpl that does not declare executeBatch itself is left without the batch
        // interceptor.
        if (executeBatch != null) {
            // Sharing MYSQL_SCOPE means that when an execution runs inside another, only the outer
            // one is recorded.
            executeBatch.addScopedInterceptor(line + "MySQLAddBatchInterceptor", MySqlConstants.MYSQL_SCOPE);
        }
        InstrumentMethod executeQuery = target.getDeclaredMethod("executeQuery", "java.lang.String");
        // The result-size interceptor goes only on the 5.1 line's executeQuery(String).
        if (executeQuery != null && target.getName().startsWith("com.mysql.jdbc.")) {
            executeQuery.addScopedInterceptor(MysqlStatementExecuteQueryInterceptor.class.getName(), MySqlConstants.MYSQL_SCOPE);
        }
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }
}
