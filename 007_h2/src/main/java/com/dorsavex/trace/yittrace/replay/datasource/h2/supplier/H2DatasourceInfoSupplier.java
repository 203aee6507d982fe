/*
 * Singleton that checks whether a datasource description points at a local H2 database, and builds
 * such descriptions from a type and an info string.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.supplier;

import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfoSupplier;
import com.navercorp.pinpoint.bootstrap.context.replay.LocalDatasourceUtils;

public class H2DatasourceInfoSupplier implements DatasourceInfoSupplier {

    private static final DatasourceInfoSupplier INSTANCE = new H2DatasourceInfoSupplier();

    private H2DatasourceInfoSupplier() {
    }

    public static DatasourceInfoSupplier getINSTANCE() {
        return INSTANCE;
    }

    /**
     * Only the LOCAL type passes; the public include also needs the info string to pass the H2
     * check.
     */
    private boolean include(DatasourceInfo.Type type) {
        return type == DatasourceInfo.Type.LOCAL;
    }

    @Override
    public boolean include(DatasourceInfo datasourceInfo) {
        return include(datasourceInfo.type()) && LocalDatasourceUtils.isH2Info(datasourceInfo.getInfo());
    }

    /**
     * Returns null unless the type is exactly "toLocal" and the info passes the H2 check; a null
     * type just yields null because equals is called on the literal.
     */
    public DatasourceInfo create(String type, String info) {
        if ("toLocal".equals(type) && LocalDatasourceUtils.isH2Info(info)) {
            return DatasourceInfo.local(info);
        }
        return null;
    }
}
