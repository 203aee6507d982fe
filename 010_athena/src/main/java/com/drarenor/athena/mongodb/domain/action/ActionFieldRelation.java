/*
 * Links a field path of the start action to a field path of the end action, with relationType
 * naming the link; equals ignores audit fields.
 */
package com.drarenor.athena.mongodb.domain.action;

import com.drarenor.athena.mongodb.MongoBaseDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;

@Data
@EqualsAndHashCode(callSuper = false)
public class ActionFieldRelation extends MongoBaseDto {
    private String application;
    private String endActionId;
    private String endFieldFullPath;
    @Id
    private String objectId;
    private String relationType;
    private String startActionId;
    private String startFieldFullPath;
}
