package com.drarenor.athena.domain.modeldesign.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A field of a model or of one of its sub tables, with its path (table.fieldId).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataDealFiledResponse {
    private String fieldId;
    private String fieldName;
    private String fieldType;
    private Boolean notNull;
    private String fullPath;
    private Map<String, Map<String, String>> lang;
}
