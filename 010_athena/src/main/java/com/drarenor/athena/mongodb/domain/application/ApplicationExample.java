/*
 * Plain holder of an application example's name, description and per-language texts keyed by
 * language.
 */
package com.drarenor.athena.mongodb.domain.application;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class ApplicationExample {
    private String application;
    private String description;
    private Map<String, MultiLanguageDTO> lang;
    private String name;
}
