/*
 * Plugs data groups into the shared Mongo business-data operate, keyed by code within application,
 * with no related records.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.DataGroupBusinessDataDto;
import com.drarenor.athena.mongodb.domain.data.DataGroup;

import org.springframework.stereotype.Component;

/**
 * A data group (canvas), keyed by code.
 */
@Component
public class DataGroupBusinessDataOperate extends MongoBusinessDataOperate<DataGroupBusinessDataDto, DataGroup> {

    public DataGroupBusinessDataOperate() {
        // True picks the multi-version repository, so the thread's adpVersion applies.
        super(DataGroup.class, "code", "application", true, DataGroupBusinessDataDto::new, DataGroupBusinessDataDto::getDataGroup, DataGroupBusinessDataDto::setDataGroup);
    }
}
