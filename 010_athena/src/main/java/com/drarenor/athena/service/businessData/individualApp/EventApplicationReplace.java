/*
 * Registers AbstractApplicationReplace for event business data, handing the injected
 * EventBusinessDataOperate to the superclass. It has no method of its own besides the constructor.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.EventBusinessDataDto;
import com.drarenor.athena.service.businessData.EventBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class EventApplicationReplace extends AbstractApplicationReplace<EventBusinessDataDto> {

    public EventApplicationReplace(EventBusinessDataOperate operate) {
        super(operate);
    }
}
