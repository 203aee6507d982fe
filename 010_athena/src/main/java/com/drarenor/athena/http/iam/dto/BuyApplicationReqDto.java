package com.drarenor.athena.http.iam.dto;

import lombok.Data;

/**
 * Query of the tenants that bought a goods (application), sent as JSON to the deploy service.
 */
@Data
public class BuyApplicationReqDto {
    private String goodsCode;
    private String queryExpire;
    private Integer pageNum;
    private Long pageSize;
    private String tenantId;
}
