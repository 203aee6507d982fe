/*
 * Plugs data views into the shared Mongo business-data operate, keyed by code within application,
 * with no related records.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.DataViewBusinessDataDto;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;

import org.springframework.stereotype.Component;

/**
 * A data view, keyed by code.
 */
@Component
public class DataViewBusinessDataOperate extends MongoBusinessDataOperate<DataViewBusinessDataDto, DataView> {

    public DataViewBusinessDataOperate() {
        // False picks the branch repository rather than the versioned one.
        super(DataView.class, "code", "application", false, DataViewBusinessDataDto::new, DataViewBusinessDataDto::getDataView, DataViewBusinessDataDto::setDataView);
    }
}
