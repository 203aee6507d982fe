/*
 * Identifies activity data to convert: codes, data key, task, tenant and type.
 */
package com.drarenor.athena.dto.activity;

import lombok.Data;

@Data
public class ActivityDataConversionReq {
    private String code;
    private String dataKey;
    private String inputDataCode;
    private String taskCode;
    private String tenantId;
    private String type;
}
