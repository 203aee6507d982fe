/*
 * Holds a table preview: column names plus rows of string cells.
 */
package com.drarenor.athena.agiledatainquiry.domain.datatable;

import java.util.List;

import lombok.Data;

@Data
public class PreviewData {
    private List<String> columns;
    private List<List<String>> datas;
}
