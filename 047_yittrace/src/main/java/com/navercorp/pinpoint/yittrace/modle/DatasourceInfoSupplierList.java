/*
 * Asks a list of DatasourceInfoSupplier objects in turn to build a DatasourceInfo from a command
 * argument and an info string.
 */
package com.navercorp.pinpoint.yittrace.modle;

import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfoSupplier;

import java.util.List;

public class DatasourceInfoSupplierList {

    private final List<DatasourceInfoSupplier> datasourceInfoSuppliers;

    public DatasourceInfoSupplierList(List<DatasourceInfoSupplier> datasourceInfoSuppliers) {
        this.datasourceInfoSuppliers = datasourceInfoSuppliers;
    }

    /**
     * Returns the first non-null result in list order, so earlier suppliers take priority; null
     * comes back if the list is empty or every supplier returns null.
     */
    public DatasourceInfo create(final String commandArg, final String info) {
        for (DatasourceInfoSupplier datasourceInfoSupplier: datasourceInfoSuppliers) {
            final DatasourceInfo datasourceInfo = datasourceInfoSupplier.create(commandArg, info);
            if (datasourceInfo != null) {
                return datasourceInfo;
            }
        }
        return null;
    }
}
