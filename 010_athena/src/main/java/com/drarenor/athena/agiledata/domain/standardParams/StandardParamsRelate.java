package com.drarenor.athena.agiledata.domain.standardParams;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A mapping record of a standard parameter; StandardParamsRelateDao reads it from this collection.
 */
@Data
@Document(collection = "agiledata_assist_dimension_config")
public class StandardParamsRelate {
    @Id
    private String id;
}
