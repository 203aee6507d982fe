/*
 * Plugs business directories into the shared Mongo business-data operate, keyed by businessCode
 * within application.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.BusinessDirBusinessDataDto;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;

import org.springframework.stereotype.Component;

/**
 * A business directory, keyed by businessCode.
 */
@Component
public class BusinessDirBusinessDataOperate extends MongoBusinessDataOperate<BusinessDirBusinessDataDto, BusinessDirModel> {

    public BusinessDirBusinessDataOperate() {
        // True picks the multi-version repository, so reads and writes follow the thread's
        // adpVersion and adpStatus.
        super(BusinessDirModel.class, "businessCode", "application", true, BusinessDirBusinessDataDto::new, BusinessDirBusinessDataDto::getBusinessDirModel, BusinessDirBusinessDataDto::setBusinessDirModel);
    }
}
