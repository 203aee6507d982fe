/*
 * Trimmed API data field: full path, required and show flags, plus the state transfer config of
 * RelevanceApiInfo.ApiDataField.
 */
package com.drarenor.athena.mongodb.domain.pageDesignModel;

import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;

import lombok.Data;

@Data
public class ApiDataFieldSimple {
    private String fullPath;
    private String required;
    private Boolean show;
    private RelevanceApiInfo.ApiDataField.StateTransferConfig stateTransferConfig;
}
