/*
 * Business directory specialisation of AbstractApplicationReplace, created by Spring with a
 * BusinessDirBusinessDataOperate. It forwards that operate unchanged to the superclass
 * constructor.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.BusinessDirBusinessDataDto;
import com.drarenor.athena.service.businessData.BusinessDirBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class BusinessDirApplicationReplace extends AbstractApplicationReplace<BusinessDirBusinessDataDto> {

    public BusinessDirApplicationReplace(BusinessDirBusinessDataOperate operate) {
        super(operate);
    }
}
