/*
 * Links a main model to a related model through a field, scoped to one application and service.
 */
package com.drarenor.athena.domain.modeldesign;

import lombok.Data;

@Data
public class PageDesignModelRelation {
    private String application;
    private String mainModelId;
    private String objectId;
    private String relateFieldId;
    private String relateModelId;
    private String serviceCode;
}
