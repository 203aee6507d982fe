/*
 * One field's metadata in a single locale, with plain-text description and remark.
 */
package com.drarenor.athena.dto.action.fromKg;

import java.util.List;

import lombok.Data;

@Data
public class ApiDataFieldLocaleMetadataDTO {
    private String data_type;
    private String description;
    private List<ApiDataFieldLocaleMetadataDTO> field;
    private String precision;
    private String remark;
}
