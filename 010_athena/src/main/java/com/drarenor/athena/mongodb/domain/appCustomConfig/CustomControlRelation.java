/*
 * Links a custom control from sourceCode to targetCode of targetType, with its control type, name,
 * texts, adpApplication and adpTenantId.
 */
package com.drarenor.athena.mongodb.domain.appCustomConfig;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class CustomControlRelation {
    private String adpApplication;
    private String adpTenantId;
    private Map<String, MultiLanguageDTO> lang;
    private String name;
    private String sourceCode;
    private String targetCode;
    private String targetType;
    private String customControlType;
}
