package com.drarenor.athena.domain.ai;

import com.drarenor.athena.domain.pagedesign.ModelField;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A table read from an Excel workbook: code and name from the first sheet, fields from the sheet named by the code.
 */
@Data
public class ExcelModelBean {
    private String tableCode;
    private String tableName;
    private List<ModelField> schemas = new ArrayList<>();
}
