/*
 * MongoBaseDto's audit fields plus the owning application and its texts; equals and hashCode
 * ignore the inherited fields.
 */
package com.drarenor.athena.mongodb.domain;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class BaseObject extends MongoBaseDto {
    private String application;
    private Map<String, MultiLanguageDTO> lang;
}
