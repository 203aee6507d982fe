/*
 * Data description of an application: its code, name, unique keys and field structure; objectId is
 * the @Id, and equality skips MongoBaseDto's fields.
 */
package com.drarenor.athena.mongodb.domain.data;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;

@Data
@EqualsAndHashCode(callSuper = false)
public class DataDescription extends MongoBaseDto {
    private String adpStatus;
    private String application;
    private Boolean bcReference;
    private String code;
    /**
     * Root of a recursive tree, since each FieldDescription may hold child fields.
     */
    private FieldDescription dataStruct;
    private String groupCode;
    private Map<String,MultiLanguageDTO> lang;
    private String name;
    @Id
    private String objectId;
    private String skillCode;
    private String templateId;
    private String tenantId;
    private List<String> uniKeys;
}
