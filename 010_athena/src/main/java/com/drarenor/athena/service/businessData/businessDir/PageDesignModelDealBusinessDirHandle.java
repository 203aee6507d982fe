/*
 * Copies a business object's page design models from a source application and branch into the
 * target application.
 */
package com.drarenor.athena.service.businessData.businessDir;

import com.drarenor.athena.dto.businessData.PageDesignModelBusinessDataDto;
import com.drarenor.athena.service.businessData.individualApp.PageDesignModelApplicationReplace;

import org.springframework.stereotype.Component;

@Component
public class PageDesignModelDealBusinessDirHandle extends AbstractDealBusinessDirHandle<PageDesignModelBusinessDataDto> {

    /**
     * Page design models name their business object in relateBusinessCode rather than
     * businessCode.
     */
    public PageDesignModelDealBusinessDirHandle(PageDesignModelApplicationReplace replace) {
        super(replace, "relateBusinessCode", "application");
    }
}
