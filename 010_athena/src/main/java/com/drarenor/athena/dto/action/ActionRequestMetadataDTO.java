/*
 * An action's request parameters, each described by field metadata.
 */
package com.drarenor.athena.dto.action;

import java.util.List;

import lombok.Data;

@Data
public class ActionRequestMetadataDTO {
    private List<ApiDataFieldMetadataDTO> parameters;
}
