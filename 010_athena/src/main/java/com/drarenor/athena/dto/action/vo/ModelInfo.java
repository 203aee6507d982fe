package com.drarenor.athena.dto.action.vo;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import lombok.Data;

/**
 * The model behind a set of CRUD APIs: its id (the response object's full path), name and names per locale, the
 * service it belongs to and the type of the API asked about.
 */
@Data
public class ModelInfo {
    private String modelId;
    private String name;
    private MultiLanguageDTO lang;
    private String serviceCode;
    private String apiType;
}
