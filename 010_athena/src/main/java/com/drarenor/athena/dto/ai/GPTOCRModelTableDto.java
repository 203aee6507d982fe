package com.drarenor.athena.dto.ai;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A table as the OCR form AI reads it from an image: tableName, description and fields {fieldName, fieldDesc, fieldType}.
 */
@Data
public class GPTOCRModelTableDto {
    private String tableName;
    private String description;
    private List<GPTModelFieldDto> fields;

    public static GPTModelTableDto buildGPTModelTableDto(GPTOCRModelTableDto ocr) {
        GPTModelTableDto table = new GPTModelTableDto();
        table.setTableName(ocr.getTableName());
        table.setName(ocr.getDescription());
        table.setDescription(ocr.getDescription());
        if (ocr.getFields() != null) {
            table.setTableFields(new ArrayList<>(ocr.getFields()));
        }
        return table;
    }
}
