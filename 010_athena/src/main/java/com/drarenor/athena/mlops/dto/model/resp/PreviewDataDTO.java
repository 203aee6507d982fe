/*
 * Tabular dataset preview: header names, rows of cell values, and a share link.
 */
package com.drarenor.athena.mlops.dto.model.resp;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PreviewDataDTO {
    private List<String> headers;
    /**
     * Each inner list is one row of cells.
     */
    private List<List<Object>> body;
    /**
     * 数据集分享链接
     */
    private String datasetShareUrl;

}
