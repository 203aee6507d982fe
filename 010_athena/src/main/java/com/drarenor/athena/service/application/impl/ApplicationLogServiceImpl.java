/*
 * Keeps one Mongo log document per application and operation type, reused across runs.
 * addNewApplicationLogInfo resets it and returns it. Each saveApplicationLog call appends a step,
 * sets the status and saves the whole document again. Callers must keep the returned object and
 * pass that same instance to the later calls.
 */
package com.drarenor.athena.service.application.impl;

import com.drarenor.athena.dao.mongodao.ApplicationLogMongoDao;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationLog;
import com.drarenor.athena.service.application.ApplicationLogService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApplicationLogServiceImpl implements ApplicationLogService {

    @Autowired
    private ApplicationLogMongoDao applicationLogMongoDao;

    @Override
    public ApplicationLog addNewApplicationLogInfo(Application application, String type, String title) {
        // An existing log of this type is reused, so its identity is kept and saving replaces it
        // instead of adding a second one.
        ApplicationLog applicationLog = applicationLogMongoDao.selectByAppCodeAndType(application.getCode(), type);
        if (applicationLog == null) {
            applicationLog = new ApplicationLog();
            applicationLog.setAppCode(application.getCode());
            applicationLog.setType(type);
        }
        applicationLog.setAppName(application.getName());
        // The code is appended with no separator. For example, title "Compile " and code "app1"
        // give "Compile app1".
        applicationLog.setTitle(title + application.getCode());
        applicationLog.setStatus("begin");
        applicationLog.setProgress(0D);
        // Clearing the steps drops those of the previous run from the reused document.
        applicationLog.getSteps().clear();
        applicationLog.setCreateTime(new Date());
        applicationLog.setUpdateTime(applicationLog.getCreateTime());
        applicationLogMongoDao.save(applicationLog);
        return applicationLog;
    }

    @Override
    public void saveApplicationLog(ApplicationLog applicationLog, String status, String message) {
        Date now = new Date();
        // The step's time and the log's update time share one instant.
        applicationLog.getSteps().add(new ApplicationLog.Step(status, message, now));
        applicationLog.setStatus(status);
        applicationLog.setUpdateTime(now);
        applicationLogMongoDao.save(applicationLog);
    }

    @Override
    public void saveApplicationLog(ApplicationLog applicationLog, String status, String message, double progress) {
        // Progress is set before delegating so that the single save also stores it; nothing here
        // checks the 0..1 range.
        applicationLog.setProgress(progress);
        saveApplicationLog(applicationLog, status, message);
    }
}
