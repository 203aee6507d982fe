/*
 * Process data specialisation of AbstractApplicationReplace, registered as a bean. The
 * ProcessBusinessDataOperate it is built with is forwarded to the superclass constructor.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.ProcessDataBusinessDataDto;
import com.drarenor.athena.service.businessData.ProcessBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class ProcessApplicationReplace extends AbstractApplicationReplace<ProcessDataBusinessDataDto> {

    public ProcessApplicationReplace(ProcessBusinessDataOperate operate) {
        super(operate);
    }
}
