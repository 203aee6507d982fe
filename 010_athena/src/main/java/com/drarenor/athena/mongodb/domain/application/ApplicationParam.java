/*
 * Maps each document of the MongoDB collection applicationParam to a Java object, with Lombok
 * generating accessors, equals, hashCode, toString, both constructors and a builder.
 */
package com.drarenor.athena.mongodb.domain.application;

import com.drarenor.athena.dto.application.ApplicationParamConfigDto;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Document("applicationParam")
public class ApplicationParam extends MongoBaseDto {
    /**
     * Spring Data maps objectId to the document's _id field, so it is the record's key.
     */
    @Id
    private String objectId;
    private String appCode;
    private String paramCatg;
    private String sceneCatg;
    private String type;
    private String paramCode;
    private String paramName;
    private List<ApplicationParamConfigDto> value;
    private Boolean isMigrate;
    private String tenantId;
    /**
     * Typed as Object, so this field is not tied to one fixed Java type.
     */
    private Object defaultValue;
    private List<String> filterType;
    private String mechanismCode;
    private String theoryCode;
    private String actionId;
}
