/*
 * Describes an API of an action by name, type and description, with per-language texts.
 */
package com.drarenor.athena.domain.modeldesign.model;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class ActionApi {
    private String apiDescription;
    private String apiName;
    private String apiType;
    private Map<String,MultiLanguageDTO> lang;
}
