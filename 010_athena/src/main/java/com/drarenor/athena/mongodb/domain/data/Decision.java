/*
 * Mongo document of the decisionModel collection. @Field stores _dataCode under the key dataCode,
 * while Lombok names the accessors get_dataCode and set_dataCode after the Java field.
 */
package com.drarenor.athena.mongodb.domain.data;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Data
@Document(collection = "decisionModel")
public class Decision {
    @Field("dataCode")
    private String _dataCode;
    private String adpStatus;
    private String application;
    private String code;
    private String name;
    @Id
    private String objectId;
}
