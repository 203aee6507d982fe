/*
 * Response item telling the abi caller whether a resource id is in use, with status used or
 * noUsed.
 */
package com.drarenor.athena.dto.activity;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 提供给abi，检测资源是否使用vo
 **/
@Data
@Schema(description = "提供给abi，分页查询abi报表信息出参vo")
public class CheckResIdUsedRespVo {
    @Schema(description = "resId")
    private String resId;

    @Schema(description = "used:使用，noUsed:未使用")
    private String status;
}
