/*
 * Builds a system-information query for the current token's tenant; create() asks for page 1 with
 * a page size of 99999, so a single page can hold up to 99999 rows.
 */
package com.drarenor.athena.http.dataCenter.dto;

import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import lombok.Data;

/**
 * 系统信息实体
 */
@Data
public class SystemInfoReqDto {

    // 租户id
    private Long tenantId;

    // 页面大小 , 例如 1
    private Integer pageSize;

    // 页码 , 例如 1
    private Integer pageNum;

    public static SystemInfoReqDto create() {
        // A null tenant here makes the getTenantSid call below throw NullPointerException.
        IamTenantInfo curTokenTenant = CurThreadInfoUtils.getCurTokenTenant();
        SystemInfoReqDto systemInfoReqDto = new SystemInfoReqDto();
        // 补充分页信息
        systemInfoReqDto.setPageNum(1);
        systemInfoReqDto.setPageSize(99999);
        systemInfoReqDto.setTenantId(Long.valueOf(curTokenTenant.getTenantSid()));
        return systemInfoReqDto;
    }
}
