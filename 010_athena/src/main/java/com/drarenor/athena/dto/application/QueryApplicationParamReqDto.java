/*
 * The paging and filter condition for listing application parameters: condition, page number and
 * size, application type, auth and tenant.
 */
package com.drarenor.athena.dto.application;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class QueryApplicationParamReqDto {
    private Integer appType;
    private String auth;
    private String condition;
    private Integer pageNum;
    private Integer pageSize;
    private String tenantId;

    /**
     * The arguments come in a different order from the fields: condition, pageNum, pageSize,
     * appType, auth, then tenantId. Mixing up the Integer or String arguments still compiles but
     * swaps their values.
     */
    public QueryApplicationParamReqDto(String condition, Integer pageNum, Integer pageSize, Integer appType, String auth, String tenantId) {
        this.condition = condition;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        this.appType = appType;
        this.auth = auth;
        this.tenantId = tenantId;
    }
}
