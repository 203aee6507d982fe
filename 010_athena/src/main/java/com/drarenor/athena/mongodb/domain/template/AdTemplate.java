package com.drarenor.athena.mongodb.domain.template;

import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;

/**
 * An AD template of an application: kept in Mongo, exported and imported with the application, sent as JSON to the
 * deploy service.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class AdTemplate extends MongoBaseDto {
    @Id
    private String objectId;
    private String name;
    private String id;
    private String applicationCode;
    private List<Task> tasks;
    private String businessCode;
    private String addSourceType;
    private String tenantId;
    private Map<String,MultiLanguageDTO> lang;
    private String adTemplatePath;

    /**
     * Makes this a new copy for other tenants: same business code, no stored id yet.
     */
    public void formatNew(CaseCopyReqDto caseCopyReqDto) {
        this.objectId = null;
        this.tenantId = caseCopyReqDto.getTenantIds();
    }
}
