/*
 * Data view variant of AbstractApplicationReplace. Spring injects a DataViewBusinessDataOperate,
 * which the constructor passes up, and all other behaviour comes from the superclass.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.DataViewBusinessDataDto;
import com.drarenor.athena.service.businessData.DataViewBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class DataViewApplicationReplace extends AbstractApplicationReplace<DataViewBusinessDataDto> {

    public DataViewApplicationReplace(DataViewBusinessDataOperate operate) {
        super(operate);
    }
}
