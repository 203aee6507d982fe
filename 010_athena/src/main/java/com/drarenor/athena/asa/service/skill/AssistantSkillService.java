/*
 * Declares assistant-skill operations: save, update, delete and lookup by code, listing by a query
 * DTO, and linking state relations. It also covers tenant-level checking and creation of skill
 * templates, and copying skills between applications.
 */
package com.drarenor.athena.asa.service.skill;

import com.drarenor.athena.asa.controller.model.dto.AssistantSkillTemplateDto;
import com.drarenor.athena.asa.controller.skill.dto.AssistantQueryDto;
import com.drarenor.athena.asa.domain.skill.AssistantSkill;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.dto.favourite.FavouriteListResDto;
import java.util.List;

public interface AssistantSkillService {
    /**
     * Saving takes an add type and a favourite code besides the skill.
     */
    AssistantSkill save(AssistantSkill assistantSkill, String addType, String favouriteCode);

    AssistantSkill update(AssistantSkill assistantSkill);

    void deleteByCode(String code);

    AssistantSkill findByCode(String code);

    AssistantSkill saveStateRelation(AssistantSkill assistantSkill);

    List<AssistantSkill> findList(AssistantQueryDto assistantQueryDto);

    boolean authenticateTemplate(String tenantId);

    FavouriteListResDto.FavouriteResDto createTemplate(AssistantSkillTemplateDto skillTemplate);

    void copySkillsByApplication(ApplicationCopyMappingDto applicationCopyMappingDto);
}
