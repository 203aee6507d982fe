/*
 * Reads and writes reports as business data, each held as the ActivityConfig of one activity code
 * within an application.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.ReportBusinessDataDto;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;

import org.springframework.stereotype.Component;

/**
 * A report: its activity config, keyed by the activity code.
 */
@Component
public class ReportBusinessDataOperate extends MongoBusinessDataOperate<ReportBusinessDataDto, ActivityConfig> {

    /**
     * The DTO carries only the ActivityConfig, so there are no related records to collect, write
     * or delete.
     */
    public ReportBusinessDataOperate() {
        super(ActivityConfig.class, "code", "application", false, ReportBusinessDataDto::new, ReportBusinessDataDto::getActivityConfig, ReportBusinessDataDto::setActivityConfig);
    }
}
