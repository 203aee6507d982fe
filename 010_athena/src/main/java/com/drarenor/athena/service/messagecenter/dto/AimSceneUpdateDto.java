/*
 * Carries the scene id with its changeable values: disabled flag, event level, application, name,
 * description and per-key multi-language texts.
 */
package com.drarenor.athena.service.messagecenter.dto;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class AimSceneUpdateDto {
    private String sceneId;
    private Boolean disabled;
    private Integer eventLevel;
    private String application;
    private String name;
    private String description;
    private Map<String, MultiLanguageDTO<String>> lang;
}
