/*
 * Body of a rule: what it checks (key, path, schema, scope), its validator type, value script,
 * error message and trigger; lang nests two levels of string maps.
 */
package com.drarenor.athena.mongodb.domain.rules;

import java.util.Map;

import lombok.Data;

@Data
public class Content {
    private String description;
    private String errorMessage;
    private String key;
    private Map<String,Map<String,String>> lang;
    private String name;
    private String path;
    private String schema;
    private String scope;
    private String targetSchema;
    private Trigger trigger;
    private String validatorType;
    private String valueScript;
}
