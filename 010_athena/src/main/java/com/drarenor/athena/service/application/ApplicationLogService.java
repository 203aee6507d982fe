package com.drarenor.athena.service.application;

import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationLog;

public interface ApplicationLogService {

    /**
     * Starts the log of an operation of the given type on the application, replacing the
     * earlier log of that type.
     */
    ApplicationLog addNewApplicationLogInfo(Application application, String type, String title);

    void saveApplicationLog(ApplicationLog applicationLog, String status, String message);

    /**
     * Records a step and the progress reached (0..1).
     */
    void saveApplicationLog(ApplicationLog applicationLog, String status, String message, double progress);
}
