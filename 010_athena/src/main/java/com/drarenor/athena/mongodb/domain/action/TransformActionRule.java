/*
 * The rule an action points to through transRule: ruleId and application, with its own store key;
 * equals ignores audit fields.
 */
package com.drarenor.athena.mongodb.domain.action;

import com.drarenor.athena.mongodb.MongoBaseDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;

@Data
@EqualsAndHashCode(callSuper = false)
public class TransformActionRule extends MongoBaseDto {
    private String application;
    @Id
    private String objectId;
    private String ruleId;
}
