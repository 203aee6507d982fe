package com.drarenor.athena.mongodb.domain.process;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class ProcessHistory {
    private String adpStatus;
    private String adpTenantList;
    private String adpVersion;
    private String code;
    private String description;
    private String engine;
    private Map<String,MultiLanguageDTO> lang;
    private String processName;
    private Boolean publishFlag;
}
