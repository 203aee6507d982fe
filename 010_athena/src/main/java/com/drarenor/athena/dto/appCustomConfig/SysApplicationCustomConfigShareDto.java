/*
 * One tenant a system plugin config is shared to, identified by tenant id.
 */
package com.drarenor.athena.dto.appCustomConfig;

import lombok.Data;

@Data
public class SysApplicationCustomConfigShareDto {
    private String shareTenantId;
}
