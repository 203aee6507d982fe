/*
 * Keeps evaluation tasks of assistant models in MongoDB and starts the remote deployments an NLU
 * evaluation needs. Both deploy entry points first insert a task that copies the model's
 * identifiers and versions, marked DOING with the current time. The NLU path then asks the remote
 * helper to deploy two model slots. Afterwards the newest non-M2CONF task of a model is read back
 * by start time. The outcome is patched onto the task by its object id, and the DOING tasks of a
 * project can be counted.
 */
package com.drarenor.athena.asa.service.model.impl;

import com.drarenor.athena.asa.constant.InferenceTaskStatus;
import com.drarenor.athena.asa.constant.InferenceTaskType;
import com.drarenor.athena.asa.domain.model.AssistantAiInferenceTask;
import com.drarenor.athena.asa.domain.model.AssistantProjectModel;
import com.drarenor.athena.asa.http.AssistantRhApiHelper;
import com.drarenor.athena.asa.http.dto.BasicInfoDto;
import com.drarenor.athena.asa.service.model.AssistantAiInferenceTaskService;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Evaluation tasks of assistant models. A task is stored as "doing" when an evaluation starts;
 * the evaluation writes its outcome back through updateByCondition.
 */
@Service
public class AssistantAiInferenceTaskServiceImpl implements AssistantAiInferenceTaskService {

    /**
     * Repository used for every read and write of AssistantAiInferenceTask documents in this
     * class.
     */
    @Autowired
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;
    @Autowired
    private AssistantRhApiHelper assistantRhApiHelper;

    /**
     * Only records the task and returns what the repository insert gives back; no remote
     * deployment is requested on this path.
     */
    @Override
    public AssistantAiInferenceTask lluEvalModelDeploy(AssistantProjectModel model, String modelType, String tenantId) {
        return createTask(model, modelType, tenantId);
    }

    /**
     * The two NLU models of the code are deployed from their trainings (train_model1_X ->
     * deploy_model1_X, train_model2_X -> deploy_model2_X) for the evaluation.
     */
    @Override
    public void nluEvalModelDeploy(AssistantProjectModel model, String modelType, String tenantId) {
        // The task is inserted before either deploy call, so if a deploy call throws, a DOING task
        // is left stored. The inserted task is not returned here.
        createTask(model, modelType, tenantId);
        BasicInfoDto basicInfoDto = BasicInfoDto.builder().project_name(model.getProjectCode()).build();
        String modelCode = model.getModelCode();
        // For modelCode "abc", slot "model_1" deploys "train_model1_abc" as "deploy_model1_abc"
        // and slot "model_2" deploys "train_model2_abc" as "deploy_model2_abc". Both calls use the
        // project code as project name and pass null as the last argument.
        assistantRhApiHelper.modelDeployer("model_1", basicInfoDto, "train_model1_" + modelCode, "deploy_model1_" + modelCode, null);
        assistantRhApiHelper.modelDeployer("model_2", basicInfoDto, "train_model2_" + modelCode, "deploy_model2_" + modelCode, null);
    }

    private AssistantAiInferenceTask createTask(AssistantProjectModel model, String modelType, String tenantId) {
        AssistantAiInferenceTask task = new AssistantAiInferenceTask();
        task.setApplication(model.getApplication());
        task.setProjectCode(model.getProjectCode());
        task.setModelCode(model.getModelCode());
        task.setBaseVersion(model.getBaseVersion());
        task.setTrainVersion(model.getTrainVersion());
        task.setModelType(modelType);
        task.setTenantId(tenantId);
        // A task stays counted by findTaskDoing until updateByCondition writes a different status.
        task.setStatus(InferenceTaskStatus.DOING.getStatus());
        task.setStartTime(new Date());
        return mongoMultiRepositoryDecorator.insert(task);
    }

    /**
     * The latest evaluation task of the model's project and code (model-2 confidence tasks, which
     * share the collection, are not evaluations).
     */
    @Override
    public AssistantAiInferenceTask getAssistantAiInferenceTaskListByParam(AssistantProjectModel model) {
        // Project and model code must match exactly; MongoDB's $ne also matches tasks that have no
        // taskType field at all.
        Query query = new Query(Criteria.where("projectCode").is(model.getProjectCode()).and("modelCode").is(model.getModelCode())
                .and("taskType").ne(InferenceTaskType.M2CONF.getType()));
        // Descending startTime makes findOne yield the most recently started matching task.
        query.with(Sort.by(Sort.Direction.DESC, "startTime"));
        return mongoMultiRepositoryDecorator.findOne(query, AssistantAiInferenceTask.class);
    }

    /**
     * Writes the task's outcome (status, msg, trainVersion, taskId, transmitMap) onto the stored
     * task; blank values leave the stored ones.
     */
    @Override
    public void updateByCondition(AssistantAiInferenceTask task) {
        Update update = new Update();
        if (StringUtils.isNotBlank(task.getStatus())) {
            update.set("status", task.getStatus());
        }
        if (StringUtils.isNotBlank(task.getMsg())) {
            update.set("msg", task.getMsg());
        }
        if (StringUtils.isNotBlank(task.getTrainVersion())) {
            update.set("trainVersion", task.getTrainVersion());
        }
        if (StringUtils.isNotBlank(task.getTaskId())) {
            update.set("taskId", task.getTaskId());
        }
        // An empty transmitMap is treated like null, so this method cannot clear a stored map; the
        // same goes for blank strings on the other fields.
        if (task.getTransmitMap() != null && !task.getTransmitMap().isEmpty()) {
            update.set("transmitMap", task.getTransmitMap());
        }
        // When every field is blank or empty, no database call is made at all.
        if (update.getUpdateObject().isEmpty()) {
            return;
        }
        // Matches on _id using the task's objectId and changes at most one document; fields not
        // set above keep their stored values.
        mongoMultiRepositoryDecorator.updateFirst(new Query(Criteria.where("_id").is(task.getObjectId())), update, AssistantAiInferenceTask.class);
    }

    @Override
    public Long findTaskDoing(String projectCode) {
        // Counts DOING tasks of every model and task type in the project, M2CONF tasks included,
        // since no taskType filter is applied.
        Query query = new Query(Criteria.where("projectCode").is(projectCode).and("status").is(InferenceTaskStatus.DOING.getStatus()));
        return mongoMultiRepositoryDecorator.count(query, AssistantAiInferenceTask.class);
    }
}
