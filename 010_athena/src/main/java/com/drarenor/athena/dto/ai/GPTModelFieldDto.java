package com.drarenor.athena.dto.ai;

import com.drarenor.athena.domain.pagedesign.AssociatedInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A field of a generated table; a COLLECTION field carries the fields of its sub-table.
 */
@Data
public class GPTModelFieldDto {
    private String fieldName;
    private String fieldDesc;
    private String fieldType;
    private String type;
    private String size;
    private Boolean isPk;
    private Boolean isSystem;
    private Boolean notNull;
    private Boolean unique;
    private Boolean autoIncrement;
    private String enumValue;
    private AssociatedInfo associatedInfo;
    private Map<String, Map<String, String>> lang = new HashMap<>();
    private List<GPTModelFieldDto> tableFields;
}
