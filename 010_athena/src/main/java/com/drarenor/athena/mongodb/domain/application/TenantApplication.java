/*
 * Plain Lombok holder of an application as a tenant sees it; expiredTime is a string, so no date
 * parsing happens here.
 */
package com.drarenor.athena.mongodb.domain.application;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class TenantApplication {
    private Integer appType;
    private String code;
    private String description;
    private String expiredTime;
    private String iconBgcolor;
    private String iconName;
    private String id;
    private Map<String, MultiLanguageDTO> lang;
    private String name;
}
