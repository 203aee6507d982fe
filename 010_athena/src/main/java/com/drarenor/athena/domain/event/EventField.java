package com.drarenor.athena.domain.event;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * One field of an event body; a collection field holds its own fields.
 */
@Data
public class EventField {
    private String data_name;
    private String data_type;
    private String description;
    private String fullPath;
    private Boolean is_array;
    private Boolean is_collection;
    private String is_datakey;
    private Boolean is_businesskey;
    private Boolean isSystem;
    private Boolean unique;
    private Boolean isQuoteField;
    private Map<String, MultiLanguageDTO> lang;
    private List<EventField> field;
}
