/*
 * Data entry flavour of AbstractApplicationReplace, made a Spring bean. Its constructor supplies
 * the DataEntryBusinessDataOperate to the superclass, and nothing else is defined here.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.DataEntryBusinessDataDto;
import com.drarenor.athena.service.businessData.DataEntryBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class DataEntryApplicationReplace extends AbstractApplicationReplace<DataEntryBusinessDataDto> {

    public DataEntryApplicationReplace(DataEntryBusinessDataOperate operate) {
        super(operate);
    }
}
