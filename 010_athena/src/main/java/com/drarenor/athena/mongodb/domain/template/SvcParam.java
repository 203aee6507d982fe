/*
 * Mongo document mapped through MongoBaseDto that holds an application string keyed by objectId;
 * the generated equals and hashCode ignore the fields of the superclass.
 */
package com.drarenor.athena.mongodb.domain.template;

import com.drarenor.athena.mongodb.MongoBaseDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;

@Data
@EqualsAndHashCode(callSuper = false)
public class SvcParam extends MongoBaseDto {
    private String application;
    @Id
    private String objectId;
}
