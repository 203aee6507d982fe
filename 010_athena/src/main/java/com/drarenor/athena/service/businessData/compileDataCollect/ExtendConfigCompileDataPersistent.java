/*
 * Writes extend configs as JSON files for a compile, one file per key.
 */
package com.drarenor.athena.service.businessData.compileDataCollect;

import com.drarenor.athena.dto.businessData.ExtendConfigBusinessDataDto;
import com.drarenor.athena.service.businessData.ExtendConfigBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class ExtendConfigCompileDataPersistent extends AbstractCompileDataPersistent<ExtendConfigBusinessDataDto> {

    /**
     * Extend configs go to compileData/extendConfig under the local path, one file per key.
     */
    public ExtendConfigCompileDataPersistent(ExtendConfigBusinessDataOperate operate) {
        super(operate, "extendConfig");
    }
}
