/*
 * Mongo document stored in the openWindowDefinition collection; Lombok @Data generates its
 * getters, setters, equals, hashCode and toString, and it adds these fields to whatever
 * MongoBaseDto supplies.
 */
package com.drarenor.athena.mongodb.domain.application;

import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.Map;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "openWindowDefinition")
public class OpenWindowDefinition  extends MongoBaseDto {
    @Id
    private String objectId;

    private String key;

    private String title;

    private String category;

    private Boolean selectedFirstRow;

    private Object allAction;

    private String column;

    private String application;

    private Map<String, Map<String,String>> lang;

    private Boolean isMigrate;

    private String tenantId;
}
