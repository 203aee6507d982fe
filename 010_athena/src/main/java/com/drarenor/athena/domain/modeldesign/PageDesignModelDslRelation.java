/*
 * Links a page design by code to a model by code within one application and service.
 */
package com.drarenor.athena.domain.modeldesign;

import lombok.Data;

@Data
public class PageDesignModelDslRelation {
    private String objectId;
    private String pageDesignCode;
    private String application;
    private String modelCode;
    private String serviceCode;
}
