/*
 * Carries new name, group, custom properties and language texts for a model by code within a
 * service.
 */
package com.drarenor.athena.domain.modeldesign;

import java.util.Map;

import lombok.Data;

@Data
public class ModelDesignModifyParam {
    private String code;
    private Map<String,String> customProperties;
    private String groupCode;
    private Map<String,Map<String,String>> lang;
    private String name;
    private String serviceCode;
}
