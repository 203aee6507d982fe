/*
 * Copies a business object's data views from a source application and branch into the target
 * application.
 */
package com.drarenor.athena.service.businessData.businessDir;

import com.drarenor.athena.dto.businessData.DataViewBusinessDataDto;
import com.drarenor.athena.service.businessData.individualApp.DataViewApplicationReplace;

import org.springframework.stereotype.Component;

@Component
public class DataViewDealBusinessDirHandle extends AbstractDealBusinessDirHandle<DataViewBusinessDataDto> {

    /**
     * Data views are matched by businessCode and scoped by the application field.
     */
    public DataViewDealBusinessDirHandle(DataViewApplicationReplace replace) {
        super(replace, "businessCode", "application");
    }
}
