/*
 * One Excel export row; each @ExcelProperty value is the column header, so renaming a field leaves
 * its header unchanged.
 */
package com.drarenor.athena.mongodb.domain.application;

import com.alibaba.excel.annotation.ExcelProperty;

import lombok.Data;

/**
 * One row of the application base data export.
 */
@Data
public class ApplicationBaseInfoExportData {
    @ExcelProperty("tenantId")
    private String tenantId;
    @ExcelProperty("applicationCode")
    private String applicationCode;
    @ExcelProperty("applicationName")
    private String applicationName;
}
