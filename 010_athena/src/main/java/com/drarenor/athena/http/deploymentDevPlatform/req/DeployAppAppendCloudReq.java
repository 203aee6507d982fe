/*
 * Request adding a cloud area, with its DNS value, state and deployment type, to the deploy
 * project id.
 */
package com.drarenor.athena.http.deploymentDevPlatform.req;

import lombok.Data;

@Data
public class DeployAppAppendCloudReq {

    private String id;
    private String cloudArea;
    private String dnsValue;
    private String state;
    private String deploymentType;
}
