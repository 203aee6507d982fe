/*
 * Root of an event's body: its name, type, description, required flag, full path, array and key
 * flags, per-locale texts and its nested fields.
 */
package com.drarenor.athena.domain.event;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The data structure an event carries: its root object and fields.
 */
@Data
public class EventBodyExplain {
    private String data_name;
    private String data_type;
    private String description;
    /**
     * required and is_datakey are strings, while is_array and is_businesskey are Boolean; keep
     * these types when mapping.
     */
    private String required;
    private String fullPath;
    private Boolean is_array;
    private String is_datakey;
    private Boolean is_businesskey;
    private Map<String, MultiLanguageDTO> lang;
    private List<EventField> field;
}
