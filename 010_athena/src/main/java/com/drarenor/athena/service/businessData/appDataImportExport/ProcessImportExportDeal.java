package com.drarenor.athena.service.businessData.appDataImportExport;

import com.drarenor.athena.dto.businessData.ProcessDataBusinessDataDto;
import com.drarenor.athena.service.businessData.ProcessBusinessDataOperate;

import org.springframework.stereotype.Component;

/**
 * A process with its extend fields, event subscription, page views and wait nodes.
 */
@Component
public class ProcessImportExportDeal extends AbstractImportExportDataDeal<ProcessDataBusinessDataDto> {

    public ProcessImportExportDeal(ProcessBusinessDataOperate operate) {
        super(operate);
    }
}
