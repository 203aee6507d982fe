/*
 * Plugs activity visibility settings into the shared Mongo business-data operate, keyed by the key
 * field and scoped by appCode rather than application.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.ActivityVisibleConfigBusinessDataDto;
import com.drarenor.athena.mongodb.domain.application.ActivityVisibleConfig;

import org.springframework.stereotype.Component;

/**
 * A visibility setting of an activity, keyed by its key, in appCode.
 */
@Component
public class ActivityVisibleConfigBusinessDataOperate extends MongoBusinessDataOperate<ActivityVisibleConfigBusinessDataDto, ActivityVisibleConfig> {

    public ActivityVisibleConfigBusinessDataOperate() {
        // False picks the branch repository, and no related records are read or written.
        super(ActivityVisibleConfig.class, "key", "appCode", false, ActivityVisibleConfigBusinessDataDto::new, ActivityVisibleConfigBusinessDataDto::getActivityVisibleConfig, ActivityVisibleConfigBusinessDataDto::setActivityVisibleConfig);
    }
}
