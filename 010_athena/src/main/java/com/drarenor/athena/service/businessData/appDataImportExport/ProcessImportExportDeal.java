package com.drarenor.athena.service.businessData.appDataImportExport;

import lombok.Data;

@Data
public class ProcessImportExportDeal {

}
