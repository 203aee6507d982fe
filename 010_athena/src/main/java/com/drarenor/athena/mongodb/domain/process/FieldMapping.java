/*
 * Maps a column to a field, with per-language texts held in lang.
 */
package com.drarenor.athena.mongodb.domain.process;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class FieldMapping {
    private String column;
    private String field;
    private Map<String, MultiLanguageDTO> lang;
}
