/*
 * Request for a deploy project of an application: app id and name, project name, type, state,
 * remark, cloud area, project id and deployment type.
 */
package com.drarenor.athena.http.deploymentDevPlatform.req;

import lombok.Data;

@Data
public class DeployAppReq {
    private String remark;
    private String appId;
    private String appName;
    private String type;
    private String state;
    private String name;
    private String cloudArea;
    private String deployProjectId;
    private String deploymentType;
}
