package com.drarenor.athena.dto.ai;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A column of an Excel sheet: its title, the bean field it fills and its index once the header row is read.
 */
@Data
@NoArgsConstructor
public class ExcelModelMap {
    private String title;
    private String fieldName;
    private Integer index;

    public ExcelModelMap(String title, String fieldName) {
        this.title = title;
        this.fieldName = fieldName;
    }
}
