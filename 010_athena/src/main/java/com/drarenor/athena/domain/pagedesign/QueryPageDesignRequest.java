/*
 * Finds page designs by application, model code and service code.
 */
package com.drarenor.athena.domain.pagedesign;

import lombok.Data;

@Data
public class QueryPageDesignRequest {
    private String application;
    private String modelCode;
    private String serviceCode;
}
