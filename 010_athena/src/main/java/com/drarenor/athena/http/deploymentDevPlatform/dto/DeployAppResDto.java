package com.drarenor.athena.http.deploymentDevPlatform.dto;

import java.util.List;

import lombok.Data;

/**
 * A deploy project of the developer platform and its records per cloud.
 */
@Data
public class DeployAppResDto {
    private String id;
    private Boolean success;
    private String message;
    private String code;
    private String opsAppId;
    private String cloudArea;
    private List<DeployProjectCloudResult> cloudResults;

    @Data
    public static class DeployProjectCloudResult {
        private String cloud;
        private String area;
        private String cloudUrl;
        private String execStatus;
    }
}
