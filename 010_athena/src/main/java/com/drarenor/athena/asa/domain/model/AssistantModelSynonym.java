/*
 * MongoDB record for one synonym entry of an application, pairing a proper noun with a synonym
 * word and holding per-language data.
 */
package com.drarenor.athena.asa.domain.model;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Equality and hash code cover every declared field, objectId included.
 */
@EqualsAndHashCode
@Data
@Document(collection = "asa_model_synonym")
public class AssistantModelSynonym {

    @Id
    private String objectId;

//    同义词编码
    private String synonymCode;

//    应用
    private String application;

//    同义词类型
    private String synonymType;

//    专有名词
    private String properNoun;

//    同义词
    private String synonymWord;

//    描述
    private String description;

    private Map<String, Map<String, Object>> lang;

}
