/*
 * An action id and the full path of one field.
 */
package com.drarenor.athena.dto.action;

import lombok.Data;

@Data
public class ApiDataFieldMetadataVo {
    private String actionId;
    private String fullPath;
}
