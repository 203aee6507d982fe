/*
 * An action's response data, described as one root field's metadata.
 */
package com.drarenor.athena.dto.action;

import lombok.Data;

@Data
public class ActionResponseMetadataDTO {
    private ApiDataFieldMetadataDTO data;
}
