/*
 * Ad template variant of AbstractApplicationReplace, registered as a component. It adds nothing
 * beyond giving the superclass the AdTemplateBusinessDataOperate it is built with.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.AdTemplateBusinessDataDto;
import com.drarenor.athena.service.businessData.AdTemplateBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class AdTemplateApplicationReplace extends AbstractApplicationReplace<AdTemplateBusinessDataDto> {

    public AdTemplateApplicationReplace(AdTemplateBusinessDataOperate operate) {
        super(operate);
    }
}
