/*
 * Extend config specialisation of AbstractApplicationReplace, registered as a Spring bean. It
 * forwards its ExtendConfigBusinessDataOperate to the superclass constructor and overrides
 * nothing.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.ExtendConfigBusinessDataDto;
import com.drarenor.athena.service.businessData.ExtendConfigBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class ExtendConfigApplicationReplace extends AbstractApplicationReplace<ExtendConfigBusinessDataDto> {

    public ExtendConfigApplicationReplace(ExtendConfigBusinessDataOperate operate) {
        super(operate);
    }
}
