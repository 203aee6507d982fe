/*
 * Names a model in an application and service whose related tables are queried.
 */
package com.drarenor.athena.domain.modeldesign.model;

import lombok.Data;

@Data
public class RelateTableQueryRequest {
    private String application;
    private String modelId;
    private String serviceCode;
}
