package com.drarenor.athena.dto.serverSource;

import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * The state of opening an application's backend service: overall status and task, the log per cloud area
 * (key: env code), the areas and the application's token and secret.
 */
@Data
public class ServiceExecuteLogV2ResVo {
    private String status;
    private String taskId;
    private String appToken;
    private String appSecret;
    private Map<String, ServiceExecuteLogResVo> executeLogResVoMap;
    private Set<EnvInfo> cloudAreas;

    /**
     * A cloud area (env code "cloud_area") with its name, domain and deploy project id.
     */
    @Data
    public static class EnvInfo {
        private String envCode;
        private String envName;
        private String domain;
        private String opsAppId;
    }
}
