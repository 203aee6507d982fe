/*
 * Names a table by name within an application and service.
 */
package com.drarenor.athena.domain.modeldesign.model;

import lombok.Data;

@Data
public class ModelTableQueryRequest {
    private String appCode;
    private String serviceCode;
    private String tableName;
}
