/*
 * Deletes an application's message-center data by passing its code to the EMC service helper in a
 * single call. The validation and backup hooks are empty, so this step performs no local checks
 * and keeps no copy.
 */
package com.drarenor.athena.service.applicationHandler.handler;

import com.drarenor.athena.enums.DeleteApplicationProcessEnum;
import com.drarenor.athena.http.EmcServiceApiHelper;
import com.drarenor.athena.mongodb.domain.application.Application;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class MessageCenterDeleteHandler extends AbstractDeletionHandler {

    @Autowired
    private EmcServiceApiHelper emcServiceApiHelper;

    @Override
    DeleteApplicationProcessEnum getDeleteType() {
        return DeleteApplicationProcessEnum.MESSAGE_CENTER;
    }

    @Override
    protected void doDeleteExecute(Application application) {
        log.info("开始删除消息中心相关数据，当前应用code为:{}", application.getCode());
        // No response is inspected here; any error handling belongs to the helper.
        emcServiceApiHelper.deleteApplication(application.getCode());
    }

    @Override
    protected void doValidateExecute(Application application) {
    }

    @Override
    protected void doBackup(Application application) {

    }
}
