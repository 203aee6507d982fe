/*
 * Copies a business object's events from a source application and branch into the target
 * application.
 */
package com.drarenor.athena.service.businessData.businessDir;

import com.drarenor.athena.dto.businessData.EventBusinessDataDto;
import com.drarenor.athena.service.businessData.individualApp.EventApplicationReplace;

import org.springframework.stereotype.Component;

@Component
public class EventDealBusinessDirHandle extends AbstractDealBusinessDirHandle<EventBusinessDataDto> {

    /**
     * Events name their business object in bizCode rather than businessCode.
     */
    public EventDealBusinessDirHandle(EventApplicationReplace replace) {
        super(replace, "bizCode", "application");
    }
}
