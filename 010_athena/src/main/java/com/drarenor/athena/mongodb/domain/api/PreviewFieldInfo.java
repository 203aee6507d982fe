/*
 * One field of a previewed model: id, name, type and nested text maps.
 */
package com.drarenor.athena.mongodb.domain.api;

import java.util.Map;

import lombok.Data;

@Data
public class PreviewFieldInfo {
    private String fieldId;
    private String fieldName;
    private String fieldType;
    private Map<String,Map<String,String>> lang;
}
