/*
 * Spring component fixing AbstractApplicationReplace to data group business data. The
 * DataGroupBusinessDataOperate given at construction is forwarded to the superclass, which
 * supplies every method.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.DataGroupBusinessDataDto;
import com.drarenor.athena.service.businessData.DataGroupBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class DataGroupApplicationReplace extends AbstractApplicationReplace<DataGroupBusinessDataDto> {

    public DataGroupApplicationReplace(DataGroupBusinessDataOperate operate) {
        super(operate);
    }
}
