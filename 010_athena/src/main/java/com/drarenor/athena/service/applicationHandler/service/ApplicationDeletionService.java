package com.drarenor.athena.service.applicationHandler.service;

import com.drarenor.athena.mongodb.domain.application.DeleteApplicationDetail;
import com.drarenor.athena.service.applicationHandler.dto.QueryDeleteLogAndProcessDto;

import java.util.List;

/**
 * Deletes an application step by step through the deletion handlers and reports each run's log and
 * progress.
 */
public interface ApplicationDeletionService {

    /**
     * Runs every deletion handler for the application (validate, back up, delete) and returns the
     * deletion number of this run.
     */
    String deleteApplication(String code);

    List<DeleteApplicationDetail> queryDeleteLogDetail(QueryDeleteLogAndProcessDto dto);

    /**
     * The progress of the run: 0 to 1 as the steps finish, -1 after a failed step, null when unknown.
     */
    Object queryDeleteProgress(QueryDeleteLogAndProcessDto dto);

    /**
     * Copies the application under a new code and returns that code.
     */
    String tempCopyApp(String code);
}
