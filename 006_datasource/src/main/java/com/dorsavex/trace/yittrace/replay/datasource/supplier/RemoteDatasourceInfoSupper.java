/*
 * Singleton DatasourceInfoSupplier that accepts only infos of type REMOTE_REAL_TIME or
 * REMOTE_PERPETUAL. It also builds a DatasourceInfo from a command argument.
 */
package com.dorsavex.trace.yittrace.replay.datasource.supplier;

import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfoSupplier;

public class RemoteDatasourceInfoSupper implements DatasourceInfoSupplier {

    private static final DatasourceInfoSupplier INSTANCE = new RemoteDatasourceInfoSupper();

    private RemoteDatasourceInfoSupper() {}

    public static DatasourceInfoSupplier getINSTANCE() {
        return INSTANCE;
    }

    private boolean include(DatasourceInfo.Type type) {
        return type == DatasourceInfo.Type.REMOTE_REAL_TIME ||
                type == DatasourceInfo.Type.REMOTE_PERPETUAL;
    }

    @Override
    public boolean include(DatasourceInfo datasourceInfo) {
        // Delegates to the private type check; a null datasourceInfo throws a NullPointerException
        // on the type() call.
        return include(datasourceInfo.type());
    }

    /**
     * "toRealTime" ignores info, and "toPerpetual" passes info on. Any other argument returns
     * null, and so does null, since equals is called on the literal. Matching is case-sensitive.
     */
    public DatasourceInfo create(String commandArg, String info) {
        if ("toRealTime".equals(commandArg)) {
            return DatasourceInfo.realTime();
        } else if ("toPerpetual".equals(commandArg)) {
            return DatasourceInfo.perpetual(info);
        }
        return null;
    }
}
