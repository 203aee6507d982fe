/*
 * Plugs action metadata into the shared Mongo business-data operate with no related records, so
 * every call works on the ActionMetaData document alone.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.ActionMetaDataBusinessDataDto;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;

import org.springframework.stereotype.Component;

/**
 * An action's metadata, keyed by actionId.
 */
@Component
public class ActionBusinessDataOperate extends MongoBusinessDataOperate<ActionMetaDataBusinessDataDto, ActionMetaData> {

    public ActionBusinessDataOperate() {
        // False picks the branch repository; keys are actionId values within application.
        super(ActionMetaData.class, "actionId", "application", false, ActionMetaDataBusinessDataDto::new, ActionMetaDataBusinessDataDto::getActionMetaData, ActionMetaDataBusinessDataDto::setActionMetaData);
    }
}
