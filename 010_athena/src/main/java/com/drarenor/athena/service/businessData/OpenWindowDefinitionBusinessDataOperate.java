/*
 * Reads and writes open-window definitions as business data, one record per key within an
 * application, each wrapped in its own DTO.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.OpenWindowDefinitionBusinessDataDto;
import com.drarenor.athena.mongodb.domain.application.OpenWindowDefinition;

import org.springframework.stereotype.Component;

/**
 * An open-window definition, keyed by its key.
 */
@Component
public class OpenWindowDefinitionBusinessDataOperate extends MongoBusinessDataOperate<OpenWindowDefinitionBusinessDataDto, OpenWindowDefinition> {

    /**
     * Unlike the monitor rule, the open-window definition uses the field named key, not code, as
     * its key, and passes false where the monitor rule passes true.
     */
    public OpenWindowDefinitionBusinessDataOperate() {
        super(OpenWindowDefinition.class, "key", "application", false, OpenWindowDefinitionBusinessDataDto::new, OpenWindowDefinitionBusinessDataDto::getOpenWindowDefinition, OpenWindowDefinitionBusinessDataDto::setOpenWindowDefinition);
    }
}
