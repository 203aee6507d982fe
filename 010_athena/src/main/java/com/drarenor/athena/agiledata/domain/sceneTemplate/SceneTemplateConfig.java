/*
 * A scene template setting stored in agiledata_scene_template_config: a key and value for an
 * application and code, with translations in lang, a source and audit fields.
 */
package com.drarenor.athena.agiledata.domain.sceneTemplate;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Date;
import java.util.Map;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "agiledata_scene_template_config")
public class SceneTemplateConfig {
    private String application;
    private String code;
    private String createBy;
    private Date createDate;
    private String editBy;
    private Date editDate;
    private String key;
    private Map<String,MultiLanguageDTO> lang;
    private String source;
    private String value;
}
