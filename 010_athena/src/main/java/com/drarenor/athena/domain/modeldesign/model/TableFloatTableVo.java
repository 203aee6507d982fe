/*
 * Pairs a table name with the metadata of its business key fields.
 */
package com.drarenor.athena.domain.modeldesign.model;

import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;

import java.util.List;

import lombok.Data;

@Data
public class TableFloatTableVo {
    private List<ApiDataFieldMetadataDTO> businessKeyData;
    private String tableName;
}
