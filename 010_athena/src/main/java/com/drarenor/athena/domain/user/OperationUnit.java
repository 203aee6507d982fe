/*
 * Identifies an operation unit by its eocInfoIdPath string.
 */
package com.drarenor.athena.domain.user;

import lombok.Data;

@Data
public class OperationUnit {
    private String eocInfoIdPath;
}
