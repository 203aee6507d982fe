/*
 * Declares assistant-scene operations: add, update and delete of a scene, and per-application
 * reads returning the application view or its scene models. It also covers sort-order updates from
 * a list of scene codes, copying scenes between applications via a mapping DTO, and two AI calls
 * that return text. One call takes a JSON map, the other a system prompt DTO.
 */
package com.drarenor.athena.asa.service.scene;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.asa.controller.scene.dto.AssistantSceneApplicationVO;
import com.drarenor.athena.asa.controller.scene.dto.AssistantSceneModelVO;
import com.drarenor.athena.asa.controller.scene.dto.SystemPromptDto;
import com.drarenor.athena.asa.domain.scene.AssistantScene;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import java.util.List;

public interface AssistantSceneService {
    void addAssistantScene(AssistantScene assistantScene);

    void updateAssistantScene(AssistantScene assistantScene);

    void deleteByCode(AssistantScene assistantScene);

    AssistantSceneApplicationVO getAssistantSceneApplicationByAppCode(String code);

    List<AssistantSceneModelVO> getAssistantSceneModelByAppCode(String code);

    List<AssistantScene> listByAppCode(String appCode);

    /**
     * Takes the application's persistence object together with the caller's token.
     */
    void deleteAgg(ApplicationPO applicationPO, String token);

    void updateSort(List<String> assistantSceneCodes);

    String elementExtractAi(JSONObject map);

    void copyScenesByApplication(ApplicationCopyMappingDto applicationCopyMappingDto);

    String llmAi(SystemPromptDto systemPromptDto);
}
