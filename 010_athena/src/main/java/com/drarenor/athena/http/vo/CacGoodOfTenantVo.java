package com.drarenor.athena.http.vo;

import lombok.Data;

/**
 * A tenant that holds (has bought) a good in the CAC.
 */
@Data
public class CacGoodOfTenantVo {
    private String tenantId;
    private String tenantName;
}
