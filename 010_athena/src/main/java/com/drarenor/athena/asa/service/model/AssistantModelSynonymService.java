/*
 * Declares the synonym operations of assistant models: changes driven by add, update, delete and
 * query DTOs, a paged-or-listed query wrapped in a ResultBean, a locale-dependent export returned
 * as a String, and application-scoped bulk operations. The application-scoped methods take a plain
 * application code rather than a DTO. The proper-noun methods rename or remove keywords by their
 * proper noun within one application.
 */
package com.drarenor.athena.asa.service.model;

import com.drarenor.athena.asa.controller.model.dto.AssistantModelSynonymAddDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelSynonymDeleteDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelSynonymQueryDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelSynonymUpdateDto;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import java.util.Map;

public interface AssistantModelSynonymService {
    void addAssistantModelSynonym(AssistantModelSynonymAddDto assistantModelSynonymAddDto);

    void modifyAssistantModelSynonym(AssistantModelSynonymUpdateDto updateDto);

    void deleteAssistantModelSynonym(AssistantModelSynonymDeleteDto assistantModelSynonymDeleteDto);

    ResultBean queryList(AssistantModelSynonymQueryDto assistantModelSynonymQueryDto);

    String exportSynonym(AssistantModelSynonymQueryDto assistantModelSynonymQueryDto, String locale);

    void deleteAssistantModelSynonymByApplicationCode(String applicationCode);

    /**
     * The multi-language map arrives keyed by String alongside the old and new proper noun of the
     * same application.
     */
    void modifyKeywordProperNoun(String applicationCode, String originalProperNoun, String newProperNoun, Map<String, MultiLanguageDTO> lang);

    void deleteKeywordByProperNoum(String applicationCode, String properNoun);
}
