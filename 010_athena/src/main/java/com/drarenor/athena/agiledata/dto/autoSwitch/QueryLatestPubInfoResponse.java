/*
 * One row of queryLatestPubInfo's answer: environment code and tenantUsers string.
 */
package com.drarenor.athena.agiledata.dto.autoSwitch;

import lombok.Data;

@Data
public class QueryLatestPubInfoResponse {
    private String env;
    private String tenantUsers;
}
