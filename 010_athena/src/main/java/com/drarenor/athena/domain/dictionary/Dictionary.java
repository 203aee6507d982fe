/*
 * Maps the dictionary Mongo collection, one document per dictionary, holding its description,
 * owning application, option values and per-locale texts on top of what MongoBaseDto adds.
 */
package com.drarenor.athena.domain.dictionary;

import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A drop-down dictionary (v1, kept in Mongo), unique by key.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Document(collection = "dictionary")
public class Dictionary extends MongoBaseDto {
    /**
     * Maps to the Mongo document id; equals and hashCode skip MongoBaseDto's fields because
     * callSuper is false.
     */
    @Id
    private String objectId;
    private String key;
    private String description;
    private String application;
    private List<DictionaryValue> values;
    private Map<String, Map<String, String>> lang;
}
