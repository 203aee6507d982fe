/*
 * Plugs extend configs into the shared Mongo business-data operate, keyed by code within
 * application, with no related records.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.ExtendConfigBusinessDataDto;
import com.drarenor.athena.mongodb.domain.extendField.ExtendConfig;

import org.springframework.stereotype.Component;

/**
 * An extend config, keyed by code.
 */
@Component
public class ExtendConfigBusinessDataOperate extends MongoBusinessDataOperate<ExtendConfigBusinessDataDto, ExtendConfig> {

    public ExtendConfigBusinessDataOperate() {
        // False picks the branch repository rather than the versioned one.
        super(ExtendConfig.class, "code", "application", false, ExtendConfigBusinessDataDto::new, ExtendConfigBusinessDataDto::getExtendConfig, ExtendConfigBusinessDataDto::setExtendConfig);
    }
}
