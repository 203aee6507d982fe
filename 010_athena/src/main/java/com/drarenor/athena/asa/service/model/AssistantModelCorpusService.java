/*
 * Contract for the corpus of assistant models. It covers finding, counting and deleting by a
 * filter entity, copying and seeding a model's entries, and file import, export and template
 * download. It also covers generating entries and tracking utterance generation tasks.
 */
package com.drarenor.athena.asa.service.model;

import com.drarenor.athena.asa.controller.model.dto.AssistantModelCorpusAddDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelCorpusDeleteDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelCorpusGenerateDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelCorpusQueryDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelCorpusUpdateDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelTrainDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantProjectModelDto;
import com.drarenor.athena.asa.domain.model.AssistantAiInferenceTask;
import com.drarenor.athena.asa.domain.model.AssistantModelCorpus;
import com.drarenor.athena.asa.domain.model.AssistantProject;
import com.drarenor.athena.asa.domain.model.AssistantProjectModel;
import com.drarenor.athena.asa.domain.model.AssitantAiUtterancesNewTask;
import com.drarenor.athena.asa.domain.scene.AssistantScene;
import com.drarenor.athena.base.ResultBean;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface AssistantModelCorpusService {
    void deleteByCondition(AssistantModelCorpus assistantModelCorpus);

    void insertAll(List<AssistantModelCorpus> assistantModelCorpusList);

    List<AssistantModelCorpus> addExampleCorpus(AssistantProjectModel assistantProjectModel, List<AssistantScene> assistantScenes);

    /**
     * Two overloads: one copies from a model and its scenes, the other from a train DTO and the
     * target model. Both return corpus lists.
     */
    List<AssistantModelCorpus> copyModelCorpus(AssistantProjectModel afterModel, List<AssistantScene> assistantScenes);

    List<AssistantModelCorpus> copyModelCorpus(AssistantModelTrainDto dto, AssistantProjectModel afterModel);

    /**
     * Overloaded with the corpus-filter form below: this one returns counts keyed by string, that
     * one a single Long.
     */
    Map<String, Long> findCountByCondition(AssistantProjectModel assistantProjectModel);

    List<AssistantModelCorpus> findByCondition(AssistantModelCorpus assistantModelCorpus);

    Long findCountByCondition(AssistantModelCorpus modelCorpus);

    /**
     * Returns, for each string key, a list of raw maps for the model.
     */
    Map<String, List<Map>> findRhProjectImport(AssistantProjectModel assistantProjectModel);

    void deleteUtterancesNewTask(String projectCode, String modelCode);

    boolean beforeAfterTrainCorpusIsCountConsistent(String beforeModelCode, String afterModelCode);

    /**
     * Writes into the servlet response and may throw IOException, so it returns nothing.
     */
    void downloadCorpusTemplate(String locale, AssistantProjectModelDto dto, HttpServletResponse response) throws IOException;

    void addAssistantModelCorpus(AssistantModelCorpusAddDto assistantModelCorpusAddDto);

    void updateCorpus(AssistantModelCorpusUpdateDto assistantModelCorpusAddDto);

    void deleteCorpus(AssistantModelCorpusDeleteDto assistantModelCorpusDeleteDto);

    void importCorpus(AssistantModelCorpusAddDto assistantModelCorpusAddDto, String locale);

    /**
     * Unlike importCorpus, returns a String while sharing its input DTO.
     */
    String exportCorpus(AssistantModelCorpusAddDto assistantModelCorpusAddDto, String locale);

    ResultBean getCorpus(AssistantModelCorpusQueryDto assistantModelCorpusQueryDto, String locale);

    void generateCorpus(AssistantModelCorpusGenerateDto assistantModelCorpusGenerateDto);

    /**
     * generateNone4LLM returns a String. generateNone4LNM returns a Long and also takes a task and
     * isSkipModel1. Both take the IAM token as an argument.
     */
    String generateNone4LLM(AssistantProject assistantProject, AssistantProjectModel afterModel, String iamToken);

    Long generateNone4LNM(AssistantAiInferenceTask task, AssistantProject assistantProject, AssistantProjectModel afterModel, boolean isSkipModel1, String iamToken);

    List<Map> generateTrainoptCorpus(AssistantModelCorpusGenerateDto assistantModelCorpusGenerateDto);

    /**
     * Lists the utterance tasks still processing; their status and message are then set by task
     * id.
     */
    List<AssitantAiUtterancesNewTask> getAllProcessingAssitantAiUtterancesTask();

    void updateAssitantAiUtterancesTaskStatusAndMsg(String taskId, String status, String msg);

    /**
     * Like getCorpus, it takes a query DTO and a locale and returns a ResultBean.
     */
    ResultBean getNgCorpus(AssistantModelCorpusQueryDto assistantModelCorpusQueryDto, String locale);
}
