/*
 * Component that applies the inherited AbstractApplicationReplace logic to data description
 * business data. It is built from the DataDescriptionBusinessDataOperate, which it passes to the
 * superclass.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.DataDescriptionBusinessDataDto;
import com.drarenor.athena.service.businessData.DataDescriptionBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class DataDescriptionApplicationReplace extends AbstractApplicationReplace<DataDescriptionBusinessDataDto> {

    public DataDescriptionApplicationReplace(DataDescriptionBusinessDataOperate operate) {
        super(operate);
    }
}
