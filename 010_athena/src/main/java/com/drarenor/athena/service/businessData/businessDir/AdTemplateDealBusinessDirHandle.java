/*
 * Copies a business object's ad templates from a source application and branch into the target
 * application.
 */
package com.drarenor.athena.service.businessData.businessDir;

import com.drarenor.athena.dto.businessData.AdTemplateBusinessDataDto;
import com.drarenor.athena.service.businessData.individualApp.AdTemplateApplicationReplace;

import org.springframework.stereotype.Component;

@Component
public class AdTemplateDealBusinessDirHandle extends AbstractDealBusinessDirHandle<AdTemplateBusinessDataDto> {

    /**
     * Ad templates keep their application in applicationCode, so that field name is passed instead
     * of application.
     */
    public AdTemplateDealBusinessDirHandle(AdTemplateApplicationReplace replace) {
        super(replace, "businessCode", "applicationCode");
    }
}
