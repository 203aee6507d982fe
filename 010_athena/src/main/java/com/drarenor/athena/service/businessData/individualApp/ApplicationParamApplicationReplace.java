/*
 * Registers an AbstractApplicationReplace for application parameter business data. The constructor
 * forwards the injected ApplicationParamBusinessDataOperate to the superclass, which holds all of
 * the behaviour used.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.ApplicationParamBusinessDataDto;
import com.drarenor.athena.service.businessData.ApplicationParamBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class ApplicationParamApplicationReplace extends AbstractApplicationReplace<ApplicationParamBusinessDataDto> {

    public ApplicationParamApplicationReplace(ApplicationParamBusinessDataOperate operate) {
        super(operate);
    }
}
