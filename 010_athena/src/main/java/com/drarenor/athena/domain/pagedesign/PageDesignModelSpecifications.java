/*
 * Describes a model by its model and service codes, a string-to-string map of custom properties
 * and a script id.
 */
package com.drarenor.athena.domain.pagedesign;

import java.util.Map;

import lombok.Data;

@Data
public class PageDesignModelSpecifications {

    private String modelCode;

    private String serviceCode;

    private Model model;

    private Map<String,String> customProperties;

    private String generateApiScriptId;
}
