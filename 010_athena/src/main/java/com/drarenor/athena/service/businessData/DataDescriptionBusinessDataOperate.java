/*
 * Treats a data description and its data states and feature sets, tied to it by dataCode equal to
 * its code, as one unit, all through the multi-version repository.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.DataDescriptionBusinessDataDto;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataFeatureSet;
import com.drarenor.athena.mongodb.domain.data.DataState;

import org.springframework.stereotype.Component;

/**
 * A data description with its data states and feature sets (those whose dataCode is its code).
 */
@Component
public class DataDescriptionBusinessDataOperate extends MongoBusinessDataOperate<DataDescriptionBusinessDataDto, DataDescription> {

    public DataDescriptionBusinessDataOperate() {
        super(DataDescription.class, "code", "application", true, DataDescriptionBusinessDataDto::new,
                DataDescriptionBusinessDataDto::getDataDescription, DataDescriptionBusinessDataDto::setDataDescription);
    }

    @Override
    protected void collectRelated(DataDescriptionBusinessDataDto businessData, DataDescription entity, String application) {
        // For code D1 in application A this loads each DataState with dataCode D1 and application
        // A.
        businessData.setDataStates(findRelated(DataState.class, "dataCode", entity.getCode(), application));
        businessData.setDataFeatureSets(findRelated(DataFeatureSet.class, "dataCode", entity.getCode(), application));
    }

    @Override
    protected void writeRelated(DataDescriptionBusinessDataDto businessData, boolean insert) {
        DataDescription dataDescription = businessData.getDataDescription();
        // An insert first deletes the stored states with this dataCode and application, so
        // repeating it leaves one set; a null list or code writes nothing.
        writeRelated(DataState.class, "dataCode", dataDescription.getCode(), dataDescription.getApplication(), businessData.getDataStates(), insert);
        writeRelated(DataFeatureSet.class, "dataCode", dataDescription.getCode(), dataDescription.getApplication(), businessData.getDataFeatureSets(), insert);
    }

    @Override
    protected void deleteRelated(DataDescriptionBusinessDataDto businessData) {
        // Deletes only the records the data holds, one by one; stored ones not loaded into it
        // stay.
        deleteAll(businessData.getDataStates());
        deleteAll(businessData.getDataFeatureSets());
    }
}
