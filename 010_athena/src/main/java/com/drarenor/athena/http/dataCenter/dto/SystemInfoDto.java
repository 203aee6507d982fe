package com.drarenor.athena.http.dataCenter.dto;

import lombok.Data;

/**
 * A data-standard system (a set of dictionaries) of the data centre.
 */
@Data
public class SystemInfoDto {
    private Integer id;
    private String name;
    private String tenantId;
    private Boolean belongSelf;
}
