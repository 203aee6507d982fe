package com.drarenor.athena.agiledata.synonym.domain;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A proper noun of an application with its words (zh_CN_Str, "/"-separated) and its entity type.
 */
@Data
@Document(collection = "agiledata_synonym")
public class Synonym {
    private String description;
    @Id
    private String objectId;
    private String properNoun;
    private String zh_CN_Str;
    private String appCode;
    private String entityTypeName;
}
