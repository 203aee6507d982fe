/*
 * Copy of a data group's descriptive fields, without id, tenant, status or version.
 */
package com.drarenor.athena.mongodb.domain.data;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class DataGroupSnapshot {
    private String application;
    private String code;
    private Map<String, MultiLanguageDTO> lang;
    private String name;
    private Object relationshipData;
    private String templateId;
}
