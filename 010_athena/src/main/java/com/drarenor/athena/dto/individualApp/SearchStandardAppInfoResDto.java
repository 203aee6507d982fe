/*
 * Describes a standard application that an individual case application can be made from. create
 * fills it from an Application entity and adds no logic beyond that copy.
 */
package com.drarenor.athena.dto.individualApp;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.application.Application;

import java.util.Map;

import lombok.Data;

/**
 * A standard application an individual case application can be made from.
 */
@Data
public class SearchStandardAppInfoResDto {
    private String code;
    private String name;
    private String description;
    private Integer appType;
    private String tenantId;
    private Map<String, MultiLanguageDTO> lang;

    /**
     * The application must be non-null. Six values are set exactly as its getters return them,
     * with nothing filtered or defaulted, so a missing name or lang stays null here.
     */
    public static SearchStandardAppInfoResDto create(Application application) {
        SearchStandardAppInfoResDto dto = new SearchStandardAppInfoResDto();
        dto.setCode(application.getCode());
        dto.setName(application.getName());
        dto.setDescription(application.getDescription());
        dto.setAppType(application.getAppType());
        dto.setTenantId(application.getTenantId());
        dto.setLang(application.getLang());
        return dto;
    }
}
