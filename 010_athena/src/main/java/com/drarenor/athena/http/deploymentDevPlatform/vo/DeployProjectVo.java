package com.drarenor.athena.http.deploymentDevPlatform.vo;

import lombok.Data;

/**
 * A deploy project of an application in a cloud area (type "a" is the application's own project).
 */
@Data
public class DeployProjectVo {
    private String deployProjectId;
    private String type;
    private String appId;
    private String opsAppId;
    private String cloud;
    private String area;
}
