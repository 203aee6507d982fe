package com.drarenor.athena.agiledata.domain.sceneTrigger;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class SceneTrigger {
    private Map<String, MultiLanguageDTO> lang;
    private String name;
}
