/*
 * Plugs a data entry into the shared Mongo business-data operate as its PageDesign record alone,
 * keyed by code within application.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.DataEntryBusinessDataDto;
import com.drarenor.athena.domain.pagedesign.PageDesign;

import org.springframework.stereotype.Component;

/**
 * A data entry: its page design, keyed by code.
 */
@Component
public class DataEntryBusinessDataOperate extends MongoBusinessDataOperate<DataEntryBusinessDataDto, PageDesign> {

    public DataEntryBusinessDataOperate() {
        // True picks the multi-version repository, following the thread's adpVersion.
        super(PageDesign.class, "code", "application", true, DataEntryBusinessDataDto::new, DataEntryBusinessDataDto::getPageDesign, DataEntryBusinessDataDto::setPageDesign);
    }
}
