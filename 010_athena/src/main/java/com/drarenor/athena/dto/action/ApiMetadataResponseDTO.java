/*
 * Wraps an API metadata reply as an execution part plus a data part.
 */
package com.drarenor.athena.dto.action;

import lombok.Data;

@Data
public class ApiMetadataResponseDTO {
    private ApiMetadataExecutionDTO execution;
    private ApiMetadataDataDTO data;
}
