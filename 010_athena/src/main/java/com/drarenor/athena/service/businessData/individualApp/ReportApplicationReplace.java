/*
 * Report variant of AbstractApplicationReplace, made a Spring bean. It forwards its
 * ReportBusinessDataOperate to the superclass and inherits every other member.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.ReportBusinessDataDto;
import com.drarenor.athena.service.businessData.ReportBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class ReportApplicationReplace extends AbstractApplicationReplace<ReportBusinessDataDto> {

    public ReportApplicationReplace(ReportBusinessDataOperate operate) {
        super(operate);
    }
}
