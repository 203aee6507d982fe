package com.drarenor.athena.service.applicationHandler.dto;

import java.util.List;

import lombok.Data;

/**
 * Sent as JSON to the deploy service to delete an application's models in one call; athena reads
 * none of its fields back.
 */
@Data
public class DeleteModelDto {
    private String application;
    private String appToken;
    private List<ModelInfo> modelInfoList;

    @Data
    public static class ModelInfo {
        private String serviceCode;
        private String modelCode;
        private String targetProd;
    }
}
