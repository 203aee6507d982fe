/*
 * Carries the codes of several models within one service for a delete request.
 */
package com.drarenor.athena.domain.modeldesign;

import java.util.List;

import lombok.Data;

@Data
public class DeleteAbandonModelsRequest {
    private List<String> modelCodes;
    private String serviceCode;
}
