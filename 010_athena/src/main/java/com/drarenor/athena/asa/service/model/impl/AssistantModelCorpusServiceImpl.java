/*
 * Stores, copies, counts, imports, exports and generates intent-labelled utterance records
 * (corpus) for assistant models, all through the MongoDB decorator and keyed by project code,
 * model code and a numeric corpus type. Most reads build Criteria queries either directly or
 * through getQuery, which turns the set fields of a probe AssistantModelCorpus into equality or
 * field-absent filters. Generation paths gather intent definitions, example, test and train
 * records into maps and send them through AssistantRhApiHelper. They then either save a processing
 * task row that is read and updated later, or poll inline and save the results. The parallel count
 * and import reads copy the caller's branch key from CurThreadInfoUtils into each worker task and
 * remove it afterwards, so each worker queries under the caller's key.
 */
package com.drarenor.athena.asa.service.model.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.util.IoUtils;
import com.alibaba.fastjson.JSON;
import com.drarenor.athena.asa.constant.CorpusLabel;
import com.drarenor.athena.asa.constant.CorpusModelType;
import com.drarenor.athena.asa.constant.CorpusType;
import com.drarenor.athena.asa.constant.InferenceTaskType;
import com.drarenor.athena.asa.constant.ModelType;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelCorpusAddDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelCorpusDeleteDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelCorpusGenerateDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelCorpusQueryDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelCorpusUpdateDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelCorpusVO;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelTrainDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantProjectModelDto;
import com.drarenor.athena.asa.controller.model.dto.ExcelTestOrTrainCorpusDto;
import com.drarenor.athena.asa.domain.model.AssistantAiInferenceTask;
import com.drarenor.athena.asa.domain.model.AssistantModelCorpus;
import com.drarenor.athena.asa.domain.model.AssistantProject;
import com.drarenor.athena.asa.domain.model.AssistantProjectModel;
import com.drarenor.athena.asa.domain.model.AssitantAiUtterancesNewTask;
import com.drarenor.athena.asa.domain.scene.AssistantScene;
import com.drarenor.athena.asa.http.AssistantRhApiHelper;
import com.drarenor.athena.asa.http.dto.BasicInfoDto;
import com.drarenor.athena.asa.http.dto.RhRes;
import com.drarenor.athena.asa.service.model.AssistantModelCorpusService;
import com.drarenor.athena.asa.service.model.AssistantModelService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AssistantModelCorpusServiceImpl implements AssistantModelCorpusService {
    /**
     * Zero-based column positions that importCorpus reads: scene (intent) in the first column,
     * utterance in the second, label in the third. downloadCorpusTemplate writes its header cells
     * and drop-down columns at the same positions, so a filled template imports without remapping.
     */
    private final static int SHEET_COLUMN_INDEX_INTENT = 0;
    private final static int SHEET_COLUMN_INDEX_UTTERANCES = 1;
    private final static int SHEET_COLUMN_INDEX_LABEL = 2;
    /**
     * Row 0 holds the header that the template writes, and importCorpus skips it by comparing each
     * row's zero-based row number with this value.
     */
    private static final int SHEET_ROW_INDEX_TITLE = 0;

    /**
     * File store that supplies uploaded import workbooks by file id and receives exported
     * workbooks, from which a share URL is produced.
     */
    @Autowired
    private DmcService dmcService;
    /**
     * Client for the remote text-generation service; generateCorpus, generateNone4LLM,
     * generateNone4LNM and generateTrainoptCorpus each send their payload maps through it.
     */
    @Autowired
    private AssistantRhApiHelper assistantRhApiHelper;
    /**
     * Single persistence entry point for every corpus, model, project and task document that this
     * class reads or writes.
     */
    @Autowired
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;
    /**
     * Injected as a lazy proxy that is resolved on first use; this class calls it for intent
     * lists, model lookup, train-opt counters and model-2 threshold inference.
     */
    @Lazy
    @Autowired
    private AssistantModelService assistantModelService;

    /**
     * Shared Spring pool that runs the four parallel counts in
     * findCountByCondition(AssistantProjectModel); findRhProjectImport and updateCorpus create
     * their own pools instead.
     */
    @Resource
    private ThreadPoolTaskExecutor asaModelExecutor;

    /**
     * Resolves the tenant id from the current IAM token in generateCorpus, and that id is stored
     * on the generation task row.
     */
    @Autowired
    public TenantService tenantService;


    /**
     * getQuery adds a criterion only for the probe fields that are set, so the probe's populated
     * fields decide which documents are removed; a probe with none of its seven query fields set
     * produces an empty filter.
     */
    @Override
    public void deleteByCondition(AssistantModelCorpus assistantModelCorpus) {
        mongoMultiRepositoryDecorator.remove(getQuery(assistantModelCorpus), AssistantModelCorpus.class);
    }

    @Override
    public void insertAll(List<AssistantModelCorpus> assistantModelCorpusList) {
        // Null or empty lists return without a store call, so callers may pass the result of a
        // filter that matched nothing.
        if (CollUtil.isNotEmpty(assistantModelCorpusList)) {
            mongoMultiRepositoryDecorator.insertAll(assistantModelCorpusList);
        }
    }

    /**
     * Builds example records from the given scenes with AssistantModelCorpus.constructModelCorpus,
     * inserts them, and returns the inserted list. A null or empty scene list returns a new empty
     * list without touching the store. The retrain copy below calls this with the scenes that had
     * no existing corpus.
     */
    @Override
    public List<AssistantModelCorpus> addExampleCorpus(AssistantProjectModel assistantProjectModel, List<AssistantScene> assistantScenes) {
        if (CollUtil.isEmpty(assistantScenes)) {
            return new ArrayList<>();
        }
        List<AssistantModelCorpus> assistantModelCorpusList = AssistantModelCorpus.constructModelCorpus(assistantProjectModel, assistantScenes);
        mongoMultiRepositoryDecorator.insertAll(assistantModelCorpusList);
        return assistantModelCorpusList;
    }

    /**
     * Retrain copy: reads the source model's corpus with from set to "retrain", then moves the
     * records whose intent is a chosen scene name or "None" to afterModel. Scenes without any
     * existing corpus get new example corpus. Example: scenes {A, B} and source intents {A, C}
     * copy the A records, drop the C records, generate example corpus for B and set comparePre to
     * 1. The returned source list holds the same objects, and the matching ones were rewritten in
     * place to carry the new model's fields.
     */
    @Override
    public List<AssistantModelCorpus> copyModelCorpus(AssistantProjectModel afterModel, List<AssistantScene> assistantScenes) {
        List<AssistantModelCorpus> originModelCorpusList = findCopyModelCorpus(afterModel, "retrain");

        // 旧的assistantScene 经过前端选择比对不为空白的放入这
        Set<String> sceneNames = AssistantModelCorpus.generateSceneKey(assistantScenes);
        // "None" is added so that records of that intent carry over even though no scene of that
        // name was chosen.
        sceneNames.add("None");
        // Keys of the source corpus; below, they are compared with scene names to find the scenes
        // that already have corpus and therefore need no new example records.
        Set<String> corpusIntentKeys = AssistantModelCorpus.generateCorpusKey(originModelCorpusList);
        List<AssistantModelCorpus> afterCorpus = new ArrayList<>();
        for (int i = 0; i < originModelCorpusList.size(); i++) {
            AssistantModelCorpus corpus = originModelCorpusList.get(i);
            if (sceneNames.contains(corpus.getIntent())) {
                // Clearing the id and issuing a fresh corpus code makes the later insert create
                // new documents for afterModel instead of reusing the source records' identities.
                corpus.setObjectId(null);
                corpus.setModelCode(afterModel.getModelCode());
                corpus.setCorpusCode(IdUtil.getSnowflakeNextIdStr());
                corpus.setBaseVersion(afterModel.getBaseVersion());
                corpus.setCreateDate(new Date());

                // A model whose types lack NLU gets LLM records, and one whose types include NLU
                // gets NLU records. The else-if test is the exact complement of the first test, so
                // exactly one branch runs.
                if (!afterModel.getModelTypes().contains(ModelType.NLU.getType())) {
                    corpus.setModelType(CorpusModelType.LLM.name());
                } else if (afterModel.getModelTypes().contains(ModelType.NLU.getType())) {
                    corpus.setModelType(CorpusModelType.NLU.name());
                }
                // The train version has to be set before the check below, because that check
                // compares the record's originalVersion against this new train version and not
                // against the source model's version.
                corpus.setTrainVersion(afterModel.getTrainVersion());
                //train-opt-data 的来源不是本version的，视为新基准的原始数据
                if (null != corpus.getOriginalType()
                        && corpus.getOriginalType().equals(CorpusType.TRAIN_OPT.getType())
                        &&
                        !corpus.getOriginalVersion().equals(corpus.getTrainVersion())
                ) {
                    corpus.setOriginalType(null);
                }
                afterCorpus.add(corpus);
            }
        }
        //未比对成功的留给新增生成
        assistantScenes.removeIf(assistantScene -> corpusIntentKeys.contains(assistantScene.getName()));

        // removeIf above has already shrunk the caller's scene list to the unmatched scenes.
        // comparePre becomes 1 when at least one scene gets new example corpus and 0 when every
        // scene matched existing corpus.
        afterModel.setComparePre(assistantScenes.size() > 0 ? 1 : 0);
        addExampleCorpus(afterModel, assistantScenes);
        mongoMultiRepositoryDecorator.insertAll(afterCorpus);
        return originModelCorpusList;
    }

    /**
     * Train copy: copies the source model's corpus to afterModel, with the types chosen from
     * dto.getFrom in findCopyModelCorpus. It then adds the DTO's train-opt and NG entries as new
     * records and stores their counts on the model through
     * assistantModelService.updateTrainOptCount. Source train-opt records with the same intent and
     * utterance as a DTO train-opt entry are dropped first, so the DTO entry replaces them. The
     * return value is the copied source list, already rewritten with new codes and the new model
     * code.
     */
    @Override
    public List<AssistantModelCorpus> copyModelCorpus(AssistantModelTrainDto dto, AssistantProjectModel afterModel) {
        List<AssistantModelCorpus> originModelCorpusList = findCopyModelCorpus(afterModel, dto.getFrom());

        //删除train-optdata重复的数据
        Set<String> trainOptCorpusSet = CollUtil.emptyIfNull(dto.getTrainOptCorpus()).stream().map(corpus -> {
            // The key joins intent and utterance with an underscore, for example intent "greet"
            // and utterance "hi" give "greet_hi"; the removeIf below builds the same key for each
            // source record.
            return corpus.getIntent() + "_" + corpus.getUtterances();
        }).collect(Collectors.toSet());
        // A source record is removed only when it is marked with the train-opt original type and
        // its key appears in the DTO set; every other record stays for copying.
        CollUtil.emptyIfNull(originModelCorpusList).removeIf(corpus ->
                corpus.getOriginalType() == CorpusType.TRAIN_OPT.getType()
                        && trainOptCorpusSet.contains(corpus.getIntent() + "_" + corpus.getUtterances())
        );

        // Each kept record gets a cleared id, a fresh corpus code and the new model code, so the
        // insert below creates new documents; baseVersion and originalType keep the source values.
        CollUtil.emptyIfNull(originModelCorpusList).stream().forEach(corpus -> {
            corpus.setObjectId(null);
            corpus.setCorpusCode(IdUtil.getSnowflakeNextIdStr());
            corpus.setModelCode(afterModel.getModelCode());

            // Same model-type rule as the retrain copy: LLM when NLU is absent from afterModel's
            // types, NLU when it is present.
            if (!afterModel.getModelTypes().contains(ModelType.NLU.getType())) {
                corpus.setModelType(CorpusModelType.LLM.name());
            } else if (afterModel.getModelTypes().contains(ModelType.NLU.getType())) {
                corpus.setModelType(CorpusModelType.NLU.name());
            }

            corpus.setTrainVersion(afterModel.getTrainVersion());
            corpus.setCreateDate(new Date());
        });
        // Source copies are written before the DTO-derived records are built, so a failure while
        // mapping the DTO entries leaves the copies stored.
        mongoMultiRepositoryDecorator.insertAll(originModelCorpusList);

        // Each DTO train-opt entry becomes a new NLU train record marked with originalType
        // train-opt, generateMode "auto", the entry's own label and originalText, and all three
        // version fields of afterModel.
        List<AssistantModelCorpus> trainOptCorpus = CollUtil.emptyIfNull(dto.getTrainOptCorpus()).stream().map(train -> {
            AssistantModelCorpus assistantModelCorpus = new AssistantModelCorpus();
            assistantModelCorpus.setCorpusCode(IdUtil.getSnowflakeNextIdStr());
            assistantModelCorpus.setModelType(CorpusModelType.NLU.name());
            assistantModelCorpus.setOriginalText(train.getOriginalText());
            assistantModelCorpus.setIntent(train.getIntent());
            assistantModelCorpus.setUtterances(train.getUtterances());
            assistantModelCorpus.setApplication(afterModel.getApplication());
            assistantModelCorpus.setProjectCode(afterModel.getProjectCode());
            assistantModelCorpus.setLabel(train.getLabel());
            assistantModelCorpus.setOriginalType(CorpusType.TRAIN_OPT.getType());
            assistantModelCorpus.setCorpusType(CorpusType.TRAIN.getType());
            assistantModelCorpus.setGenerateMode("auto");
            assistantModelCorpus.setCreateDate(new Date());
            assistantModelCorpus.setBaseVersion(afterModel.getBaseVersion());
            assistantModelCorpus.setTrainVersion(afterModel.getTrainVersion());
            assistantModelCorpus.setOriginalVersion(afterModel.getOriginalVersion());
            assistantModelCorpus.setModelCode(afterModel.getModelCode());
            return assistantModelCorpus;
        }).collect(Collectors.toList());
        mongoMultiRepositoryDecorator.insertAll(trainOptCorpus);

        // Each DTO NG entry becomes an LLM record of NG type with the label always "correct" and
        // the entry's topIntent; no originalText or originalType is set on these records.
        List<AssistantModelCorpus> ngCorpus = CollUtil.emptyIfNull(dto.getNgCorpuses()).stream().map(ng -> {
            AssistantModelCorpus assistantModelCorpus = new AssistantModelCorpus();
            assistantModelCorpus.setCorpusCode(IdUtil.getSnowflakeNextIdStr());
            assistantModelCorpus.setModelType(CorpusModelType.LLM.name());
            assistantModelCorpus.setIntent(ng.getIntent());
            assistantModelCorpus.setUtterances(ng.getUtterances());
            assistantModelCorpus.setApplication(afterModel.getApplication());
            assistantModelCorpus.setProjectCode(afterModel.getProjectCode());
            assistantModelCorpus.setLabel("correct");
            assistantModelCorpus.setCorpusType(CorpusType.NG.getType());
            assistantModelCorpus.setGenerateMode("auto");
            assistantModelCorpus.setCreateDate(new Date());
            assistantModelCorpus.setBaseVersion(afterModel.getBaseVersion());
            assistantModelCorpus.setTrainVersion(afterModel.getTrainVersion());
            assistantModelCorpus.setOriginalVersion(afterModel.getOriginalVersion());
            assistantModelCorpus.setModelCode(afterModel.getModelCode());
            assistantModelCorpus.setTopIntent(ng.getTopIntent());

            return assistantModelCorpus;
        }).collect(Collectors.toList());
        mongoMultiRepositoryDecorator.insertAll(ngCorpus);

        // The counts cover only the DTO entries created in this call, not the copied source
        // records. For example 3 train-opt entries and 2 NG entries give trainOptCount 3 and
        // ngCount 2 before the model is updated.
        afterModel.setTrainOptCount(Long.valueOf(trainOptCorpus.size()));
        afterModel.setNgCount(Long.valueOf(ngCorpus.size()));
        assistantModelService.updateTrainOptCount(afterModel);
        return originModelCorpusList;
    }

    @SneakyThrows
    @Override
    public Map<String, Long> findCountByCondition(AssistantProjectModel assistantProjectModel) {

        AssistantModelCorpus trainCorpus = new AssistantModelCorpus();
        trainCorpus.setCorpusType(CorpusType.TRAIN.getType());
        trainCorpus.setModelCode(assistantProjectModel.getModelCode());
        // The branch key is held per thread. It is read once here, set again inside each pooled
        // task, and removed in finally so that a reused pool thread does not carry it into
        // unrelated work.
        String branchKey = CurThreadInfoUtils.getBranchKey();
        Future<Long> trainCountFuture = asaModelExecutor.submit(() -> {
            try {
                CurThreadInfoUtils.setBranchKey(branchKey);
                return mongoMultiRepositoryDecorator.count(getQuery(trainCorpus),
                        AssistantModelCorpus.class);
            } finally {
                CurThreadInfoUtils.removeBranchKey();
            }
        });


        AssistantModelCorpus testCorpus = new AssistantModelCorpus();
        testCorpus.setCorpusType(CorpusType.TEST.getType());
        testCorpus.setModelCode(assistantProjectModel.getModelCode());

        Future<Long> testCountFuture = asaModelExecutor.submit(() -> {
            try {
                CurThreadInfoUtils.setBranchKey(branchKey);
                return mongoMultiRepositoryDecorator.count(getQuery(testCorpus),
                        AssistantModelCorpus.class);
            } finally {
                CurThreadInfoUtils.removeBranchKey();
            }
        });

        AssistantModelCorpus nGCorpus = new AssistantModelCorpus();
        nGCorpus.setCorpusType(CorpusType.NG.getType());
        nGCorpus.setModelCode(assistantProjectModel.getModelCode());
        nGCorpus.setOriginalVersion("-1");
        Future<Long> ngCountFuture = asaModelExecutor.submit(() -> {
            try {
                CurThreadInfoUtils.setBranchKey(branchKey);
                return mongoMultiRepositoryDecorator.count(getQuery(nGCorpus),
                        AssistantModelCorpus.class);
            } finally {
                CurThreadInfoUtils.removeBranchKey();
            }
        });

        AssistantModelCorpus optCorpus = new AssistantModelCorpus();
        optCorpus.setCorpusType(CorpusType.TRAIN_OPT.getType());
        optCorpus.setModelCode(assistantProjectModel.getModelCode());
        optCorpus.setOriginalVersion("-1");
        Future<Long> optCountFuture = asaModelExecutor.submit(() -> {
            try {
                CurThreadInfoUtils.setBranchKey(branchKey);
                return mongoMultiRepositoryDecorator.count(getQuery(optCorpus),
                        AssistantModelCorpus.class);
            } finally {
                CurThreadInfoUtils.removeBranchKey();
            }
        });

        // Each get blocks until its own count finishes. All four tasks were already submitted, so
        // they run concurrently regardless of the order of the gets, and the first failing task's
        // exception is the one raised.
        Map map = new HashMap();
        map.put("trainCount", trainCountFuture.get());
        map.put("testCount", testCountFuture.get());
        map.put("ngCount", ngCountFuture.get());
        map.put("optCount", optCountFuture.get());
        return map;
    }

    /**
     * Reads corpus of the source model (originalModelCode). Without NLU it takes example only for
     * "retrain", or test and example otherwise. With NLU it takes train and example for "retrain",
     * or train, test and example otherwise. When the model lists intents, only records of those
     * intents are returned; a null or empty intent list adds no filter. Example: an NLU model with
     * from other than "retrain" and intents [A] gets the source model's train, test and example
     * records of intent A.
     */
    private List<AssistantModelCorpus> findCopyModelCorpus(AssistantProjectModel model, String from) {
        Query query = new Query();
        query.addCriteria(Criteria.where("modelCode").is(model.getOriginalModelCode()));

        if (!model.getModelTypes().contains(ModelType.NLU.getType())) {
            if ("retrain".equals(from)) {
                query.addCriteria(Criteria.where("corpusType").is(CorpusType.EXAMPLE.getType()));
            } else {
                query.addCriteria(Criteria.where("corpusType").in(CorpusType.TEST.getType(), CorpusType.EXAMPLE.getType()));
            }
        } else if (model.getModelTypes().contains(ModelType.NLU.getType())) {
            if ("retrain".equals(from)) {
                query.addCriteria(Criteria.where("corpusType").in(ListUtil.toList(CorpusType.TRAIN.getType(), CorpusType.EXAMPLE.getType())));
            } else {
                query.addCriteria(Criteria.where("corpusType").in(ListUtil.toList(CorpusType.TRAIN.getType(), CorpusType.TEST.getType(), CorpusType.EXAMPLE.getType())));
            }
        }
        if (CollUtil.isNotEmpty(model.getModelIntents())) {
            List<String> intentNames = model.getModelIntents().stream().map(intent -> intent.getIntent()).collect(Collectors.toList());
            query.addCriteria(Criteria.where("intent").in(intentNames));
        }
        return mongoMultiRepositoryDecorator.find(query, AssistantModelCorpus.class);
    }

    /**
     * The filter comes from getQuery, so it combines only the probe's set fields and their
     * field-absent sentinels.
     */
    @Override
    public List<AssistantModelCorpus> findByCondition(AssistantModelCorpus assistantModelCorpus) {
        return mongoMultiRepositoryDecorator.find(getQuery(assistantModelCorpus), AssistantModelCorpus.class);
    }

    @Override
    public Long findCountByCondition(AssistantModelCorpus modelCorpus) {
        return mongoMultiRepositoryDecorator.count(getQuery(modelCorpus), AssistantModelCorpus.class);
    }

    /**
     * Loads five corpus groups of the model in parallel and converts them to maps for the remote
     * service. The groups are: example records; test and train records that have no originalType
     * and are not labelled incorrect; train records with originalType train-opt that are not
     * labelled incorrect; and records with originalType none. Example maps go through constructRh,
     * none maps through constructRhProjectNotLabel, and the rest through constructRhProject. Each
     * group is stored under its own key in the returned map.
     */
    @SneakyThrows
    @Override
    public Map<String, List<Map>> findRhProjectImport(AssistantProjectModel assistantProjectModel) {
        //多线程并行查询各类语料
        ExecutorService executor = Executors.newFixedThreadPool(5);
        // The key is captured from the calling thread, because the five tasks below run on a new
        // pool whose threads have no key of their own; each task sets the key and removes it in
        // finally.
        String branchKey = CurThreadInfoUtils.getBranchKey();
        Query exampleQuery = new Query();
        exampleQuery.addCriteria(Criteria.where("modelCode").is(assistantProjectModel.getModelCode()));
        exampleQuery.addCriteria(Criteria.where("projectCode").is(assistantProjectModel.getProjectCode()));
        exampleQuery.addCriteria(Criteria.where("corpusType").is(CorpusType.EXAMPLE.getType()));
        Future<List<AssistantModelCorpus>> exampleCorpusFuture = executor.submit(() -> {
            try {
                CurThreadInfoUtils.setBranchKey(branchKey);
                return mongoMultiRepositoryDecorator.find(
                        exampleQuery, AssistantModelCorpus.class);
            } finally {
                CurThreadInfoUtils.removeBranchKey();
            }
        });


        Query testQuery = new Query();
        testQuery.addCriteria(Criteria.where("originalType").exists(false));
        testQuery.addCriteria(Criteria.where("corpusType").is(CorpusType.TEST.getType()));
        testQuery.addCriteria(Criteria.where("projectCode").is(assistantProjectModel.getProjectCode()));
        testQuery.addCriteria(Criteria.where("modelCode").is(assistantProjectModel.getModelCode()));
        testQuery.addCriteria(Criteria.where("label").ne(CorpusLabel.INCORRECT.getValue()));
        Future<List<AssistantModelCorpus>> testCorpusFuture = executor.submit(() -> {
            try {
                CurThreadInfoUtils.setBranchKey(branchKey);
                return mongoMultiRepositoryDecorator.find(
                        testQuery, AssistantModelCorpus.class);
            } finally {
                CurThreadInfoUtils.removeBranchKey();
            }
        });

        Query trainQuery = new Query();
        trainQuery.addCriteria(Criteria.where("originalType").exists(false));
        trainQuery.addCriteria(Criteria.where("corpusType").is(CorpusType.TRAIN.getType()));
        trainQuery.addCriteria(Criteria.where("modelCode").is(assistantProjectModel.getModelCode()));
        trainQuery.addCriteria(Criteria.where("projectCode").is(assistantProjectModel.getProjectCode()));
        trainQuery.addCriteria(Criteria.where("label").ne(CorpusLabel.INCORRECT.getValue()));
        Future<List<AssistantModelCorpus>> trainCorpusFuture = executor.submit(() -> {
            try {
                CurThreadInfoUtils.setBranchKey(branchKey);
                return mongoMultiRepositoryDecorator.find(
                        trainQuery, AssistantModelCorpus.class);
            } finally {
                CurThreadInfoUtils.removeBranchKey();
            }
        });

        Query trainOptQuery = new Query();
        trainOptQuery.addCriteria(Criteria.where("corpusType").is(CorpusType.TRAIN.getType()));
        trainOptQuery.addCriteria(Criteria.where("projectCode").is(assistantProjectModel.getProjectCode()));
        trainOptQuery.addCriteria(Criteria.where("modelCode").is(assistantProjectModel.getModelCode()));
        trainOptQuery.addCriteria(Criteria.where("originalType").is(CorpusType.TRAIN_OPT.getType()));
        trainOptQuery.addCriteria(Criteria.where("label").ne(CorpusLabel.INCORRECT.getValue()));
        Future<List<AssistantModelCorpus>> trainOptimalCorpusFuture = executor.submit(() -> {
            try {
                CurThreadInfoUtils.setBranchKey(branchKey);
                return mongoMultiRepositoryDecorator.find(
                        trainOptQuery, AssistantModelCorpus.class);
            } finally {
                CurThreadInfoUtils.removeBranchKey();
            }
        });

        // The none group is queried through findByCondition with only modelCode and originalType
        // set, so unlike the other four groups it spans every corpus type and is not restricted by
        // project code or label.
        AssistantModelCorpus noneQuery = new AssistantModelCorpus();
        noneQuery.setModelCode(assistantProjectModel.getModelCode());
        noneQuery.setOriginalType(CorpusType.NONE.getType());
        Future<List<AssistantModelCorpus>> noneCorpusFuture = executor.submit(() -> {
            try {
                CurThreadInfoUtils.setBranchKey(branchKey);
                return findByCondition(noneQuery);
            } finally {
                CurThreadInfoUtils.removeBranchKey();
            }
        });


        List<AssistantModelCorpus> exampleCorpus;
        List<AssistantModelCorpus> testCorpus;
        List<AssistantModelCorpus> noneCorpus;
        List<AssistantModelCorpus> trainCorpus;
        List<AssistantModelCorpus> trainOptimalCorpus;
        // The results are awaited in a fixed order, and a failure in one get skips the later gets.
        // shutdown in finally still runs, stops the pool accepting new work, and lets the already
        // submitted tasks complete.
        try {
            exampleCorpus = exampleCorpusFuture.get();
            testCorpus = testCorpusFuture.get();
            noneCorpus = noneCorpusFuture.get();
            trainCorpus = trainCorpusFuture.get();
            trainOptimalCorpus = trainOptimalCorpusFuture.get();
        } finally {
            executor.shutdown();
        }


        // Each group is converted only after all five queries have returned, so a conversion error
        // can never leave a query still running in this pool.
        List<Map> exampleCorpusMap = AssistantModelCorpus.constructRh(exampleCorpus);
        List<Map> testCorpusMap = AssistantModelCorpus.constructRhProject(testCorpus);
        List<Map> noneCorpusMap = AssistantModelCorpus.constructRhProjectNotLabel(noneCorpus);
        List<Map> trainCorpusMap = AssistantModelCorpus.constructRhProject(trainCorpus);
        List<Map> trainOptimalCorpusMap = AssistantModelCorpus.constructRhProject(trainOptimalCorpus);

        Map map = new HashMap();
        map.put("exampleCorpusMap", exampleCorpusMap);
        map.put("testCorpusMap", testCorpusMap);
        map.put("noneCorpusMap", noneCorpusMap);
        map.put("trainCorpusMap", trainCorpusMap);
        map.put("trainOptimalCorpusMap", trainOptimalCorpusMap);
        return map;
    }

    @Override
    public void deleteUtterancesNewTask(String projectCode, String modelCode) {
        // Deletes every generation task row of the project and model, whatever its status,
        // including rows that are still processing.
        Query query = QueryUtils.findByProjectCodeAndModelCode(projectCode, modelCode);
        mongoMultiRepositoryDecorator.delete(query, AssitantAiUtterancesNewTask.class);
    }

    /**
     * Compares the counts of plain train records (corpusType train and no originalType) between
     * two models; train-opt and none records are excluded on both sides. A blank before code
     * returns false without querying. For example 120 plain train records in each model give true
     * even if their utterances differ.
     */
    @Override
    public boolean beforeAfterTrainCorpusIsCountConsistent(String beforeModelCode, String afterModelCode) {
        if (StrUtil.isBlank(beforeModelCode)) {
            return false;
        }

        Query beforeModelQuery = new Query();
        beforeModelQuery.addCriteria(Criteria.where("modelCode").is(beforeModelCode));
        beforeModelQuery.addCriteria(Criteria.where("corpusType").is(CorpusType.TRAIN.getType()));
        beforeModelQuery.addCriteria(Criteria.where("originalType").exists(false));
        long beforeTrainCount = mongoMultiRepositoryDecorator.count(beforeModelQuery, AssistantModelCorpus.class);

        Query afterModelQuery = new Query();
        afterModelQuery.addCriteria(Criteria.where("modelCode").is(afterModelCode));
        afterModelQuery.addCriteria(Criteria.where("corpusType").is(CorpusType.TRAIN.getType()));
        afterModelQuery.addCriteria(Criteria.where("originalType").exists(false));
        long afterTrainCount = mongoMultiRepositoryDecorator.count(afterModelQuery, AssistantModelCorpus.class);

        return beforeTrainCount == afterTrainCount;
    }

    /**
     * Writes an xlsx template directly into the response: a Corpus_Data sheet with a localized
     * header row and drop-down validation for the scene column (model intents) and the label
     * column (CorpusLabel labels). The workbook is written to a temporary file, streamed to the
     * servlet output, and the file is deleted in finally. Only locale "zh_TW" selects the
     * Traditional Chinese texts; any other value, including null, gets Simplified Chinese.
     */
    @Override
    public void downloadCorpusTemplate(String locale, AssistantProjectModelDto dto, HttpServletResponse response) throws IOException {
        log.info("开始下载文件");
        // 设置文件格式和下载标志符
        response.setContentType("application/vnd.ms-excel;charset=UTF-8");
        response.addHeader("content-Disposition", "attachment;filename=downloaded_file");
        // 获取需要下拉数据
        List<String> modelIntents = assistantModelService.getIntents(dto,locale);
        // The drop-down offers localized display texts, and importCorpus maps a chosen text back
        // to its stored value with CorpusLabel.getValue.
        List<String> corpusLables = CorpusLabel.getLabels(locale);

        // Declared outside the try so that the finally block can still delete the file after a
        // failure.
        File tempFile = null;

        try (Workbook workbook = new XSSFWorkbook()) {
            // 创建一个工作表
            Sheet corpusSheet = workbook.createSheet("Corpus_Data");

            // 创建数据有效性对象
            DataValidationHelper validationHelper = corpusSheet.getDataValidationHelper();

            // 创建下拉列表数据源（在第1列创建普通下拉列表）
            DataValidationConstraint intentConstraint = validationHelper.createExplicitListConstraint(modelIntents.toArray(new String[0]));
            // 下拉列表应用于第2行到第501行
            CellRangeAddressList intentAddressList = new CellRangeAddressList(1, 500, 0, 0);
            // The range covers zero-based rows 1 to 500 of column 0, which are sheet rows 2 to 501
            // under the header; cells below row 501 get no drop-down and no check.
            DataValidation intentValidation = validationHelper.createValidation(intentConstraint, intentAddressList);
            // With the error box shown, Excel rejects a typed value that is not in the list and
            // displays the localized title and message.
            intentValidation.setShowErrorBox(true);
            if ("zh_TW".equals(locale)) {
                intentValidation.createErrorBox("無效的場景", "請從下拉框中選擇場景選項");
            } else {
                intentValidation.createErrorBox("无效的场景", "请从下拉框中选择场景选项");
            }

            // 将数据验证应用到工作表
            corpusSheet.addValidationData(intentValidation);


            // 创建下拉列表数据源（在第3列创建普通下拉列表）
            DataValidationConstraint labelConstraint = validationHelper.createExplicitListConstraint(corpusLables.toArray(new String[0]));
            // 下拉列表应用于第2行到第501行
            CellRangeAddressList labelAddressList = new CellRangeAddressList(1, 500, 2, 2);
            // Same zero-based rows 1 to 500, applied to column 2 (labels); an empty label cell is
            // not rejected, which matches the "optional" header text.
            DataValidation labelValidation = validationHelper.createValidation(labelConstraint, labelAddressList);
            labelValidation.setShowErrorBox(true);
            if ("zh_TW".equals(locale)) {
                labelValidation.createErrorBox("無效的標註結果", "請從下拉框中選擇標註结果選項");
            } else {
                labelValidation.createErrorBox("无效的标注结果", "请从下拉框中选择标注结果选项");
            }
            // 将数据验证应用到工作表
            corpusSheet.addValidationData(labelValidation);

            // 创建标题行
            Row headerRow = corpusSheet.createRow(0);
            // The header cells sit at the column positions that importCorpus reads: 0 for scene, 1
            // for utterance, 2 for label.
            headerRow.createCell(0).setCellValue("zh_TW".equals(locale) ? "場景（必填）" : "场景（必填）");
            headerRow.createCell(1).setCellValue("zh_TW".equals(locale) ? "語料（必填）" : "语料（必填）");
            headerRow.createCell(2).setCellValue("zh_TW".equals(locale) ? "標註結果（選填）" : "标注结果（选填）");

            // createTempFile adds a unique part to the prefix, so concurrent downloads each write
            // to their own file.
            tempFile = File.createTempFile("corpus_template", ".xlsx");
            // 将Workbook写入临时文件并输出到响应
            try (FileOutputStream fileOut = new FileOutputStream(tempFile);
                 InputStream cis = new FileInputStream(tempFile);
                 BufferedInputStream fis = new BufferedInputStream(cis);
                 ServletOutputStream sos = response.getOutputStream()) {
                // The workbook is fully written to the file before IoUtils.copy starts reading.
                // The input stream opened earlier reads the file only when copy pulls from it, so
                // it sees the bytes just written.
                workbook.write(fileOut);
                IoUtils.copy(fis, sos);
            }
        } catch (IOException e) {
            // An IOException from building, writing or streaming the file is logged with its
            // cause, and an unchecked exception with an empty message is thrown to the caller.
            log.error("download Corpus Template is fail", e);
            throw new RuntimeException("");
        } finally {
            // 删除临时文件
            if (tempFile != null) {
                // The temp file is removed when the method ends.
                tempFile.delete();
            }
        }
    }


    /**
     * Turns a probe record into a query where each set field adds one equality criterion; blank
     * strings and null values add nothing. Sentinels request "field absent": trainVersion "null",
     * originalType -1 and originalVersion "-1". Example: modelCode "m1" plus originalVersion "-1"
     * gives modelCode = m1 and originalVersion not present. Only these seven fields are read, so
     * other probe fields never narrow the result.
     */
    private Query getQuery(AssistantModelCorpus assistantModelCorpus) {
        Query query = new Query();
        if (StrUtil.isNotBlank(assistantModelCorpus.getProjectCode())) {
            query.addCriteria(Criteria.where("projectCode").is(assistantModelCorpus.getProjectCode()));
        }
        if (StrUtil.isNotBlank(assistantModelCorpus.getModelCode())) {
            query.addCriteria(Criteria.where("modelCode").is(assistantModelCorpus.getModelCode()));
        }
        if (null != assistantModelCorpus .getCorpusType()) {
            query.addCriteria(Criteria.where("corpusType").is(assistantModelCorpus.getCorpusType()));
        }
        if (null != assistantModelCorpus .getLabel()) {
            query.addCriteria(Criteria.where("label").is(assistantModelCorpus.getLabel()));
        }
        if (StrUtil.isNotBlank(assistantModelCorpus.getTrainVersion())) {
            if(assistantModelCorpus.getTrainVersion().equals("null")){
                query.addCriteria(Criteria.where("trainVersion").exists(false));
            }else{
                query.addCriteria(Criteria.where("trainVersion").is(assistantModelCorpus.getTrainVersion()));
            }
        }
        if (null != assistantModelCorpus.getOriginalType()) {
            // Comparing an Integer with an int literal unboxes it, so the sentinel is detected by
            // its value -1.
            if(assistantModelCorpus.getOriginalType() == -1){
                query.addCriteria(Criteria.where("originalType").exists(false));
            }else{
                query.addCriteria(Criteria.where("originalType").is(assistantModelCorpus.getOriginalType()));
            }
        }
        // originalVersion is tested only for null, not for blank, so an empty string is matched
        // literally as an equality criterion.
        if (null != assistantModelCorpus.getOriginalVersion()) {
            if("-1".equals(assistantModelCorpus.getOriginalVersion())){
                query.addCriteria(Criteria.where("originalVersion").exists(false));
            }else{
                query.addCriteria(Criteria.where("originalVersion").is(assistantModelCorpus.getOriginalVersion()));
            }
        }
        return query;
    }

    /**
     * Adds one manually entered record after checking two things: the model exists, and no record
     * of the same model, intent, utterance and corpus type exists (exact-value match). baseVersion
     * and trainVersion come from the model. The application field takes the DTO's project code,
     * while projectCode takes the model's. Only train records get modelType NLU; test and other
     * types leave the model type unset.
     */
    @Override
    public void addAssistantModelCorpus(AssistantModelCorpusAddDto assistantModelCorpusAddDto) {
        String modelCode = assistantModelCorpusAddDto.getModelCode();
        Query query = QueryUtils.findByModelCode(modelCode);
        AssistantProjectModel assistantProjectModel = mongoMultiRepositoryDecorator.findOne(query, AssistantProjectModel.class);
        if (!Objects.nonNull(assistantProjectModel)) {
            throw new BusinessException("模型不存在,请重新编辑");
        }
        String intent = assistantModelCorpusAddDto.getIntent();

        //判断同一个簇，语料存不存在
        Query queryCorpus = QueryUtils.findByModelCodeAndIntent(modelCode, intent);
        // The duplicate check extends the model-and-intent query with utterance and corpus type,
        // so the same utterance may exist once per type, for example once as test and once as
        // train.
        queryCorpus.addCriteria(Criteria.where("utterances").is(assistantModelCorpusAddDto.getUtterances()).and("corpusType").is(assistantModelCorpusAddDto.getCorpusType()));
        AssistantModelCorpus assistantModelCorpusExist = mongoMultiRepositoryDecorator.findOne(queryCorpus, AssistantModelCorpus.class);
        if (Objects.nonNull(assistantModelCorpusExist)) {
            log.error("corpus is exsit");
            throw new BusinessException("语料存在，请重新编辑");
        }

        AssistantModelCorpus assistantModelCorpus = new AssistantModelCorpus();
        assistantModelCorpus.setBaseVersion(assistantProjectModel.getBaseVersion());
        assistantModelCorpus.setCorpusType(assistantModelCorpusAddDto.getCorpusType());
        assistantModelCorpus.setGenerateMode("manual");
        assistantModelCorpus.setIntent(intent);
        if (StringUtils.isNotBlank(assistantModelCorpusAddDto.getLabel())) {
            assistantModelCorpus.setLabel(assistantModelCorpusAddDto.getLabel());
        }

        if(!assistantModelCorpusAddDto.getCorpusType().equals(CorpusType.TEST.getType())){
            if(assistantModelCorpusAddDto.getCorpusType().equals(CorpusType.TRAIN.getType())){
                assistantModelCorpus.setModelType(CorpusModelType.NLU.name());
            }

        }

        assistantModelCorpus.setModelCode(assistantModelCorpusAddDto.getModelCode());
        assistantModelCorpus.setApplication(assistantModelCorpusAddDto.getProjectCode());
        assistantModelCorpus.setProjectCode(assistantProjectModel.getProjectCode());
        assistantModelCorpus.setUtterances(assistantModelCorpusAddDto.getUtterances());
        assistantModelCorpus.setTrainVersion(assistantProjectModel.getTrainVersion());
        assistantModelCorpus.setCorpusCode(IdUtil.getSnowflakeNextIdStr());
        mongoMultiRepositoryDecorator.save(assistantModelCorpus);
    }

    /**
     * Sets corpusType, and label when it is non-blank, on up to 100 records identified by corpus
     * code. The work is split into groups of 20, each run as an unordered bulk upsert on a pool
     * with one thread per group; for example 45 updates give groups of 20, 20 and 5 on three
     * threads. Because upsert is used, a code that matches no document creates a new document from
     * the query and update fields. The caller blocks until every group has executed or failed.
     */
    @Override
    public void updateCorpus(AssistantModelCorpusUpdateDto assistantModelCorpusAddDto) {
        List<AssistantModelCorpusUpdateDto.UpdateDto> corpus = assistantModelCorpusAddDto.getCorpus();
        if (corpus.size() > 100) {
            throw new RuntimeException("最多批量更新100条");
        }
        List<List<AssistantModelCorpusUpdateDto.UpdateDto>> groups = ListUtil.partition(corpus, 20);
        ExecutorService executor = Executors.newFixedThreadPool(groups.size());
        CountDownLatch latch = new CountDownLatch(groups.size());
        groups.forEach(group -> {
            executor.execute(() -> {
                // Each group builds its own BulkOperations, because one bulk object is not shared
                // across the worker threads.
                BulkOperations bulkOps = mongoMultiRepositoryDecorator
                        .bulkOps(BulkOperations.BulkMode.UNORDERED, AssistantModelCorpus.class);
                try {
                    group.forEach(updateDto -> {
                        Update update = new Update().set("corpusType", updateDto.getCorpusType());
                        if (StringUtils.isNotBlank(updateDto.getLabel())) {
                            update.set("label", updateDto.getLabel());
                        }
                        bulkOps.upsert(QueryUtils.findByCorpusCode(updateDto.getCorpusCode()), update);
                    });
                } finally {
                    // execute runs in finally so that the bulk is sent even if building an update
                    // throws, and the inner finally counts the latch down even if execute throws,
                    // so await cannot wait forever on a failed group. A group's exception goes to
                    // the worker thread and does not reach the caller.
                    try {
                        bulkOps.execute();
                    } finally {
                        latch.countDown();
                    }
                }
            });
        });

        // When the wait is interrupted, the flag is restored and the pool is shut down without
        // waiting; groups already running continue to completion.
        try {
            latch.await();
            executor.shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            executor.shutdown();
        }
    }

    @Override
    public void deleteCorpus(AssistantModelCorpusDeleteDto assistantModelCorpusDeleteDto) {
        // The filter is built by QueryUtils from the code list together with the corpus type, and
        // every matching document is deleted.
        List<String> corpusCodes = assistantModelCorpusDeleteDto.getCorpusCodes();
        Query query = QueryUtils.findByCorpusCodesAndCorpusType(corpusCodes, assistantModelCorpusDeleteDto.getCorpusType());
        mongoMultiRepositoryDecorator.delete(query, AssistantModelCorpus.class);
    }

    /**
     * Reads the uploaded workbook, fetched from the file store by fileId, and handles only test or
     * train imports. Only in "append" mode does it save rows whose scene is one of the model's
     * intents and whose intent and utterance do not already exist for that model and type. Rows
     * come from the first sheet; the header row and rows without a scene or utterance are skipped.
     * Other corpus types end right after the model check.
     */
    @Override
    public void importCorpus(AssistantModelCorpusAddDto assistantModelCorpusAddDto,String locale) {
        Query byProjectCodeAndModelCode = QueryUtils.findByProjectCodeAndModelCode(assistantModelCorpusAddDto.getProjectCode(), assistantModelCorpusAddDto.getModelCode());
        AssistantProjectModel assistantProjectModel = mongoMultiRepositoryDecorator.findOne(byProjectCodeAndModelCode, AssistantProjectModel.class);
        if (Objects.isNull(assistantProjectModel)){
            throw new BusinessException("模型不存在,请重新编辑");
        }

        if (Objects.equals(CorpusType.TEST.getType(),assistantModelCorpusAddDto.getCorpusType())  ||
                Objects.equals(CorpusType.TRAIN.getType(),assistantModelCorpusAddDto.getCorpusType())){
            List<ExcelTestOrTrainCorpusDto> dataList = new ArrayList<>();

            AssistantProjectModelDto assistantProjectModelDto = new AssistantProjectModelDto();
            assistantProjectModelDto.setProjectCode(assistantProjectModel.getProjectCode());
            assistantProjectModelDto.setModelCode(assistantProjectModel.getModelCode());
            // The download stream and the workbook are both closed by try-with-resources, in
            // reverse order of opening.
            try (InputStream inputStream = dmcService.download(assistantModelCorpusAddDto.getFileId());
                 Workbook workbook = new XSSFWorkbook(inputStream)) {
                Sheet sheet = workbook.getSheetAt(0);

                for (Row row : sheet){
                    // 忽略标题
                    if (Objects.equals(SHEET_ROW_INDEX_TITLE,row.getRowNum())){
                        continue;
                    }

                    ExcelTestOrTrainCorpusDto excelTestOrTrainCorpusDto = new ExcelTestOrTrainCorpusDto();
                    // Only string cells are read, so numeric, formula and blank cells are skipped.
                    // A numeric utterance such as 123 is therefore seen as missing, and its row is
                    // dropped by the checks below.
                    for (Cell cell : row) {
                        switch (cell.getCellType()) {
                            case STRING:
                                String stringCellValue = cell.getStringCellValue();
                                if (Objects.equals(SHEET_COLUMN_INDEX_INTENT, cell.getColumnIndex())){
                                    excelTestOrTrainCorpusDto.setIntent(stringCellValue);
                                }else if (Objects.equals(SHEET_COLUMN_INDEX_UTTERANCES, cell.getColumnIndex())){
                                    excelTestOrTrainCorpusDto.setUtterances(stringCellValue);
                                }else if (Objects.equals(SHEET_COLUMN_INDEX_LABEL, cell.getColumnIndex())){
                                    // The displayed label text is mapped back to its stored value,
                                    // the reverse of CorpusLabel.getLabel used by exportCorpus.
                                    excelTestOrTrainCorpusDto.setLabel(CorpusLabel.getValue(stringCellValue));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // The literal text "null" counts as empty, so a cell containing only null is
                    // dropped just like a blank one.
                    if (StringUtils.isBlank(excelTestOrTrainCorpusDto.getIntent()) || "null".equals(excelTestOrTrainCorpusDto.getIntent())){
                        continue;
                    }
                    if (StringUtils.isBlank(excelTestOrTrainCorpusDto.getUtterances()) || "null".equals(excelTestOrTrainCorpusDto.getUtterances())){
                        continue;
                    }
                    dataList.add(excelTestOrTrainCorpusDto);
                }
            } catch (Exception e) {
                // A read failure is logged and the import stops without saving any row.
                log.error( "ExcelImportServiceImpl.conferenceAssistantExcelImport error tag:{}",e);
                throw new BusinessException("import corpus is fail");
            }

            // Duplicate rows within the file collapse according to
            // ExcelTestOrTrainCorpusDto.equals, and the first occurrence keeps its position.
            if (CollectionUtils.isNotEmpty(dataList)){
                // 去重
                List<ExcelTestOrTrainCorpusDto> uniqueDataList = dataList.stream()
                        .distinct()
                        .collect(Collectors.toList());

                // 获取模型下的簇
                List<String> modelIntents = assistantModelService.getIntents(assistantProjectModelDto,locale);
                // Existing records of the same project, model and type are loaded once, before the
                // loop, and are not refreshed as new rows are saved.
                if (assistantModelCorpusAddDto.getImportMode().equals("append")){
                    Query modelCorpusQuery = QueryUtils.findByProjectCodeAndModelCodeAndCorpusType(assistantModelCorpusAddDto.getProjectCode(), assistantModelCorpusAddDto.getModelCode(), assistantModelCorpusAddDto.getCorpusType());
                    List<AssistantModelCorpus> modelCorpuses = mongoMultiRepositoryDecorator.find(modelCorpusQuery, AssistantModelCorpus.class);

                    for (ExcelTestOrTrainCorpusDto excelTestOrTrainCorpusDto : uniqueDataList){
                        // 模型关连的簇
                        if (modelIntents.contains(excelTestOrTrainCorpusDto.getIntent())){
                            // excel语料在数据库有重复的，重复的语料不入库
                            boolean isCorpusRepeat = false;
                            // Linear scan per row that compares intent and utterance ignoring
                            // case, so "Hi" duplicates an existing "hi". Rows saved earlier in
                            // this loop are not in modelCorpuses, so file rows that differ only in
                            // case are all saved.
                            for (AssistantModelCorpus modelCorpus : modelCorpuses){
                                if (excelTestOrTrainCorpusDto.getIntent().equalsIgnoreCase(modelCorpus.getIntent()) &&
                                        excelTestOrTrainCorpusDto.getUtterances().equalsIgnoreCase(modelCorpus.getUtterances())){
                                    isCorpusRepeat = true;
                                    break;
                                }
                            }
                            // A duplicate is only logged, and the import continues with the next
                            // row.
                            if (isCorpusRepeat){
                                log.info("corpus is exist, corpus:{}", JSON.toJSONString(excelTestOrTrainCorpusDto));
                            }else {
                                // Each new record takes its versions from the model, generateMode
                                // "manual", and the DTO's project code for both application and
                                // projectCode.
                                AssistantModelCorpus assistantModelCorpus = new AssistantModelCorpus();
                                assistantModelCorpus.setModelCode(assistantModelCorpusAddDto.getModelCode());
                                assistantModelCorpus.setCorpusCode(IdUtil.getSnowflakeNextIdStr());
                                assistantModelCorpus.setApplication(assistantModelCorpusAddDto.getProjectCode());
                                assistantModelCorpus.setProjectCode(assistantModelCorpusAddDto.getProjectCode());

                                assistantModelCorpus.setBaseVersion(assistantProjectModel.getBaseVersion());
                                assistantModelCorpus.setGenerateMode("manual");
                                assistantModelCorpus.setTrainVersion(assistantProjectModel.getTrainVersion());
                                assistantModelCorpus.setCorpusType(assistantModelCorpusAddDto.getCorpusType());
                                if (StringUtils.isNotBlank(excelTestOrTrainCorpusDto.getLabel()) || !"null".equals(excelTestOrTrainCorpusDto.getLabel())){
                                    assistantModelCorpus.setLabel(excelTestOrTrainCorpusDto.getLabel());
                                }
                                assistantModelCorpus.setUtterances(excelTestOrTrainCorpusDto.getUtterances());
                                assistantModelCorpus.setIntent(excelTestOrTrainCorpusDto.getIntent());
                                // As in addAssistantModelCorpus, only train imports get modelType
                                // NLU; test imports leave it unset.
                                if (!Objects.equals(CorpusType.TEST.getType(),assistantModelCorpusAddDto.getCorpusType())){
                                    if(Objects.equals(CorpusType.TRAIN.getType(),assistantModelCorpusAddDto.getCorpusType())){
                                        assistantModelCorpus.setModelType(CorpusModelType.NLU.name());
                                    }
                                }

                                mongoMultiRepositoryDecorator.save(assistantModelCorpus);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Exports the model's corpus that matches the DTO filters to an xlsx file, uploads it to the
     * file store, and returns the share URL. The filters are an optional corpus type, a label
     * filter built from status and labels, an intent list, and an escaped substring match on
     * utterances. The intent None is written as localized "no intent" text and labels are
     * localized, matching the template from downloadCorpusTemplate. An empty result throws a
     * BusinessException before any file is created.
     */
    @Override
    public String exportCorpus(AssistantModelCorpusAddDto assistantModelCorpusAddDto,String locale) {
        String url = null;

        // 导出前准备
        Query corpusQuery = QueryUtils.findByProjectCodeAndModelCode(assistantModelCorpusAddDto.getProjectCode(), assistantModelCorpusAddDto.getModelCode());
        AssistantProjectModel model = mongoMultiRepositoryDecorator.findOne(corpusQuery, AssistantProjectModel.class);

        if (Objects.nonNull(assistantModelCorpusAddDto.getCorpusType())) {
            corpusQuery.addCriteria(Criteria.where("corpusType").is(assistantModelCorpusAddDto.getCorpusType()));
        }
        //查询并过滤意图、语料、标注结果
        List<String> intents = assistantModelCorpusAddDto.getIntents();
        String utterancesQuery = assistantModelCorpusAddDto.getUtterances();
        String status = assistantModelCorpusAddDto.getStatus();
        List<String> labels = assistantModelCorpusAddDto.getLabels();
        // Status "0" selects unlabelled records. Status "1" selects labelled records, narrowed to
        // the given labels when there are any. A blank status with labels filters by the labels
        // alone, and any other combination adds no label filter. For example status "1" with
        // labels [correct] gives label in [correct].
        if ("0".equals(status)) {
            corpusQuery.addCriteria(Criteria.where("label").exists(false));
        } else if ("1".equals(status) && CollectionUtils.isEmpty(labels)) {
            corpusQuery.addCriteria(Criteria.where("label").exists(true));
        } else if ("1".equals(status) && CollectionUtils.isNotEmpty(labels)) {
            corpusQuery.addCriteria(Criteria.where("label").in(labels));
        } else if (StringUtils.isBlank(status) && CollectionUtils.isNotEmpty(labels)) {
            corpusQuery.addCriteria(Criteria.where("label").in(labels));
        }

        if (CollectionUtils.isNotEmpty(intents)) {
            corpusQuery.addCriteria(Criteria.where("intent").in(intents));
        }
        if (StringUtils.isNotBlank(utterancesQuery)) {
            // Each regex metacharacter gets a backslash prefix so the input is matched literally.
            // The backslash itself is handled first, so escapes added later are not doubled. For
            // example "a.b" becomes "a\.b", which matches any utterance containing a.b anywhere,
            // case-sensitively.
            String[] fbsArr = {"\\", "$", "(", ")", "*", "+", ".", "[", "]", "?", "^", "{", "}", "|"};
            for (String key : fbsArr) {
                if (utterancesQuery.contains(key)) {
                    utterancesQuery = utterancesQuery.replace(key, "\\" + key);
                }
            }
            corpusQuery.addCriteria(Criteria.where("utterances").regex(utterancesQuery));
        }

        //导出下载数据
        List<AssistantModelCorpus> assistantModelCorpusList = mongoMultiRepositoryDecorator.find(corpusQuery, AssistantModelCorpus.class);
        if (CollectionUtils.isEmpty(assistantModelCorpusList)) {
            throw new BusinessException("语料不存在，请重新选择");
        }

        // 下载数据准备
        File tempFile = null; // 定义一个变量来保存临时文件的引用，以便在 finally 块中访问
        List<ExcelTestOrTrainCorpusDto> excelTestOrTrainCorpusDtoList = new ArrayList<>();
        for (AssistantModelCorpus assistantModelCorpus : assistantModelCorpusList){
            String intent = assistantModelCorpus.getIntent();
            //因为excel表格的导入验证会回显下拉数据，所以将None转换为无意图
            if("None".equalsIgnoreCase(intent)){
                if ("zh_TW".equals(locale)) {
                    intent = "無意圖";
                } else {
                    intent = "无意图";
                }
            }
            String utterances = assistantModelCorpus.getUtterances();
            String label = assistantModelCorpus.getLabel();

            ExcelTestOrTrainCorpusDto excelTestOrTrainCorpusDto = new ExcelTestOrTrainCorpusDto();
            excelTestOrTrainCorpusDto.setIntent(intent);
            excelTestOrTrainCorpusDto.setUtterances(utterances);
            // CorpusLabel.getLabel turns the stored label into its localized display text, the
            // text that importCorpus can map back, so an exported file can be imported again.
            excelTestOrTrainCorpusDto.setLabel(CorpusLabel.getLabel(label,locale));
            excelTestOrTrainCorpusDtoList.add(excelTestOrTrainCorpusDto);
        }
        //打印下载的数据条数
        if (CollectionUtils.isNotEmpty(excelTestOrTrainCorpusDtoList)){
            log.info("下载的数据条数:{}",excelTestOrTrainCorpusDtoList.size());
        }

        try {
            // The file name starts with the model name. If no model matched the project and model
            // codes, the model is null here and the failure is reported through the catch below as
            // an export error.
            String fileName = model.getModelName();
            String sheetName = "";
            List<List<String>> sheetHeader= new ArrayList<>();
            if ("zh_TW".equals(locale)) {
                // Only the test and train types add a suffix and a sheet name; any other or
                // missing type keeps the bare model name and an empty sheet name.
                if (CorpusType.TEST.getType().equals(assistantModelCorpusAddDto.getCorpusType())){
                    fileName = fileName + "評測語料";
                    sheetName = "評測語料";
                }else if (CorpusType.TRAIN.getType().equals(assistantModelCorpusAddDto.getCorpusType())){
                    fileName = fileName + "訓練語料";
                    sheetName = "訓練語料";
                }

                // Each header is a one-element list, which EasyExcel reads as a single header row
                // for that column.
                sheetHeader.add(Arrays.asList("場景（必填）"));
                sheetHeader.add(Arrays.asList("語料（必填）"));
                sheetHeader.add(Arrays.asList("標註結果（選填）"));
            } else {
                if (CorpusType.TEST.getType().equals(assistantModelCorpusAddDto.getCorpusType())){
                    fileName = fileName + "评测语料";
                    sheetName = "评测语料";
                }else if (CorpusType.TRAIN.getType().equals(assistantModelCorpusAddDto.getCorpusType())){
                    fileName = fileName + "训练语料";
                    sheetName = "训练语料";
                }

                sheetHeader.add(Arrays.asList("场景（必填）"));
                sheetHeader.add(Arrays.asList("语料（必填）"));
                sheetHeader.add(Arrays.asList("标注结果（选填）"));
            }
            // 创建一个临时文件
            tempFile = FileUtil.file(File.createTempFile(fileName, ".xlsx"));

            // inMemory keeps the whole workbook in memory until it is written, and doWrite writes
            // the header and all DTO rows in one call.
            EasyExcelFactory.write(tempFile).head(sheetHeader)
                    .inMemory(Boolean.TRUE).sheet(sheetName).doWrite(excelTestOrTrainCorpusDtoList);

            // The uploaded file's id is turned into a share URL, which is the only value the
            // method returns.
            String fileId = dmcService.uploadFile2Dmc(tempFile);
            url = dmcService.shareFile(fileId);
        } catch (Exception e) {
            // Any failure while building or uploading the file is logged and reported to the
            // caller.
            log.error("exportCorpus error", e);
            throw new BusinessException("export corpus is fail");
        } finally {
            // 删除临时文件
            if (tempFile != null) {
                // The local temporary file is deleted whether or not the upload succeeded; the
                // uploaded copy remains in the file store.
                tempFile.delete();
            }
        }
        return url;
    }

    /**
     * Pages or lists the corpus of one model and type for display. Unless queryType is "basic", it
     * also adds per-intent sufficiency and label counts. A processing generation task for the
     * model returns fail code 100 immediately. NG and train-opt types return the full list for the
     * model's current originalVersion without paging; other types are paged and carry a note when
     * the latest generation task failed.
     */
    @Override
    public ResultBean getCorpus(AssistantModelCorpusQueryDto assistantModelCorpusQueryDto,String locale) {
        String modelCode = assistantModelCorpusQueryDto.getModelCode();
        Query query = QueryUtils.findByModelCodeAndStatus(modelCode,"processing");
        // A limit of 2 is enough, because only the existence of a processing task matters.
        query.limit(2);
        List<AssitantAiUtterancesNewTask> assitantAiUtterancesTaskList = mongoMultiRepositoryDecorator.find(query, AssitantAiUtterancesNewTask.class);
        if (CollectionUtils.isNotEmpty(assitantAiUtterancesTaskList)){
            return ResultBean.fail(100,"语料生成中");
        }
        AssistantProjectModel assistantProjectModel = assistantModelService.findByModelCode(modelCode);

        String projectCode = assistantModelCorpusQueryDto.getProjectCode();
        Integer corpusType = assistantModelCorpusQueryDto.getCorpusType();
        List<String> intents = assistantModelCorpusQueryDto.getIntents();
        String utterances = assistantModelCorpusQueryDto.getUtterances();
        Integer pageIndex = assistantModelCorpusQueryDto.getPageIndex();
        Integer pageSize = assistantModelCorpusQueryDto.getPageSize();
        String status = assistantModelCorpusQueryDto.getStatus();
        List<String> labels = assistantModelCorpusQueryDto.getLabels();

        Query corpusQuery = QueryUtils.findByProjectCodeAndModelCode(projectCode, modelCode);
        // Train-opt records are stored with the train type and marked by originalType, so they are
        // selected by both fields plus the model's originalVersion. NG records are selected by
        // type and originalVersion, and every other type by type alone.
        if (CorpusType.TRAIN_OPT.getType().equals(corpusType)) {
            corpusQuery.addCriteria(Criteria.where("corpusType").is(CorpusType.TRAIN.getType()).and("originalType").is(corpusType));
            corpusQuery.addCriteria(Criteria.where("originalVersion").is(assistantProjectModel.getOriginalVersion()));
        } else if (CorpusType.NG.getType().equals(corpusType)) {
            corpusQuery.addCriteria(Criteria.where("corpusType").is(corpusType));
            corpusQuery.addCriteria(Criteria.where("originalVersion").is(assistantProjectModel.getOriginalVersion()));
        } else {
            corpusQuery.addCriteria(Criteria.where("corpusType").is(corpusType));
        }

        //查询并过滤意图、语料、标注结果
        if ("0".equals(status)) {
            corpusQuery.addCriteria(Criteria.where("label").exists(false));
        } else if ("1".equals(status) && CollectionUtils.isEmpty(labels)) {
            corpusQuery.addCriteria(Criteria.where("label").exists(true));
        } else if ("1".equals(status) && CollectionUtils.isNotEmpty(labels)) {
            corpusQuery.addCriteria(Criteria.where("label").in(labels));
        } else if (StringUtils.isBlank(status) && CollectionUtils.isNotEmpty(labels)) {
            corpusQuery.addCriteria(Criteria.where("label").in(labels));
        }

        if (CollectionUtils.isNotEmpty(intents)) {
            corpusQuery.addCriteria(Criteria.where("intent").in(intents));
        }
        if (StringUtils.isNotBlank(utterances)) {
            String[] fbsArr ={"\\","$","(",")","*","+",".","[","]","?","^","{","}","|"};
            for(String key : fbsArr){
                if(utterances.contains(key)){
                    utterances = utterances.replace(key,"\\"+key);
                }
            }
            corpusQuery.addCriteria(Criteria.where("utterances").regex(utterances));
        }
        List<AssistantModelCorpusVO.AssistantModelCorpusChildVO> data;
        ResultBean success = ResultBean.success();
        AssistantModelCorpusVO assistantModelCorpusVO =new AssistantModelCorpusVO();
        // NG and train-opt results are never paged, so pageIndex and pageSize are ignored for them
        // and the result carries no totalCount.
        if (corpusType.equals(CorpusType.NG.getType()) || corpusType.equals(CorpusType.TRAIN_OPT.getType())) {
            List<AssistantModelCorpus> assistantModelCorpusList = mongoMultiRepositoryDecorator.find(corpusQuery, AssistantModelCorpus.class);
            data = formatFromAssistantModelCorpusToAssistantModelCorpusChildVO(assistantModelCorpusList,locale);
        } else {

            // Only the most recently edited generation task decides the failure note: an older
            // failed task followed by a newer successful one gives no note.
            Query queryFailed = QueryUtils.findByModelCode(modelCode);
            queryFailed.with(Sort.by(Sort.Order.desc("editDate")));
            queryFailed.limit(1);
            AssitantAiUtterancesNewTask assitantAiUtterancesTask = mongoMultiRepositoryDecorator.findOne(queryFailed, AssitantAiUtterancesNewTask.class);
            if (Objects.nonNull(assitantAiUtterancesTask) && "failed".equals(assitantAiUtterancesTask.getStatus())){
                assistantModelCorpusVO.setMsg("上一次语料生成失败");
            }

            // The total is counted before paging is applied to the same query, so it covers all
            // matches. pageIndex is one-based, so pageIndex 2 with pageSize 20 skips 20 records
            // and returns records 21 to 40.
            long totalCount = mongoMultiRepositoryDecorator.count(corpusQuery, AssistantModelCorpus.class);
            Pageable pageable = PageRequest.of(pageIndex - 1, pageSize);
            corpusQuery.with(pageable);
            List<AssistantModelCorpus> assistantModelCorpusList = mongoMultiRepositoryDecorator.find(corpusQuery, AssistantModelCorpus.class);
            data = formatFromAssistantModelCorpusToAssistantModelCorpusChildVO(assistantModelCorpusList,locale);

            success.setPageIndex(pageIndex);
            success.setPageSize(pageSize);
            success.setTotalCount(totalCount);
        }

        assistantModelCorpusVO.setProjectCode(projectCode);
        assistantModelCorpusVO.setModelCode(modelCode);
        assistantModelCorpusVO.setData(data);
        success.setData(assistantModelCorpusVO);

        // Requests with queryType "basic" stop here and skip every per-intent and label count
        // below.
        if (Objects.equals("basic", assistantModelCorpusQueryDto.getQueryType())) {
            return success;
        }
        List<AssistantProjectModel.ModelIntent> modelIntents = assistantProjectModel.getModelIntents();
        boolean isUp2Stand = true;
        List<String> underStandIntents = new ArrayList<>();
        Query queryCount = QueryUtils.findByProjectCodeAndModelCodeAndCorpusType(projectCode, modelCode, corpusType);
        queryCount.addCriteria(Criteria.where("label").is("correct"));

        // The sufficiency threshold is 15 correct records per intent for test and other types, and
        // 120 for train. An intent below it, for example one with 100 correct train records, is
        // listed in underStandIntents and sets up2Stand to false.
        int standCorpusAmount = 15;
        if (Objects.equals(CorpusType.TRAIN.getType(), assistantModelCorpusQueryDto.getCorpusType())) {
            standCorpusAmount = 120;
        }
        // One count query runs per model intent, so the model must have a non-null intent list; an
        // empty list leaves up2Stand true.
        for (AssistantProjectModel.ModelIntent modelIntent : modelIntents) {
            Query correctQuery = QueryUtils.findByProjectCodeAndModelCodeAndCorpusType(projectCode, modelCode, corpusType);
            correctQuery.addCriteria(Criteria.where("label").is("correct"));
            correctQuery.addCriteria(Criteria.where("intent").is(modelIntent.getIntent()));
            long count = mongoMultiRepositoryDecorator.count(correctQuery, AssistantModelCorpus.class);
            if (count < standCorpusAmount) {
                underStandIntents.add(modelIntent.getIntent());
                isUp2Stand = false;
            }
        }

        assistantModelCorpusVO.setUp2Stand(isUp2Stand);
        assistantModelCorpusVO.setUnderStandIntents(underStandIntents);
        assistantModelCorpusVO.setNgCount(assistantProjectModel.getNgCount());
        assistantModelCorpusVO.setTrainOptCount(assistantProjectModel.getTrainOptCount());
        assistantModelCorpusVO.setNoneCount(assistantProjectModel.getNgCount());
        assistantModelCorpusVO.setLlmPromptMFlag(assistantProjectModel.getLlmPromptMFlag());

        // For train with a set trainVersion, the correct and marked counts leave out records whose
        // originalVersion equals the current train version, such as the train-opt records saved by
        // generateTrainoptCorpus. Because $ne also matches documents without the field, records
        // with no originalVersion are still counted. The unmarked count has no such filter.
        Query correctCount = QueryUtils.findByProjectCodeAndModelCodeAndCorpusType(projectCode, modelCode, corpusType);
        correctCount.addCriteria(Criteria.where("label").is("correct"));
        if (CorpusType.TRAIN.getType().equals(assistantModelCorpusQueryDto.getCorpusType()) && StringUtils.isNotEmpty(assistantProjectModel.getTrainVersion())) {
            correctCount.addCriteria(Criteria.where("originalVersion").ne(assistantProjectModel.getTrainVersion()));
        }
        Long correct = mongoMultiRepositoryDecorator.count(correctCount, AssistantModelCorpus.class);
        assistantModelCorpusVO.setCorrectCount(correct.intValue());

        Query markedCount = QueryUtils.findByProjectCodeAndModelCodeAndCorpusType(projectCode, modelCode, corpusType);
        markedCount.addCriteria(Criteria.where("label").exists(true));
        if (CorpusType.TRAIN.getType().equals(assistantModelCorpusQueryDto.getCorpusType()) && StringUtils.isNotEmpty(assistantProjectModel.getTrainVersion())) {
            markedCount.addCriteria(Criteria.where("originalVersion").ne(assistantProjectModel.getTrainVersion()));
        }
        Long marked = mongoMultiRepositoryDecorator.count(markedCount, AssistantModelCorpus.class);
        assistantModelCorpusVO.setMarkedCount(marked.intValue());

        Query unMarkedCount = QueryUtils.findByProjectCodeAndModelCodeAndCorpusType(projectCode, modelCode, corpusType);
        unMarkedCount.addCriteria(Criteria.where("label").exists(false));
        Long unMarked = mongoMultiRepositoryDecorator.count(unMarkedCount, AssistantModelCorpus.class);
        assistantModelCorpusVO.setUnMarkedCount(unMarked.intValue());

        // The final noneCount is the number of records with originalType none within the requested
        // type, and it is the value the caller receives.
        Query noneCountQuery = QueryUtils.findByProjectCodeAndModelCodeAndCorpusType(projectCode, modelCode, corpusType);
        noneCountQuery.addCriteria(Criteria.where("originalType").is(CorpusType.NONE.getType()));
        Long noneCount = mongoMultiRepositoryDecorator.count(noneCountQuery, AssistantModelCorpus.class);
        assistantModelCorpusVO.setNoneCount(noneCount);

        success.setData(assistantModelCorpusVO);
        return success;
    }

    /**
     * Starts a remote generation job for test or train corpus and records it as a processing
     * AssitantAiUtterancesNewTask with the remote task id, tenant and model type. In "append" mode
     * it sends a target count from getAppendCorpusDataNum together with the existing corpus. In
     * "all" mode it sends intents, base info and examples (plus test records for train), and once
     * a task id comes back it deletes that type's existing corpus. A corpus type other than test
     * or train sends nothing and ends in the "generate corpus is fail" exception.
     */
    @Override
    public void generateCorpus(AssistantModelCorpusGenerateDto assistantModelCorpusGenerateDto) {
        // The token and tenant are read on the request thread before any remote call, and the
        // token authenticates each helper call below.
        String iamToken = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(iamToken);

        String projectCode = assistantModelCorpusGenerateDto.getProjectCode();
        String modelCode = assistantModelCorpusGenerateDto.getModelCode();
        Integer corpusType = assistantModelCorpusGenerateDto.getCorpusType();
        String generateType = assistantModelCorpusGenerateDto.getGenerateType();

        List<Map> intent = new ArrayList<>();
        Map baseInfo = new HashMap<>();
        List<Map> example = new ArrayList<>();
        List<Map> test = new ArrayList<>();
        List<Map> train = new ArrayList<>();

        String modelType = null;
        RhRes.Data result = null;

        if (Objects.equals(CorpusType.TEST.getType(), corpusType)) {
            if (Objects.equals("append", generateType)) {
                intent = getIntent(projectCode, modelCode);
                int dataNum = getAppendCorpusDataNum(projectCode, modelCode, corpusType, intent);
                // -1 means an intent has more correct records than the upper bound, so the request
                // is refused before anything is sent.
                if (dataNum == -1) {
                    throw new BusinessException("检测到您的语料已经满足要求，建议进行“下一步”操作");
                }
                baseInfo = getBaseInfo(projectCode, modelCode, corpusType, null, dataNum);
                // The model type comes from the first example record (see getExample) and is later
                // stored on the task; with no example records it is an empty string.
                Pair<String, List<Map>> pair = getExample(projectCode, modelCode);
                Pair<String, List<Map>> triple = getTestOrTrain(projectCode, modelCode, corpusType);
                modelType = pair.getLeft();
                example = pair.getRight();
                test = triple.getRight();
            } else if (Objects.equals("all", generateType)) {
                intent = getIntent(projectCode, modelCode);
                baseInfo = getBaseInfo(projectCode, modelCode, corpusType, null, 0);
                Pair<String, List<Map>> pair = getExample(projectCode, modelCode);
                modelType = pair.getLeft();
                example = pair.getRight();
            }

            result = assistantRhApiHelper.generateSeedText(intent, baseInfo, example, test, iamToken);
        } else if (Objects.equals(CorpusType.TRAIN.getType(), corpusType)) {
            if (Objects.equals("append", generateType)) {
                intent = getIntent(projectCode, modelCode);
                int dataNum = getAppendCorpusDataNum(projectCode, modelCode, corpusType, intent);
                if (dataNum == -1) {
                    throw new BusinessException("检测到您的语料已经满足要求，建议进行“下一步”操作");
                }
                baseInfo = getBaseInfo(projectCode, modelCode, corpusType, null, dataNum);
                Pair<String, List<Map>> pair = getExample(projectCode, modelCode);
                example = pair.getRight();
                // For train append, both test and train records are sent. For train all, only test
                // records are sent, because the train set is about to be replaced.
                Pair<String, List<Map>> tripleTest = getTestOrTrain(projectCode, modelCode, CorpusType.TEST.getType());
                Pair<String, List<Map>> tripleTrain = getTestOrTrain(projectCode, modelCode, CorpusType.TRAIN.getType());
                modelType = pair.getLeft();
                test = tripleTest.getRight();
                train = tripleTrain.getRight();
            } else if (Objects.equals("all", generateType)) {
                intent = getIntent(projectCode, modelCode);
                baseInfo = getBaseInfo(projectCode, modelCode, corpusType, null, 0);
                Pair<String, List<Map>> pair = getExample(projectCode, modelCode);
                example = pair.getRight();
                Pair<String, List<Map>> tripleTest = getTestOrTrain(projectCode, modelCode, CorpusType.TEST.getType());
                modelType = pair.getLeft();
                test = tripleTest.getRight();
            }

            result = assistantRhApiHelper.generateAugText(intent, baseInfo, example, test, train, iamToken);
        }

        // Only a non-blank task id counts as success. The "all" deletion happens after this check,
        // so a failed request keeps the old corpus.
        if (Objects.nonNull(result) && StringUtils.isNotBlank(result.getTaskId())) {
            if (Objects.equals("all", generateType)) {
                //删除原语料
                List<Integer> corpusTypes = new ArrayList<>();
                corpusTypes.add(corpusType);
                deleteCorpus(projectCode, modelCode, corpusTypes);
            }
            Query byProjectCodeAndModelCode = QueryUtils.findByProjectCodeAndModelCode(projectCode, modelCode);
            // The model is read again only to copy its baseVersion onto the task.
            AssistantProjectModel assistantProjectModel = mongoMultiRepositoryDecorator.findOne(byProjectCodeAndModelCode, AssistantProjectModel.class);
            String taskId = result.getTaskId();

            AssitantAiUtterancesNewTask assitantAiUtterancesTask = new AssitantAiUtterancesNewTask();
            assitantAiUtterancesTask.setGenerateType(generateType);
            assitantAiUtterancesTask.setCorpusType(corpusType);
            assitantAiUtterancesTask.setModelCode(modelCode);
            assitantAiUtterancesTask.setModelType(modelType);
            assitantAiUtterancesTask.setApplication(projectCode);
            assitantAiUtterancesTask.setProjectCode(projectCode);
            assitantAiUtterancesTask.setStatus("processing");
            assitantAiUtterancesTask.setTaskId(taskId);
            assitantAiUtterancesTask.setBaseVersion(assistantProjectModel.getBaseVersion());
            assitantAiUtterancesTask.setTenantId(tenantId);
            mongoMultiRepositoryDecorator.save(assitantAiUtterancesTask);
        } else {
            throw new BusinessException("generate corpus is fail");
        }
    }

    /**
     * Derives the per-intent target for an append from each intent's count of correct records.
     * Test bounds are 20 and 50, train bounds 150 and 500. The first intent below the lower bound
     * stops the scan with 0, and the first above the upper bound stops it with -1; otherwise the
     * largest count plus 10 is returned. For example test counts 25, 40, 30 give 50, while counts
     * 25 then 10 give 0, and getBaseInfo then falls back to the model's configured number.
     */
    private int getAppendCorpusDataNum(String projectCode, String modelCode, Integer corpusType, List<Map> intents) {
        int dataNum = 0;
        int maxCorpusAmount = 0;
        for (Map intentInfo : intents) {
            Query query = QueryUtils.findByProjectCodeAndModelCodeAndCorpusType(projectCode, modelCode, corpusType);
            String intent = (String) intentInfo.get("intent");
            query.addCriteria(Criteria.where("intent").is(intent).and("label").is("correct"));
            Long intentCorrectCount = mongoMultiRepositoryDecorator.count(query, AssistantModelCorpus.class);
            if (corpusType.equals(CorpusType.TEST.getType())) {
                if (intentCorrectCount < 20) {
                    maxCorpusAmount = 0;
                    break;
                }
                if (intentCorrectCount > 50) {
                    maxCorpusAmount = -1;
                    break;
                }
            } else if (corpusType.equals(CorpusType.TRAIN.getType())) {
                if (intentCorrectCount < 150) {
                    maxCorpusAmount = 0;
                    break;
                }
                if (intentCorrectCount > 500) {
                    maxCorpusAmount = -1;
                    break;
                }
            }
            // Only counts that passed both bounds reach this point, so maxCorpusAmount holds the
            // largest in-range count seen so far.
            if (intentCorrectCount > maxCorpusAmount) {
                maxCorpusAmount = intentCorrectCount.intValue();
            }
        }

        // -1 表示语料已满足要求
        if (maxCorpusAmount == -1) {
            dataNum = -1;
        } else if (maxCorpusAmount != 0) {
            dataNum = maxCorpusAmount + 10;
        }

        return dataNum;
    }

    /**
     * Asks the remote service for none-intent test records for an LLM model, sized so that the
     * none records reach the average correct count per intent. With 100 correct test records, of
     * which 10 are none, and 3 intents, the average is (100 - 10) / 3 = 30, so 30 - 10 = 20
     * records are requested. Returns the remote task id, or an empty string when nothing is
     * needed. The model's intent list size is the divisor.
     */
    @Override
    public String generateNone4LLM(AssistantProject assistantProject, AssistantProjectModel afterModel, String iamToken) {
        String taskId = "";
        // 新增测试语料条数
        AssistantModelCorpus testNoneCorpusQuery = new AssistantModelCorpus();
        testNoneCorpusQuery.setLabel("correct");
        testNoneCorpusQuery.setCorpusType(CorpusType.TEST.getType());
        // Like the correct count below, this counts only corpus labelled "correct".
        testNoneCorpusQuery.setOriginalType(CorpusType.NONE.getType());
        testNoneCorpusQuery.setModelCode(afterModel.getModelCode());
        testNoneCorpusQuery.setProjectCode(afterModel.getProjectCode());
        Long testNoneCorpusCount = findCountByCondition(testNoneCorpusQuery);

        AssistantModelCorpus testCorrectCorpusQuery = new AssistantModelCorpus();
        testCorrectCorpusQuery.setLabel("correct");
        testCorrectCorpusQuery.setCorpusType(CorpusType.TEST.getType());
        testCorrectCorpusQuery.setModelCode(afterModel.getModelCode());
        testCorrectCorpusQuery.setProjectCode(afterModel.getProjectCode());
        Long testCorrectCorpusCount = findCountByCondition(testCorrectCorpusQuery);
        // Hutool's Assert.isFalse throws the supplied BusinessException when no correct test
        // record exists, before the division below runs.
        Assert.isFalse(testCorrectCorpusCount == 0, () -> new BusinessException("标注正确测试语料为空"));

        // Long arithmetic uses integer division, so fractions are dropped; for example 91 / 3
        // gives 30.
        Long averageTestCorpusCount = (testCorrectCorpusCount - testNoneCorpusCount) / afterModel.getModelIntents().size() ;
        long genTestNoneCorpusCount = 0;
        if(averageTestCorpusCount > testNoneCorpusCount){
            genTestNoneCorpusCount = averageTestCorpusCount - testNoneCorpusCount;
        }

        if(genTestNoneCorpusCount > 0){
            BasicInfoDto noneCorpusBasic = new BasicInfoDto();
            noneCorpusBasic.setNickname(assistantProject.getNickname());
            noneCorpusBasic.setNone_number(genTestNoneCorpusCount);

            // 意图定义
            List<Map> intentDefinition = afterModel.constructIntentDefinition();

            // 示例语料
            AssistantModelCorpus exampleCorpus = new AssistantModelCorpus();
            // Example records are filtered by type, model and project. The train-opt and none
            // probes below set only modelCode and originalType, so they span every corpus type and
            // project.
            exampleCorpus.setCorpusType(CorpusType.EXAMPLE.getType());
            exampleCorpus.setModelCode(afterModel.getModelCode());
            exampleCorpus.setProjectCode(afterModel.getProjectCode());
            List<AssistantModelCorpus> exampleCorpusList = findByCondition(exampleCorpus);
            List<Map> example = AssistantModelCorpus.constructRh(exampleCorpusList);

            // 优化语料
            AssistantModelCorpus trainOptimalCorpus = new AssistantModelCorpus();
            trainOptimalCorpus.setModelCode(afterModel.getModelCode());
            trainOptimalCorpus.setOriginalType(CorpusType.TRAIN_OPT.getType());
            List<AssistantModelCorpus> trainOptimalCorpusList = findByCondition(trainOptimalCorpus);
            List<Map> trainOptimalData = AssistantModelCorpus.constructTrainOptimal(trainOptimalCorpusList);

            // NONE语料
            AssistantModelCorpus noneCorpus = new AssistantModelCorpus();
            noneCorpus.setModelCode(afterModel.getModelCode());
            noneCorpus.setOriginalType(CorpusType.NONE.getType());
            List<AssistantModelCorpus> noneCorpusList = findByCondition(noneCorpus);
            List<Map> noneCorpusData = AssistantModelCorpus.constructRh(noneCorpusList);

            // The id goes straight back to the caller; this method saves no task row for it.
            taskId = assistantRhApiHelper.generateNoneCorpus(noneCorpusBasic, intentDefinition, example, trainOptimalData, noneCorpusData, iamToken);
        }
        return taskId;
    }

    /**
     * Computes how many none-intent records to request for the test set and for one of two models.
     * When the total is positive it sends one remote request and stores the returned id on the
     * task. The test part is calculated as in generateNone4LLM. With isSkipModel1 false, the
     * model-1 part is the non-none correct train records minus the existing none train records.
     * With it true, the model-2 part is the per-intent average of non-none train records minus the
     * existing none records. The method returns the requested total.
     */
    @Override
    public Long generateNone4LNM(AssistantAiInferenceTask task, AssistantProject assistantProject, AssistantProjectModel afterModel, boolean isSkipModel1, String iamToken) {
        // 新增测试语料条数
        AssistantModelCorpus testNoneCorpusQuery = new AssistantModelCorpus();
        testNoneCorpusQuery.setLabel("correct");
        testNoneCorpusQuery.setCorpusType(CorpusType.TEST.getType());
        testNoneCorpusQuery.setOriginalType(CorpusType.NONE.getType());
        testNoneCorpusQuery.setModelCode(afterModel.getModelCode());
        testNoneCorpusQuery.setProjectCode(afterModel.getProjectCode());
        Long testNoneCorpusCount = findCountByCondition(testNoneCorpusQuery);

        AssistantModelCorpus testCorrectCorpusQuery = new AssistantModelCorpus();
        testCorrectCorpusQuery.setLabel("correct");
        testCorrectCorpusQuery.setCorpusType(CorpusType.TEST.getType());
        testCorrectCorpusQuery.setModelCode(afterModel.getModelCode());
        testCorrectCorpusQuery.setProjectCode(afterModel.getProjectCode());
        Long testCorrectCorpusCount = findCountByCondition(testCorrectCorpusQuery);
        Assert.isFalse(testCorrectCorpusCount == 0, () -> new BusinessException("标注正确测试语料为空"));

        Long averageTestCorpusCount = (testCorrectCorpusCount - testNoneCorpusCount) / afterModel.getModelIntents().size() ;
        Long genTestNoneCorpusCount = 0L;
        if(averageTestCorpusCount > testNoneCorpusCount){
            genTestNoneCorpusCount = averageTestCorpusCount - testNoneCorpusCount;
        }

        // 新增训练语料条数
        AssistantModelCorpus trainNoneCorpusQuery = new AssistantModelCorpus();
        trainNoneCorpusQuery.setLabel("correct");
        trainNoneCorpusQuery.setCorpusType(CorpusType.TRAIN.getType());
        trainNoneCorpusQuery.setOriginalType(CorpusType.NONE.getType());
        trainNoneCorpusQuery.setModelCode(afterModel.getModelCode());
        trainNoneCorpusQuery.setProjectCode(afterModel.getProjectCode());
        Long trainNoneCorpusCount = findCountByCondition(trainNoneCorpusQuery);

        AssistantModelCorpus trainCorrectCorpusQuery = new AssistantModelCorpus();
        trainCorrectCorpusQuery.setLabel("correct");
        trainCorrectCorpusQuery.setCorpusType(CorpusType.TRAIN.getType());
        trainCorrectCorpusQuery.setModelCode(afterModel.getModelCode());
        trainCorrectCorpusQuery.setProjectCode(afterModel.getProjectCode());
        Long trainCorrectCorpusCount = findCountByCondition(trainCorrectCorpusQuery);
        Assert.isFalse(trainCorrectCorpusCount == 0, () -> new BusinessException("标注正确训练语料为空"));

        // Worked numbers: 300 correct train records, of which 20 are none, across 4 intents give
        // trainCorpusCount 280, an average of 70, model-2 part 70 - 20 = 50 and model-1 part 280 -
        // 20 = 260.
        Long trainCorpusCount = (Long)(trainCorrectCorpusCount - trainNoneCorpusCount);
        Long averageTrainCorpusCount = trainCorpusCount / afterModel.getModelIntents().size() ;
        Long genModel1NoneCorpusCount = 0L;
        Long genModel2NoneCorpusCount = 0L;
        if(averageTrainCorpusCount > trainNoneCorpusCount){
            genModel2NoneCorpusCount = (Long) (averageTrainCorpusCount - trainNoneCorpusCount);
        }

        Long genNoneCorpusCount = 0L;
        // Both parts go into the transmit map, but only the part chosen here is added to the
        // total; the model-1 part stays 0 when model 1 is skipped.
        if(!isSkipModel1){
            Long currentNoneCount = (Long) (trainCorpusCount - trainNoneCorpusCount);
            genModel1NoneCorpusCount = currentNoneCount > 0 ? currentNoneCount:0;
            genNoneCorpusCount = genTestNoneCorpusCount + genModel1NoneCorpusCount;
        }else{
            genNoneCorpusCount = genTestNoneCorpusCount + genModel2NoneCorpusCount;
        }

        if(genNoneCorpusCount > 0){
            BasicInfoDto noneCorpusBasic = new BasicInfoDto();
            noneCorpusBasic.setNickname(assistantProject.getNickname());
            noneCorpusBasic.setNone_number(genNoneCorpusCount);

            // 意图定义
            List<Map> intentDefinition = afterModel.constructIntentDefinition();

            // 示例语料
            AssistantModelCorpus exampleCorpus = new AssistantModelCorpus();
            exampleCorpus.setCorpusType(CorpusType.EXAMPLE.getType());
            exampleCorpus.setModelCode(afterModel.getModelCode());
            exampleCorpus.setProjectCode(afterModel.getProjectCode());
            List<AssistantModelCorpus> exampleCorpusList = findByCondition(exampleCorpus);
            List<Map> example = AssistantModelCorpus.constructRh(exampleCorpusList);

            // 优化语料
            AssistantModelCorpus trainOptimalCorpus = new AssistantModelCorpus();
            trainOptimalCorpus.setModelCode(afterModel.getModelCode());
            trainOptimalCorpus.setOriginalType(CorpusType.TRAIN_OPT.getType());
            List<AssistantModelCorpus> trainOptimalCorpusList = findByCondition(trainOptimalCorpus);
            List<Map> trainOptimalData = AssistantModelCorpus.constructTrainOptimal(trainOptimalCorpusList);

            // NONE语料
            AssistantModelCorpus noneCorpus = new AssistantModelCorpus();
            noneCorpus.setModelCode(afterModel.getModelCode());
            noneCorpus.setOriginalType(CorpusType.NONE.getType());
            List<AssistantModelCorpus> noneCorpusList = findByCondition(noneCorpus);
            List<Map> noneCorpusData = AssistantModelCorpus.constructRh(noneCorpusList);

            String taskId = assistantRhApiHelper.generateNoneCorpus(noneCorpusBasic, intentDefinition, example, trainOptimalData, noneCorpusData, iamToken);
            task.setTaskId(taskId);
        }
        // The task's transmit map must exist, and the three counts are recorded in it even when no
        // request was sent.
        task.getTransmitMap().put("genTestNoneCorpusCount",genTestNoneCorpusCount);
        task.getTransmitMap().put("genModel1NoneCorpusCount",genModel1NoneCorpusCount);
        task.getTransmitMap().put("genModel2NoneCorpusCount",genModel2NoneCorpusCount);
        return genNoneCorpusCount;
    }

    /**
     * Generates optimised train records synchronously. It sends the model's intents, examples,
     * test, train and existing train-opt records, plus the caller's data with each item tagged
     * "generate", then polls every 5 seconds until the task leaves "processing". On "successful",
     * each returned item is saved as a correct NLU train record with originalType train-opt and
     * originalVersion set to the model's trainVersion, and the raw item maps are returned.
     * "failed" or a null first result throws BusinessException; any other status ends the loop
     * with an empty list.
     */
    @Override
    public List<Map> generateTrainoptCorpus(AssistantModelCorpusGenerateDto assistantModelCorpusGenerateDto) {
        String projectCode = assistantModelCorpusGenerateDto.getProjectCode();
        String modelCode = assistantModelCorpusGenerateDto.getModelCode();
        List<Map> data = assistantModelCorpusGenerateDto.getData();

        // A non-empty data list makes getBaseInfo send train_optimal_number, so the corpus type
        // passed here is not used for the count.
        Map mapBaseInfo = getBaseInfo(projectCode, modelCode, 0, data, 0);
        List<Map> mapIntentList = getIntent(projectCode, modelCode);
        Pair<String, List<Map>> triple = getExample(projectCode, modelCode);
        List<Map> mapExampleList = triple.getRight();
        Pair<String, List<Map>> mapTestDataList = getTestOrTrain(projectCode, modelCode, CorpusType.TEST.getType());
        Pair<String, List<Map>> mapTrainDataList = getTestOrTrain(projectCode, modelCode, CorpusType.TRAIN.getType());
        List<Map> trainOptimalData = getTrainOptimal(projectCode, modelCode);

        String iamToken = UserHelper.getCurrentIamToken();

        // The tag changes the caller's own maps; it is applied after getBaseInfo has read data and
        // before the request is sent.
        for (Map map : data) {
            map.put("label", "generate");
        }

        RhRes.Data result = assistantRhApiHelper.generateOptText(mapIntentList, mapBaseInfo, mapExampleList, mapTestDataList.getRight(), mapTrainDataList.getRight(), data, trainOptimalData, iamToken);

        String status = "processing";
        List<Map> mapList = new ArrayList<>();
        if (Objects.nonNull(result)) {
            String taskId = result.getTaskId();
            while (Objects.equals(status, "processing")) {
                // Each poll is a remote call, and the thread sleeps 5 seconds between polls, so
                // this request thread is held for the whole lifetime of the remote task.
                RhRes.Data resultJsonObject = assistantRhApiHelper.getTextGenerateResult(taskId, iamToken);
                status = resultJsonObject.getStatus();
                if (Objects.equals(status, "processing")) {
                    try {
                        Thread.sleep(5000); // 休眠 5 秒
                    } catch (InterruptedException e) {
                        // On interrupt the flag is restored and generation is reported as failed;
                        // nothing from this run has been saved, because saving happens only after
                        // success.
                        log.error("睡眠失败", e);
                        // 处理中断异常
                        Thread.currentThread().interrupt();
                        throw new BusinessException("generate opt corpus is fail");
                    }
                } else if (Objects.equals(status, "successful")) {
                    Query byProjectCodeAndModelCode = QueryUtils.findByProjectCodeAndModelCode(projectCode, modelCode);
                    AssistantProjectModel assistantProjectModel = mongoMultiRepositoryDecorator.findOne(byProjectCodeAndModelCode, AssistantProjectModel.class);

                    // The data is serialised and parsed back through JSON to get a list of plain
                    // maps, whatever object type the helper returned.
                    mapList = JSON.parseArray(JSON.toJSONString(resultJsonObject.getData()), Map.class);
                    for (Map map : mapList) {
                        String intent = MapUtils.getString(map, "intent");
                        String originalText = MapUtils.getString(map, "original_text");
                        String utterances = MapUtils.getString(map, "utterances");

                        AssistantModelCorpus assistantModelCorpus = new AssistantModelCorpus();
                        assistantModelCorpus.setCorpusCode(IdUtil.getSnowflakeNextIdStr());
                        assistantModelCorpus.setModelType(CorpusModelType.NLU.name());
                        assistantModelCorpus.setOriginalText(originalText);
                        assistantModelCorpus.setIntent(intent);
                        assistantModelCorpus.setUtterances(utterances);
                        assistantModelCorpus.setApplication(projectCode);
                        assistantModelCorpus.setProjectCode(projectCode);
                        assistantModelCorpus.setLabel("correct");
                        assistantModelCorpus.setOriginalType(CorpusType.TRAIN_OPT.getType());
                        assistantModelCorpus.setCorpusType(CorpusType.TRAIN.getType());
                        assistantModelCorpus.setGenerateMode("auto");
                        assistantModelCorpus.setBaseVersion(assistantProjectModel.getBaseVersion());
                        assistantModelCorpus.setTrainVersion(assistantProjectModel.getTrainVersion());
                        // Setting originalVersion to the current trainVersion is what lets
                        // getCorpus exclude these records from the train correct and marked
                        // counts.
                        assistantModelCorpus.setOriginalVersion(assistantProjectModel.getTrainVersion());
                        assistantModelCorpus.setModelCode(modelCode);
                        mongoMultiRepositoryDecorator.save(assistantModelCorpus);
                    }
                } else if (Objects.equals(status, "failed")) {
                    log.error("generate opt corpus is fail");
                    throw new BusinessException("生成优化语料失败");
                }
            }
        } else {
            throw new BusinessException("生成优化语料失败");
        }
        return mapList;
    }

    /**
     * All train-opt-origin records of the project and model, of any corpus type, are returned as
     * intent, utterances and label maps; none found gives an immutable empty list.
     */
    private List<Map> getTrainOptimal(String projectCode, String modelCode) {
        Query queryCorpus = QueryUtils.findByProjectCodeAndModelCode(projectCode, modelCode);
        queryCorpus.addCriteria(Criteria.where("originalType").is(CorpusType.TRAIN_OPT.getType()));
        List<AssistantModelCorpus> assistantModelCorpusList = mongoMultiRepositoryDecorator.find(queryCorpus, AssistantModelCorpus.class);
        List<Map> mapTestDataList = new ArrayList<>();

        if (CollectionUtils.isEmpty(assistantModelCorpusList)) {
            return Collections.emptyList();
        }
        for (AssistantModelCorpus assistantModelCorpus : assistantModelCorpusList) {
            Map mapTestData = new HashMap<>();
            String intent = assistantModelCorpus.getIntent();
            String utterances = assistantModelCorpus.getUtterances();
            String label = assistantModelCorpus.getLabel();

            mapTestData.put("intent", intent);
            mapTestData.put("utterances", utterances);
            mapTestData.put("label", label);
            mapTestDataList.add(mapTestData);
        }
        return mapTestDataList;
    }

    @Override
    public List<AssitantAiUtterancesNewTask> getAllProcessingAssitantAiUtterancesTask() {
        List<String> status = new ArrayList<>();
        status.add("processing");
        Query processing = QueryUtils.findByStatus(status);
        processing.limit(20);
        List<AssitantAiUtterancesNewTask> assitantAiUtterancesTaskList = mongoMultiRepositoryDecorator.find(processing, AssitantAiUtterancesNewTask.class);
        return assitantAiUtterancesTaskList;
    }

    @Override
    public void updateAssitantAiUtterancesTaskStatusAndMsg(String taskId, String status, String msg) {
        Query query = new Query().addCriteria(Criteria.where("taskId").is(taskId));
        Update update = new Update().set("status", status).set("msg", msg);
        mongoMultiRepositoryDecorator.updateMulti(query, update, AssitantAiUtterancesNewTask.class);
    }

    /**
     * Builds one map with the intent name and definition for each of the model's intents. A
     * missing model throws, and an empty or null intent list returns an immutable empty list.
     */
    private List<Map> getIntent(String projectCode, String modelCode) {
        Query query = QueryUtils.findByProjectCodeAndModelCode(projectCode, modelCode);
        AssistantProjectModel assistantProjectModel = mongoMultiRepositoryDecorator.findOne(query, AssistantProjectModel.class);
        if (Objects.isNull(assistantProjectModel)) {
            log.error("model is null");
            throw new BusinessException("模型不存在");
        }
        List<AssistantProjectModel.ModelIntent> modelIntents = assistantProjectModel.getModelIntents();
        if (CollectionUtils.isEmpty(modelIntents)) {
            return Collections.emptyList();
        }
        List<Map> mapIntentList = new ArrayList<>();
        for (AssistantProjectModel.ModelIntent modelIntent : modelIntents) {
            Map mapIntent = new HashMap<>();
            mapIntent.put("intent", modelIntent.getIntent());
            mapIntent.put("definition", modelIntent.getDefinition());
            mapIntentList.add(mapIntent);
        }
        return mapIntentList;
    }

    /**
     * The base payload is the project nickname plus one target count. With empty data, test gets
     * test_number and train gets train_number, each the larger of the model's configured number
     * and dataNum. With non-empty data, it gets train_optimal_number from the model. For example a
     * configured test number of 40 with dataNum 50 sends 50, and with dataNum 0 it sends 40.
     */
    private Map getBaseInfo(String projectCode, String modelCode, Integer corpusType, List<Map> data, int dataNum) {
        Map mapBaseInfo = new HashMap<>();
        Query byProjectCode = QueryUtils.findByProjectCode(projectCode);
        AssistantProject assistantProject = mongoMultiRepositoryDecorator.findOne(byProjectCode, AssistantProject.class);
        if (Objects.isNull(assistantProject)) {
            log.error("project is null");
            throw new BusinessException("项目为空");
        }

        mapBaseInfo.put("nickname", assistantProject.getNickname());

        Query query = QueryUtils.findByProjectCodeAndModelCode(projectCode, modelCode);
        AssistantProjectModel assistantProjectModel = mongoMultiRepositoryDecorator.findOne(query, AssistantProjectModel.class);
        if (Objects.isNull(assistantProjectModel)) {
            log.error("model is null");
            throw new BusinessException("模型为空");
        }
        if (CollectionUtils.isEmpty(data)) {
            if (CorpusType.TEST.getType() == corpusType) {
                mapBaseInfo.put("test_number", Math.max(assistantProjectModel.getTestDataNum(), dataNum));
            } else if (CorpusType.TRAIN.getType() == corpusType) {
                mapBaseInfo.put("train_number", Math.max(assistantProjectModel.getTrainDataNum(), dataNum));
            }
        } else {
            mapBaseInfo.put("train_optimal_number", assistantProjectModel.getTrainOptDataNum());
        }
        return mapBaseInfo;
    }

    /**
     * Returns the example records of the project and model as intent and utterances maps, paired
     * with the first record's modelType; none found gives an empty string and an immutable empty
     * list. generateCorpus stores the left value as the task's model type.
     */
    private Pair<String, List<Map>> getExample(String projectCode, String modelCode) {
        Query queryCorpus = QueryUtils.findByProjectCodeAndModelCode(projectCode, modelCode);
        queryCorpus.addCriteria(Criteria.where("corpusType").is(CorpusType.EXAMPLE.getType()));
        List<AssistantModelCorpus> assistantModelCorpusList = mongoMultiRepositoryDecorator.find(queryCorpus, AssistantModelCorpus.class);
        if (CollectionUtils.isEmpty(assistantModelCorpusList)) {
            return Pair.of("", Collections.emptyList());
        }
        List<Map> mapExampleList = new ArrayList<>();
        for (AssistantModelCorpus assistantModelCorpus : assistantModelCorpusList) {
            Map mapExample = new HashMap<>();
            String intent = assistantModelCorpus.getIntent();
            String utterances = assistantModelCorpus.getUtterances();
            mapExample.put("intent", intent);
            mapExample.put("utterances", utterances);
            mapExampleList.add(mapExample);
        }
        return Pair.of(assistantModelCorpusList.get(0).getModelType(), mapExampleList);
    }

    /**
     * Returns the records of the given type as intent, utterances and label maps, paired with the
     * first record's originalVersion; every caller in this class reads only the right side.
     */
    private Pair<String, List<Map>> getTestOrTrain(String projectCode, String modelCode, Integer corpusType) {
        Query queryCorpus = QueryUtils.findByProjectCodeAndModelCode(projectCode, modelCode);
        queryCorpus.addCriteria(Criteria.where("corpusType").is(corpusType));
        List<AssistantModelCorpus> assistantModelCorpusList = mongoMultiRepositoryDecorator.find(queryCorpus, AssistantModelCorpus.class);
        List<Map> mapTestDataList = new ArrayList<>();
        if (CollectionUtils.isEmpty(assistantModelCorpusList)) {
            return Pair.of("", Collections.emptyList());
        }
        for (AssistantModelCorpus assistantModelCorpus : assistantModelCorpusList) {
            Map mapTestData = new HashMap<>();
            String intent = assistantModelCorpus.getIntent();
            String utterances = assistantModelCorpus.getUtterances();
            String label = assistantModelCorpus.getLabel();
            mapTestData.put("intent", intent);
            mapTestData.put("utterances", utterances);
            mapTestData.put("label", label);
            mapTestDataList.add(mapTestData);
        }
        return Pair.of(assistantModelCorpusList.get(0).getOriginalVersion(), mapTestDataList);
    }

    /**
     * Deletes all records of the project and model whose corpusType is in the list; generateCorpus
     * uses it to clear one type after an "all" regeneration has been accepted.
     */
    private void deleteCorpus(String projectCode, String modelCode, List<Integer> corpusTypes) {
        Query byProjectCodeAndModelCode = QueryUtils.findByProjectCodeAndModelCode(projectCode, modelCode);
        byProjectCodeAndModelCode.addCriteria(Criteria.where("corpusType").in(corpusTypes));
        mongoMultiRepositoryDecorator.delete(byProjectCodeAndModelCode, AssistantModelCorpus.class);
    }

    /**
     * Maps records to view rows. For test and train, an intent stored as "none" is shown as
     * localized "no intent" text, with the label forced to correct and no topIntent. Other records
     * keep their intent and label and get topIntent after escapeNoneTopIntent, which changes the
     * record object itself. Status is "1" when the stored label is non-blank and "0" otherwise,
     * even where the displayed label was forced.
     */
    private List<AssistantModelCorpusVO.AssistantModelCorpusChildVO> formatFromAssistantModelCorpusToAssistantModelCorpusChildVO(List<AssistantModelCorpus> assistantModelCorpusList,String locale){
        List<AssistantModelCorpusVO.AssistantModelCorpusChildVO> data = new ArrayList<>();
        for (AssistantModelCorpus assistantModelCorpus : assistantModelCorpusList) {
            AssistantModelCorpusVO.AssistantModelCorpusChildVO assistantModelCorpusChildVO = new AssistantModelCorpusVO.AssistantModelCorpusChildVO();
            assistantModelCorpusChildVO.setCorpusCode(assistantModelCorpus.getCorpusCode());
            assistantModelCorpusChildVO.setBaseVersion(assistantModelCorpus.getBaseVersion());
            assistantModelCorpusChildVO.setCorpusType(assistantModelCorpus.getCorpusType());
            assistantModelCorpusChildVO.setGenerateMode(assistantModelCorpus.getGenerateMode());
            if (Objects.equals(CorpusType.TEST.getType(), assistantModelCorpusChildVO.getCorpusType())
                    || Objects.equals(CorpusType.TRAIN.getType(), assistantModelCorpusChildVO.getCorpusType())) {
                if ("none".equals(assistantModelCorpus.getIntent())) {
                    // Any locale other than zh_TW, including an empty or null one, gets the
                    // Simplified Chinese text.
                    if (StringUtils.isEmpty(locale) || !locale.equals("zh_TW")){
                        assistantModelCorpusChildVO.setIntent("无意图");
                    }else{
                        assistantModelCorpusChildVO.setIntent("無意圖");
                    }

                    assistantModelCorpusChildVO.setLabel("correct");
                } else {
                    assistantModelCorpusChildVO.setIntent(assistantModelCorpus.getIntent());
                    assistantModelCorpusChildVO.setLabel(assistantModelCorpus.getLabel());

                    AssistantModelCorpus.escapeNoneTopIntent(assistantModelCorpus,locale);
                    assistantModelCorpusChildVO.setTopIntent(assistantModelCorpus.getTopIntent());
                }
            } else {
                assistantModelCorpusChildVO.setIntent(assistantModelCorpus.getIntent());
                assistantModelCorpusChildVO.setLabel(assistantModelCorpus.getLabel());
                AssistantModelCorpus.escapeNoneTopIntent(assistantModelCorpus,locale);
                assistantModelCorpusChildVO.setTopIntent(assistantModelCorpus.getTopIntent());
            }
            assistantModelCorpusChildVO.setModelType(assistantModelCorpus.getModelType());
            assistantModelCorpusChildVO.setOriginalText(assistantModelCorpus.getOriginalText());
            if (StringUtils.isBlank(assistantModelCorpus.getLabel())) {
                assistantModelCorpusChildVO.setStatus("0");
            } else {
                assistantModelCorpusChildVO.setStatus("1");
            }
            assistantModelCorpusChildVO.setTrainVersion(assistantModelCorpus.getTrainVersion());
            assistantModelCorpusChildVO.setUtterances(assistantModelCorpus.getUtterances());
            data.add(assistantModelCorpusChildVO);
        }
        return data;
    }

    /**
     * Returns the model's NG records that have no originalVersion, each with the train-opt records
     * whose originalText equals its utterance. An M2CONF inference task in "confidencing" status
     * returns fail code 100. An NLU model with no such task and a model-2 accuracy of at least 100
     * gets a new confidencing task and starts threshold inference, also returning code 100.
     */
    @Override
    public ResultBean getNgCorpus(AssistantModelCorpusQueryDto assistantModelCorpusQueryDto,String locale) {
        String projectCode = assistantModelCorpusQueryDto.getProjectCode();
        String modelCode = assistantModelCorpusQueryDto.getModelCode();

        Query inferenceTaskQuery = new Query(Criteria.where("projectCode").is(projectCode)
                .and("modelCode").is(modelCode)
                .and("taskType").is(InferenceTaskType.M2CONF.getType()));
        // findOne returns a single task for the project, model and M2CONF type, and the status
        // check below applies only to that task.
        AssistantAiInferenceTask assistantAiInferenceTask = mongoMultiRepositoryDecorator.findOne(inferenceTaskQuery, AssistantAiInferenceTask.class);
        if (null != assistantAiInferenceTask && "confidencing"
                .equals(assistantAiInferenceTask.getStatus())) {
            return ResultBean.fail(100,"语料生成中");
        }
        Query modelQuery = new Query(Criteria.where("projectCode").is(projectCode)
                .and("modelCode").is(modelCode));
        // The model must exist for the check below. Its accuracy rate is a percent string whose
        // last character is dropped before parsing, so "100.00%" parses to 100.0; the values
        // "0.00%" and "--" are excluded before parsing.
        AssistantProjectModel modelInfo = mongoMultiRepositoryDecorator.findOne(modelQuery, AssistantProjectModel.class);

        //model2准确率满足条件且无推理任务时，进行阈值推理
        if(modelInfo.getModelTypes().contains(ModelType.NLU.getType()) && null == assistantAiInferenceTask
            && null != modelInfo.getEstimate() && null != modelInfo.getEstimate().getModel2AccuracyRate()
                && !modelInfo.getEstimate().getModel2AccuracyRate().equals("0.00%")
                && !modelInfo.getEstimate().getModel2AccuracyRate().equals("--")
                &&    Float.parseFloat(modelInfo.getEstimate().getModel2AccuracyRate().substring(0,modelInfo.getEstimate().getModel2AccuracyRate().length() - 1))
                >= 100f ){
            // The task row is inserted before inference starts, so a repeated call finds it and
            // returns code 100 instead of starting another run.
            AssistantAiInferenceTask newAssistantAiInferenceTask = new AssistantAiInferenceTask();
            newAssistantAiInferenceTask.setModelType(CorpusModelType.model_2.name());
            newAssistantAiInferenceTask.setStartTime(new Date());
            newAssistantAiInferenceTask.setModelCode(modelCode);
            newAssistantAiInferenceTask.setTrainModelName("train_model2_" + modelCode);
            newAssistantAiInferenceTask.setApplication(projectCode);
            newAssistantAiInferenceTask.setProjectCode(projectCode);
            newAssistantAiInferenceTask.setBaseVersion(modelInfo.getBaseVersion());
            newAssistantAiInferenceTask.setTrainVersion(modelInfo.getTrainVersion());
            newAssistantAiInferenceTask.setTaskType(InferenceTaskType.M2CONF.getType());
            newAssistantAiInferenceTask.setStatus("confidencing");
            mongoMultiRepositoryDecorator.insert(newAssistantAiInferenceTask);
            assistantModelService.model2ThresholdInference(projectCode,modelCode,modelInfo,UserHelper.getCurrentIamToken());
            return ResultBean.fail(100,"语料生成中");
        }

        Query corpusQuery = new Query(Criteria.where("projectCode").is(projectCode)
                .and("modelCode").is(modelCode)
                .and("corpusType").is(CorpusType.NG.getType())
                .and("originalVersion").exists(false));
        List<AssistantModelCorpus> assistantModelCorpusList = mongoMultiRepositoryDecorator.find(corpusQuery, AssistantModelCorpus.class);
        // escapeNoneTopIntent is applied to the record before its properties are copied, so the
        // view gets the adjusted topIntent; one train-opt lookup query runs for each NG record.
        List<AssistantModelCorpusVO.AssistantModelCorpusChildVO> assistantModelNgCorpusVos = assistantModelCorpusList.stream().map(ngCorpus -> {
            AssistantModelCorpus.escapeNoneTopIntent(ngCorpus,locale);
            AssistantModelCorpusVO.AssistantModelCorpusChildVO assistantModelNgCorpusVo = BeanUtil.copyProperties(ngCorpus, AssistantModelCorpusVO.AssistantModelCorpusChildVO.class);
            Query trainOptcorpusQuery = new Query(Criteria.where("projectCode").is(projectCode)
                    .and("modelCode").is(modelCode)
                    .and("originalType").is(CorpusType.TRAIN_OPT.getType())
                    .and("originalText").is(ngCorpus.getUtterances()));
            List<AssistantModelCorpus> trainOptcorpusList = mongoMultiRepositoryDecorator.find(trainOptcorpusQuery, AssistantModelCorpus.class);
            assistantModelNgCorpusVo.setTrainOptCorpusVos(trainOptcorpusList);

            return assistantModelNgCorpusVo;
        }).collect(Collectors.toList());
        ResultBean success = ResultBean.success();
        success.setMsg("查询成功");
        // All rows are returned as one page: pageIndex is 0, and pageSize and totalCount both
        // equal the row count.
        success.setPageIndex(0);
        success.setPageSize(assistantModelCorpusList.size());
        success.setTotalCount(Long.valueOf(assistantModelCorpusList.size()));

        AssistantModelCorpusVO assistantModelCorpusVO =new AssistantModelCorpusVO();
        assistantModelCorpusVO.setProjectCode(projectCode);
        assistantModelCorpusVO.setModelCode(modelCode);
        assistantModelCorpusVO.setData(assistantModelNgCorpusVos);
        success.setData(assistantModelCorpusVO);
        return success;
    }
}
