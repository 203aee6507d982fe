/*
 * Plain Lombok holder for one share of a custom config, with its status.
 */
package com.drarenor.athena.mongodb.domain.appCustomConfig;

import lombok.Data;

@Data
public class SysApplicationCustomConfigShare {
    private String adpCode;
    private String shareCode;
    private String shareTenantId;
    private String status;
}
