/*
 * Builds one row of the list of objects that use a control type from a stored relation, with
 * adpApplication renamed to application.
 */
package com.drarenor.athena.dto.appCustomConfig;

import com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRelation;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * An object (data entry, project, task, report, process) that uses a control type, with its
 * application.
 */
@Data
public class ControlRelatedInfoDto {
    private String application;
    private String applicationName;
    private String targetType;
    private String targetCode;
    private String name;
    private Map<String, Object> lang;

    public static ControlRelatedInfoDto create(CustomControlRelation relation) {
        ControlRelatedInfoDto dto = new ControlRelatedInfoDto();
        // applicationName is not set here and stays null unless a caller fills it.
        dto.setApplication(relation.getAdpApplication());
        dto.setTargetType(relation.getTargetType());
        dto.setTargetCode(relation.getTargetCode());
        dto.setName(relation.getName());
        // lang is copied into a new map only when present, so later edits to the DTO's map leave
        // the relation's map unchanged; a null lang stays null.
        if (relation.getLang() != null) {
            dto.setLang(new HashMap<>(relation.getLang()));
        }
        return dto;
    }
}
