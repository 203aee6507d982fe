/*
 * Operations on the inference tasks of a project model. lluEvalModelDeploy hands back an
 * AssistantAiInferenceTask, while nluEvalModelDeploy returns nothing.
 */
package com.drarenor.athena.asa.service.model;

import com.drarenor.athena.asa.domain.model.AssistantAiInferenceTask;
import com.drarenor.athena.asa.domain.model.AssistantProjectModel;

public interface AssistantAiInferenceTaskService {
    AssistantAiInferenceTask lluEvalModelDeploy(AssistantProjectModel model, String modelType, String tenantId);

    void nluEvalModelDeploy(AssistantProjectModel model, String modelType, String tenantId);

    AssistantAiInferenceTask getAssistantAiInferenceTaskListByParam(AssistantProjectModel model);

    void updateByCondition(AssistantAiInferenceTask task);

    /**
     * Returns a Long count for one project code, not a task.
     */
    Long findTaskDoing(String projectCode);
}
