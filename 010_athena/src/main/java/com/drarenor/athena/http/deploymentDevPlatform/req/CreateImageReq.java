/*
 * Image creation request: target cloud, project name, user email and tenant sid.
 */
package com.drarenor.athena.http.deploymentDevPlatform.req;

import lombok.Data;

@Data
public class CreateImageReq {
    private String cloud;
    private String projectName;
    private String userEmail;
    private String tenantSid;
}
