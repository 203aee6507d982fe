/*
 * Plugs templates into the shared Mongo business-data operate, keyed by id within applicationCode.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.AdTemplateBusinessDataDto;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;

import org.springframework.stereotype.Component;

/**
 * A template, keyed by its id, in applicationCode.
 */
@Component
public class AdTemplateBusinessDataOperate extends MongoBusinessDataOperate<AdTemplateBusinessDataDto, AdTemplate> {

    public AdTemplateBusinessDataOperate() {
        // False picks the branch repository; an insert first deletes the stored copy matching its
        // id and applicationCode.
        super(AdTemplate.class, "id", "applicationCode", false, AdTemplateBusinessDataDto::new, AdTemplateBusinessDataDto::getAdTemplate, AdTemplateBusinessDataDto::setAdTemplate);
    }
}
