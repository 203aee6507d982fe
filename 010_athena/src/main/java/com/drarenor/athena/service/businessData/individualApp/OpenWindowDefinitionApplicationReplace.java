/*
 * Spring component applying AbstractApplicationReplace to open window definition business data.
 * Its constructor passes the injected OpenWindowDefinitionBusinessDataOperate up, and every other
 * member is inherited.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.OpenWindowDefinitionBusinessDataDto;
import com.drarenor.athena.service.businessData.OpenWindowDefinitionBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class OpenWindowDefinitionApplicationReplace extends AbstractApplicationReplace<OpenWindowDefinitionBusinessDataDto> {

    public OpenWindowDefinitionApplicationReplace(OpenWindowDefinitionBusinessDataOperate operate) {
        super(operate);
    }
}
