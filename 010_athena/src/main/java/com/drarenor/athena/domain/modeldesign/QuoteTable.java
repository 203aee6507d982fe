/*
 * Names a referenced table by code and name, with per-language texts keyed by string.
 */
package com.drarenor.athena.domain.modeldesign;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class QuoteTable {
    private Map<String,MultiLanguageDTO> lang;
    private String tableCode;
    private String tableName;
}
