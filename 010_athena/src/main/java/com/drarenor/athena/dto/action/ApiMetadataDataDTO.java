/*
 * Holds the data part of an API metadata reply: name, multilingual texts, category, version, field
 * layout and endpoint details.
 */
package com.drarenor.athena.dto.action;

import lombok.Data;

@Data
public class ApiMetadataDataDTO {
    private String api_name;
    private MultiLanguageDTO description;
    private MultiLanguageDTO remark;
    private String category;
    private String api_version;
    private ApiDataMetadataDTO data_metadata;
    private String url;
    private String type;
    private String api_extend;
}
