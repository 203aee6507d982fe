/*
 * A parameter key with its visibility settings as a string map and a list of visibility scopes.
 */
package com.drarenor.athena.dto.application;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class FieldDescriptionDto {
    private String key;
    private Map<String,String> paramVisble;
    private List<String> paramVisbleScope;
}
