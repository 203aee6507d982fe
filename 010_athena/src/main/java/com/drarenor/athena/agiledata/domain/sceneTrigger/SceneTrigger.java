package com.drarenor.athena.agiledata.domain.sceneTrigger;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A scene, metric, data set or screen of an agile data application (told apart by viewType).
 */
@Data
@Document(collection = "agiledata_scene_trigger")
public class SceneTrigger {
    private Map<String, MultiLanguageDTO> lang;
    private String name;
}
