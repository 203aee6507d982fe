/*
 * Writes data entries as JSON files for a compile, one file per key.
 */
package com.drarenor.athena.service.businessData.compileDataCollect;

import com.drarenor.athena.dto.businessData.DataEntryBusinessDataDto;
import com.drarenor.athena.service.businessData.DataEntryBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class DataEntryCompileDataPersistent extends AbstractCompileDataPersistent<DataEntryBusinessDataDto> {

    /**
     * Data entries go to compileData/dataEntry under the local path, one file per key.
     */
    public DataEntryCompileDataPersistent(DataEntryBusinessDataOperate operate) {
        super(operate, "dataEntry");
    }
}
