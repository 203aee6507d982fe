package com.drarenor.athena.dto.asset;

import lombok.Data;

/**
 * Condition of the list of assets an application may use: asset type ("ALL" for every type), range (the
 * current tenant's own assets, or those other tenants open to it), whether they must be copyable or
 * referenceable, and a search text.
 */
@Data
public class UseAssetListReqDto {

    public static final String CUR_TENANT_RANGE = "curTenant";

    private String type;
    private String range;
    private Boolean canCopy;
    private Boolean canReference;
    private String searchContent;
}
