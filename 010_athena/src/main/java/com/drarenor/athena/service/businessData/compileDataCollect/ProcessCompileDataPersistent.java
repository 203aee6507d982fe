/*
 * Writes processes as JSON files for a compile, one file per processId.
 */
package com.drarenor.athena.service.businessData.compileDataCollect;

import com.drarenor.athena.dto.businessData.ProcessDataBusinessDataDto;
import com.drarenor.athena.service.businessData.ProcessBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class ProcessCompileDataPersistent extends AbstractCompileDataPersistent<ProcessDataBusinessDataDto> {

    /**
     * Processes go to compileData/process under the local path, one file per processId.
     */
    public ProcessCompileDataPersistent(ProcessBusinessDataOperate operate) {
        super(operate, "process");
    }
}
