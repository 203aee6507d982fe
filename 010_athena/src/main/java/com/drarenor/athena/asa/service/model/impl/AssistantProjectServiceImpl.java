/*
 * Reads and deletes assistant projects, where an application's project code equals its application
 * code. Deleting an application first hands a stub model to the model service, then clears four
 * local collections by project code. Only then does it ask the remote helper to drop both model
 * projects and the application's SQL data.
 */
package com.drarenor.athena.asa.service.model.impl;

import com.drarenor.athena.asa.domain.model.AssistantAiInferenceTask;
import com.drarenor.athena.asa.domain.model.AssistantModelAssessDetail;
import com.drarenor.athena.asa.domain.model.AssistantModelCorpus;
import com.drarenor.athena.asa.domain.model.AssistantProject;
import com.drarenor.athena.asa.domain.model.AssistantProjectModel;
import com.drarenor.athena.asa.http.AssistantRhApiHelper;
import com.drarenor.athena.asa.http.dto.BasicInfoDto;
import com.drarenor.athena.asa.service.model.AssistantModelService;
import com.drarenor.athena.asa.service.model.AssistantProjectService;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Assistant projects. The project of an application carries the application code as its project
 * code (see AssistantProject.constructProject).
 */
@Service
public class AssistantProjectServiceImpl implements AssistantProjectService {

    @Autowired
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;
    @Autowired
    private AssistantRhApiHelper assistantRhApiHelper;
    @Lazy
    @Autowired
    private AssistantModelService assistantModelService;

    @Override
    public AssistantProject findByProjectCode(String projectCode) {
        return mongoMultiRepositoryDecorator.findOne(new Query(Criteria.where("projectCode").is(projectCode)), AssistantProject.class);
    }

    /**
     * Removes the application's project with its models (and their remote trainings), corpus,
     * assessment details and tasks, then the project's remote data.
     */
    @Override
    public void deleteApplication(String application, String token) {
        // The stub model carries only application and project code, both set to the application
        // code; every other field is left unset.
        AssistantProjectModel model = new AssistantProjectModel();
        model.setApplication(application);
        model.setProjectCode(application);
        assistantModelService.deleteRhTrain(model, token);
        // One query on projectCode serves all four collections, because each is keyed by the
        // application code as project code.
        Query query = new Query(Criteria.where("projectCode").is(application));
        mongoMultiRepositoryDecorator.remove(query, AssistantModelCorpus.class);
        mongoMultiRepositoryDecorator.remove(query, AssistantModelAssessDetail.class);
        mongoMultiRepositoryDecorator.remove(query, AssistantAiInferenceTask.class);
        mongoMultiRepositoryDecorator.remove(query, AssistantProject.class);
        // Remote deletions run after the local ones, so if any remote call throws, the local
        // documents are already gone.
        BasicInfoDto basicInfoDto = BasicInfoDto.builder().project_name(application).build();
        // The slots "model_1" and "model_2" are the same two slots the NLU evaluation deploys
        // into.
        assistantRhApiHelper.deleteModelProject("model_1", basicInfoDto);
        assistantRhApiHelper.deleteModelProject("model_2", basicInfoDto);
        assistantRhApiHelper.deleteSqlData(application);
    }
}
