/*
 * Configures one field of a process node: type, path, schema, per-language texts and display
 * flags; fields holds child configs of the same type, so configs form a tree.
 */
package com.drarenor.athena.mongodb.domain.process;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class FieldConfig {
    private String dataType;
    private String description;
    private Boolean disabled;
    private Boolean editable;
    private Boolean exist;
    private List<FieldConfig> fields;
    private Boolean hidden;
    private Map<String,MultiLanguageDTO> lang;
    private String path;
    private String schema;
}
