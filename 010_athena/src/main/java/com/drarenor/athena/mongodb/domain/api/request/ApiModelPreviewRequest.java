/*
 * Asks for a preview of the models an API would give: the API and its service, the model code and
 * name, the application, the column relations, locale and token.
 */
package com.drarenor.athena.mongodb.domain.api.request;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.api.RelateColumnInfo;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ApiModelPreviewRequest {
    private String apiModelCode;
    private String apiModelName;
    private String apiName;
    private String application;
    private Map<String,MultiLanguageDTO> lang;
    private String locale;
    private List<RelateColumnInfo> relateColumnList;
    private String serviceCode;
    private String token;
}
