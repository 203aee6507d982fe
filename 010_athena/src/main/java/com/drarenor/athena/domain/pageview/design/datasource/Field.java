/*
 * Describes one data field of a data source: its name, type, description, path and flags, with
 * subFields nesting its children.
 */
package com.drarenor.athena.domain.pageview.design.datasource;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;

import lombok.Data;

@Data
public class Field {
    private String data_name;
    private String data_type;
    private MultiLanguageDTO description;
    private String fullPath;
    /**
     * These flags are Boolean wrappers and may be null besides true or false.
     */
    private Boolean is_array;
    private Boolean is_businesskey;
    private Boolean required;
    private List<Field> subFields;
}
