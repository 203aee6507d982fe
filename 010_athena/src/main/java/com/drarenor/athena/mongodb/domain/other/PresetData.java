package com.drarenor.athena.mongodb.domain.other;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A platform setting: value holds text settings, obj structured ones.
 */
@Data
@Document(collection = "presetData")
public class PresetData {
    @Id
    private String objectId;
    private String key;
    private String title;
    private String value;
    private Object obj;
}
