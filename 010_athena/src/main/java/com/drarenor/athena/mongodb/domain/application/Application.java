package com.drarenor.athena.mongodb.domain.application;

import com.drarenor.athena.mongodb.MongoBaseDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An application of the platform; an individual (customised) application names its standard one in
 * sourceApplicationCode.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Document(collection = "application")
public class Application extends MongoBaseDto {
    @Id
    private String objectId;
    private String code;
    private String name;
    private String description;
    private String tenantId;
    private Integer appType;
    private String appStatus;
    private String category;
    private Boolean commonApp;
    private Boolean individual;
    private String sourceApplicationCode;
    private String individualComeFromBranch;
    private String version;
}
