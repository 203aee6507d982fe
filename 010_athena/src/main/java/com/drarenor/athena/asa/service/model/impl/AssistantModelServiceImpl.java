package com.drarenor.athena.asa.service.model.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.synonym.dao.SynonymDao;
import com.drarenor.athena.agiledata.synonym.domain.Synonym;
import com.drarenor.athena.asa.constant.CorpusModelType;
import com.drarenor.athena.asa.constant.CorpusType;
import com.drarenor.athena.asa.constant.InferenceTaskStatus;
import com.drarenor.athena.asa.constant.InferenceTaskType;
import com.drarenor.athena.asa.constant.ModelType;
import com.drarenor.athena.asa.constant.SceneType;
import com.drarenor.athena.asa.constant.SynonymType;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelAddDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelEvalDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelPromptDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelTrainDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantProjectModelDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantProjectModelListDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantProjectModelResultVO;
import com.drarenor.athena.asa.controller.model.dto.IntentDto;
import com.drarenor.athena.asa.controller.model.dto.RegenLlmPromptDto;
import com.drarenor.athena.asa.controller.model.dto.RegenLlmPromptVo;
import com.drarenor.athena.asa.controller.model.dto.ReuseDto;
import com.drarenor.athena.asa.domain.model.AssistantAiInferenceTask;
import com.drarenor.athena.asa.domain.model.AssistantModelAssessDetail;
import com.drarenor.athena.asa.domain.model.AssistantModelCorpus;
import com.drarenor.athena.asa.domain.model.AssistantProject;
import com.drarenor.athena.asa.domain.model.AssistantProjectModel;
import com.drarenor.athena.asa.domain.scene.AssistantScene;
import com.drarenor.athena.asa.http.AssistantRhApiHelper;
import com.drarenor.athena.asa.http.dto.BasicInfoDto;
import com.drarenor.athena.asa.http.dto.RhRes;
import com.drarenor.athena.asa.service.model.AssistantAiInferenceTaskService;
import com.drarenor.athena.asa.service.model.AssistantModelCorpusService;
import com.drarenor.athena.asa.service.model.AssistantModelService;
import com.drarenor.athena.asa.service.model.AssistantProjectService;
import com.drarenor.athena.asa.service.scene.AssistantSceneService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.constant.ApplicationConstant;
import com.drarenor.athena.constant.Constant;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.AppBranchPO;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.multiBranch.MultiBranchService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class AssistantModelServiceImpl implements AssistantModelService {

    /**
     * Written as the inference task status by llmInference and as the confidence task status by
     * model2ThresholdInference; llmInference compares the final status to this value to pick
     * between the eval-success and eval-fail model states.
     */
    private static final String STATUS_SUCCESS = "success";
    /**
     * Failure status for the same task records; it is set when the remote call throws, returns a
     * non-zero code, or any later step of llmInference throws.
     */
    private static final String STATUS_FAIL = "fail";
    @Autowired
    private AssistantRhApiHelper assistantRhApiHelper;
    /**
     * Lazy injection gives a proxy that resolves the bean on first call, so these collaborators
     * can in turn depend on this service without a construction cycle at startup.
     */
    @Lazy
    @Autowired
    private AssistantSceneService assistantSceneService;
    @Lazy
    @Autowired
    private AssistantModelCorpusService assistantModelCorpusService;
    @Lazy
    @Autowired
    private AssistantProjectService assistantProjectService;
    @Autowired
    private AssistantAiInferenceTaskService assistantAiInferenceTaskService;
    @Autowired
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;
    /**
     * Supplies the distributed locks used by addModel and updateTrainOptCount.
     */
    @Autowired
    private RedissonClient redissonClient;
    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;
    @Lazy
    @Autowired
    private ApplicationService applicationService;
    @Autowired
    private SynonymDao synonymDao;
    /**
     * Lists the branches of an application; the branch names are used to switch the thread branch
     * key when counting models across branches.
     */
    @Resource
    private MultiBranchService multiBranchService;
    @Autowired
    private ApplicationMapper applicationMapper;
    @Autowired
    private TenantService tenantService;

    /**
     * Creates a model for an assistant on the current branch under a distributed lock. tryLock
     * without arguments does not wait: if another caller holds the lock for the same assistant and
     * branch, this method returns null instead of creating a second model. When the branch has no
     * model yet a fresh one is built with example corpus; otherwise the latest model is cloned and
     * its corpus copied. checkAddModel receives both the current-branch list and the model total
     * over all branches.
     */
    @Override
    public AssistantProjectModel addModel(AssistantProject assistantProject, AssistantModelAddDto dto) {
        String branchKey = CurThreadInfoUtils.getBranchKey();
        // The key joins the assistant code and branch key with no separator, e.g. code "A1" on
        // branch "dev" gives "assistant_add_model:A1dev", so each assistant and branch pair has
        // its own lock.
        RLock lock = redissonClient.getLock("assistant_add_model:" + dto.getAssistantCode() + branchKey);
        if (lock.tryLock()) {
            try {
                // getApplication returning null makes the Assert throw the supplied
                // BusinessException, ending the method inside the try so the lock is still
                // released.
                Application application = applicationService.getApplication(dto.getAssistantCode());
                Assert.notNull(application, () -> new BusinessException("助理不存在"));
                // getQuery reads projectCode but not application, so this probe filters only on
                // the assistant code stored as projectCode.
                AssistantProjectModel assistantProjectModel = new AssistantProjectModel();
                assistantProjectModel.setApplication(dto.getAssistantCode());
                assistantProjectModel.setProjectCode(dto.getAssistantCode());
                // Read before the branch loop below, so this list holds only the models of the
                // caller's branch.
                List<AssistantProjectModel> modelList = findByCondition(assistantProjectModel);
                List<AssistantScene> sceneList = assistantSceneService.listByAppCode(dto.getAssistantCode());
                //取出所有的多分支
                List<AppBranchPO> branchInfo = multiBranchService.getBranchInfo(dto.getAssistantCode());
                //取出所有的分支名称
                List<String> collect = branchInfo.stream().map(item -> item.getName()).collect(Collectors.toList());
                Integer modelNum = 0;
                // Same value as branchKey above; kept so the caller's branch can be put back
                // before the insert, which must land on the caller's branch.
                String originBranchKey = CurThreadInfoUtils.getBranchKey();
                //遍历分支，汇总模型
                for (String branch : collect) {
                    // Each iteration points the repository at another branch and counts that
                    // branch's models; if the caller's branch is among the names its models are
                    // counted too, e.g. main with 2 and dev with 1 gives modelNum 3.
                    CurThreadInfoUtils.setBranchKey(branch);
                    List<AssistantProjectModel> modelBranchList = findByCondition(assistantProjectModel);
                    if (CollectionUtils.isNotEmpty(modelBranchList)) {
                        modelNum = modelNum + modelBranchList.size();
                    }
                }
                // Restoring here matters: without it the check below and the insert would run
                // against the last branch in the loop.
                CurThreadInfoUtils.setBranchKey(originBranchKey);
                // The validation rules live in the model class; this call passes the scenes and
                // the cross-branch total so limits can span all branches.
                AssistantProjectModel.checkAddModel(modelList, sceneList, modelNum);
                //初始化模型
                if (CollUtil.isEmpty(modelList)) {
                    // First model of this assistant on the branch: constructNewModel builds it
                    // from the request and scenes, example corpus is added, and the inserted
                    // document is returned.
                    assistantProjectModel = AssistantProjectModel.constructNewModel(dto, application, sceneList);
                    assistantModelCorpusService.addExampleCorpus(assistantProjectModel, sceneList);
                    return mongoMultiRepositoryDecorator.insert(assistantProjectModel);
                }
                // Later models are derived from the most recent existing one, and its corpus is
                // copied to the new model code before the insert.
                AssistantProjectModel beforeModel = AssistantProjectModel.getLatestModel(modelList);
                AssistantProjectModel afterModel = AssistantProjectModel.constructAfterModel(beforeModel, application, sceneList, dto);
                assistantModelCorpusService.copyModelCorpus(afterModel, sceneList);
                return mongoMultiRepositoryDecorator.insert(afterModel);
            } finally {
                // Only reached when tryLock succeeded, so unlock is called only by the holder.
                lock.unlock();
            }
        }
        // Returned when the lock was already held; callers receive null rather than an exception.
        return null;
    }

    /**
     * Clones an existing model of the project into a new train version. It counts models across
     * branches like addModel, validates with checkJoinNewModel, picks the source model by code,
     * derives the next train version, inserts the clone and copies its corpus. If the request
     * carries a prompt id and a prompt text different from the source's, a new remote prompt is
     * created and overwritten with the requested text. Any exception is logged and rethrown as a
     * BusinessException with the original message.
     */
    @Override
    public AssistantProjectModel joinNewModel(AssistantModelTrainDto dto) {
        try {
            AssistantProjectModel assistantProjectModel = new AssistantProjectModel();
            // Only projectCode is set, so every model of the project on the current branch is
            // returned.
            assistantProjectModel.setProjectCode(dto.getProjectCode());
            // 查询基础信息
            List<AssistantProjectModel> modelList = findByCondition(assistantProjectModel);

            //取出所有的多分支
            List<AppBranchPO> branchInfo = multiBranchService.getBranchInfo(dto.getProjectCode());
            //取出所有的分支名称
            List<String> collect = branchInfo.stream().map(item -> item.getName()).collect(Collectors.toList());
            // Cross-branch count handed to checkJoinNewModel; the loop below switches the thread
            // branch key for each branch name.
            Integer modelNum = 0;
            String originBranchKey = CurThreadInfoUtils.getBranchKey();
            //遍历分支，汇总模型
            for (String branch : collect) {
                // Switches the branch the repository reads from, so this count reflects that
                // branch's models; the original key is restored after the loop.
                CurThreadInfoUtils.setBranchKey(branch);
                List<AssistantProjectModel> modelBranchList = findByCondition(assistantProjectModel);
                if (CollectionUtils.isNotEmpty(modelBranchList)) {
                    modelNum = modelNum + modelBranchList.size();
                }
            }
            CurThreadInfoUtils.setBranchKey(originBranchKey);
            AssistantProjectModel.checkJoinNewModel(modelList, modelNum);

            // 如果找不到，直接返回错误
            AssistantProjectModel beforeMode = AssistantProjectModel.getBeforeModel(dto.getModelCode(), modelList);
            // The new version is derived from the latest model sharing the source's base version,
            // not from the source itself: with 1.1 and 1.2 present, cloning 1.1 still yields the
            // version after 1.2.
            String newTrainVersion = getMaxTrainVersion(beforeMode);
            AssistantProjectModel afterModel = AssistantProjectModel.constructAfterModel(dto, modelList, newTrainVersion);
            // The clone is inserted before the corpus copy, which uses the clone's model code as
            // the target.
            mongoMultiRepositoryDecorator.insert(afterModel);
            assistantModelCorpusService.copyModelCorpus(dto, afterModel);
            //新增大模型提示词的判断
            if (StringUtils.isNotEmpty(dto.getLlmPromptId()) && !beforeMode.getLlmPrompt().equals(dto.getLlmPrompt())) {
                // addLlmPrompt replaces the clone's prompt and prompt id with a freshly generated
                // remote prompt; modifyPrompt then pushes the requested text onto that new id,
                // leaving the source model's prompt untouched.
                AssistantProject assistantProject = assistantProjectService.findByProjectCode(dto.getProjectCode());
                addLlmPrompt(assistantProject, afterModel);
                // 修改系统提示词
                AssistantModelPromptDto assistantModelPromptDto = new AssistantModelPromptDto();
                assistantModelPromptDto.setProjectCode(afterModel.getProjectCode());
                assistantModelPromptDto.setModelCode(afterModel.getModelCode());
                assistantModelPromptDto.setLlmPromptId(afterModel.getLlmPromptId());
                assistantModelPromptDto.setLlmPrompt(dto.getLlmPrompt());
                assistantModelPromptDto.setLlmMode(dto.getLlmMode());
                // With llmMode empty or "intent", modifyPrompt also stores the text and the
                // modified flag in MongoDB; other modes change only the remote prompt.
                modifyPrompt(assistantModelPromptDto);
                // Keeps the returned object in step with what was stored, so evalModel sees the
                // flag as true and does not regenerate the prompt again.
                afterModel.setLlmPrompt(dto.getLlmPrompt());
                //修改过系统提示词则不能再修改了
                afterModel.setLlmPromptMFlag(true);
            }
            // Returned without the counts or evaluating state; evalModel sets and persists those.
            return afterModel;
        } catch (Exception e) {
            log.error("模型生成失败", e);
            throw new BusinessException(e.getMessage());
        }
    }

    /**
     * Starts an evaluation. Any inference task still in progress for the project blocks the call.
     * With reEval the request is turned into a train request and a new model version is cloned
     * first; otherwise the existing model is loaded. The model is put in the evaluating state,
     * given a new LLM prompt unless its prompt was manually modified, and its test and train
     * counts are written before the inference task is published.
     */
    @Override
    public AssistantProjectModel evalModel(AssistantProject assistantProject, AssistantModelEvalDto dto) {
        // 校验是否有其他模型在评测中
        Long taskDoing = assistantAiInferenceTaskService.findTaskDoing(dto.getProjectCode());
        // findTaskDoing counts running tasks for the project; any count above zero throws.
        Assert.isFalse(taskDoing > 0, () -> new BusinessException("当前有其他模型正在评测中，请稍后再试"));
        AssistantProjectModel afterModel;
        if (dto.getReEval()) {
            // from is set to "addModel" on the converted request; joinNewModel itself does not
            // read it, so it only matters to the code that builds the clone.
            AssistantModelTrainDto assistantModelTrainDto = AssistantModelTrainDto.convert(dto);
            assistantModelTrainDto.setFrom("addModel");
            afterModel = joinNewModel(assistantModelTrainDto);
        } else {
            // 查询模型是否存在
            Query modelQuery = QueryUtils.findByProjectCodeAndModelCode(dto.getProjectCode(), dto.getModelCode());
            // Existing model by project and model code; a miss leaves null and the Assert below
            // throws.
            afterModel = mongoMultiRepositoryDecorator.findOne(modelQuery, AssistantProjectModel.class);
        }
        Assert.notNull(afterModel, () -> new BusinessException("模型信息不存在"));
        // 扭转模型状态
        afterModel.torsionStateToEvaluating();
        // 判断是否需要添加大模型提示词
        if (!afterModel.getLlmPromptMFlag()) {
            // A prompt that was manually modified is kept; otherwise addLlmPrompt rebuilds it from
            // the current example and NG corpus and the result is written by updateByCondition
            // below.
            addLlmPrompt(assistantProject, afterModel);
        }
        // 查询评测数据的个数
        AssistantModelCorpus testCorrectCorpusQuery = new AssistantModelCorpus();
        testCorrectCorpusQuery.setCorpusType(CorpusType.TEST.getType());
        testCorrectCorpusQuery.setModelCode(afterModel.getModelCode());
        testCorrectCorpusQuery.setProjectCode(afterModel.getProjectCode());
        Long testCorrectCorpusCount = assistantModelCorpusService.findCountByCondition(testCorrectCorpusQuery);
        testCorrectCorpusQuery.setCorpusType(CorpusType.TRAIN.getType());
        Long trainCorrectCorpusCount = assistantModelCorpusService.findCountByCondition(testCorrectCorpusQuery);
        afterModel.setTestCount(testCorrectCorpusCount);
        afterModel.setTrainCount(trainCorrectCorpusCount);
        // Persists the evaluating status, prompt fields and counts in one update keyed by project
        // and model code; blank prompt strings are skipped and do not erase stored values.
        updateByCondition(afterModel);
        // 发布评测任务
        promptCreateInferenceTask(assistantProject, afterModel);
        // The returned model reflects the state before the asynchronous LLM evaluation finishes.
        return afterModel;
    }

    /**
     * Dispatches evaluation by model type. Models containing the ES type first get the keyword and
     * synonym indices rebuilt. Models without the NLU type are evaluated by llmInference on a
     * pooled thread after an LLM task record is created; models with NLU go to nluEvalModelDeploy.
     * The two conditions are complements, so exactly one path runs.
     */
    private void promptCreateInferenceTask(AssistantProject project, AssistantProjectModel afterModel) {
        //只有es需要
        if (afterModel.getModelTypes().contains(ModelType.ES.getType())) {
            //找到所有的目标和同义词和维度表，全量同步给es
            syncSynonymDataToES(afterModel);
        }
        // The tenant id is resolved from the caller's IAM token here, on the request thread,
        // before any work moves to another thread.
        String iamToken = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(iamToken);
        if (!afterModel.getModelTypes().contains(ModelType.NLU.getType())) {
            String modelType = ModelType.LLM.name();
            // The task record is created synchronously so llmInference can update it when it
            // completes.
            AssistantAiInferenceTask task = assistantAiInferenceTaskService.lluEvalModelDeploy(afterModel, modelType, tenantId);
            // 大模型评测在异步线程中执行，沿用当前分支
            String branchKey = CurThreadInfoUtils.getBranchKey();
            // The branch key is thread-bound, so it is captured above, set on the pooled thread
            // and cleared in finally so a reused pool thread does not keep this branch for its
            // next job.
            ThreadUtil.execute(() -> {
                try {
                    CurThreadInfoUtils.setBranchKey(branchKey);
                    // iamToken is passed as null, so the remote helper calls inside llmInference
                    // receive a null token.
                    llmInference(afterModel, project, task, null);
                } finally {
                    CurThreadInfoUtils.removeBranchKey();
                }
            });
        } else if (afterModel.getModelTypes().contains(ModelType.NLU.getType())) {
            String modelType = ModelType.NLU.name();
            assistantAiInferenceTaskService.nluEvalModelDeploy(afterModel, modelType, tenantId);
        }
    }

    /**
     * Replaces the ES data of this assistant in full: both indices are cleared by assistant id
     * before the current keyword and synonym lists are written. Deleting after the upserts would
     * wipe the new data, so the order matters.
     */
    private void syncSynonymDataToES(AssistantProjectModel afterModel) {
        String applicationCode = afterModel.getApplication();
        //所有的目标
        List<Synonym> keywordList = getEntitySynonymList(applicationCode, "目标");
        //所有的同义词
        List<Synonym> synonymList = getEntitySynonymList(applicationCode, "同义词");
        //delete data
        executeEsDelete(applicationCode, SynonymType.KEYWORD.getType());
        // Both deletes finish before any upsert so stale words removed from the dictionary do not
        // survive the sync.
        executeEsDelete(applicationCode, SynonymType.SYNONYM.getType());
        //update to es
        executeEsUpsert(applicationCode, SynonymType.KEYWORD.getType(), keywordList);
        executeEsUpsert(applicationCode, SynonymType.SYNONYM.getType(), synonymList);
    }

    /**
     * Loads dictionary entries of one entity type for the application, passing the extra filter
     * entries built by getAdditionalInfo.
     */
    private List<Synonym> getEntitySynonymList(String appCode, String entityTypeName) {
        List<Map<String, String>> additionalInfo = getAdditionalInfo(entityTypeName, appCode);
        return synonymDao.findList(entityTypeName, appCode, additionalInfo);
    }

    private List<Map<String, String>> getAdditionalInfo(String entityTypeName, String appCode) {
        // The application is looked up on every call, once for each entity type synced.
        Application app = applicationService.getApplication(appCode);
        List<Map<String, String>> additionalInfo = new ArrayList<>();
        // Extra entries apply only to the "目标" type of an Athena assistant of the composite
        // subtype; every other case passes an empty list.
        if ("目标".equals(entityTypeName) && Constant.APP_TYPE_ATHENA_ASSISTANT.equals(app.getAppType()) && ApplicationConstant.APP_SUB_TYPE_COMPOSITE.equals(app.getAppSubType())) {
            List<AssistantScene> assistantSceneList = assistantSceneService.listByAppCode(appCode);
            for (AssistantScene assistantScene : assistantSceneList) {
                // Only DATA scenes contribute; each adds a one-entry map from its metric's
                // application to the metric name.
                if (SceneType.DATA.getType().equals(assistantScene.getType())) {
                    Map<String, String> additional = new HashMap<>();
                    additional.put(assistantScene.getDataMetric().getApplication(), assistantScene.getDataMetric().getName());
                    additionalInfo.add(additional);
                }
            }
        }
        return additionalInfo;
    }

    /**
     * Builds and sends one delete request that removes every document of the assistant in the
     * index chosen by type.
     */
    private void executeEsDelete(String applicationCode, String synonymType) {
        JSONObject requestParam = new JSONObject();
        // SYNONYM goes to the app-words index; any other type, including KEYWORD, goes to the
        // keywords index.
        if (SynonymType.SYNONYM.getType().equals(synonymType)) {
            requestParam.put("index_name", "clu_ie_app_words");
        } else {
            requestParam.put("index_name", "clu_ie_keywords");
        }
        // Both delete and upsert target deploy mode "design".
        requestParam.put("deploy_mode", "design");
        List<JSONObject> deleteDatas = new ArrayList<>();
        JSONObject deleteData = new JSONObject();
        deleteData.put("assistant_id", applicationCode);
        deleteDatas.add(deleteData);
        requestParam.put("delete_data", deleteDatas);
        assistantRhApiHelper.writeEsDeleteData(requestParam);
    }

    /**
     * Converts dictionary entries into upsert documents for the index chosen by type. Entries with
     * an empty Chinese word string are skipped. An empty list still sends a request with an empty
     * upsert_data array.
     */
    private void executeEsUpsert(String applicationCode, String synonymType, List<Synonym> synonymList) {
        JSONObject requestParam = new JSONObject();
        if (SynonymType.SYNONYM.getType().equals(synonymType)) {
            requestParam.put("index_name", "clu_ie_app_words");
        } else {
            requestParam.put("index_name", "clu_ie_keywords");
        }
        requestParam.put("deploy_mode", "design");
        List<JSONObject> updateDatas = new ArrayList<>();
        for (Synonym synonym : synonymList) {
            // The word string holds several words separated by "/", e.g. "销售额/营收" becomes ["销售额",
            // "营收"].
            String words = synonym.getZh_CN_Str();
            if (StringUtils.isNotEmpty(words)) {
                JSONObject updateData = new JSONObject();
                updateData.put("assistant_id", applicationCode);
                // Keywords are keyed by intent with a keyword list, synonyms by standard_name with
                // a synonyms list; the proper noun fills the key field in both.
                if (SynonymType.KEYWORD.getType().equals(synonymType)) {
                    updateData.put("intent", synonym.getProperNoun());
                    updateData.put("keyword", Arrays.asList(words.split("/")));
                } else {
                    updateData.put("standard_name", synonym.getProperNoun());
                    updateData.put("synonyms", Arrays.asList(words.split("/")));
                }
                updateData.put("description", synonym.getDescription());
                // entity_type is "维度" for synonyms and "目标" for everything else.
                updateData.put("entity_type", SynonymType.SYNONYM.getType().equals(synonymType) ? "维度" : "目标");
                updateDatas.add(updateData);
            }
        }
        requestParam.put("upsert_data", updateDatas);
        assistantRhApiHelper.writeEsUpdateData(requestParam);
    }

    /**
     * Marks one trained model as the applied model of its project. The model must exist and have
     * versionStatus 2. All models of the project are first reset to applyStatus 0 and then the
     * chosen one is set to 1; reversing the two updates would reset the chosen model too.
     */
    @Override
    public void modelApply(AssistantModelTrainDto dto) {
        AssistantProjectModel modelQuery = new AssistantProjectModel();
        modelQuery.setProjectCode(dto.getModelCode());
        // 查询模型是否存在
        Query query = QueryUtils.findByProjectCodeAndModelCode(dto.getProjectCode(), dto.getModelCode());
        // Lookup by project and model code; a miss throws "模型不存在".
        AssistantProjectModel model = mongoMultiRepositoryDecorator.findOne(query, AssistantProjectModel.class);
        if (model == null) {
            throw new BusinessException("模型不存在");
        }
        // A null versionStatus is also rejected, because the null check comes first in the or.
        Assert.isFalse(null == model.getVersionStatus() || model.getVersionStatus() != 2, () -> new BusinessException("当前未训练完成不可应用"));
        // 扭转模型状态
        AssistantProjectModel assistantProjectModel = new AssistantProjectModel();
        // Only projectCode is set on the probe, so the first update matches every model of the
        // project.
        assistantProjectModel.setProjectCode(dto.getProjectCode());
        assistantProjectModel.setApplyStatus(0);
        // 扭转所有状态为 未应用
        updateByCondition(assistantProjectModel);
        // 改变当前模型状态为已应用
        assistantProjectModel.setApplyStatus(1);
        // Adding modelCode narrows the second update to the chosen model.
        assistantProjectModel.setModelCode(dto.getModelCode());
        updateByCondition(assistantProjectModel);
    }

    /**
     * Returns one model with its corpus counts and gathered status filled in for display.
     */
    @Override
    public AssistantProjectModel getModelInfo(AssistantProjectModelDto dto, String locale) {

        // findOne may return null, and the following calls dereference the result.
        Query modelQuery = QueryUtils.findByProjectCodeAndModelCode(dto.getProjectCode(), dto.getModelCode());
        AssistantProjectModel model = mongoMultiRepositoryDecorator.findOne(modelQuery, AssistantProjectModel.class);
        model.escapeEstimateNone(locale);
        // The count map may lack a key; each missing count defaults to 0.
        Map<String, Long> corpusMap = assistantModelCorpusService.findCountByCondition(model);
        model.setTestCount(corpusMap.getOrDefault("testCount", 0L));
        model.setTrainCount(corpusMap.getOrDefault("trainCount", 0L));
        model.setNgCount(corpusMap.getOrDefault("ngCount", 0L));
        // The gathered status is computed from the loaded model and set on the returned object
        // only, not stored.
        model.setGatherStatus(AssistantProjectModel.convergeGatherStatus(model));
        return model;
    }

    /**
     * Lists the project's models grouped by base version for display. Filters come from the
     * request: model types and a case-insensitive contains match on the name. Each model row
     * carries its deployment environments from the deploy service and its corpus counts, which
     * costs one count query per model. An empty result returns an empty list before the deploy
     * service is called.
     */
    @Override
    public List<AssistantProjectModelListDto> modelList(AssistantProject assistantProject, AssistantProjectModelDto dto) {
        // Filters in getQuery: project code, model types and name are applied; other fields stay
        // null.
        AssistantProjectModel assistantProjectModel = new AssistantProjectModel();
        assistantProjectModel.setProjectCode(dto.getProjectCode());
        assistantProjectModel.setModelTypes(dto.getModelTypes());
        assistantProjectModel.setModelName(dto.getModelName());
        assistantProjectModel.setModelTypes(dto.getModelTypes());
        List<AssistantProjectModel> assistantProjectModels = findByCondition(assistantProjectModel);
        // Avoids the deploy service call when there is nothing to list.
        if (CollUtil.isEmpty(assistantProjectModels)) {
            return new ArrayList<>();
        }
        // 按照baseVersion进行分组, 并且升序
        Map<String, List<AssistantProjectModel>> modelMap = assistantProjectModels.stream()
                .collect(Collectors.groupingBy(AssistantProjectModel::getBaseVersion,
                        () -> new TreeMap<>(AssistantProjectModel.versionComparator),
                        Collectors.collectingAndThen(Collectors.toList(), list -> list.stream()
                                .collect(Collectors.toList()))));
        // 调用服务通过获取部署的模型结果
        JSONObject envJsonObject = deployServiceApiHelper.envByRegion(null, UserHelper.getCurrentIamToken());
        // The deploy service response is read as a list of maps under "data"; getModelCodeEnvMap
        // turns it into environments keyed by model code.
        List<Map<String, Object>> dataMap = (List<Map<String, Object>>) envJsonObject.get("data");
        // Models with no deployment have no entry in this map.
        Map<String, List<String>> modelCodeEnvMap = assistantProject.getModelCodeEnvMap(dataMap);

        List<AssistantProjectModelListDto> modelListDtoList = new ArrayList<>();
        // 组装数据
        modelMap.forEach((k, v) -> {
            // 组装v下属的model
            List<AssistantProjectModelListDto.Model> modelList = v.stream().map(m -> {
                AssistantProjectModelListDto.Model modelDto = new AssistantProjectModelListDto.Model();
                modelDto.setModelCode(m.getModelCode());
                modelDto.setModelName(m.getModelName());
                modelDto.setTrainVersion(m.getTrainVersion());
                modelDto.setStatus(m.getStatus());
                modelDto.setDeployStatus(m.getDeployStatus());
                modelDto.setApplyStatus(m.getApplyStatus());
                modelDto.setEstimate(m.getEstimate());
                modelDto.setLlmModel(m.getLlmModel());
                modelDto.setLlmPromptId(m.getLlmPromptId());
                modelDto.setLlmPrompt(m.getLlmPrompt());
                modelDto.setModelTypes(m.getModelTypes());
                modelDto.setGatherStatus(AssistantProjectModel.convergeGatherStatus(m));
                // A missing entry gives null, which emptyIfNull turns into an empty list.
                List<String> envUse = modelCodeEnvMap.get(m.getModelCode());
                // Duplicate environment names collapse, e.g. ["test", "test", "prod"] becomes
                // ["test", "prod"].
                envUse = CollUtil.emptyIfNull(envUse).stream().distinct().collect(Collectors.toList());
                modelDto.setEnvInUse(envUse);
                // 查询模型对应的语料总数和训练数和NG数
                Map<String, Long> corpusMap = assistantModelCorpusService.findCountByCondition(m);
                // Counts missing from the map default to 0, as in getModelInfo.
                modelDto.setTestCount(corpusMap.getOrDefault("testCount", 0L));
                modelDto.setTrainCount(corpusMap.getOrDefault("trainCount", 0L));
                modelDto.setNgCount(corpusMap.getOrDefault("ngCount", 0L));
                modelDto.setOriginalModelCode(m.getOriginalModelCode());
                return modelDto;
            }).collect(Collectors.toList());
            // 组装新增数据
            modelListDtoList.add(AssistantProjectModelListDto.buildProjectModel(v, modelList));
        });
        // Groups appear in the order of the TreeMap, which sorts base versions with
        // versionComparator.
        return modelListDtoList;
    }


    /**
     * 添加当前的最新提示词
     * 需要添加当前的语料数据
     * 需要添加所有的NG数据
     */
    private void addLlmPrompt(AssistantProject assistantProject, AssistantProjectModel assistantProjectModel) {
        // Example corpus is filtered by project and model code; NG corpus below is filtered by
        // model code and type only.
        AssistantModelCorpus exampleCorpus = new AssistantModelCorpus();
        exampleCorpus.setCorpusType(CorpusType.EXAMPLE.getType());
        exampleCorpus.setModelCode(assistantProjectModel.getModelCode());
        exampleCorpus.setProjectCode(assistantProjectModel.getProjectCode());
        List<AssistantModelCorpus> exampleCorpusList = assistantModelCorpusService.findByCondition(exampleCorpus);
        List<Map> example = new ArrayList<>();
        if (exampleCorpusList != null && !exampleCorpusList.isEmpty()) {
            // With stored examples, constructRh converts them to the remote format; otherwise each
            // intent's definition text is sent as its utterances.
            example = AssistantModelCorpus.constructRh(exampleCorpusList);
        } else {
            // 没有示例语料时使用意图定义作为示例
            example = CollUtil.emptyIfNull(assistantProjectModel.getModelIntents()).stream().map(modelIntent -> {
                // Raw map in the same intent and utterances shape used for the stored examples.
                Map map = new HashMap<>();
                map.put("intent", modelIntent.getIntent());
                map.put("utterances", modelIntent.getDefinition());
                return map;
            }).collect(Collectors.toList());
        }
        // 获取到所有的ng语料
        AssistantModelCorpus ngCorpus = new AssistantModelCorpus();
        // All NG corpus of the model, with no project filter, is included so the prompt can cover
        // cases that failed earlier.
        ngCorpus.setModelCode(assistantProjectModel.getModelCode());
        ngCorpus.setCorpusType(CorpusType.NG.getType());
        List<AssistantModelCorpus> ngCorpusList = assistantModelCorpusService.findByCondition(ngCorpus);
        // Converted with the same constructRh call as the examples.
        List<Map> ngListMap = AssistantModelCorpus.constructRh(ngCorpusList);
        // 获取项目信息
        BasicInfoDto basicInfoDto = new BasicInfoDto();
        // The project code serves as both project_name and assistant_id in the basic info.
        basicInfoDto.setNickname(assistantProject.getNickname());
        basicInfoDto.setProject_name(assistantProjectModel.getProjectCode());
        basicInfoDto.setAssistant_id(assistantProjectModel.getProjectCode());
        String introduction = assistantProjectModel.getIntroduction();
        List<Map> intentDefinition = assistantProjectModel.constructIntentDefinition();
        // The remote service returns the generated system prompt and its id; this method only
        // updates the in-memory model, so callers persist it, e.g. evalModel and regenLlmPrompt
        // through updateByCondition.
        JSONObject result = assistantRhApiHelper.addLlmPrompt(basicInfoDto, introduction, intentDefinition, example, ngListMap);
        // Missing keys become empty strings, and updateByCondition skips blank strings, so a
        // missing prompt does not overwrite the stored one.
        assistantProjectModel.setLlmPrompt(result.getOrDefault("system_prompt", "").toString());
        assistantProjectModel.setLlmPromptId(result.getOrDefault("llm_prompt_id", "").toString());
        // A regenerated prompt counts as not manually modified, so it may be edited again through
        // modifyPrompt.
        assistantProjectModel.setLlmPromptMFlag(false);
    }

    /**
     * Deletes the models matching the probe from the current branch, then removes remote training
     * and deployment artifacts only if no other branch still has a model matching the same query.
     * Only models of the NLU type have remote artifacts deleted, four calls each.
     */
    @Override
    public void deleteRhTrain(AssistantProjectModel assistantProjectModel, String token) {
        // Saved so the branch key can be restored after counting the other branches.
        String branchKey = CurThreadInfoUtils.getBranchKey();
        // 获取模型的相关信息
        Query query = getQuery(assistantProjectModel);
        // Matching models are read before the delete so their codes and types are still known for
        // the remote cleanup.
        List<AssistantProjectModel> models = mongoMultiRepositoryDecorator.find(query, AssistantProjectModel.class);
        // 删除数据
        deleteByCondition(assistantProjectModel);
        // 统计其他分支中的模型数量，判断是否要删除远端模型
        List<AppBranchPO> allBranches = multiBranchService.getBranchInfo(assistantProjectModel.getApplication());
        // Total of matching models in the other branches; zero allows the remote cleanup.
        int num = 0;
        if (CollectionUtils.isNotEmpty(allBranches)) {
            // A mutable list, so the current branch can be removed and only the other branches
            // counted.
            Collection<String> collect = allBranches.stream().map(item -> item.getName()).collect(Collectors.toList());
            // Removing the caller's branch, whose models were just deleted, keeps them out of the
            // count.
            collect.remove(branchKey);
            for (String branchName : collect) {
                // Each iteration switches the branch the query runs against; the original key is
                // set again after the loop.
                CurThreadInfoUtils.setBranchKey(branchName);
                List<AssistantProjectModel> modelsBranch = mongoMultiRepositoryDecorator.find(query, AssistantProjectModel.class);
                if (CollectionUtils.isNotEmpty(modelsBranch)) {
                    num += modelsBranch.size();
                }
            }
        }
        // Runs even when there are no other branches, so the caller's branch is put back in every
        // normal path.
        CurThreadInfoUtils.setBranchKey(branchKey);
        // Remote artifacts are shared by branches, so they are removed only when no other branch
        // references the model.
        if (num == 0) {
            // Only project_name is set on the info sent to the remote delete calls.
            BasicInfoDto basicInfoDto = BasicInfoDto.builder().project_name(assistantProjectModel.getProjectCode()).build();
            CollUtil.emptyIfNull(models).forEach(model -> {
                if (model.getModelTypes().contains(ModelType.NLU.getType())) {
                    // 调用接口删除模型
                    String modelCode = model.getModelCode();
                    // Artifact names follow a fixed pattern, e.g. model code M9 gives
                    // train_model1_M9, train_model2_M9, deploy_model1_M9 and deploy_model2_M9.
                    assistantRhApiHelper.deleteModelTrain("model_1", basicInfoDto, "train_model1_" + modelCode, token);
                    assistantRhApiHelper.deleteModelTrain("model_2", basicInfoDto, "train_model2_" + modelCode, token);
                    assistantRhApiHelper.deleteDeployModel("model_1", basicInfoDto, "deploy_model1_" + modelCode, token);
                    assistantRhApiHelper.deleteDeployModel("model_2", basicInfoDto, "deploy_model2_" + modelCode, token);
                }
            });
        }
    }

    /**
     * Revalidates every model of the project after scenes change. A model stays valid only when
     * the set of scene codes equals its intents' related scene codes and the set of scene names
     * equals its intent names; otherwise it is marked invalid. Errors are logged and rethrown as
     * BusinessException.
     */
    @Override
    public void sceneModifyUpdate(String projectCode) {
        try {
            // Scenes are compared as sets, so order and duplicates do not matter: scenes {A, B}
            // match intents {B, A}.
            List<AssistantScene> sceneList = assistantSceneService.listByAppCode(projectCode);
            // 获取到所有的场景名，看看和意图定义是否一致
            Set<String> sceneNames = sceneList.stream().map(scene -> scene.getName()).collect(Collectors.toSet());
            // Scene codes are matched against the codes of the scenes the intents point to.
            Set<String> codes = sceneList.stream().map(scene -> scene.getCode()).collect(Collectors.toSet());
            // Only projectCode is set, so all models of the project on the current branch are
            // checked.
            AssistantProjectModel modelQuery = new AssistantProjectModel();
            modelQuery.setProjectCode(projectCode);
            // 获取所有的模型编码
            List<AssistantProjectModel> models = findByCondition(modelQuery);
            // 判断是否影响到了模型的意图定义
            CollUtil.emptyIfNull(models).forEach(model -> {
                // A null intent list counts as empty, so it is valid only when the project has no
                // scenes.
                List<AssistantProjectModel.ModelIntent> modelIntents = CollUtil.emptyIfNull(model.getModelIntents());
                Set<String> intents = modelIntents.stream().map(intent -> intent.getIntent()).collect(Collectors.toSet());
                // Intents without a related scene add no code, which makes the code sets differ
                // whenever scenes exist for them.
                Set<String> intentCodes = modelIntents.stream().filter(intent -> Objects.nonNull(intent.getRelaScene())).map(intent -> intent.getRelaScene().getCode()).collect(Collectors.toSet());
                AssistantProjectModel modelUpdate = new AssistantProjectModel();
                modelUpdate.setProjectCode(model.getProjectCode());
                modelUpdate.setModelCode(model.getModelCode());
                // Both conditions are needed: renaming a scene keeps the codes equal but changes
                // the names, and the model becomes invalid.
                if (codes.equals(intentCodes) && intents.equals(sceneNames)) {
                    modelUpdate.torsionStateToValid();
                } else {
                    modelUpdate.torsionStateToInvalid();
                }
                // The update is keyed by the model's project and model code and writes only the
                // status set by the torsion call.
                updateByCondition(modelUpdate);
            });
        } catch (Exception e) {
            log.error("AssistantModelServiceImpl.sceneModifyUpdate error", e);
            throw new BusinessException(e.getMessage());
        }
    }

    /**
     * Writes a model's fields under a per-model-code lock. tryLock does not wait: if another
     * caller holds the lock the update is skipped without error, so concurrent writers for the
     * same model drop their updates rather than interleave.
     */
    @Override
    public void updateTrainOptCount(AssistantProjectModel model) {
        RLock lock = redissonClient.getLock("updateTrainOptCount:" + model.getModelCode());
        try {
            if (lock.tryLock()) {
                updateByCondition(model);
            }
        } finally {
            // Unlocking is limited to the holder, because the lock may not have been acquired in
            // the try.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Updates every model document matching the project code and model code, each applied only
     * when non-blank. If both are blank the query has no criteria and updateMulti targets every
     * model document. Only non-null or non-blank fields of the argument are written, so this
     * method cannot set a string field to empty; deployModel1 uses the literal "null" to clear its
     * value.
     */
    @Override
    public void updateByCondition(AssistantProjectModel model) {
        String projectCode = model.getProjectCode();
        String modelCode = model.getModelCode();
        Query query = new Query();
        // With only projectCode set, every model of the project is updated; modelApply relies on
        // this.
        if (StrUtil.isNotBlank(projectCode)) {
            query.addCriteria(Criteria.where("projectCode").is(projectCode));
        }
        if (StrUtil.isNotBlank(modelCode)) {
            query.addCriteria(Criteria.where("modelCode").is(modelCode));
        }
        // Fields not listed below, such as baseVersion or estimate, are never written by this
        // method.
        Update update = new Update();
        // Status is set by the torsion methods on a probe, e.g. torsionStateToEvalSuccess.
        if (null != model.getStatus()) {
            //模型的状态
            update.set("status", model.getStatus());
        }
        if (null != model.getApplyStatus()) {
            //模型的应用状态
            update.set("applyStatus", model.getApplyStatus());
        }
        // Blank prompt values are skipped, so an empty prompt from a failed generation does not
        // clear the stored one.
        if (StrUtil.isNotBlank(model.getLlmPromptId())) {
            //大模型提示词ID
            update.set("llmPromptId", model.getLlmPromptId());
        }
        if (StrUtil.isNotBlank(model.getLlmPrompt())) {
            //大模型当前的系统提示词
            update.set("llmPrompt", model.getLlmPrompt());
        }
        if (null != model.getLlmPromptMFlag()) {
            //逻辑作用是大模型系统提示词是否被修改
            update.set("llmPromptMFlag", model.getLlmPromptMFlag());
        }
        if (null != model.getTestCount()) {
            //模型当前版本的评测数量
            update.set("testCount", model.getTestCount());
        }
        if (null != model.getTrainCount()) {
            //模型当前版本的训练数量
            update.set("trainCount", model.getTrainCount());
        }
        if (null != model.getTrainOptCount()) {
            //模型当前版本的OPT数量
            update.set("trainOptCount", model.getTrainOptCount());
        }
        if (null != model.getNgCount()) {
            //模型当前版本的NG数量
            update.set("ngCount", model.getNgCount());
        }
        if (StrUtil.isNotBlank(model.getModelName())) {
            //模型的名称
            update.set("modelName", model.getModelName());
        }
        if (StrUtil.isNotBlank(model.getTrainVersion())) {
            //当前模型的版本
            update.set("trainVersion", model.getTrainVersion());
        }
        // The literal string "null" means clear the field, because a real null would be skipped
        // like the other fields.
        if (StrUtil.isNotBlank(model.getDeployModel1())) {
            //模型1的部署状态，"null"表示清空
            if (model.getDeployModel1().equals("null")) {
                // Stores a null value in the document instead of removing the field.
                update.set("deployModel1", null);
            } else {
                update.set("deployModel1", model.getDeployModel1());
            }
        }
        if (null != model.getVersionStatus()) {
            //模型版本状态
            update.set("versionStatus", model.getVersionStatus());
        }

        // updateMulti applies the update to all matching documents, not just the first.
        mongoMultiRepositoryDecorator.updateMulti(query, update, AssistantProjectModel.class);
    }


    /**
     * Removes every model matching getQuery on the current branch; a probe with no filter fields
     * set removes all model documents.
     */
    @Override
    public void deleteByCondition(AssistantProjectModel assistantProjectModel) {
        mongoMultiRepositoryDecorator.remove(getQuery(assistantProjectModel), AssistantProjectModel.class);
    }

    /**
     * Same filters as deleteByCondition; an empty probe returns all model documents of the current
     * branch.
     */
    @Override
    public List<AssistantProjectModel> findByCondition(AssistantProjectModel assistantProjectModel) {
        return mongoMultiRepositoryDecorator.find(getQuery(assistantProjectModel), AssistantProjectModel.class);
    }

    /**
     * Returns evaluation results for the details view. A missing task throws; a task still in the
     * DOING status returns a failure result with code 100, so the caller can distinguish a running
     * evaluation from an error. Otherwise the stored estimate and live corpus counts are copied
     * into the result.
     */
    @Override
    public ResultBean evalresult(AssistantProjectModel assistantProjectModel, String locale) {
        // 模型评测中需要前端正对错误或者评测中进行正确的显示
        AssistantAiInferenceTask assistantAiInferenceTask = assistantAiInferenceTaskService.getAssistantAiInferenceTaskListByParam(assistantProjectModel);
        // The task is found from the model's fields by the task service.
        if (assistantAiInferenceTask == null) {
            throw new BusinessException("模型评测任务不存在");
        }
        // 判断是否正在评测中
        if (Objects.equals(InferenceTaskStatus.DOING.getStatus(), assistantAiInferenceTask.getStatus())) {
            // Code 100 with the message "语料生成中" signals an evaluation that is still running.
            return ResultBean.fail(100, "语料生成中");
        }
        // 查询模型内的评测数据
        Query byProjectCodeAndModelCode = QueryUtils.findByProjectCodeAndModelCode(assistantProjectModel.getProjectCode(), assistantProjectModel.getModelCode());
        // The model is reloaded instead of using the argument, so stored estimate values are read.
        AssistantProjectModel model = mongoMultiRepositoryDecorator.findOne(byProjectCodeAndModelCode, AssistantProjectModel.class);
        if (model == null) {
            throw new BusinessException("模型数据不存在");
        }
        // Unlike getModelInfo, the returned object of escapeEstimateNone is used here.
        model = model.escapeEstimateNone(locale);
        AssistantProjectModelResultVO assistantProjectModelResultVO = new AssistantProjectModelResultVO();
        assistantProjectModelResultVO.setProjectCode(model.getProjectCode());
        assistantProjectModelResultVO.setModelCode(model.getModelCode());
        assistantProjectModelResultVO.setBaseVersion(model.getBaseVersion());
        assistantProjectModelResultVO.setTrainVersion(model.getTrainVersion());
        // 对评测结果进行赋值以汇总到详情接口
        if (null != model.getEstimate()) {
            // All six rate fields come from the stored estimate; without one they stay unset in
            // the result.
            assistantProjectModelResultVO.setAccuracyRate(model.getEstimate().getAccuracyRate());
            assistantProjectModelResultVO.setIntentAccuracyRate(model.getEstimate().getIntentAccuracyRate());
            assistantProjectModelResultVO.setLlmAccuracyRate(model.getEstimate().getLlmAccuracyRate());
            assistantProjectModelResultVO.setLlmIntentAccuracyRate(model.getEstimate().getLlmIntentAccuracyRate());
            assistantProjectModelResultVO.setNluAccuracyRate(model.getEstimate().getNluAccuracyRate());
            assistantProjectModelResultVO.setNluIntentAccuracyRate(model.getEstimate().getNluIntentAccuracyRate());
        }
        // 对语料的数量进行赋值以汇总到详情接口
        Map<String, Long> corpusMap = assistantModelCorpusService.findCountByCondition(model);
        // Counts missing from the map default to 0.
        assistantProjectModelResultVO.setTestCount(corpusMap.getOrDefault("testCount", 0L));
        // The OPT count is read from the key "optCount" while the other counts use keys ending in
        // "Count" after their type name.
        assistantProjectModelResultVO.setTrainOptCount(corpusMap.getOrDefault("optCount", 0L));
        assistantProjectModelResultVO.setTrainCount(corpusMap.getOrDefault("trainCount", 0L));
        assistantProjectModelResultVO.setNgCount(corpusMap.getOrDefault("ngCount", 0L));
        return ResultBean.success(assistantProjectModelResultVO);
    }

    /**
     * Builds a filter from the probe's fields: each non-blank string or non-null value adds one
     * criterion and empty ones are ignored. A probe with nothing set produces an empty query that
     * matches every document.
     */
    private Query getQuery(AssistantProjectModel assistantProjectModel) {
        // Criteria are combined with AND.
        Query query = new Query();
        if (StrUtil.isNotBlank(assistantProjectModel.getProjectCode())) {
            query.addCriteria(Criteria.where("projectCode").is(assistantProjectModel.getProjectCode()));
        }
        if (StrUtil.isNotBlank(assistantProjectModel.getModelCode())) {
            query.addCriteria(Criteria.where("modelCode").is(assistantProjectModel.getModelCode()));
        }
        if (StrUtil.isNotBlank(assistantProjectModel.getBaseVersion())) {
            query.addCriteria(Criteria.where("baseVersion").is(assistantProjectModel.getBaseVersion()));
        }
        if (null != assistantProjectModel.getStatus()) {
            query.addCriteria(Criteria.where("status").is(assistantProjectModel.getStatus()));
        }
        if (CollUtil.isNotEmpty(assistantProjectModel.getModelTypes())) {
            // modelTypes is an array field, so the given types are matched through elemMatch
            // instead of equality.
            query.addCriteria(Criteria.where("modelTypes").elemMatch(Criteria.where("").in(assistantProjectModel.getModelTypes())));
        }
        if (null != assistantProjectModel.getVersionStatus()) {
            // in with a single value behaves like equality here.
            query.addCriteria(Criteria.where("versionStatus").in(assistantProjectModel.getVersionStatus()));
        }
        if (StrUtil.isNotBlank(assistantProjectModel.getModelName())) {
            // The name is wrapped in Pattern.quote, so regex metacharacters match literally, and
            // the pattern matches any name containing the text regardless of case, e.g. "v1.0"
            // matches "MyV1.0Model" but not "v1x0".
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(assistantProjectModel.getModelName()) + ".*$", Pattern.CASE_INSENSITIVE);
            query.addCriteria(Criteria.where("modelName").regex(pattern));
        }
        return query;

    }

    /**
     * Runs an LLM evaluation end to end. It first generates None test corpus remotely and polls
     * until done, then sends the correct TEST corpus plus LLM-generated NG corpus to the inference
     * service, stores each result as an assessment detail, computes accuracy, and converts
     * unmatched LLM details into NG corpus. Finally it updates the task and moves the model to the
     * eval-success or eval-fail state. Failures inside the try are logged and recorded as fail
     * instead of propagating.
     */
    @Override
    public void llmInference(AssistantProjectModel afterModel, AssistantProject project, AssistantAiInferenceTask task, String iamToken) {
        // These carry the outcome to the task update after the try; they are set by the inference
        // call handling or the outer catch.
        String inferenceTaskStatus = null;
        String inferenceTaskMsg = null;
        // Codes are read from afterModel up front and reused for every query and write below.
        String projectCode = afterModel.getProjectCode();
        String modelCode = afterModel.getModelCode();
        try {
            // 查询模型是否存在
            if (null == afterModel) {
                Query modelQuery = QueryUtils.findByProjectCodeAndModelCode(projectCode, modelCode);
                afterModel = mongoMultiRepositoryDecorator.findOne(modelQuery, AssistantProjectModel.class);
            }
            // 生成 None优化语料
            String noneTaskId = assistantModelCorpusService.generateNone4LLM(project, afterModel, iamToken);
            // An empty task id skips generation and polling; evaluation continues with the
            // existing corpus.
            if (StringUtils.isNotEmpty(noneTaskId)) {

                // Polling starts as processing so the loop body runs at least once.
                String status = "processing";
                // Each round asks for the generation result; the loop ends on the first status
                // other than processing.
                while (Objects.equals(status, "processing")) {
                    // The same iamToken, null when called from promptCreateInferenceTask, is
                    // passed to every remote call here.
                    RhRes.Data resultJsonObject = assistantRhApiHelper.getTextGenerateResult(noneTaskId, iamToken);
                    status = resultJsonObject.getStatus();
                    if (Objects.equals(status, "processing")) {
                        // Waits 5 seconds between polls, blocking this thread.
                        Thread.sleep(5000);
                    } else if (Objects.equals(status, "successful")) {
                        // The payload is re-serialised and parsed as a list of maps so each item
                        // can be read by key.
                        List<Map> mapList = JSON.parseArray(JSON.toJSONString(resultJsonObject.getData()), Map.class);
                        for (Map map : mapList) {
                            String intent = MapUtils.getString(map, "intent");
                            String utterances = MapUtils.getString(map, "utterances");
                            AssistantModelCorpus assistantModelCorpus = new AssistantModelCorpus();
                            assistantModelCorpus.setCorpusCode(IdUtil.getSnowflakeNextIdStr());
                            assistantModelCorpus.setApplication(project.getApplication());
                            assistantModelCorpus.setProjectCode(projectCode);
                            assistantModelCorpus.setModelCode(modelCode);
                            assistantModelCorpus.setModelType(CorpusModelType.LLM.name());
                            assistantModelCorpus.setIntent(intent);
                            assistantModelCorpus.setUtterances(utterances);
                            assistantModelCorpus.setLabel("correct");
                            // Generated items are saved as correct TEST corpus with original type
                            // NONE, so the inference below evaluates them.
                            assistantModelCorpus.setOriginalType(CorpusType.NONE.getType());
                            // A status other than processing, successful or failed ends the loop
                            // without saving anything.
                            assistantModelCorpus.setCorpusType(CorpusType.TEST.getType());
                            assistantModelCorpus.setGenerateMode("auto");
                            assistantModelCorpus.setBaseVersion(afterModel.getBaseVersion());
                            assistantModelCorpus.setTrainVersion(afterModel.getTrainVersion());
                            mongoMultiRepositoryDecorator.save(assistantModelCorpus);
                        }
                    } else if (Objects.equals(status, "failed")) {
                        // Throwing here reaches the outer catch, which marks the task and model as
                        // failed.
                        log.error("generate opt corpus is fail");
                        throw new BusinessException("generate opt corpus is fail");
                    }
                }
            }
            // 调用推理接口 项目编码
            // 1、组装大模型部分的入参
            JSONObject llmParam = new JSONObject();
            // The LLM part of the request uses the prompt id and foundation model from the model
            // being evaluated.
            llmParam.put("llmPromptId", afterModel.getLlmPromptId());
            llmParam.put("llmModel", afterModel.getLlmModel());

            // 1、组装NLU部分的入参
            JSONObject nluParam = new JSONObject();
            // NLU model entries are sent empty for this LLM evaluation.
            nluParam.put("model_1", "");
            nluParam.put("model_2", "");

            // 2、组装评测数据
            AssistantModelCorpus assistantModelCorpus = new AssistantModelCorpus();
            // One probe serves both queries; its fields are changed between them.
            assistantModelCorpus.setProjectCode(projectCode);
            assistantModelCorpus.setModelCode(modelCode);
            assistantModelCorpus.setCorpusType(CorpusType.TEST.getType());
            assistantModelCorpus.setLabel("correct");
            // Test set: TEST corpus labelled correct for this model.
            List<AssistantModelCorpus> testCorpusList = assistantModelCorpusService.findByCondition(assistantModelCorpus);
            // The second query narrows to NG corpus labelled generate with the LLM model type,
            // produced by earlier evaluations of this model.
            assistantModelCorpus.setCorpusType(CorpusType.NG.getType());
            assistantModelCorpus.setLabel("generate");
            assistantModelCorpus.setModelType(CorpusModelType.LLM.name());

            // 同时把大模型生成的NG语料加入评测数据
            List<AssistantModelCorpus> ngCorpusList = assistantModelCorpusService.findByCondition(assistantModelCorpus);

            // Both sets are merged into one list of intent and text pairs, test corpus first.
            List<JSONObject> testTexts = new ArrayList<>();
            for (AssistantModelCorpus testCorpus : testCorpusList) {
                JSONObject testText = new JSONObject();
                testText.put("intent", testCorpus.getIntent());
                testText.put("text", testCorpus.getUtterances());
                testTexts.add(testText);
            }
            for (AssistantModelCorpus ngCorpus : ngCorpusList) {
                JSONObject testText = new JSONObject();
                testText.put("intent", ngCorpus.getIntent());
                testText.put("text", ngCorpus.getUtterances());
                testTexts.add(testText);
            }

            // Stays null when the call throws, which skips result processing and keeps the fail
            // status set in the catch.
            RhRes.Data inferenceResult = null;
            try {
                // The ES flag passed to the inference service is true when the model's types
                // include ES.
                inferenceResult = assistantRhApiHelper.modelInference(projectCode, afterModel.getModelTypes().contains(ModelType.ES.getType()), llmParam, nluParam, testTexts, iamToken);
            } catch (Exception ex) {
                log.error("Inference model error : projectCode = {}, modeCode = {}", projectCode, modelCode, ex);
                // A thrown inference error is recorded with its message but does not stop the task
                // update below.
                inferenceTaskStatus = STATUS_FAIL;
                inferenceTaskMsg = ex.getMessage();
            }
            if (inferenceResult != null) {
                // Code 0 means success; any other code records the remote message as the failure
                // reason.
                if (inferenceResult.getCode() != 0) {
                    inferenceTaskStatus = STATUS_FAIL;
                    inferenceTaskMsg = inferenceResult.getMsg();
                } else {
                    inferenceTaskStatus = STATUS_SUCCESS;

                    // Each result item becomes one assessment detail with the expected intent, the
                    // text, the top candidate intent, scores, model type, deploy mode and match
                    // flag.
                    JSONArray resultDatas = new JSONArray((List<Object>) inferenceResult.getData());
                    List<AssistantModelAssessDetail> assistantModelAssessDetailList = new ArrayList<>();
                    // Every item must carry a candidate_intent object, since top_intent and scores
                    // are read from it.
                    for (int i = 0; i < resultDatas.size(); i++) {
                        AssistantModelAssessDetail detail = new AssistantModelAssessDetail();
                        JSONObject resultData = resultDatas.getJSONObject(i);
                        detail.setAssessCode(IdUtil.getSnowflakeNextIdStr());
                        detail.setIntent(resultData.getString("intent"));
                        detail.setText(resultData.getString("text"));
                        detail.setTopIntent(resultData.getJSONObject("candidate_intent").getString("top_intent"));
                        detail.setScores(resultData.getJSONObject("candidate_intent").getJSONObject("scores"));
                        detail.setModelType(resultData.getString("model_type"));
                        detail.setDeployMode(resultData.getString("deploy_model"));
                        detail.setIsMatched(resultData.getBoolean("is_matched"));
                        detail.setProjectCode(projectCode);
                        detail.setModelCode(modelCode);
                        detail.setLlmFoundationModel(afterModel.getLlmModel());
                        // The threshold is stored as the fixed string "0.8" on every detail.
                        detail.setThreshold("0.8");
                        detail.setTime(new Date());
                        assistantModelAssessDetailList.add(detail);
                    }
                    // Accuracy below is computed from this in-memory list, not re-read from the
                    // database.
                    mongoMultiRepositoryDecorator.insertAll(assistantModelAssessDetailList);
                    // 统计准确率
                    calculateAccuracyRate(projectCode, modelCode, afterModel, assistantModelAssessDetailList);
                    // 大模型评测未匹配的结果转为NG语料
                    Query ngQuery = new Query(Criteria.where("projectCode").is(projectCode)
                            .and("modelCode").is(modelCode)
                            .and("modelType").is(ModelType.LLM.toString())
                            .and("isMatched").is(false));
                    // Reads every unmatched LLM detail of this model, including details from
                    // earlier evaluations still stored, and turns each into an NG corpus entry.
                    List<AssistantModelAssessDetail> ngDetails = mongoMultiRepositoryDecorator.find(ngQuery, AssistantModelAssessDetail.class);
                    // NG entries carry the expected intent, the text and the wrongly predicted top
                    // intent, with the model's base and train versions.
                    List<AssistantModelCorpus> newNgCorpusList = new ArrayList<>();
                    for (AssistantModelAssessDetail ngDetail : ngDetails) {
                        AssistantModelCorpus ngCorpus = new AssistantModelCorpus();
                        ngCorpus.setCorpusCode(IdUtil.getSnowflakeNextIdStr());
                        ngCorpus.setApplication(afterModel.getApplication());
                        ngCorpus.setProjectCode(projectCode);
                        ngCorpus.setModelCode(modelCode);
                        ngCorpus.setModelType(CorpusModelType.LLM.name());
                        ngCorpus.setIntent(ngDetail.getIntent());
                        ngCorpus.setUtterances(ngDetail.getText());
                        ngCorpus.setTopIntent(ngDetail.getTopIntent());
                        ngCorpus.setCorpusType(CorpusType.NG.getType());
                        ngCorpus.setLabel("generate");
                        ngCorpus.setGenerateMode("auto");
                        ngCorpus.setBaseVersion(afterModel.getBaseVersion());
                        ngCorpus.setTrainVersion(afterModel.getTrainVersion());
                        newNgCorpusList.add(ngCorpus);
                    }
                    // Inserted after accuracy is calculated, so these NG entries do not affect
                    // this run's rates.
                    mongoMultiRepositoryDecorator.insertAll(newNgCorpusList);
                    // 更新语料的trainVersion
                    Query versionQuery = QueryUtils.findByProjectCodeAndModelCode(projectCode, modelCode);
                    // One query and update are shared: first all corpus of the model, then the
                    // model document itself, get the model's train version.
                    Update versionUpdate = new Update();
                    versionUpdate.set("trainVersion", afterModel.getTrainVersion());
                    // updateMulti sets trainVersion on every corpus document of the project and
                    // model.
                    mongoMultiRepositoryDecorator.updateMulti(versionQuery, versionUpdate, AssistantModelCorpus.class);
                    // 更新实际的模型数据的版本
                    mongoMultiRepositoryDecorator.upsert(versionQuery, versionUpdate, "asa_assistant_model");
                }
            }
        } catch (Exception e) {
            // Any other failure, such as a thrown generation error, marks the run failed; the
            // message keeps whatever value was set before.
            log.error("大模型评测失败", e);
            inferenceTaskStatus = STATUS_FAIL;
        }
        // 更新inferenceTask信息
        task.setStatus(inferenceTaskStatus);
        // The task gets the outcome and message along with the model's train version.
        task.setMsg(inferenceTaskMsg);
        task.setTrainVersion(afterModel.getTrainVersion());
        assistantAiInferenceTaskService.updateByCondition(task);
        // 扭转模型状态
        AssistantProjectModel model = new AssistantProjectModel();
        // A fresh probe keyed by project and model code, so only the status set below is written.
        model.setProjectCode(projectCode);
        model.setModelCode(modelCode);
        // Success moves the model to eval success; fail moves it to eval fail.
        if (inferenceTaskStatus.equals(STATUS_SUCCESS)) {
            model.torsionStateToEvalSuccess();
        } else {
            model.torsionStateToEvalFail();
        }
        updateByCondition(model);
    }


    @Override
    @Async("asaModelExecutor")
    public void model2ThresholdInference(String projectCode, String modelCode, AssistantProjectModel assistantProjectModel, String iamToken) {
        // 查询模型是否存在
        if (null == assistantProjectModel) {
            // The model is loaded only when not passed; its application and versions fill the new
            // NG entries.
            Query modelQuery = QueryUtils.findByProjectCodeAndModelCode(projectCode, modelCode);
            assistantProjectModel = mongoMultiRepositoryDecorator.findOne(modelQuery, AssistantProjectModel.class);
        }
        // 获取待识别文本
        AssistantModelCorpus assistantModelCorpus = new AssistantModelCorpus();
        // Project and model code come from the parameters, not from the loaded model.
        assistantModelCorpus.setProjectCode(projectCode);
        assistantModelCorpus.setModelCode(modelCode);
        assistantModelCorpus.setCorpusType(CorpusType.TRAIN.getType());
        assistantModelCorpus.setLabel("correct");
        // Only TRAIN corpus labelled correct is checked.
        List<AssistantModelCorpus> trainCorpusList = assistantModelCorpusService.findByCondition(assistantModelCorpus);
        // Each corpus entry becomes an intent and text pair, as in llmInference.
        List<JSONObject> testTexts = new ArrayList<>();
        for (AssistantModelCorpus testCorpus : trainCorpusList) {
            JSONObject testText = new JSONObject();
            testText.put("intent", testCorpus.getIntent());
            testText.put("text", testCorpus.getUtterances());
            testTexts.add(testText);
        }
        // Both stay null if the call returns null without throwing, and nulls are then written to
        // the task.
        String confidenceTaskStatus = null;
        String confidenceTaskMsg = null;
        RhRes.Data confidenceResult = null;
        try {
            // Exceptions are caught so the task record is still written with the failure.
            confidenceResult = assistantRhApiHelper.model2Confidence(projectCode, modelCode, testTexts, iamToken);
        } catch (Exception ex) {
            log.error("Confidence model2 error : projectCode = {}, modeCode = {}", projectCode, modelCode, ex);
            // The exception message becomes the task message.
            confidenceTaskStatus = STATUS_FAIL;
            confidenceTaskMsg = ex.getMessage();
        }
        if (confidenceResult != null) {
            // Any non-zero code is a failure carrying the remote message.
            if (confidenceResult.getCode() != 0) {
                confidenceTaskStatus = STATUS_FAIL;
                confidenceTaskMsg = confidenceResult.getMsg();
            } else {
                confidenceTaskStatus = STATUS_SUCCESS;

                // The data is expected to be a fastjson JSONArray here.
                JSONArray resultDatas = (JSONArray) confidenceResult.getData();
                List<AssistantModelCorpus> newNgCorpusList = new ArrayList<>();
                for (int i = 0; i < resultDatas.size(); i++) {
                    JSONObject resultData = resultDatas.getJSONObject(i);
                    // fastjson's getBooleanValue yields false for a missing flag, so items without
                    // is_matched are skipped.
                    if (resultData.getBooleanValue("is_matched")) {
                        AssistantModelCorpus ngCorpus = new AssistantModelCorpus();
                        ngCorpus.setCorpusCode(IdUtil.getSnowflakeNextIdStr());
                        ngCorpus.setApplication(assistantProjectModel.getApplication());
                        ngCorpus.setProjectCode(projectCode);
                        ngCorpus.setModelCode(modelCode);
                        ngCorpus.setModelType(CorpusModelType.model_2.name());
                        ngCorpus.setIntent(resultData.getString("intent"));
                        ngCorpus.setUtterances(resultData.getString("text"));
                        ngCorpus.setTopIntent(resultData.getString("top_intent"));
                        ngCorpus.setCorpusType(CorpusType.NG.getType());
                        ngCorpus.setLabel("generate");
                        ngCorpus.setGenerateMode("auto");
                        ngCorpus.setBaseVersion(assistantProjectModel.getBaseVersion());
                        ngCorpus.setTrainVersion(assistantProjectModel.getTrainVersion());
                        newNgCorpusList.add(ngCorpus);
                    }
                }
                // All new NG entries are inserted in one call.
                mongoMultiRepositoryDecorator.insertAll(newNgCorpusList);
            }
        }
        // 更新inferenceTask信息
        Query confidenceTaskQuery = new Query(Criteria.where("projectCode").is(projectCode)
                .and("modelCode").is(modelCode)
                .and("taskType").is(InferenceTaskType.M2CONF.getType()));
        // Status and msg are the only fields set; the upsert adds project code, model code and
        // task type from the query when it creates the record.
        Update confidenceTaskUpdate = new Update();
        confidenceTaskUpdate.set("status", confidenceTaskStatus);
        confidenceTaskUpdate.set("msg", confidenceTaskMsg);
        // Written by collection name "asa_model_inference_task" instead of by entity class.
        mongoMultiRepositoryDecorator.upsert(confidenceTaskQuery, confidenceTaskUpdate, "asa_model_inference_task");
    }

    /**
     * Computes overall, LLM, NLU, model_1 and model_2 accuracy plus per-intent rates from
     * assessment details, then stores them as the model's estimate and writes status 3. Missing
     * model or details are loaded by project and model code. Overall, NLU and model_1 totals all
     * equal the number of details. Example: NLU model_1 matched, NLU model_2 matched, NLU model_2
     * unmatched, and LLM None matched with model_1 top intent None give overall 75.00%, LLM
     * 100.00%, NLU 75.00%, model_1 100.00%, model_2 50.00%.
     */
    @Override
    public void calculateAccuracyRate(String projectCode, String modelCode, AssistantProjectModel modelInfo, List<AssistantModelAssessDetail> modelAssessDetails) {
        // The same query serves the model lookup, the detail lookup and the final upsert.
        Query modelQuery = QueryUtils.findByProjectCodeAndModelCode(projectCode, modelCode);
        // llmInference passes both the model and its details, so neither lookup runs on that path.
        if (null == modelInfo) {
            // 查询模型是否存在
            modelInfo = mongoMultiRepositoryDecorator.findOne(modelQuery, AssistantProjectModel.class);
        }
        // Without a list, every stored detail of the model is counted, including those from
        // earlier runs.
        if (null == modelAssessDetails) {
            // 查询模型评测明细
            modelAssessDetails = mongoMultiRepositoryDecorator.find(modelQuery, AssistantModelAssessDetail.class);
        }
        // 计算模型总体准确率和单意图准确率
        // 初始化按意图的评测数量
        Map<String, Map<String, Long>> modelIntentAssessDetailCount = new HashMap<>();
        // 这里新加None的意图,支持None的意图的评测
        List<AssistantProjectModel.ModelIntent> modelIntentList = modelInfo.getModelIntents();
        // The None intent is appended to the list obtained from the model so that details expected
        // to be None find a counter map.
        AssistantProjectModel.ModelIntent noneIntent = new AssistantProjectModel.ModelIntent();
        noneIntent.setIntent("None");
        // Any detail whose intent is neither a model intent nor None has no counter map, and the
        // get calls below fail on it.
        modelIntentList.add(noneIntent);
        // Each intent starts with zeroed counters; only the first six are read later.
        for (AssistantProjectModel.ModelIntent modelIntent : modelIntentList) {
            // 总数，匹配的总数，总的大模型调用数，大模型匹配的总数
            Map<String, Long> intentCountMap = new HashMap<>();
            intentCountMap.put("totalAmount", 0L);
            intentCountMap.put("matchedAmount", 0L);
            intentCountMap.put("llmTotalAmount", 0L);
            intentCountMap.put("llmMatchedAmount", 0L);
            intentCountMap.put("nluTotalAmount", 0L);
            intentCountMap.put("nluMatchedAmount", 0L);
            intentCountMap.put("model1TotalAmount", 0L);
            intentCountMap.put("model1MatchedAmount", 0L);
            intentCountMap.put("model2TotalAmount", 0L);
            intentCountMap.put("model2MatchedAmount", 0L);
            modelIntentAssessDetailCount.put(modelIntent.getIntent(), intentCountMap);
        }
        // 初始化总的评测数量
        long modelTotalAmount = 0;
        // Run-wide counters; totals for NLU and model_1 are not counted separately but copied from
        // the detail count.
        long modelMatchedAmount = 0;
        long llmTotalAmount = 0;
        long llmMatchedAmount = 0;
        long nluTotalAmount = 0;
        long nluMatchedAmount = 0;
        long model1TotalAmount = 0;
        long model1MatchedAmount = 0;
        long model2TotalAmount = 0;
        long model2MatchedAmount = 0;
        // 总准确率
        String modelAccuracyRate = "--";
        // "--" stays when no LLM detail exists, while the NLU family defaults to "0.00%".
        String llmAccuracyRate = "--";
        // These stay "0.00%" unless the model's types include NLU.
        String nluAccuracyRate = "0.00%";
        String model1AccuracyRate = "0.00%";
        String model2AccuracyRate = "0.00%";
        // 计算上述的意图级别的评测结果
        modelTotalAmount = modelAssessDetails.size();
        // Every detail counts toward the NLU and model_1 totals, whatever its model type.
        nluTotalAmount = modelTotalAmount;
        model1TotalAmount = nluTotalAmount;

        // Each detail adds to the overall and per-intent counts, then to the LLM or NLU counts
        // depending on its model type.
        for (AssistantModelAssessDetail assessDetail : modelAssessDetails) {
            String intent = assessDetail.getIntent();
            // 获取单意图的数量
            Long intentTotalAmount = modelIntentAssessDetailCount.get(intent).get("totalAmount");
            // Values are read once before the puts below, and each put writes read value plus one.
            Long intentMatchedAmount = modelIntentAssessDetailCount.get(intent).get("matchedAmount");
            Long intentLlmTotalAmount = modelIntentAssessDetailCount.get(intent).get("llmTotalAmount");
            Long intentLlmMatchedAmount = modelIntentAssessDetailCount.get(intent).get("llmMatchedAmount");
            Long intentNluTotalAmount = modelIntentAssessDetailCount.get(intent).get("nluTotalAmount");
            Long intentNluMatchedAmount = modelIntentAssessDetailCount.get(intent).get("nluMatchedAmount");
            // 单意图总数加一，加上匹配的匹配上了
            modelIntentAssessDetailCount.get(intent).put("totalAmount", intentTotalAmount + 1);
            // A match counts toward the overall and per-intent matched totals regardless of model
            // type.
            if (assessDetail.getIsMatched()) {
                modelMatchedAmount++;
                modelIntentAssessDetailCount.get(intent).put("matchedAmount", intentMatchedAmount + 1);
            }
            // 如果是大模型数据，总数加一，加上匹配的匹配上了
            if (CorpusModelType.LLM.name().equals(assessDetail.getModelType())) {
                // LLM details count toward both the LLM and the NLU per-intent totals.
                llmTotalAmount++;
                modelIntentAssessDetailCount.get(intent).put("llmTotalAmount", intentLlmTotalAmount + 1);
                modelIntentAssessDetailCount.get(intent).put("nluTotalAmount", intentNluTotalAmount + 1);
                // Details expected to be None always add an NLU match, whether or not they were
                // matched.
                if (assessDetail.getIntent().equals("None")) {
                    nluMatchedAmount++;
                    // model_1 gets the None credit when its top intent was None; otherwise model_2
                    // gets it when its top intent was None.
                    if ("None".equals(assessDetail.getModel1TopIntent())) {
                        //模型1识别到None的意图,所以不用计算第二个模型
                        model1MatchedAmount++;
                    } else {
                        // model2TotalAmount is not raised here, so this credit can push the
                        // model_2 rate above 100%.
                        if ("None".equals(assessDetail.getModel2TopIntent())) {
                            model2MatchedAmount++;
                        }
                    }
                    // The per-intent NLU match follows the same None rule as the run-wide count.
                    modelIntentAssessDetailCount.get(intent).put("nluMatchedAmount", intentNluMatchedAmount + 1);
                }
                // LLM matches use the detail's own match flag.
                if (assessDetail.getIsMatched()) {
                    llmMatchedAmount++;
                    modelIntentAssessDetailCount.get(intent).put("llmMatchedAmount", intentLlmMatchedAmount + 1);
                }
            } else if (CorpusModelType.NLU.name().equals(assessDetail.getModelType())) {
                // 按意图计算NLU的准确率
                // 如果是的数据，总数加一，加上匹配的匹配上了
                modelIntentAssessDetailCount.get(intent).put("nluTotalAmount", intentNluTotalAmount + 1);
                // NLU details add a per-intent NLU total and, when matched, NLU matches at both
                // levels.
                if (assessDetail.getIsMatched()) {
                    // NLU总的正确数量加一，某意图下NLU的正确的数量加一
                    nluMatchedAmount++;
                    modelIntentAssessDetailCount.get(intent).put("nluMatchedAmount", intentNluMatchedAmount + 1);
                }
                // 按意图计算model1的准确率，model2的准确率
                if (CorpusModelType.model_1.name().equals(assessDetail.getDeployMode())) {
                    // Results served by model_1 count toward model_1 only when matched.
                    if (assessDetail.getIsMatched()) {
                        model1MatchedAmount++;
                    }
                } else if (CorpusModelType.model_2.name().equals(assessDetail.getDeployMode())) {
                    // Results that reached model_2 count as a model_1 success before model_2 is
                    // scored on the match flag.
                    model1MatchedAmount++;
                    model2TotalAmount++;
                    if (assessDetail.getIsMatched()) {
                        model2MatchedAmount++;
                    }
                }
            }
        }
        // Always recomputed; calculatePercentage returns "--" when there are no details.
        modelAccuracyRate = calculatePercentage(modelMatchedAmount, modelTotalAmount);
        // LLM rate only when LLM details exist, so the "--" default shows when there are none.
        if (llmTotalAmount > 0) {
            llmAccuracyRate = this.calculatePercentage(llmMatchedAmount, llmTotalAmount);
        }
        // NLU-family rates are only recomputed for models whose types include NLU.
        if (modelInfo.getModelTypes().contains(ModelType.NLU.getType())) {
            if (nluTotalAmount != 0) {
                nluAccuracyRate = this.calculatePercentage(nluMatchedAmount, nluTotalAmount);
            }
            // 计算model1的准确率
            if (model1TotalAmount != 0) {
                // Computed from model_1 matches over all details.
                model1AccuracyRate = this.calculatePercentage(model1MatchedAmount, model1TotalAmount);
            }
            // 计算model2的准确率
            if (model2TotalAmount != 0) {
                // Only details served by model_2 form this denominator.
                model2AccuracyRate = this.calculatePercentage(model2MatchedAmount, model2TotalAmount);
            }
        }
        // 按照意图维度计算准确率
        List<AssistantProjectModel.Estimate.IntentAccuracyRate> intentAccuracyRates = new ArrayList<>();
        // Three parallel lists with one entry per intent, including None, in the model's intent
        // order.
        List<AssistantProjectModel.Estimate.IntentAccuracyRate> llmIntentAccuracyRates = new ArrayList<>();
        List<AssistantProjectModel.Estimate.IntentAccuracyRate> nluIntentAccuracyRates = new ArrayList<>();
        // Walks the same list used to build the counters, so every intent has a map.
        for (AssistantProjectModel.ModelIntent modelIntent : modelIntentList) {
            String intent = modelIntent.getIntent();
            Map<String, Long> intentCountMap = modelIntentAssessDetailCount.get(intent);
            // Each value is a Long and is unboxed when passed to calculatePercentage.
            Long intentTotalAmount = intentCountMap.get("totalAmount");
            Long intentMatchedAmount = intentCountMap.get("matchedAmount");
            Long intentLlmTotalAmount = intentCountMap.get("llmTotalAmount");
            Long intentLlmMatchedAmount = intentCountMap.get("llmMatchedAmount");
            Long intentNluTotalAmount = intentCountMap.get("nluTotalAmount");
            Long intentNluMatchedAmount = intentCountMap.get("nluMatchedAmount");
            // 计算准确率
            String intentRate = this.calculatePercentage(intentMatchedAmount, intentTotalAmount);
            // LLM and NLU intent rates show "0.00%" when no detail of that kind exists, while the
            // overall intent rate shows "--".
            String llmIntentRate = "0.00%";
            String nluIntentRate = "0.00%";
            // Rates are calculated only for intents that saw at least one detail of the kind.
            if (intentLlmTotalAmount > 0) {
                llmIntentRate = this.calculatePercentage(intentLlmMatchedAmount, intentLlmTotalAmount);
            }
            if (intentNluTotalAmount > 0) {
                nluIntentRate = this.calculatePercentage(intentNluMatchedAmount, intentNluTotalAmount);
            }
            // Each intent adds one entry to each of the three lists, so all three have the same
            // length.
            AssistantProjectModel.Estimate.IntentAccuracyRate intentAccuracyRate = new AssistantProjectModel.Estimate.IntentAccuracyRate();
            intentAccuracyRate.setIntent(intent);
            intentAccuracyRate.setAccuracyRate(intentRate);
            intentAccuracyRates.add(intentAccuracyRate);

            AssistantProjectModel.Estimate.IntentAccuracyRate llmIntentAccuracyRate = new AssistantProjectModel.Estimate.IntentAccuracyRate();
            llmIntentAccuracyRate.setIntent(intent);
            llmIntentAccuracyRate.setAccuracyRate(llmIntentRate);
            llmIntentAccuracyRates.add(llmIntentAccuracyRate);

            AssistantProjectModel.Estimate.IntentAccuracyRate nluIntentAccuracyRate = new AssistantProjectModel.Estimate.IntentAccuracyRate();
            nluIntentAccuracyRate.setIntent(intent);
            nluIntentAccuracyRate.setAccuracyRate(nluIntentRate);
            nluIntentAccuracyRates.add(nluIntentAccuracyRate);
        }
        // 更新评测结果数据到模型中
        AssistantProjectModel.Estimate estimate = new AssistantProjectModel.Estimate();
        // A new Estimate replaces the stored one as a whole.
        estimate.setAccuracyRate(modelAccuracyRate);
        estimate.setLlmAccuracyRate(llmAccuracyRate);
        estimate.setNluAccuracyRate(nluAccuracyRate);
        estimate.setModel1AccuracyRate(model1AccuracyRate);
        estimate.setModel2AccuracyRate(model2AccuracyRate);
        estimate.setIntentAccuracyRate(intentAccuracyRates);
        estimate.setLlmIntentAccuracyRate(llmIntentAccuracyRates);
        estimate.setNluIntentAccuracyRate(nluIntentAccuracyRates);
        // Counts are cast to int for storage.
        estimate.setLlmTestCount((int) llmTotalAmount);
        estimate.setNluTestCount((int) nluTotalAmount);

        // Only the estimate and status are written.
        Update modelUpdate = new Update();
        modelUpdate.set("estimate", estimate);
        // 设置模型的状态状态为评测完成
        modelUpdate.set("status", 3);
        // Upsert by project and model code into the model collection.
        mongoMultiRepositoryDecorator.upsert(modelQuery, modelUpdate, "asa_assistant_model");
    }

    /**
     * Returns part/total as a percentage with two decimals, or "--" when total is zero. Example: 2
     * of 3 gives 66.666… which formats as "66.67%".
     */
    private String calculatePercentage(long part, long total) {
        // 检查总数是否为零，避免除以零错误
        if (total == 0) {
            // A zero total would divide by zero, so "--" is returned instead.
            return "--";
        }

        // 计算百分比
        double percentage = ((double) part / total) * 100;

        // 格式化百分比，保留两位小数
        DecimalFormat df = new DecimalFormat("0.00");
        // DecimalFormat built from a pattern uses the default locale's symbols, so the decimal
        // separator follows the JVM locale.
        String formattedPercentage = df.format(percentage);

        // 返回格式化后的百分比字符串，并添加 '%' 符号
        return formattedPercentage + "%";
    }

    /**
     * Lists the model's intent names, adding a localised label for "no intent" unless the model's
     * train version is exactly "1.1". Example: train version "1.2" with locale zh_TW gets "無意圖"
     * appended; any other locale gets "无意图".
     */
    @Override
    public List<String> getIntents(AssistantProjectModelDto dto, String locale) {
        List<String> intents = new ArrayList<>();
        // The model must exist; a null result fails when its intents are read.
        Query query = QueryUtils.findByProjectCodeAndModelCode(dto.getProjectCode(), dto.getModelCode());
        AssistantProjectModel model = mongoMultiRepositoryDecorator.findOne(query, AssistantProjectModel.class);
        // Names are returned in the model's intent order, with the no-intent label last.
        List<AssistantProjectModel.ModelIntent> modelIntents = model.getModelIntents();
        for (AssistantProjectModel.ModelIntent modelIntent : modelIntents) {
            intents.add(modelIntent.getIntent());
        }
        // 新增意图None机制
        if (!"1.1".equals(model.getTrainVersion())) {
            // Only the display label is added here, not the "None" key that getIntentSelect uses.
            if ("zh_TW".equals(locale)) {
                intents.add("無意圖");
            } else {
                intents.add("无意图");
            }
        }
        return intents;
    }

    /**
     * Builds intent options whose key and value are both the intent name, then appends a "None"
     * option with a localised label. The None option is left out only when the train version is
     * "1.1" and the request does not ask for it; for other versions it is added whatever needNone
     * says.
     */
    @Override
    public List<IntentDto> getIntentSelect(AssistantProjectModelDto dto, String locale) {
        List<IntentDto> intents = new ArrayList<>();
        Query query = QueryUtils.findByProjectCodeAndModelCode(dto.getProjectCode(), dto.getModelCode());
        AssistantProjectModel model = mongoMultiRepositoryDecorator.findOne(query, AssistantProjectModel.class);
        List<AssistantProjectModel.ModelIntent> modelIntents = model.getModelIntents();
        for (AssistantProjectModel.ModelIntent modelIntent : modelIntents) {
            IntentDto intentDto = new IntentDto();
            // Key and value are the same name for every model intent.
            intentDto.setKey(modelIntent.getIntent());
            intentDto.setVal(modelIntent.getIntent());
            intents.add(intentDto);
        }
        // 判断是否需要加入None的意图
        if ("1.1".equals(model.getTrainVersion()) && !dto.getNeedNone()) {
            // 1.1要根据传入的后续是否需要None意图,需要则新增,不需要则算了
            return intents;
        }
        // Key "None" matches the intent name used in assessment details; only the value is
        // localised.
        IntentDto intentDto = new IntentDto();
        intentDto.setKey("None");
        // zh_TW gets the traditional-character label, every other locale the simplified one.
        if ("zh_TW".equals(locale)) {
            intentDto.setVal("無意圖");
        } else {
            intentDto.setVal("无意图");
        }
        intents.add(intentDto);
        return intents;
    }

    /**
     * Records the end of an evaluation by writing fresh test and train corpus counts together with
     * the eval-success state.
     */
    @Override
    public void evalFinishEvent(AssistantProjectModel model) {
        AssistantModelCorpus testCorpus = new AssistantModelCorpus();
        testCorpus.setCorpusType(CorpusType.TEST.getType());
        testCorpus.setModelCode(model.getModelCode());
        testCorpus.setProjectCode(model.getProjectCode());
        // One probe serves both counts, first as TEST and then switched to TRAIN.
        Long testCount = assistantModelCorpusService.findCountByCondition(testCorpus);
        // Counts come from the corpus collection rather than the evaluation results.
        testCorpus.setCorpusType(CorpusType.TRAIN.getType());
        Long trainCount = assistantModelCorpusService.findCountByCondition(testCorpus);
        // 更新模型条数和评测状态
        AssistantProjectModel assistantProjectModel = new AssistantProjectModel();
        assistantProjectModel.setProjectCode(model.getProjectCode());
        assistantProjectModel.setModelCode(model.getModelCode());
        assistantProjectModel.setTestCount(testCount);
        assistantProjectModel.setTrainCount(trainCount);
        // Success is written whatever the stored results say; callers invoke this only once an
        // evaluation has finished.
        assistantProjectModel.torsionStateToEvalSuccess();
        updateByCondition(assistantProjectModel);
    }

    /**
     * 获取下一次增量更新的版本
     *
     * @param model 当前模型
     */
    @Override
    public String getMaxTrainVersion(AssistantProjectModel model) {
        // Base version and project form the filter, so models of other base versions do not affect
        // the result.
        AssistantProjectModel modelQuery = new AssistantProjectModel();
        modelQuery.setBaseVersion(model.getBaseVersion());
        modelQuery.setProjectCode(model.getProjectCode());
        // This list includes the passed model itself if it is stored.
        List<AssistantProjectModel> assistantProjectModels = findByCondition(modelQuery);
        // getLatestModel picks the newest model of that base version; incrementTrainVersion
        // computes the version after it.
        AssistantProjectModel latestModel = AssistantProjectModel.getLatestModel(assistantProjectModels);
        // Any model in the base version can be passed; the result depends only on the latest one.
        return latestModel.incrementTrainVersion();
    }

    /**
     * 修改模型的提示词
     *
     * @param dto 修改信息
     */
    @Override
    public void modifyPrompt(AssistantModelPromptDto dto) {
        // Pushes a new prompt text to the remote prompt. The mode defaults to "intent" when empty.
        // On code 0, intent-mode changes are stored with the modified flag set to true; other
        // modes change only the remote prompt. A non-zero code throws with the remote message and
        // stores nothing.
        String llmMode = dto.getLlmMode();
        // Empty or null both fall back to "intent".
        if (StringUtils.isEmpty(llmMode)) {
            llmMode = "intent";
        }
        // The fourth argument is sent as an empty string and the caller's IAM token is used.
        RhRes.Data result = assistantRhApiHelper.modifyLLMPrompt(dto.getLlmPromptId(), llmMode, dto.getLlmPrompt(), "", UserHelper.getCurrentIamToken());
        // Code 0 means the remote service accepted the change.
        if (result.getCode() == 0) {
            // 更新成功修改数据
            Query promptQuery = QueryUtils.findByProjectCodeAndModelCode(dto.getProjectCode(), dto.getModelCode());
            // The update is keyed by project and model code.
            Update promptUpdate = new Update();
            // Only intent mode is stored locally; other modes return with no database change.
            if ("intent".equals(llmMode)) {
                promptUpdate.set("llmPrompt", dto.getLlmPrompt());
                //修改一次不能再进行修改了
                promptUpdate.set("llmPromptMFlag", true);
                // Upsert inserts a new document with the query fields if no model matches.
                mongoMultiRepositoryDecorator.upsert(promptQuery, promptUpdate, "asa_assistant_model");
            }
        } else {
            // The remote error message is surfaced to the caller unchanged.
            throw new BusinessException(result.getMsg());
        }
    }

    /**
     * Looks up a model by model code alone, without a project filter; with several matches findOne
     * returns one of them.
     */
    @Override
    public AssistantProjectModel findByModelCode(String modelCode) {
        // Returns null when no model has this code.
        Query query = QueryUtils.findByModelCode(modelCode);
        return mongoMultiRepositoryDecorator.findOne(query, AssistantProjectModel.class);
    }

    /**
     * Regenerates the model's LLM prompt from the current example and NG corpus and stores it.
     * Because addLlmPrompt resets the modified flag to false and updateByCondition writes it, a
     * model whose prompt was edited can have it edited again afterwards.
     */
    @Override
    public RegenLlmPromptVo regenLlmPrompt(RegenLlmPromptDto dto) {
        AssistantProject project = assistantProjectService.findByProjectCode(dto.getProjectCode());
        AssistantProjectModel model = findByModelCode(dto.getModelCode());
        // The model must exist; a null model fails here.
        addLlmPrompt(project, model);
        // 更新内容
        updateByCondition(model);
        // Returns the values just stored, so the caller sees the new prompt and id without
        // reloading.
        RegenLlmPromptVo regenLlmPromptVo = new RegenLlmPromptVo();
        regenLlmPromptVo.setLlmPrompt(model.getLlmPrompt());
        regenLlmPromptVo.setLlmPromptId(model.getLlmPromptId());
        return regenLlmPromptVo;
    }

    /**
     * Deploys the model's NLU model_1 and model_2 artifacts to another area. The area is mapped to
     * an environment by prefix, checked in order, e.g. "AzureProdEast" becomes azure_prod; an
     * unmatched area leaves the environment null, which is passed on. model_1 is deployed first,
     * then model_2, each with the caller's IAM token.
     */
    @Override
    public void crossAreaDeploy(String projectCode, String modelCode, String deployArea, String deployMode) {
        // Only project_name is sent in the basic info.
        Map basicInfo = new HashMap<>();
        basicInfo.put("project_name", projectCode);
        String env = null;
        // Prefix checks use startsWith, so any suffix after the prefix is accepted.
        if (deployArea.startsWith("Ali")) {
            env = "ali_paas";
        } else if (deployArea.startsWith("AzureTest")) {
            env = "azure_test";
        } else if (deployArea.startsWith("AzureProd")) {
            env = "azure_prod";
        } else if (deployArea.startsWith("HuaweiTest")) {
            env = "huawei_test";
        } else if (deployArea.startsWith("HuaweiProd")) {
            env = "huawei_prod";
        }
        // Builds the deployment name, e.g. model code M9 gives "deploy_model1_M9".
        StringBuilder stringBuilder = new StringBuilder("deploy_");
        // 先部署nlu-model1
        String createMode = "model_1";
        // Removing the underscore turns "model_1" into "model1" for the name.
        stringBuilder.append(createMode.replace("_", "")).append("_").append(modelCode);
        assistantRhApiHelper.crossAreaDeploy(basicInfo, createMode, stringBuilder.toString(), env, deployMode, UserHelper.getCurrentIamToken());
        // 再部署nlu-model2
        createMode = "model_2";
        // The model_2 name is derived by replacing the first "model1" with "model2", giving
        // "deploy_model2_M9" for model code M9.
        assistantRhApiHelper.crossAreaDeploy(basicInfo, createMode, stringBuilder.toString().replaceFirst("model1", "model2"), env, deployMode, UserHelper.getCurrentIamToken());
    }

    /**
     * Copies the corpus of one type from the model's original model into the model itself. Each
     * copy gets a cleared object id so the insert adds a new document, a new corpus code, the
     * target model code, a model type of LLM or NLU by the target's types, the target's train
     * version and a new creation date. The originals are changed only in memory, as copies of what
     * was read.
     */
    @Override
    public void reuse(ReuseDto reuseDto) {
        //找到originModelCode 的所有的语料
        AssistantProjectModel model = findByModelCode(reuseDto.getModelCode());
        // The query uses only model code and corpus type, with no project filter.
        Query query = new Query();
        // The target model's original model code picks the source corpus.
        query.addCriteria(Criteria.where("modelCode").is(model.getOriginalModelCode())).addCriteria(Criteria.where("corpusType").is(reuseDto.getCorpusType()));
        List<AssistantModelCorpus> originModelCorpusList = mongoMultiRepositoryDecorator.find(query, AssistantModelCorpus.class);
        CollUtil.emptyIfNull(originModelCorpusList).forEach(originModelCorpus -> {
            // A null object id lets the insert create a new document instead of colliding with the
            // original one.
            originModelCorpus.setObjectId(null);
            // New snowflake codes keep copies from sharing a corpus code with their source.
            originModelCorpus.setCorpusCode(IdUtil.getSnowflakeNextIdStr());
            originModelCorpus.setModelCode(reuseDto.getModelCode());
            // Targets without the NLU type get LLM corpus; the else-if is the complement, so every
            // copy gets one of the two.
            if (!model.getModelTypes().contains(ModelType.NLU.getType())) {
                originModelCorpus.setModelType(CorpusModelType.LLM.name());
            } else if (model.getModelTypes().contains(ModelType.NLU.getType())) {
                originModelCorpus.setModelType(CorpusModelType.NLU.name());
            }
            originModelCorpus.setTrainVersion(model.getTrainVersion());
            originModelCorpus.setCreateDate(new Date());
        });
        // All copies are inserted in one call.
        mongoMultiRepositoryDecorator.insertAll(originModelCorpusList);
    }

    /**
     * Maps each application code to an integration token for its tenant. An empty lookup returns
     * null instead of an empty map. The deploy service is called once per application, even when
     * several share a tenant.
     */
    @Override
    public Map<String, String> getTenantTokens(List<String> applicationCodes) {
        // ConcurrentHashMap rejects null keys and values, so a null code or token data throws
        // here.
        Map<String, String> tenantIdTokenMap = new ConcurrentHashMap<>();
        List<ApplicationPO> applicationPOS = applicationMapper.selectByCodes(applicationCodes);
        // Callers receive null, not an empty map, when no application matches.
        if (CollUtil.isEmpty(applicationPOS)) {
            return null;
        }
        // Each application adds one entry; a repeated code keeps the last token.
        for (int i = 0; i < applicationPOS.size(); i++) {
            ApplicationPO applicationPO = applicationPOS.get(i);
            // The token is fetched per tenant id of the application.
            ResultBean<String> integrationToken = deployServiceApiHelper.getIntegrationToken(applicationPO.getTenantId());
            // Keys are application codes, not tenant ids, despite the map's name.
            tenantIdTokenMap.put(applicationPO.getCode(), integrationToken.getData());
        }

        return tenantIdTokenMap;
    }

}
