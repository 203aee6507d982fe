/*
 * Holds an application code with a name, a description, translations by key and a projectFrom
 * value.
 */
package com.drarenor.athena.dto.task;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class TenantDtdReqDto {
    private String application;
    private String code;
    private String description;
    private Map<String,MultiLanguageDTO> lang;
    private String name;
    private String projectFrom;
}
