/*
 * Names several models by code within one service for a batch lookup.
 */
package com.drarenor.athena.domain.modeldesign.model;

import java.util.List;

import lombok.Data;

@Data
public class BatchQueryModelDetailsRequest {
    private List<String> modelCodes;
    private String serviceCode;
}
