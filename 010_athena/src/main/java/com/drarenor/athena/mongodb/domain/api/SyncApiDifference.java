/*
 * One field in an API sync difference: id, name, type, full path, texts, and the not-null and
 * unique flags.
 */
package com.drarenor.athena.mongodb.domain.api;

import java.util.Map;

import lombok.Data;

@Data
public class SyncApiDifference {
    private String fieldId;
    private String fieldName;
    private String fieldType;
    private String fullPath;
    private Map<String,Map<String,String>> lang;
    private Boolean notNull;
    private Boolean unique;
}
