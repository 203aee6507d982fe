/*
 * Ties AbstractApplicationReplace to BusinessObjectDataDto as a Spring component. The injected
 * BusinessObjectDataOperate goes straight to the superclass, and no method is overridden.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.BusinessObjectDataDto;
import com.drarenor.athena.service.businessData.BusinessObjectDataOperate;

import org.springframework.stereotype.Component;

@Component
public class BusinessObjectDataReplace extends AbstractApplicationReplace<BusinessObjectDataDto> {

    public BusinessObjectDataReplace(BusinessObjectDataOperate operate) {
        super(operate);
    }
}
