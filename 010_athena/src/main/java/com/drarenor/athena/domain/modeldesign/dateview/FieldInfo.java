/*
 * A shown data view field with name, type, DSL string, data-key flag and texts; equality ignores
 * the inherited dapFullPath.
 */
package com.drarenor.athena.domain.modeldesign.dateview;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class FieldInfo extends BaseFieldInfo {
    private String data_name;
    private String data_type;
    private String field_dsl;
    private Boolean is_datakey;
    private Map<String, MultiLanguageDTO> lang;
}
