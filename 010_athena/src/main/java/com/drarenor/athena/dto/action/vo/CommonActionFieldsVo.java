package com.drarenor.athena.dto.action.vo;

import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An action as a field picker lists it: id, name, label, application, names per locale, and the fields its
 * response creates.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CommonActionFieldsVo {
    private String actionId;
    private String actionName;
    private String label;
    private String application;
    private Map<String, MultiLanguageDTO> lang;
    private List<ApiDataFieldMetadataDTO> createFields;
}
