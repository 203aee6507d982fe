package com.drarenor.athena.agiledata.domain.sceneTrigger;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

/**
 * A data field picked in a scene: its column name, display name and the display name's
 * translations.
 */
@Data
public class BaseFieldInfo {
    private String data_name;
    private String name;
    private Map<String, MultiLanguageDTO> lang;
}
