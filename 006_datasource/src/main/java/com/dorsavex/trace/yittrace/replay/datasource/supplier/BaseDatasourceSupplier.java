/*
 * Chooses between a remote and a local BaseDatasource for a given DatasourceInfo by asking each
 * one's info supplier whether it includes the info, then returns a checked-out clone of the chosen
 * source. Remote is asked first, so if both suppliers accept the same info, remote wins.
 * getInfoSuppliers returns the non-null suppliers in the same remote-then-local order. Either
 * datasource, or its supplier, may be null, and that side is then skipped.
 */
package com.dorsavex.trace.yittrace.replay.datasource.supplier;

import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfoSupplier;
import com.dorsavex.trace.yittrace.replay.datasource.BaseDatasource;

import java.util.ArrayList;
import java.util.List;

public class BaseDatasourceSupplier {
    private final BaseDatasource remoteDatasource;
    private final BaseDatasource localDatasource;

    public BaseDatasourceSupplier(BaseDatasource remoteDatasource, BaseDatasource localDatasource) {
        this.remoteDatasource = remoteDatasource;
        this.localDatasource = localDatasource;
    }

    private boolean hasInfoSupplier(BaseDatasource baseDatasource) {
        return baseDatasource != null && baseDatasource.getInfoSupplier() != null;
    }

    /**
     * A null datasource or one without a supplier counts as including nothing, so include is never
     * called on a missing supplier.
     */
    private boolean isInclude(BaseDatasource baseDatasource, DatasourceInfo info) {
        if (hasInfoSupplier(baseDatasource) && baseDatasource.getInfoSupplier().include(info)) {
                return true;
        }
        return false;
    }

    private boolean isRemote(DatasourceInfo info) {
        return isInclude(remoteDatasource, info);
    }

    private boolean isLocal(DatasourceInfo info) {
        return isInclude(localDatasource, info);
    }


    public BaseDatasource get(DatasourceInfo info) {
        BaseDatasource datasource = null;
        if(isRemote(info)) {
            // Works on a clone, so the template fields held here are never checked out directly
            // and each call gets its own instance.
            datasource = remoteDatasource.cloneDatasource();
        } else if (isLocal(info)) {
            datasource = localDatasource.cloneDatasource();
        } else {
            // No match on either side throws, so get never returns null.
            throw new RuntimeException(String.format("can not found DatasourceInfo(%s), please check pinpoint page for enable", info));
        }
        datasource.checkeout(info);
        return datasource;
    }

    public List<DatasourceInfoSupplier> getInfoSuppliers() {
        // Capacity 2 covers the two possible suppliers; the list is empty when neither side has
        // one.
        List<DatasourceInfoSupplier> listeners = new ArrayList<>(2);
        if (hasInfoSupplier(remoteDatasource)) {
            listeners.add(remoteDatasource.getInfoSupplier());
        }
        if (hasInfoSupplier(localDatasource)) {
            listeners.add(localDatasource.getInfoSupplier());
        }
        return listeners;
    }
}
