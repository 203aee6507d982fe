/*
 * Service contract for a project's assistant models. It covers adding, joining, evaluating,
 * applying and deleting models, and listing and reading them. It also covers inference and
 * accuracy calculation, prompt editing and regeneration, intent lists, cross-area deploy, reuse,
 * and tenant tokens for applications. Several inference methods take the IAM token as an explicit
 * argument.
 */
package com.drarenor.athena.asa.service.model;

import com.drarenor.athena.asa.controller.model.dto.AssistantModelAddDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelEvalDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelPromptDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelTrainDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantProjectModelDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantProjectModelListDto;
import com.drarenor.athena.asa.controller.model.dto.IntentDto;
import com.drarenor.athena.asa.controller.model.dto.RegenLlmPromptDto;
import com.drarenor.athena.asa.controller.model.dto.RegenLlmPromptVo;
import com.drarenor.athena.asa.controller.model.dto.ReuseDto;
import com.drarenor.athena.asa.domain.model.AssistantAiInferenceTask;
import com.drarenor.athena.asa.domain.model.AssistantModelAssessDetail;
import com.drarenor.athena.asa.domain.model.AssistantProject;
import com.drarenor.athena.asa.domain.model.AssistantProjectModel;
import com.drarenor.athena.base.ResultBean;
import java.util.List;
import java.util.Map;

public interface AssistantModelService {
    /**
     * Takes the owning project and the add request, and returns an AssistantProjectModel.
     */
    AssistantProjectModel addModel(AssistantProject assistantProject, AssistantModelAddDto dto);

    AssistantProjectModel joinNewModel(AssistantModelTrainDto dto);

    /**
     * Returns an AssistantProjectModel, while modelApply with a train DTO returns nothing.
     */
    AssistantProjectModel evalModel(AssistantProject assistantProject, AssistantModelEvalDto dto);

    void modelApply(AssistantModelTrainDto dto);

    AssistantProjectModel getModelInfo(AssistantProjectModelDto dto, String locale);

    List<AssistantProjectModelListDto> modelList(AssistantProject assistantProject, AssistantProjectModelDto dto);

    void deleteRhTrain(AssistantProjectModel assistantProjectModel, String token);

    void sceneModifyUpdate(String projectCode);

    void updateTrainOptCount(AssistantProjectModel model);

    void updateByCondition(AssistantProjectModel model);

    void deleteByCondition(AssistantProjectModel assistantProjectModel);

    List<AssistantProjectModel> findByCondition(AssistantProjectModel assistantProjectModel);

    /**
     * Returns a ResultBean for a locale, unlike the typed model that getModelInfo returns.
     */
    ResultBean evalresult(AssistantProjectModel assistantProjectModel, String locale);

    void llmInference(AssistantProjectModel afterModel, AssistantProject project, AssistantAiInferenceTask task, String iamToken);

    /**
     * Takes project and model codes as well as a model object, plus the IAM token.
     */
    void model2ThresholdInference(String projectCode, String modelCode, AssistantProjectModel assistantProjectModel, String iamToken);

    /**
     * Takes the codes, the model and its assessment details, and returns nothing.
     */
    void calculateAccuracyRate(String projectCode, String modelCode, AssistantProjectModel modelInfo, List<AssistantModelAssessDetail> modelAssessDetails);

    /**
     * getIntents returns plain strings; getIntentSelect returns key and value pairs.
     */
    List<String> getIntents(AssistantProjectModelDto dto, String locale);

    List<IntentDto> getIntentSelect(AssistantProjectModelDto dto, String locale);

    void evalFinishEvent(AssistantProjectModel model);

    String getMaxTrainVersion(AssistantProjectModel model);

    void modifyPrompt(AssistantModelPromptDto dto);

    AssistantProjectModel findByModelCode(String modelCode);

    /**
     * Returns the prompt text together with its id.
     */
    RegenLlmPromptVo regenLlmPrompt(RegenLlmPromptDto dto);

    /**
     * deployArea and deployMode are strings passed alongside the project and model codes.
     */
    void crossAreaDeploy(String projectCode, String modelCode, String deployArea, String deployMode);

    void reuse(ReuseDto reuseDto);

    /**
     * Maps strings to strings for the given application codes.
     */
    Map<String, String> getTenantTokens(List<String> applicationCodes);
}
