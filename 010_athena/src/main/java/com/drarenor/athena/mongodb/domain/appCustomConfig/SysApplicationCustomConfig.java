package com.drarenor.athena.mongodb.domain.appCustomConfig;

import java.util.List;

import lombok.Data;

@Data
public class SysApplicationCustomConfig {
    private String adpCode;
    private List<CustomControlRes> customControl;
    private String name;
    private String adpTenantId;
}
