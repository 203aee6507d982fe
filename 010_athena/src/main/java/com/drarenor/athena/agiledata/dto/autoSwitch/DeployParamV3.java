/*
 * Request body that DeployerService sends as JSON; when present, the current user's token is also
 * copied into an auth header.
 */
package com.drarenor.athena.agiledata.dto.autoSwitch;

import com.drarenor.athena.mongodb.domain.mechanism.capacity.AthenaUser;

import java.util.List;

import lombok.Data;

@Data
public class DeployParamV3 {
    private List<ApplicationData> applicationDataList;
    private AthenaUser currentUser;
    private String env;
    private String envServiceId;
    private String tenantUsers;
}
