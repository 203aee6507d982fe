/*
 * An assistant skill of an application: code, name, description, texts per language key, audit
 * fields, tenant, and untyped relationship data.
 */
package com.drarenor.athena.asa.domain.skill;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Date;
import java.util.Map;

import lombok.Data;

import org.springframework.data.annotation.Id;

@Data
public class AssistantSkill {
    private String application;
    private String code;
    private String createBy;
    private Date createDate;
    private String description;
    private String editBy;
    private Date editDate;
    private Map<String, MultiLanguageDTO> lang;
    private String name;
    /**
     * Spring Data treats objectId as the entity id.
     */
    @Id
    private String objectId;
    private Object relationshipData;
    private String tenantId;
}
