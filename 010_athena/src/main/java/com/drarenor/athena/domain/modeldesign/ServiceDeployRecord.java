package com.drarenor.athena.domain.modeldesign;

import java.util.List;

import lombok.Data;

@Data
public class ServiceDeployRecord {
    private String taskStatus;
    private String taskId;
    private String type;
    private List<ServiceDeployRecord.ExecuteInfo> createSteps;
    private String application;
    private String serviceCode;
    private String adpTenantId;
    private String message;
    private String envCode;
    private String cloud;
    private String area;
}
