/*
 * Copies a business object's data entries from a source application and branch into the target
 * application.
 */
package com.drarenor.athena.service.businessData.businessDir;

import com.drarenor.athena.dto.businessData.DataEntryBusinessDataDto;
import com.drarenor.athena.service.businessData.individualApp.DataEntryApplicationReplace;

import org.springframework.stereotype.Component;

@Component
public class PageDesignDealBusinessDirHandle extends AbstractDealBusinessDirHandle<DataEntryBusinessDataDto> {

    /**
     * Data entries are matched by businessCode and scoped by the application field.
     */
    public PageDesignDealBusinessDirHandle(DataEntryApplicationReplace replace) {
        super(replace, "businessCode", "application");
    }
}
