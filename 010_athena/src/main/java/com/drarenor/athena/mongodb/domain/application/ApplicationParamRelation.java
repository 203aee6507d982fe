/*
 * Lombok holder for a single field code.
 */
package com.drarenor.athena.mongodb.domain.application;

import lombok.Data;

@Data
public class ApplicationParamRelation {
    private String fieldCode;
}
