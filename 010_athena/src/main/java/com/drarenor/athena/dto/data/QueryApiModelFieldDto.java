/*
 * Query input naming an action, model, service code and type.
 */
package com.drarenor.athena.dto.data;

import lombok.Data;

@Data
public class QueryApiModelFieldDto {
    private String actionId;
    private String modelId;
    private String serviceCode;
    private String type;
}
