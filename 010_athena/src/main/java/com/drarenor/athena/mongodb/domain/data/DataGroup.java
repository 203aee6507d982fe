/*
 * Data group of an application, with version and remark fields. DataGroupHistory extends it, so a
 * field added here also appears there; equality skips MongoBaseDto's fields.
 */
package com.drarenor.athena.mongodb.domain.data;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;

@Data
@EqualsAndHashCode(callSuper = false)
public class DataGroup extends MongoBaseDto {
    private String adpRemark;
    private Integer adpRemarkNumber;
    private String adpStatus;
    private String adpVersion;
    private String application;
    private String code;
    private Map<String,MultiLanguageDTO> lang;
    private String name;
    @Id
    private String objectId;
    /**
     * Untyped, so any relationship shape is stored as given.
     */
    private Object relationshipData;
    private String templateId;
    private String tenantId;
}
