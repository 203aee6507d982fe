package com.drarenor.athena.dto.process;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

/**
 * A tenant's own copy of an application process: which process, and the tenant's name, description and translations.
 */
@Data
public class TenantProcessReqDto {
    private String processId;
    private String processName;
    private String description;
    private Map<String, MultiLanguageDTO> lang;
}
