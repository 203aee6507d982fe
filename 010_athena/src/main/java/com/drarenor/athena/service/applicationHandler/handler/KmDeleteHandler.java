/*
 * Deletes an application's KM data by sending its code to the deploy service in a single call. The
 * validation and backup hooks do nothing, so the whole step is that remote call.
 */
package com.drarenor.athena.service.applicationHandler.handler;

import com.drarenor.athena.enums.DeleteApplicationProcessEnum;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.mongodb.domain.application.Application;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class KmDeleteHandler extends AbstractDeletionHandler {

    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;

    @Override
    DeleteApplicationProcessEnum getDeleteType() {
        return DeleteApplicationProcessEnum.DELETE_KM;
    }


    @Override
    protected void doValidateExecute(Application application) {
    }


    @Override
    protected void doDeleteExecute(Application application) {
        log.info("开始删除km数据，当前应用code为:{}", application.getCode());
        // Any failure of this call is left to the helper; no response is checked here.
        deployServiceApiHelper.kmDeleteApplication(application.getCode());
    }

    @Override
    protected void doBackup(Application application) {
    }

}
