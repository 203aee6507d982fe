/*
 * A skill template: code, name, description, category, type, attachment, and texts per language
 * key as MultiLanguageDTO values.
 */
package com.drarenor.athena.asa.controller.model.dto;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class AssistantSkillTemplateDto {
    private String attachment;
    private String category;
    private String description;
    private Map<String, MultiLanguageDTO> lang;
    private String name;
    private String skillCode;
    private String type;
}
