package com.drarenor.athena.service.multiBranch.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.agiledata.utils.CodeGenerateUtil;
import com.drarenor.athena.asa.domain.model.AssistantProjectModel;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.DomainTypeEnum;
import com.drarenor.athena.config.BranchConfig;
import com.drarenor.athena.config.GitLabConfig;
import com.drarenor.athena.config.RedisLock;
import com.drarenor.athena.config.mongodb.MongodbConfig;
import com.drarenor.athena.constant.modelDriven.DataViewTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.BackupDataMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.SysAppBranchLogMongoDao;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.BusinessDirTreeInfo;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModelDslRelation;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.dto.CopyDataResDto;
import com.drarenor.athena.dto.archive.ApplicationData;
import com.drarenor.athena.dto.archive.CheckoutDto;
import com.drarenor.athena.dto.archive.MigrationCheckoutDto;
import com.drarenor.athena.http.StatementServiceApiHelper;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.multiBranch.BackupData;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.domain.system.SysAppBranchLog;
import com.drarenor.athena.mongodb.domain.system.SysBranchCollection;
import com.drarenor.athena.mongodb.domain.tag.AdTag;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoRepository;
import com.drarenor.athena.mysql.domain.archive.AppBranchPO;
import com.drarenor.athena.mysql.domain.archive.AppBranchPoBak;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import com.drarenor.athena.mysql.domain.archive.ApplicationPoBak;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.repository.AppBranchMapper;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.applicationHandler.service.AppBranchPoBakService;
import com.drarenor.athena.service.applicationHandler.service.ApplicationPoBakService;
import com.drarenor.athena.service.archive.ArchiveService;
import com.drarenor.athena.service.asset.AssetCenter;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.copy.CopyDataService;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.multiBranch.MultiBranchService;
import com.drarenor.athena.service.system.SysTableDefinitionService;
import com.drarenor.athena.service.task.RuleService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.FileUtils2;
import com.drarenor.athena.utils.IdWorker;
import com.drarenor.athena.utils.JsonUtil;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.SafeFileUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import com.drarenor.athena.utils.UpdateUtils;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.types.ObjectId;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Holds no per-call state of its own besides injected collaborators. Request context such as the
 * branch key, IAM token and individual-deployment settings comes from CurThreadInfoUtils on the
 * calling thread, so code that hands work to another thread reads those values first and sets them
 * again there.
 */
@Slf4j
@Service
public class MultiBranchServiceImpl implements MultiBranchService {

    @Autowired
    ArchiveService archiveService;
    /**
     * Used here without a database name, for the application document, collection descriptions
     * (SysBranchCollection) and BackupData records. This contrasts with mongoRepository, which is
     * told the target database on every call.
     */
    @Autowired
    MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;
    @Autowired
    RedisLock redisLock;
    @Autowired
    private RedissonClient redissonClient;

    @Autowired
    private AppBranchMapper appBranchMapper;
    @Autowired
    private GitLabConfig gitLabConfig;
    @Autowired
    private DmcService dmcService;

    @Autowired
    private IdWorker idWorker;
    /**
     * Every call passes the database name (a branch simple name from branchDBNameMap) as its first
     * argument, so reads and writes land in that branch's database whatever the current thread's
     * branch key is.
     */
    @Autowired
    @Qualifier(value = "mongoDynamicRepository")
    private MongoRepository mongoRepository;
    @Resource
    private CopyDataService copyDataService;
    @Autowired
    private BranchConfig branchConfig;
    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;
    @Autowired
    private RuleService ruleService;
    private StatementServiceApiHelper statementServiceApiHelper;

    @Autowired
    public void setStatementServiceApiHelper(StatementServiceApiHelper statementServiceApiHelper) {
        this.statementServiceApiHelper = statementServiceApiHelper;
    }

    @Autowired
    private MongodbConfig mongodbConfig;
    @Autowired
    private AppBranchPoBakService appBranchPoBakService;
    @Autowired
    private ApplicationPoBakService applicationPoBakService;
    @Autowired
    private ApplicationMapper applicationMapper;
    @Autowired
    private SysTableDefinitionService  sysTableDefinitionService;
    @Autowired
    @Lazy
    private ApplicationService applicationService;

    private SysAppBranchLogMongoDao sysAppBranchLogMongoDao;
    private BackupDataMongoDao backupDataMongoDao;
    private ApplicationMongoDao applicationMongoDao;

    /**
     * Used where the branch is taken from context: find after CurThreadInfoUtils.setBranchKey in
     * the model quota check, remove inside SwitchDatabaseUtils.switchBranchDatabase, and
     * removeByCollection with an explicit list of branch rows.
     */
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    @Autowired
    public void setMongoMultiRepositoryDecorator(MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator) {
        this.mongoMultiRepositoryDecorator = mongoMultiRepositoryDecorator;
    }

    @Autowired
    public void setApplicationMongoDao(ApplicationMongoDao applicationMongoDao) {
        this.applicationMongoDao = applicationMongoDao;
    }

    @Autowired
    public void setBackupDataMongoDao(BackupDataMongoDao backupDataMongoDao) {
        this.backupDataMongoDao = backupDataMongoDao;
    }
    @Autowired
    public void setSysAppBranchLogMongoDao(SysAppBranchLogMongoDao sysAppBranchLogMongoDao){this.sysAppBranchLogMongoDao=sysAppBranchLogMongoDao;}
    /**
     * These assistant-model collections are not reinserted wholesale by executeMongoData. Their
     * folders are collected and handed to handleAsaAssistantModel, and only documents of the
     * single model it picks, and of its project, reach the target. ASA_ASSISTANT_SCENE is outside
     * this list and goes through the ordinary path, read as a raw JSONObject.
     */
    private static final List<String> NANA_DB_COLLECTION = new ArrayList<>();
    private static final String ASA_ASSISTANT_MODEL = "asa_assistant_model";

    private static final String ASA_ASSISTANT_PROJECT = "asa_assistant_project";

    private static final String ASA_MODEL_CORPUS = "asa_model_corpus";

    private static final String ASA_ASSISTANT_SCENE = "asa_assistantScene";

    private static final String ASA_MODEL_INFERENCE_TASK = "asa_model_inference_task";

    static {
        NANA_DB_COLLECTION.add(ASA_ASSISTANT_MODEL);
        NANA_DB_COLLECTION.add(ASA_ASSISTANT_PROJECT);
        NANA_DB_COLLECTION.add(ASA_MODEL_CORPUS);
        NANA_DB_COLLECTION.add(ASA_MODEL_INFERENCE_TASK);
    }

    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

    @Autowired
    private AssetCenter assetCenter;


    @Override
    public List<AppBranchPO> getBranchInfo(String application) {
        if("DATASTANDARDS".equals(application)){
            AppBranchPO appBranchPO=new AppBranchPO();
            appBranchPO.setName("develop");
            appBranchPO.setApplication(application);
            appBranchPO.setStatus("已创建");
            appBranchPO.setAbandon(0);
            List<AppBranchPO> appBranchPOS=Arrays.asList(appBranchPO);
            return appBranchPOS;
        }
        List<AppBranchPO> applications = appBranchMapper.selectList(new QueryWrapper<AppBranchPO>()
                .eq("application", application)
                .eq("abandon", 0));
        return applications;
    }

    @Resource
    private ThreadPoolExecutor createNewBranchPool;

    @Override
    public void createNewBranch(CheckoutDto checkoutDto) {
        String application = checkoutDto.getApplication();
        String targetBranch = checkoutDto.getTargetBranch();
        String sourceBranch = checkoutDto.getSourceBranch();
        // Only application and sourceBranch become directories in localPath, so only they are
        // checked as path segments. targetBranch is limited instead to the names BRANCH_CREATE_MAP
        // allows for the source.
        validBranch(sourceBranch, targetBranch);
        checkPathSegment(application);
        checkPathSegment(sourceBranch);

        // There is one lock per application, so any two branch creations for the same application
        // exclude each other. The isLocked test is only an early rejection on the request thread;
        // the lock is actually taken by tryLock inside the queued task.
        String lockKey = LOCK_PREFIX + application;
        // The folder workDir/application/sourceBranch is written by syncDBToFolder and zipped by
        // saveSourceBranch. executeMongoData reads it by rebuilding this path from the same parts,
        // and the task's finally block removes it.
        String localPath = gitLabConfig.getWorkDir() + File.separator + application + File.separator + sourceBranch;
        String userName = UserHelper.getCurrentUser().getName();
        RLock lock = redissonClient.getLock(lockKey);
        if (lock.isLocked()) {
            throw new BusinessException("正在创建应用分支，请稍后再试");
        }
        // Applications with appType 7 must pass a limit on assistant models before a branch may be
        // created. Other types, and codes with no application document, skip the check.
        Application app = mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(application), Application.class);
        if (Objects.nonNull(app) && app.getAppType() == 7) {
            AssistantProjectModel assistantProjectModel = new AssistantProjectModel();
            assistantProjectModel.setApplication(application);
            assistantProjectModel.setProjectCode(application);
            assistantProjectModel.setVersionStatus(2);
            // getQuery matches projectCode equal to the application and versionStatus 2. An empty
            // result on the current branch skips the per-branch count entirely.
            List<AssistantProjectModel> modelList = mongoMultiRepositoryDecorator.find(getQuery(assistantProjectModel), AssistantProjectModel.class) ;
            if (!CollectionUtils.isEmpty(modelList)) {
                // Counts matching models on every branch of the application by switching the
                // branch key before each query. Example: 3 models on develop and 7 on another
                // branch give modelNum 10, which reaches the limit and rejects the request.
                Integer modelNum = 0;
                List<AppBranchPO> branchInfo = this.getBranchInfo(application);
                List<String> collect = branchInfo.stream().map(item -> item.getName()).collect(Collectors.toList());
                String branchKey = CurThreadInfoUtils.getBranchKey();
                assistantProjectModel.setVersionStatus(2);
                //循环遍历分支信息
                for (String branch : collect) {
                    CurThreadInfoUtils.setBranchKey(branch);
                    List<AssistantProjectModel> assistantProjectModelListBranch = mongoMultiRepositoryDecorator.find(getQuery(assistantProjectModel), AssistantProjectModel.class) ;
                    modelNum = modelNum + (CollectionUtils.isEmpty(assistantProjectModelListBranch) ? 0 : assistantProjectModelListBranch.size());
                }
                if (modelNum >= 10) {
                    throw new BusinessException("助理下各分支的语义模型数量已经达到上限，暂时不能创建新的分支");
                }
                // Restores the branch key that was active before the loop, so later code on this
                // request thread reads from the original branch.
                CurThreadInfoUtils.setBranchKey(branchKey);
            }
        }

        // Branch names map to database simple names. The target name is stored on a newly created
        // row and names the database that executeMongoData clears and fills.
        String sourceSimpleName = mongodbConfig.getBranchDBNameMap().get(sourceBranch);
        String targetSimpleName = mongodbConfig.getBranchDBNameMap().get(targetBranch);
        // Returns the target row's status from before it was set to in progress, or an empty
        // string for a newly inserted row. upsertAppBranch treats 已创建 as an overwrite and backs up
        // the target's current data first.
        String targetBranchStatus =updateAppBranch(checkoutDto, targetSimpleName);
        // The token and individual-deployment settings are read here, on the request thread,
        // because the pool thread does not carry the request's context; the lambda captures these
        // copies.
        String token = CurThreadInfoUtils.getIamToken();
        //单独部署的需要处理参数
        Boolean individualCase = CurThreadInfoUtils.getIndividualCase();
        String individualCaseAppCode = CurThreadInfoUtils.getIndividualCaseAppCode();

        //使用线程池异步处理
        createNewBranchPool.execute(() -> {
            // Stays empty until upsertAppBranch returns the log record id, which the success and
            // failure updates then complete.
            String objectId = "";
            // tryLock without a wait time returns at once. When another task holds the lock, this
            // task does nothing and leaves the row as the request thread set it.
            boolean isLocked = lock.tryLock();
            if (isLocked) {
                try {
                    //单独部署的需要处理参数
                    CurThreadInfoUtils.setIndividualCase(individualCase);
                    CurThreadInfoUtils.setIndividualCaseAppCode(individualCaseAppCode);

                    //更新状态，写日志等
                    objectId = upsertAppBranch(checkoutDto, userName, targetSimpleName, targetBranchStatus);

                    //同步mongodb数据到文件（到制定本地目录）
                    syncDBToFolder(application, localPath, sourceSimpleName);
                    //备份源分支数据
                    saveSourceBranch(application, localPath, sourceBranch);
                    // The order matters. upsertAppBranch may dump the target database into
                    // localPath for backup. syncDBToFolder then deletes localPath and dumps the
                    // source, and saveSourceBranch zips that source dump. Only after that are the
                    // target's documents replaced from it, so both backups hold data from before
                    // the write.
                    executeMongoData(application, sourceBranch, targetSimpleName, targetBranch);
                    // Marks the target 已创建 and completes the log record with result 成功 and message
                    // success. A failure in the statement service call after this still lands in
                    // the catch and flips the row to 创建失败.
                    updateAppBranch(checkoutDto, "已创建", objectId, "success");

                    //调用statement服务拷贝分支
                    if (null != app && Boolean.TRUE.equals(app.getIndividual()) && StringUtils.isNotBlank(app.getSourceApplicationCode())) {
                        //单独部署的场景 要取当前app的来源app执行拷贝
                        statementServiceApiHelper.checkoutTbbBranch(token, app.getSourceApplicationCode(), sourceBranch, targetBranch);
                    } else {
                        // Individual deployments that have a source application code copy
                        // statement data from that source code instead; every other case uses the
                        // application code itself.
                        statementServiceApiHelper.checkoutTbbBranch(token, application, sourceBranch, targetBranch);
                    }
                    log.info("------create new branch from {} to {} finish------", sourceBranch, targetBranch);
                } catch (Exception e) {
                    // Any failure, including a missing source branch reported by upsertAppBranch,
                    // sets the target row to 创建失败 and stores the exception message in the log
                    // record.
                    log.error("createNewBranch error : " + e.getMessage(), e);
                    updateAppBranch(checkoutDto, "创建失败", objectId, e.getMessage());
                } finally {
                    //清除请求单独情况的来源参数
                    CurThreadInfoUtils.removeIndividualCase();
                    CurThreadInfoUtils.removeIndividualCaseAppCode();
                    // unlock is reached only when tryLock succeeded, so the lock is released by
                    // the thread that took it. The local dump folder is removed whether the copy
                    // succeeded or not.
                    lock.unlock();
                    FileUtil.del(localPath);
                }
            }
        });
    }

    @Override
    public void importDataToBranch(String dataFileId, String application, String branch) {
        checkPathSegment(application);
        checkPathSegment(branch);
        String localPath = gitLabConfig.getWorkDir() + File.separator + application + File.separator + branch;
        try {
            String applicationZipPath = localPath;
            String applicationDataPath = localPath;
            String dataZipPath = applicationZipPath + File.separator + application + ".zip";

            // The unpacked archive must have the mongo/<database>/<collection> layout that
            // writeDataToLocal produces; otherwise executeMongoData finds no mongo folder and
            // returns without changing anything.
            InputStream inputStream = dmcService.download(dataFileId);
            FileUtil.writeFromStream(inputStream, dataZipPath);
            ZipUtil.unzip(dataZipPath, applicationDataPath);
            String simpleName = mongodbConfig.getBranchDBNameMap().get(branch);
            executeMongoData(application, branch, simpleName, branch);
        } catch (Exception e) {
            //遇到异常，把本地文件删除后抛出异常
            log.error("导入失败--" + e.getMessage(), e);
            throw new BusinessException("导入失败--" + e.getMessage());
        } finally {
            // Runs on success and failure alike, removing both the downloaded zip and the unpacked
            // files.
            FileUtil.del(localPath);
        }
    }

    /**
     * Accepts only a value usable as a single directory name under the work directory. Example:
     * app01 passes, while .., a/b, an empty string, a value with a backslash and any value
     * containing a NUL character are rejected with BusinessException.
     */
    private static void checkPathSegment(String name) {
        if (StringUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)
                || name.contains("/") || name.contains("\\") || name.indexOf('\0') >= 0) {
            throw new BusinessException("名称不合法：" + name);
        }
    }

    /**
     * BRANCH_CREATE_MAP maps each allowed source branch to the list of targets it may create. The
     * key check runs first, so the get below never returns null: a source missing from the map is
     * rejected before its target is looked at.
     */
    private void validBranch(String sourceBranch, String targetBranch) {
        Set<String> stringSet = BranchConfig.BRANCH_CREATE_MAP.keySet();
        if (!stringSet.contains(sourceBranch)) {
            throw new BusinessException("不支持从分支" + sourceBranch + "创建分支");
        }
        List<String> branchs = BranchConfig.BRANCH_CREATE_MAP.get(sourceBranch);
        if (!branchs.contains(targetBranch)) {
            throw new BusinessException("不支持从分支" + sourceBranch + "创建" + targetBranch + "分支");
        }
    }

    /**
     * Prepares the target row on the request thread and reports what it was before. Rows are
     * matched by name and application only, so an abandoned row with the same name is reused and
     * keeps its abandon flag. A new row is inserted as in progress with abandon 0, ifLocked 0,
     * ifMaster 1 and the given simple name, and an empty string is returned. An existing row is
     * set in progress, gets the new lang, and its old status is returned.
     */
    private String updateAppBranch(CheckoutDto checkoutDto, String simpleName) {
        AppBranchPO targetAppBranch = appBranchMapper.selectOne(new QueryWrapper<AppBranchPO>()
                .eq("name", checkoutDto.getTargetBranch())
                .eq("application", checkoutDto.getApplication()));
        if (Objects.isNull(targetAppBranch)) {
            targetAppBranch = new AppBranchPO();
            targetAppBranch.setName(checkoutDto.getTargetBranch());
            targetAppBranch.setApplication(checkoutDto.getApplication());
            targetAppBranch.setAbandon(0);
            targetAppBranch.setIfLocked(0);
            targetAppBranch.setSimpleName(simpleName);
            targetAppBranch.setIfMaster(1);
            targetAppBranch.setCreateTime(LocalDateTime.now());
            targetAppBranch.setModifyTime(LocalDateTime.now());
            targetAppBranch.setStatus("创建中");
            targetAppBranch.setTitle(checkoutDto.getTitle());
            targetAppBranch.setDescription(checkoutDto.getDescription());
            targetAppBranch.setLang(checkoutDto.getLang());
            appBranchMapper.insert(targetAppBranch);
            //新建分支，返回空状态
            return "";
        } else {
            // The old status is read before the overwrite below; it is what createNewBranch passes
            // on to upsertAppBranch.
            String status = targetAppBranch.getStatus();
            targetAppBranch.setStatus("创建中");
            targetAppBranch.setLang(checkoutDto.getLang());
            appBranchMapper.updateById(targetAppBranch);
            //覆盖分支，返回原状态
            return status;
        }
    }

    /**
     * Runs on the pool thread after updateAppBranch has already ensured a target row, so
     * targetAppBranch is not null here. It fails fast when the source row is absent or still 未创建,
     * and backs up the target when the previous status was 已创建. It then refreshes the row and
     * returns the id of the new log record, typed 创建 or 覆盖.
     */
    private String upsertAppBranch(CheckoutDto checkoutDto, String userName, String simpleName, String targetBranchStatus) throws Exception {
        AppBranchPO sourceAppBranch = appBranchMapper.selectOne(new QueryWrapper<AppBranchPO>()
                .eq("name", checkoutDto.getSourceBranch())
                .eq("application", checkoutDto.getApplication()));

        if (sourceAppBranch == null || "未创建".equals(sourceAppBranch.getStatus())) {
            throw new BusinessException("分支：" + checkoutDto.getSourceBranch() + "不存在");
        }
        AppBranchPO targetAppBranch = appBranchMapper.selectOne(new QueryWrapper<AppBranchPO>()
                .eq("name", checkoutDto.getTargetBranch())
                .eq("application", checkoutDto.getApplication()));
        String opType = "创建";
        if ("已创建".equals(targetBranchStatus)) {
            //覆盖分支时需要先备份未覆盖前目标目标数据
            String localPath = gitLabConfig.getWorkDir() + File.separator + checkoutDto.getApplication() + File.separator + checkoutDto.getSourceBranch();
            bakCurrentBranch(checkoutDto.getApplication(), localPath, checkoutDto.getSourceBranch(), checkoutDto.getTargetBranch(), simpleName);
            opType = "覆盖";
        }

        targetAppBranch.setStatus("创建中");
        targetAppBranch.setModifyTime(LocalDateTime.now());
        targetAppBranch.setTitle(checkoutDto.getTitle());
        targetAppBranch.setDescription(checkoutDto.getDescription());
        targetAppBranch.setLang(checkoutDto.getLang());
        appBranchMapper.updateById(targetAppBranch);
        return addBranchOperationRecord(checkoutDto, opType, userName);
    }

    /**
     * Writes an open log entry with source, target, operation type, user and start date.
     * branchOperationRecordCallBack fills in the result and completion date later, through the
     * returned ObjectId.
     */
    private String addBranchOperationRecord(CheckoutDto checkoutDto, String type, String user){
        SysAppBranchLog sysAppBranchLog=new SysAppBranchLog();
        sysAppBranchLog.setApplication(checkoutDto.getApplication());
        sysAppBranchLog.setSourceBranch(checkoutDto.getSourceBranch());
        sysAppBranchLog.setTargetBranch(checkoutDto.getTargetBranch());
        sysAppBranchLog.setOpType(type);
        sysAppBranchLog.setCreateBy(user);
        sysAppBranchLog.setCreateDate(new Date());
        SysAppBranchLog insert=sysAppBranchLogMongoDao.insert(sysAppBranchLog);
        return insert.getObjectId();
    }

    /**
     * Looks up the log entry by the id from addBranchOperationRecord and completes it. The entry
     * must exist, because its setters are called without a null check.
     */
    private void branchOperationRecordCallBack(String result, String objectId, String message){
        SysAppBranchLog sysAppBranchLog=sysAppBranchLogMongoDao.findOneByObjectId(objectId);
        sysAppBranchLog.setOpRes(result);
        sysAppBranchLog.setMessage(message);
        sysAppBranchLog.setCompleteDate(new Date());
        sysAppBranchLogMongoDao.save(sysAppBranchLog);
    }

    //异步回调更新分支状态，并回写操作记录
    private void updateAppBranch(CheckoutDto checkoutDto, String status, String objectId, String message) {
        // Final status update after the pool task ends. 创建失败 maps to log result 失败 and 已创建 to 成功;
        // any other status leaves the result empty. Title and description are written again, but
        // lang is not.
        AppBranchPO targetAppBranch = appBranchMapper.selectOne(new QueryWrapper<AppBranchPO>()
                .eq("name", checkoutDto.getTargetBranch())
                .eq("application", checkoutDto.getApplication()));
        targetAppBranch.setStatus(status);
        targetAppBranch.setModifyTime(LocalDateTime.now());
        targetAppBranch.setTitle(checkoutDto.getTitle());
        targetAppBranch.setDescription(checkoutDto.getDescription());
        appBranchMapper.updateById(targetAppBranch);
        String result="";
        if("创建失败".equals(status)){
            result="失败";
        }else if("已创建".equals(status)){
            result="成功";
        }
        branchOperationRecordCallBack(result,objectId,message);
    }

    /**
     * 同步mongodb的数据到本地目录
     *
     * @param application 应用code
     * @param localPath   本地路径
     * @param branch      应用分支
     * @throws Exception
     */
    @Override
    public void syncDBToFolder(String application, String localPath, String branch) throws Exception {
        //先删除文件夹应用对应文件，解决中途删除mongodb数据后同步后遗留数据
        FileUtil.del(localPath);
        // syncDBToFolder first deletes localPath so documents removed from MongoDB since an
        // earlier dump do not survive as stale files. Its third argument is used as the database
        // simple name, not a branch name, and identifier is null, so getApplicationData's keyMap
        // goes unused here. The map below nests mongo, then collection name, then JSON strings.
        // When no configured collection has documents for the application, nothing is written and
        // the folder stays absent.
        Map<String, Map<String, List<String>>> application_grouped_json_docs = new HashMap<>();

        List<SysBranchCollection> sysBranchCollections = sysTableDefinitionService.getOpenSysBranchCollection();
        ApplicationData applicationData =getApplicationData(sysBranchCollections,application, branch,null,null);
        Map<String, List<String>> redundantMap = applicationData.getData();
        if (!CollectionUtils.isEmpty(redundantMap)) {
            application_grouped_json_docs.put("mongo", redundantMap);
        }

        //将对应数据写入到本地文件
       this.writeDataToLocal(application_grouped_json_docs, sysBranchCollections,localPath);
    }

    @Override
    public ApplicationData getApplicationData(List<SysBranchCollection> sysBranchCollections,String application, String simpleName,String identifier,String numIdentifier) {
        Set<Object> appCodeSet = new HashSet<>();
        ApplicationData applicationData = new ApplicationData();

        Map<Object, Object> keyMap = new HashMap<>();
        Map<String, List<String>> redundantMap = new HashMap<>();
        sysBranchCollections.forEach(item -> {
            Class<?> aClass = null;
            try {
                aClass = Class.forName(item.getClassPackage());
            } catch (ClassNotFoundException e) {
                log.error(String.format("ClassNotFoundException:%s", e.getMessage()), e);
                throw new RuntimeException(String.format("ClassNotFoundException:%s", e.getMessage()));
            }
            String applicationKey = item.getApplicationKey();
            Criteria criteria = Criteria.where(applicationKey).is(application);

            //获取多条数据
            List documents = mongoRepository.find(simpleName, item.getCollection(), new Query(criteria),aClass);

            //actionMetadata特殊处理
            if ("actionMetadata".equals(item.getCollection())) {
                // actionMetadata documents may also belong to an application through
                // adpApplication, so a second query adds those to the list before serialization.
                Criteria actionCriteria = Criteria.where("adpApplication").is(application);
                List actionDocuments = mongoRepository.find(simpleName, item.getCollection(), new Query(actionCriteria), aClass);
                documents.addAll(actionDocuments);
            }

            if (!CollectionUtils.isEmpty(documents)) {
                List<String> appJsonList = new LinkedList<>();
                documents.forEach(jsonObject -> appJsonList.add(JSON.toJSONString(jsonObject)));
                // The export gives each document a new key, its key with the identifier appended;
                // keyMap carries old to new for the references in the application's documents.
                appJsonList.forEach(json -> {
                    // The primary key is read back from the serialized JSON, so the configured
                    // field name must be the name fastjson writes. Example: primary key value P01
                    // with identifier _v2 stores P01 -> P01_v2; a null primary key gives the entry
                    // "null" -> null.
                    Object code = JSON.parseObject(json).get(item.getPrimaryKey());
                    keyMap.put(String.valueOf(code), spliceIdentifier(code, identifier));
                });

                if (!CollectionUtils.isEmpty(appJsonList)) {
                    redundantMap.put(item.getCollection(), appJsonList);
                }
            }
        });
        applicationData.setData(redundantMap);
        applicationData.setKeyMap(keyMap);
      return  applicationData;
    }
    /**
     * Plain concatenation of the code's string form and the identifier; for example, 1001 and _x
     * give 1001_x. A null code gives null rather than a string.
     */
    public String spliceIdentifier(Object code,String identifier){
        if (code != null){
            return code + identifier;
        }else {
            return null;
        }
    }

    /**
     * 截去code末尾truncateSize位后，与标识符拼接
     * @param code
     * @param identifier
     * @return
     */
    public String truncateAndSpliceIdentifier(Object code,String identifier,int truncateSize){
        if (code != null){
            // Drops the last truncateSize characters before appending. Example: code ABC123,
            // truncateSize 3 and identifier _x take the substring from 0 to 3, which is ABC,
            // giving ABC_x. A null code returns null.
            return StrUtil.sub(String.valueOf(code), 0 ,String.valueOf(code).length() - truncateSize) + identifier;
        }else {
            return null;
        }
    }
    /**
     * 数据中_id转为字符串，解决文件导入mongodb时类型不匹配问题
     * @param documents
     */
    private void setObjectId(List<Map> documents){
        // Replaces each map's _id with its string form in place. Every map must contain _id, since
        // toString on a missing value throws NullPointerException. The parallel stream touches
        // each map from one thread only.
        documents.parallelStream().forEach(item ->
            item.put("_id", item.get("_id").toString()));
    }
    /**
     * 当前应用的数据写入到本地文件中
     *
     * @param application_grouped_json_docs
     */
    private void writeDataToLocal(Map<String, Map<String, List<String>>> application_grouped_json_docs,List<SysBranchCollection> sysBranchCollections, String localPath) throws Exception{
        // Writes one JSON file per document under localPath/mongo/<databaseName>/<collection>/.
        // File names are random UUIDs, prefixed with serviceCode and a dash for pageDesignModel,
        // so they carry no document identity; the readers simply load every file in a collection
        // folder. Only the mongo group is written.
        for (Map.Entry<String, Map<String, List<String>>> entry : application_grouped_json_docs.entrySet()) {
            if ("mongo".equals(entry.getKey())) {
                Map<String, List<String>> mongoData = entry.getValue();
                for (Map.Entry<String, List<String>> entry_mongoData : mongoData.entrySet()) {
                    String collectionName = entry_mongoData.getKey();
                    // Each exported collection must have a configuration entry, since its
                    // databaseName picks the folder; a missing one aborts the write with an
                    // Exception.
                    SysBranchCollection sysBranchCollection = sysBranchCollections.stream().filter(cp -> cp.getCollection().equals(collectionName)).findFirst().orElseThrow(
                            () -> new Exception("Mongo data configuration error, please check!"));

                    List<String> collectionData = entry_mongoData.getValue();
                    String dbName = sysBranchCollection.getDatabaseName();
                    String folderPath = String.format("%s/%s/%s/%s/", localPath, "mongo", dbName, collectionName);
                    //存在文件夹则直接忽略，否则创建文件夹
                    FileUtils2.existOrCreateFloder(folderPath);
                    //主键标识
                    String primaryKey = "";
                    for (String cd : collectionData) {
                        // This parse only supplies serviceCode for the page model's file name; the
                        // document itself is written from a fresh parse of the same string.
                        JSONObject jo= JSON.parseObject(cd,JSONObject.class);
                        //针对页面的特殊处理
                        if ("pageDesignModel".equals(collectionName)) {
                            primaryKey = jo.getString("serviceCode") + "-" +  IdUtil.fastSimpleUUID();
                        }else {
                            primaryKey = IdUtil.fastSimpleUUID();
                        }
                        String filePath = folderPath + primaryKey + ".json";
                        FileUtils2.writeObjectToJson(filePath, JSON.parseObject(cd, JSONObject.class));
                    }

                }
            }
        }
    }

    /**
     * Lock names are this prefix plus the application code; for example, app01 locks
     * CREATE_BRANCH_app01.
     */
    private static final String LOCK_PREFIX="CREATE_BRANCH_";

    /**
     * 将本地目录中的mongodb数据写入目标分支库
     *
     * @param application      应用code
     * @param sourceBranch     源分支
     * @param simpleBranchName 目标分支库名
     * @param targetBranch     目标分支
     */
    private void executeMongoData(String application, String sourceBranch, String simpleBranchName, String targetBranch) throws ClassNotFoundException {
        //判断目录是否存在
        File applicationFile = SafeFileUtils.createFile(gitLabConfig.getWorkDir()
                + File.separator + application
                + File.separator + sourceBranch
                + File.separator + "mongo");

        // A missing or empty mongo folder ends the method before anything is removed, so the
        // target keeps its existing documents.
        File[] mongoCollectionDbsFile = applicationFile.listFiles();
        if (null == mongoCollectionDbsFile || mongoCollectionDbsFile.length == 0) {
            return;
        }

        // The collections to clear are the open compile collections plus every open branch
        // collection not already present as a compile entry with VALID_ABANDON. Each added entry
        // carries only collection, applicationKey and classPackage.
        List<CollectionPKPO> collectionPKPOS = sysTableDefinitionService.getOpenCompileCollection();
        Set<String> collectionSet = collectionPKPOS.stream().filter(it -> SysBranchCollection.VALID_ABANDON.equals(it.getAbandon()))
                .map(CollectionPKPO::getCollection).collect(Collectors.toSet());

        List<SysBranchCollection> sysBranchCollections = sysTableDefinitionService.getOpenSysBranchCollection();
        List<SysBranchCollection> mySysBranchCollections  = sysBranchCollections.stream().filter(item-> !collectionSet.contains(item.getCollection())).collect(Collectors.toList());
        mySysBranchCollections.forEach(item->{
            CollectionPKPO collectionPKPO1 = new CollectionPKPO();
            collectionPKPO1.setCollection(item.getCollection());
            collectionPKPO1.setApplicationKey(item.getApplicationKey());
            collectionPKPO1.setClassPackage(item.getClassPackage());
            collectionPKPOS.add(collectionPKPO1);
        });
        // 删除需要处理的mongodb集合，然后重新插入
        for (CollectionPKPO collectionPKPO : collectionPKPOS) {
            // Before reinsertion, clears from the target database all of the application's
            // documents in every listed collection, plus actionMetadata documents tied to it
            // through adpApplication, so running this twice does not duplicate documents. A listed
            // collection with no folder in the dump is left without the application's documents.
            Query query = new Query();
            //每个collection构造独立的查询
            query.addCriteria(new Criteria().and(collectionPKPO.getApplicationKey()).is(application));
            mongoRepository.remove(simpleBranchName, collectionPKPO.getCollection(), query);

            if ("actionMetadata".equals(collectionPKPO.getCollection())) {
                Query queryActionMetadata = new Query();
                queryActionMetadata.addCriteria(new Criteria().and("adpApplication").is(application));
                mongoRepository.remove(simpleBranchName, collectionPKPO.getCollection(), queryActionMetadata);
            }
        }

        //将collectionPKPOS 转为map,方便下面使用
        Map<String, CollectionPKPO> collectionMap =  new HashMap<>();
        // Keyed by collection name. Because HashMap.put replaces, a later entry with the same name
        // overrides an earlier one, and that decides the classPackage used to read the
        // collection's files.
        collectionPKPOS.forEach(s->{
            collectionMap.put(s.getCollection(),s);
        });

        //集合分类: nana_db集合做特殊处理； 非nana_db集合：从字段中解析得知用那个class文件对应解析的数据
        List<File> mongoCollectionFiles = new ArrayList<>();
        // Walks database folders, then collection folders, then document files. The database
        // folder name is not consulted; every document goes into simpleBranchName.
        for (File mongoDbCollectionFile : mongoCollectionDbsFile) {
            File[] mongoCollectionsFile = mongoDbCollectionFile.listFiles();
            for (File mongoCollectionFile : mongoCollectionsFile) {
                String collection = mongoCollectionFile.getName();
                //处理语义模型集合
                if (NANA_DB_COLLECTION.contains(collection)) {
                    // Assistant-model collections are only gathered here and processed after
                    // copyAppRef, because what they insert depends on the model
                    // handleAsaAssistantModel selects.
                    mongoCollectionFiles.add(mongoCollectionFile);
                } else {
                    File[] mongoDocumentsFile = mongoCollectionFile.listFiles();
                    //获取该集合信息
                    CollectionPKPO collectionPKPO = collectionMap.get(collection);
                    // Every collection folder outside NANA_DB_COLLECTION needs an entry in
                    // collectionMap; otherwise getClassPackage is called on null and the copy
                    // fails with NullPointerException.
                    Class<?> clazz = Class.forName(collectionPKPO.getClassPackage());
                    for (File mongoDocumentFile : mongoDocumentsFile) {
                        // Scene documents are read and inserted as plain JSONObject, keeping every
                        // field from the file. Other collections are deserialized into their
                        // configured class before insert.
                        if (Objects.equals(ASA_ASSISTANT_SCENE, collection)) {
                            JSONObject o = FileUtils2.readObjectFromFilePath3(mongoDocumentFile.getPath(), JSONObject.class);
                            preHandleCollectionData(simpleBranchName, collection, JSON.toJSONString(o), o);
                        } else {
                            Object obj = FileUtils2.readObjectFromFilePath3(mongoDocumentFile.getPath(), clazz);
                            preHandleCollectionData(simpleBranchName, collection, JSON.toJSONString(obj), obj);
                        }
                    }
                }
            }
        }

        //funcAppRel针对目标分支处理
        assetCenter.copyAppRef(application,sourceBranch,targetBranch);

        // handleAsaAssistantModel fills this list with all model documents read from the files,
        // but inserts only the chosen model.
        List<JSONObject> jsonObjectList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(mongoCollectionFiles)) {
            Pair<String, String> modelCodeAndProjectCode = this.handleAsaAssistantModel(mongoCollectionFiles, jsonObjectList, simpleBranchName);
            // Project, corpus and inference-task documents are inserted only when a model was
            // chosen and both its modelCode and projectCode are non-blank. Otherwise none of these
            // collections receives documents here.
            if (Objects.nonNull(modelCodeAndProjectCode) && StringUtils.isNotBlank(modelCodeAndProjectCode.getLeft()) && StringUtils.isNotBlank(modelCodeAndProjectCode.getRight())) {
                for (File mongoDbCollectionFile : mongoCollectionFiles) {
                    String collection = mongoDbCollectionFile.getName();

                    // The model collection was already handled inside handleAsaAssistantModel,
                    // with exactly one document inserted.
                    if (ASA_ASSISTANT_MODEL.equals(collection)) {
                        continue;
                    } else if (ASA_ASSISTANT_PROJECT.equals(collection)) {
                        File[] mongoDocumentsFile = mongoDbCollectionFile.listFiles();
                        //查询 SysBranchCollection ，获取集合对应的描述
                        SysBranchCollection sysBranchCollection = mongoPrimaryRepositoryDecorator.findOne(
                                new Query(Criteria.where("collection").is(collection)), SysBranchCollection.class);
                        Class<?> clazz = Class.forName(sysBranchCollection.getClassPackage());
                        List<JSONObject> project = new ArrayList<>();
                        for (File mongoDocumentFile : mongoDocumentsFile) {
                            JSONObject obj = FileUtils2.readObjectFromFilePath3(mongoDocumentFile.getPath(), JSONObject.class);
                            project.add(obj);
                        }
                        // Keeps only project documents whose projectCode equals the chosen model's
                        // projectCode.
                        List<JSONObject> projectCode = project.stream().filter(item -> Objects.equals(modelCodeAndProjectCode.getRight(), item.getString("projectCode"))).collect(Collectors.toList());
                        for (JSONObject jsonObject : projectCode) {
                            preHandleCollectionData(simpleBranchName, collection, JSON.toJSONString(jsonObject), jsonObject);
                        }

                    } else if (ASA_MODEL_CORPUS.equals(collection)) {
                        File[] mongoDocumentsFile = mongoDbCollectionFile.listFiles();
                        //查询 SysBranchCollection ，获取集合对应的描述
                        SysBranchCollection sysBranchCollection = mongoPrimaryRepositoryDecorator.findOne(
                                new Query(Criteria.where("collection").is(collection)), SysBranchCollection.class);
                        Class<?> clazz = Class.forName(sysBranchCollection.getClassPackage());
                        List<JSONObject> corpus = new ArrayList<>();
                        for (File mongoDocumentFile : mongoDocumentsFile) {
                            JSONObject obj = FileUtils2.readObjectFromFilePath3(mongoDocumentFile.getPath(), JSONObject.class);
                            corpus.add(obj);
                        }
                        // Corpus documents are kept only when their modelCode equals the chosen
                        // model's code; the inference-task branch below filters the same way.
                        List<JSONObject> modelCodes = corpus.stream().filter(item -> Objects.equals(modelCodeAndProjectCode.getLeft(), item.getString("modelCode"))).collect(Collectors.toList());
                        for (JSONObject jsonObject : modelCodes) {
                            preHandleCollectionData(simpleBranchName, collection, JSON.toJSONString(jsonObject), jsonObject);
                        }

                    } else if (ASA_MODEL_INFERENCE_TASK.equals(collection)) {
                        File[] mongoDocumentsFile = mongoDbCollectionFile.listFiles();
                        //查询 SysBranchCollection ，获取集合对应的描述
                        SysBranchCollection sysBranchCollection = mongoPrimaryRepositoryDecorator.findOne(
                                new Query(Criteria.where("collection").is(collection)), SysBranchCollection.class);
                        Class<?> clazz = Class.forName(sysBranchCollection.getClassPackage());
                        List<JSONObject> tasks = new ArrayList<>();
                        for (File mongoDocumentFile : mongoDocumentsFile) {
                            JSONObject obj = FileUtils2.readObjectFromFilePath3(mongoDocumentFile.getPath(), JSONObject.class);
                            tasks.add(obj);
                        }
                        List<JSONObject> modelCodes = tasks.stream().filter(item -> Objects.equals(modelCodeAndProjectCode.getLeft(), item.getString("modelCode"))).collect(Collectors.toList());
                        for (JSONObject jsonObject : modelCodes) {
                            preHandleCollectionData(simpleBranchName, collection, JSON.toJSONString(jsonObject), jsonObject);
                        }

                    }

                }
            }

        }

    }
    /**
     * The single point where documents read from the dump reach the target database: obj is
     * inserted as one document into the given collection of database dbName.
     */
    private void preHandleCollectionData(String dbName, String collection, String content, Object obj) {
        mongoRepository.insert(dbName, collection, obj);
    }

    /**
     * 备份被覆盖前的目标分支数据
     *
     * @param application
     * @param localPath
     * @param sourceBranch
     * @param branch
     */
    private void bakCurrentBranch(String application, String localPath, String sourceBranch, String branch, String simpleName) throws Exception {
        //先同步mongodb数据到本地目录；然后压缩该目录，再把zip文件上传到dmc，将文件id和分支信息存入到mongodb
        syncDBToFolder(application, localPath, simpleName);
        // Zips the target's dump in localPath under a random name, without the folder itself as
        // root entry, and uploads it to DMC. The returned file id is recorded with the
        // application, the overwritten branch, a from/to description and a second-resolution
        // timestamp, so the dump can be fetched again by that id.
        File designDataFileZip = ZipUtil.zip(localPath, IdUtil.fastSimpleUUID()+".zip",false);
        String designDataFilId = dmcService.uploadFile2Dmc(designDataFileZip);
        BackupData backupData = new BackupData();
        backupData.setApplication(application);
        backupData.setBranchName(branch);
        backupData.setDataFileId(designDataFilId);
        String description = StrUtil.format("from {} to {}", sourceBranch, branch);
        backupData.setDescription(description);
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formatTime = sdf.format(date);
        backupData.setBakDate(formatTime);
        backupDataMongoDao.insert(backupData);
    }

    /**
     * 备份源分支数据
     *
     * @param application
     * @param localPath
     * @param sourceBranch
     */
    private void saveSourceBranch(String application, String localPath, String sourceBranch) throws Exception {
        //压缩本地目录，再把zip文件上传到dmc，将文件id和分支信息存入到mongodb
        File designDataFileZip = ZipUtil.zip(localPath, IdUtil.fastSimpleUUID()+".zip",false);
        // Must run after syncDBToFolder has dumped the source into localPath. It uploads that dump
        // and records it as a createBranch backup of the source branch with abandon 0.
        String designDataFilId = dmcService.uploadFile2Dmc(designDataFileZip);
        BackupData backupData = new BackupData();
        backupData.setApplication(application);
        backupData.setBranchName(sourceBranch);
        backupData.setDataFileId(designDataFilId);
        backupData.setAbandon(0);
        backupData.setType("createBranch");
        String decription = StrUtil.format("sourceBranch: {}", sourceBranch);
        backupData.setDescription(decription);
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formatTime = sdf.format(date);
        backupData.setBakDate(formatTime);
        backupDataMongoDao.insert(backupData);
    }

    /**
     * 删除超过10条的历史创建分支备份数据
     * @param application
     */
    private void deleteHisBranchData(String application, String branch){
        // Keeps at most the ten newest createBranch backups for an application and branch; with
        // fewer than ten matching records nothing happens. bakDate uses yyyy-MM-dd HH:mm:ss, so
        // sorting the strings in descending order also puts the newest first. For example, with 13
        // records, skip(10) returns the 3 oldest, which are removed from MongoDB and from DMC.
        Query query = new Query(Criteria.where("application").is(application)
                .and("abandon").is(0)
                .and("branch").is(branch)
                .and("type").is("createBranch"));
        long count = mongoPrimaryRepositoryDecorator.count(query, BackupData.class);
        if(count<10){
            return;
        }
        //返回10条以后的数据，把对应的fileId在dmc删掉，把数据在mongdb删掉
        Query queryOverData = new Query(Criteria.where("application").is(application)
                .and("abandon").is(0)
                .and("branch").is(branch)
                .and("type").is("createBranch"))
                .with(Sort.by(Sort.Order.desc("bakDate"))).skip(10);
        List<BackupData> backupDataList = mongoPrimaryRepositoryDecorator.find(queryOverData, BackupData.class);
        for (BackupData backupData : backupDataList) {
            //删除mongodb数据
            mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("_id").is(backupData.getObjectId())), BackupData.class);
            //删除dmc数据
            dmcService.deleteCompiledData(backupData.getDataFileId());
        }
    }

    /**
     * 检查待迁移数据是否有效
     * （1）已有作业的数据
     * （2）已有该作业的mogodb的代码数据
     * @param checkoutDto
     * @return 目标分支已存在该作业数据时返回true
     */
    @Override
    public Boolean checkPageDesignCanMig(MigrationCheckoutDto checkoutDto) {
        // Answers whether the target already holds any of the jobs, throwing when a migration is
        // not allowed. Both branch rows must exist and the job list must be non-empty. For each
        // job, the target's models are loaded under the target branch key; with none, that job is
        // not examined. Jobs with a simpleModelCode are refused when api-generated in the source
        // or when the target lacks their model. If such a job already exists in the target, the
        // method returns true unless query plans or page UI elements exist there.
        String sourceApplication = checkoutDto.getSourceApplication();
        String targetApplication = checkoutDto.getTargetApplication();
        String targetBranch = checkoutDto.getTargetBranch();
        String sourceBranch = checkoutDto.getSourceBranch();

        //判断分支是否存在
        validBranchExists(sourceBranch, sourceApplication);
        validBranchExists(targetBranch, targetApplication);
        // Database names for both branches. The queries below use them directly rather than going
        // through the branch key.
        String targetDbName = mongodbConfig.getBranchDBNameMap().get(targetBranch);
        String sourceDbName = mongodbConfig.getBranchDBNameMap().get(sourceBranch);
        //判断页面或作业数据是否存在
        List<PageDesign> pageDesignCodeList = checkoutDto.getPageDesignCodeList();
        if (CollectionUtils.isEmpty(pageDesignCodeList)) {
            throw new BusinessException("迁移作业code为空");
        }
        for (PageDesign pageDesign : pageDesignCodeList) {
            // The branch key is not restored here; migrationPageDesign sets the source branch key
            // itself before searching.
            CurThreadInfoUtils.setBranchKey(targetBranch);
            List<PageDesignModel> pageDesignModels = pageDesignModelDao.queryByApplicationSix(targetApplication, false, false, "association");
            if (!CollectionUtils.isEmpty(pageDesignModels)) {
                if (StringUtils.isNotBlank(pageDesign.getSimpleModelCode())) {
                    // Criteria.in receives a single code, so this matches the job code exactly;
                    // any source job with workType api stops the check.
                    Query querySource = new Query(Criteria.where("code").in(pageDesign.getCode())
                            .and("workType").is("api")
                            .and("application").is(sourceApplication));
                    List<PageDesign> sourcePageDesigns = mongoRepository.find(sourceDbName, PageDesign.class, querySource);
                    if (Objects.nonNull(sourcePageDesigns) && CollectionUtil.isNotEmpty(sourcePageDesigns)) {
                        throw new BusinessException("api生成的作业暂不支持迁移");
                    }
                    // The job's simpleModelCode must match a model code in the target branch,
                    // otherwise migration is refused.
                    PageDesignModel filterModelExit = pageDesignModels.stream().filter(pageDesignModel -> pageDesignModel.getCode()
                            .equals(pageDesign.getSimpleModelCode())).findFirst().orElse(null);
                    if (Objects.isNull(filterModelExit)) {
                        throw new BusinessException("目标分支缺少关联模型");
                    }
                    //作业代码是否在分支中已存在
                    Query query = new Query(Criteria.where("code").in(pageDesign.getCode())
                            .and("application").is(targetApplication));
                    List<PageDesign> pageDesigns = mongoRepository.find(targetDbName, PageDesign.class, query);
                    if (Objects.nonNull(pageDesigns) && CollectionUtil.isNotEmpty(pageDesigns)) {
                        //判断 查询方案的覆盖迁移
                        Criteria criteria = Criteria.where("productCode").is(pageDesign.getServiceCode())
                                .and("businessCode").is(pageDesign.getBusinessCode())
                                .and("viewType").is(DataViewTypeEnum.QUERY_PLAN.getType());
                        // Query plans are looked up in the target by the job's serviceCode and
                        // businessCode. Any match refuses the overwrite, as do page UI elements
                        // whose activityId is the job code.
                        List<DataView> queryPlans = mongoRepository.find(targetDbName, DataView.class, new Query(criteria));
                        if (Objects.nonNull(queryPlans) && !CollectionUtils.isEmpty(queryPlans)) {
                            throw new BusinessException("暂不支持查询方案生成的作业迁移");
                        }
                        Query queryPageUiParam = new Query(Criteria.where("activityId").in(pageDesign.getCode())
                                .and("application").is(targetApplication));
                        List<PageUIElement> pageDesignUis = mongoRepository.find(targetDbName, PageUIElement.class, queryPageUiParam);
                        if (Objects.nonNull(pageDesignUis) && CollectionUtil.isNotEmpty(pageDesignUis)){
                            throw new BusinessException("暂不支持查询方案生成的作业迁移");
                        }
                        // Returns on the first job that already exists in the target, so later
                        // jobs in the list are not checked.
                        return true;
                    }else {
                        continue;
                    }
                }else {
                    Query query = new Query(Criteria.where("code").in(pageDesign.getCode())
                            .and("application").is(targetApplication));
                    // Jobs without a model code count as existing when an ActivityConfig with that
                    // code and the target application is present.
                    List<ActivityConfig> activityConfigList= mongoRepository.find(targetDbName, ActivityConfig.class, query);
                    if(Objects.nonNull(activityConfigList) && CollectionUtil.isNotEmpty(activityConfigList)) return true;
                    continue;
                }
            }
        }
        // None of the jobs exists in the target, so migrationPageDesign writes without deleting
        // first.
        return false;
    }

    /**
     * 页面设计迁移
     *
     * @param checkoutDto
     */
    @Override
    public void migrationPageDesign(MigrationCheckoutDto checkoutDto) {

        // Migration is cross-application only when both codes are given and differ; in that case
        // each migrated job gets a new code in the target application.
        Boolean isCrossApplication = false;
        //是否跨应用迁移
        String sourceApplication = checkoutDto.getSourceApplication();
        String targetApplication = checkoutDto.getTargetApplication();
        if (Objects.nonNull(sourceApplication) && Objects.nonNull(targetApplication) && !sourceApplication.equals(targetApplication)) {
            isCrossApplication = true;
        }

        String targetBranch = checkoutDto.getTargetBranch();
        String sourceBranch = checkoutDto.getSourceBranch();
        String targetDbName = mongodbConfig.getBranchDBNameMap().get(targetBranch);
        //检验数据准确性 如果为true 要进行删除操作
        Boolean delTargetFlag = checkPageDesignCanMig(checkoutDto);
        //封装copy方法参数
        HashMap<String, Object> param = new HashMap<>();
        // codes is built once and reused, both for deleting target jobs and for picking
        // businessDir tree entries during the write.
        List<PageDesign> pageDesignCodeList = checkoutDto.getPageDesignCodeList();
        param.put("codes", pageDesignCodeList.stream().map(PageDesign::getCode).collect(Collectors.toList()));
        param.put("application", checkoutDto.getSourceApplication());
        try {
            //切换源分支
            CurThreadInfoUtils.setBranchKey(sourceBranch);
            // Reads under the source branch key. Each inner list holds CopyDataResDto items, one
            // per primary document, with that document's associated documents grouped by class
            // key.
            List<List<CopyDataResDto>> result = copyDataService.searchNeedCopyData("migration_page_design", param);
            log.info("migrationPageDesign copyDataService.searchNeedCopyData={}", JSON.toJSONString(result));

            if (CollectionUtil.isEmpty(result)) {
                throw new BusinessException("获取迁移数据为空");
            }
            //写入目标分支
            this.handleMigrationPageDesignDataBySearchData(result, targetBranch, targetDbName, delTargetFlag, (List<String>) param.get("codes"), targetApplication, isCrossApplication);
        } catch (Exception e) {
            log.error("searchNeedCopyData error" + e.getMessage(), e);
            // All failures, including the BusinessException for an empty result, reach the caller
            // wrapped in RuntimeException with the original as cause.
            throw new RuntimeException("searchNeedCopyData error", e);
        }
    }

    /**
     * 通过查询出的数据 集合设计保存
     *
     * @param taskCopy
     * @param targetBranch
     * @param targetDbName
     * @param delTargetFlag
     * @param codes
     * @param targetApplication
     * @param isCrossApplication
     */
    private void handleMigrationPageDesignDataBySearchData(List<List<CopyDataResDto>> taskCopy, String targetBranch,
            String targetDbName, Boolean delTargetFlag, List<String> codes, String targetApplication,
            Boolean isCrossApplication) {
        // Deletes the target copies of all codes first when checkPageDesignCanMig found any
        // existing, then writes each primary and its associated documents into targetDbName.
        if (delTargetFlag) {
            deleteTargetBranchPageDesignData(targetBranch, targetDbName, codes, targetApplication);
        }

        //目标分支插入新数据
        for(List<CopyDataResDto> copyDataResDtoList : taskCopy){
            if(CollectionUtil.isEmpty(copyDataResDtoList)) {
                continue;
            }
            for(CopyDataResDto copyDataResDto : copyDataResDtoList){
                // Primary PageDesign and ActivityConfig documents are saved into the collections
                // MODEL_DB_MAP_4_PAGE_DESIGN names for them. A primary of any other type is not
                // saved, though its associated documents still are.
                Object primaryTable = copyDataResDto.getPrimaryTable();
                String newPageCode = null;
                //这里先处理主集合数据
                if (primaryTable instanceof PageDesign){
                    if (isCrossApplication) {
                        // A new code is generated per primary document and reused for all of its
                        // associated documents below. For same-application migration, newPageCode
                        // stays null and codes are kept.
                        newPageCode = buildGeneratorCodeUtil.createStandardCode(targetApplication,"DE");
                    }
                    Map<String,Object> collectionData = getCollectionData(newPageCode, primaryTable, targetApplication, targetBranch, isCrossApplication);
                    log.info("handleMigrationPageDesignDataBySearchData collectionData mainData={}",JSON.toJSONString(collectionData));
                    mongoRepository.save(targetDbName,BranchConfig.MODEL_DB_MAP_4_PAGE_DESIGN.get("pageDesign"),collectionData);
                }else if(primaryTable instanceof ActivityConfig){
                    if (isCrossApplication) {
                        newPageCode = buildGeneratorCodeUtil.createStandardCode(targetApplication,"DE");
                    }
                    Map<String,Object> collectionData = getCollectionData(newPageCode, primaryTable, targetApplication, targetBranch, isCrossApplication);
                    log.info("handleMigrationPageDesignDataBySearchData collectionData mainData={}", JSON.toJSONString(collectionData));
                    mongoRepository.save(targetDbName, BranchConfig.MODEL_DB_MAP_4_PAGE_DESIGN.get("activityConfig"), collectionData);
                }

                //处理公共部分
                Map<String, Set<CopyDataResDto>> associateTable = copyDataResDto.getAssociateTable();
                for(String key : associateTable.keySet()){
                    // Derives a collection name from the class key: take the text after the last
                    // dot, cut it at the first underscore, lower the first letter, then map it.
                    // Example: com.x.PageDesign_12 gives PageDesign, then pageDesign, then
                    // whatever collection MODEL_DB_MAP_4_PAGE_DESIGN holds for pageDesign.
                    String table = key.substring((key.lastIndexOf(".")+1)).split("_")[0];
                    table = Character.toLowerCase(table.charAt(0)) +  table.substring(1);
                    table = BranchConfig.MODEL_DB_MAP_4_PAGE_DESIGN.get(table);
                    // Only collections configured for page-design migration are copied; all other
                    // associated documents are skipped.
                    if(!branchConfig.getPageDesignMigrationCollectionNames().contains(table)) {
                        continue;
                    }
                    for (CopyDataResDto associateDataResDto : associateTable.get(key)) {
                        Map<String, Object> collectionData = getCollectionData(newPageCode, associateDataResDto.getPrimaryTable(), targetApplication, targetBranch, isCrossApplication);
                        log.info("handleMigrationPageDesignDataBySearchData  associateTableData ={}",JSON.toJSONString(collectionData));
                        if(MapUtils.isNotEmpty(collectionData)){

                            // Business directories are not saved as documents. When the target
                            // already has one with the same businessCode, the pageDesign tree
                            // entries for the migrated codes are appended and the directory is
                            // updated; when it has none, nothing is written.
                            if("businessDir".equalsIgnoreCase(table)){
                                String businessCode = (String)collectionData.get("businessCode");
                                String objectId = (String) collectionData.get("objectId");
                                BusinessDirModel businessDirModelOld = mongoRepository.findOne(targetDbName,
                                        BusinessDirModel.class,Query.query(Criteria.where("businessCode").is(businessCode)));
                                if(Objects.nonNull(businessDirModelOld)){
                                    List<BusinessDirTreeInfo> businessDirTree = JsonUtil.toList(JSON.toJSONString(collectionData.get("businessDirTree")),BusinessDirTreeInfo.class);
                                    List<BusinessDirTreeInfo> pageDesign = businessDirTree.stream().filter((businessDirTreeInfo)
                                            ->businessDirTreeInfo.getType().equals("pageDesign") && codes.contains(businessDirTreeInfo.getBusinessSubCode())).collect(Collectors.toList());
                                    businessDirModelOld.getBusinessDirTree().addAll(pageDesign);
                                    // Updates the record whose id is the objectId carried by the
                                    // copied data, writing the merged tree.
                                    mongoRepository.updateFirst(targetDbName,BusinessDirModel.class, QueryUtils.findById(objectId),UpdateUtils.getUpdate(businessDirModelOld));
                                }
                                continue;
                            }
                            mongoRepository.save(targetDbName, table, collectionData);
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除目标分支的页面设计数据
     *
     * @param targetBranch
     * @param targetDbName
     * @param codes
     * @param targetApplication
     */
    private void deleteTargetBranchPageDesignData(String targetBranch, String targetDbName, List<String> codes, String targetApplication) {

        // For each code, with the target branch key set for ruleService, removes the job's
        // documents from the target database. The BFL activity, page config, application relation
        // and model DSL relation are removed by code alone, and the job itself by application and
        // code. Rules of the BASE_DATA and TASK domains are removed through ruleService.
        for (String code : codes) {
            CurThreadInfoUtils.setBranchKey(targetBranch);
            //1、bfl数据
            mongoRepository.remove(targetDbName, Neo4jActivity.class, Query.query(Criteria.where("code").is(code)));
            //2、pageConfig数据
            mongoRepository.remove(targetDbName, ActivityConfig.class, Query.query(Criteria.where("code").is(code)));
            //3、applicationRelation
            mongoRepository.remove(targetDbName, ApplicationRelation.class, Query.query(Criteria.where("code").is(code)));
            //4、作业基础信息
            mongoRepository.remove(targetDbName, PageDesign.class, QueryUtils.findByApplicationAndCode(targetApplication, code));
            //5、规则数据
            ruleService.deleteByDomainIdAndDomainAndAppCode(code, DomainTypeEnum.BASE_DATA.getType(), targetApplication);
            ruleService.deleteByDomainIdAndDomainAndAppCode(code, DomainTypeEnum.TASK.getType(), targetApplication);
            //6、模型数据图
            mongoRepository.remove(targetDbName, PageDesignModelDslRelation.class, Query.query(Criteria.where("code").is(code)));
            //7、业务目录
            BusinessDirModel businessDirModel = mongoRepository.findOne(targetDbName, BusinessDirModel.class, Query.query(Criteria.where("businessDirTree.businessSubCode").is(code)));
            if(Objects.nonNull(businessDirModel)){
                List<BusinessDirTreeInfo> businessDirTree = businessDirModel.getBusinessDirTree();
                // Only the first tree entry with this code is removed. The loop breaks right after
                // remove, so the for-each does not continue over the modified list.
                for(BusinessDirTreeInfo businessDirTreeTemp:businessDirTree){
                    if(StringUtils.isNotBlank(businessDirTreeTemp.getBusinessSubCode()) &&  businessDirTreeTemp.getBusinessSubCode().equals(code)){
                        businessDirTree.remove(businessDirTreeTemp);
                        break;
                    }
                }
                // The whole modified directory is written back over its stored record, matched by
                // id.
                mongoRepository.updateFirst(targetDbName,BusinessDirModel.class,QueryUtils.findById(businessDirModel.getObjectId()),UpdateUtils.getUpdate(businessDirModel));
            }
        }
    }

    /**
     * 处理数据转对象
     *
     * @param newPageCode
     * @param primaryTable
     * @param targetApplication
     * @param targetBranch
     * @param isCrossApplication
     * @return
     */
    private Map<String,Object> getCollectionData(String newPageCode, Object primaryTable, String targetApplication, String targetBranch, Boolean isCrossApplication){
        // Turns any copied object into a Map ready for saving. It is serialized once and then
        // parsed twice: as a JSONObject to inspect the original values, and as a Map to edit.
        String content = JSON.toJSONString(primaryTable);
        JSONObject jsonObject = JSON.parseObject(JSONObject.toJSONString(primaryTable));
        // Clears the UseBigDecimal bit from fastjson's default parser features so decimal numbers
        // come back as Double rather than BigDecimal. DisableFieldSmartMatch keeps keys exactly as
        // written.
        int disableDecimalFeature = JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.getMask();
        Map<String,Object> collectionData = JSON.parseObject(content, Map.class, disableDecimalFeature, Feature.DisableFieldSmartMatch);
        // A string _id becomes a real ObjectId again, so the saved document keeps an ObjectId key.
        // An id field equal to that string is dropped, while a different or empty id stays.
        if(null != jsonObject.get("_id") && jsonObject.get("_id") instanceof String){
            collectionData.put("_id",new ObjectId((String) jsonObject.get("_id")));
            Object id = collectionData.get("id");
            //id与_id相同时移除id
            if(ObjectUtils.isEmpty(id) || !jsonObject.get("_id").equals(id)){
            }else {
                collectionData.remove("id");
            }
        }
        // fastjson writes dates as epoch milliseconds, so Long values of these three fields are
        // turned back into Date before saving.
        if(Objects.nonNull(jsonObject.get("createDate")) && jsonObject.get("createDate") instanceof Long){
            collectionData.put("createDate", DateUtil.date((Long) jsonObject.get("createDate")));
        }
        if(Objects.nonNull(jsonObject.get("editDate")) && jsonObject.get("editDate") instanceof Long){
            collectionData.put("editDate",DateUtil.date((Long) jsonObject.get("editDate")));
        }
        if(Objects.nonNull(jsonObject.get("updateTime")) && jsonObject.get("updateTime") instanceof Long){
            collectionData.put("updateTime",DateUtil.date((Long) jsonObject.get("updateTime")));
        }
        // Only documents that already have a branch field get it rewritten to the target branch.
        if(Objects.nonNull(jsonObject.get("branch"))){
            collectionData.put("branch", targetBranch);
        }
        if(primaryTable instanceof AdTag){
            // AdTag documents get a fresh numeric id from idWorker instead of the source id.
            collectionData.put("id", (long) idWorker.nextIntId());
        }

        // Cross-application rewrites. Code-like fields take newPageCode only when one was
        // generated and the field exists, while application, applicationCode, nameSpace and
        // appCode take the target application whenever present. Any document with a code field
        // also gets authorityPrefix <target>:basicDataEntry, for example app02:basicDataEntry.
        if(isCrossApplication){
            //更新跨应用的code名字
            if(StringUtils.isNotBlank(newPageCode)&&Objects.nonNull(jsonObject.get("code"))){
                collectionData.put("code",newPageCode);
                collectionData.put("authorityPrefix",targetApplication+":basicDataEntry");
            }
            if(StringUtils.isNotBlank(newPageCode)&&Objects.nonNull(jsonObject.get("pageDesignCode"))){
                collectionData.put("pageDesignCode",newPageCode);
            }
            if(StringUtils.isNotBlank(newPageCode)&&Objects.nonNull(jsonObject.get("taskCode"))){
                collectionData.put("taskCode",newPageCode);
            }
            // Rules tied to the job are re-pointed to the new code and given a new random key.
            if(StringUtils.isNotBlank(newPageCode)&&(Objects.nonNull(jsonObject.get("domainId"))  || Objects.nonNull(jsonObject.get("key")))&& primaryTable instanceof  Rule){
                //规则的关联
                collectionData.put("domainId",newPageCode);
                collectionData.put("key",IdUtil.fastSimpleUUID());
            }

            if(Objects.nonNull(jsonObject.get("application"))){
                collectionData.put("application",targetApplication);
            }
            if(Objects.nonNull(jsonObject.get("applicationCode"))){
                collectionData.put("applicationCode",targetApplication);
            }
            if(Objects.nonNull(jsonObject.get("nameSpace"))){
                collectionData.put("nameSpace",targetApplication);
            }
            if(Objects.nonNull(jsonObject.get("appCode"))){
                collectionData.put("appCode",targetApplication);
            }

            // UI elements embedded in a PageDesign are edited in the JSONObject copy, each pointed
            // at the new code and target application, and then put back into the map.
            if(StringUtils.isNotBlank(newPageCode)&&Objects.nonNull(jsonObject.getJSONArray("pageUIElement")) && primaryTable instanceof PageDesign){
                JSONArray uiElement = jsonObject.getJSONArray("pageUIElement");
                for(Object obj: uiElement){
                    JSONObject jsonObject1 = (JSONObject) obj;
                    jsonObject1.put("activityId",newPageCode);
                    jsonObject1.put("application",targetApplication);

                }
                collectionData.put("pageUIElement",uiElement);
            }

            if (StringUtils.isNotBlank(newPageCode) && primaryTable instanceof PageUIElement){
                // Standalone PageUIElement documents get a code that generateDataViewCode derives
                // from the new job code, and their activityId is set to the new job code.
                collectionData.put("code",CodeGenerateUtil.generateDataViewCode(newPageCode));
                collectionData.put("activityId",newPageCode);

            }

        }
        return collectionData;
    }


    /**
     * 校验分支是否存在
     *
     * @param sourceBranch
     * @param targetBranch
     */
    private void validBranchExists(String sourceBranch, String targetBranch) {
        // The second argument is matched against the application column. A row that is missing or
        // still 未创建 counts as absent and raises BusinessException.
        AppBranchPO sourceAppBranch = appBranchMapper.selectOne(new QueryWrapper<AppBranchPO>()
                .eq("name", sourceBranch)
                .eq("application", targetBranch));

        if (sourceAppBranch == null || "未创建".equals(sourceAppBranch.getStatus())) {
            throw new BusinessException("分支：" + sourceBranch + "不存在");
        }
    }

    /**
     * 恢复应用（用户应用）
     *
     * @param dataFileId
     * @param application
     * @param branch
     */
    @Override
    @Transactional
    public void recoveryApplication(String dataFileId, String application, String branch) {
        // Restores a whole application from a DMC zip: the zip is unpacked into localPath and the
        // Application document is read from it. For develop, an existing application in MongoDB
        // aborts the restore. Otherwise non-individual applications are registered through
        // addApplication and cleared from develop, individual ones are cleared in the individual
        // database only, and the MySQL branch and application rows are deleted. Documents are then
        // inserted from the files and a pending delete status is cleared.
        checkPathSegment(application);
        checkPathSegment(branch);
        String localPath = gitLabConfig.getWorkDir()
                + File.separator + application
                + File.separator + branch;
        try {
            String dataZipPath = localPath + File.separator + application + ".zip";
            InputStream inputStream = dmcService.download(dataFileId);
            FileUtil.writeFromStream(inputStream, dataZipPath);
            ZipUtil.unzip(dataZipPath, localPath);
            Application applicationFromFile = getApplicationFromFile(application, branch);
            if ("develop".equals(branch)) {
                try {
                    Application app = applicationMongoDao.selectByCode(application);
                    // The BusinessException thrown here is caught just below and wrapped again,
                    // then once more by the outer catch, so its message reaches the caller with
                    // both prefixes.
                    if (app != null) {
                        //app存在报错不让导入
                        throw new BusinessException("当前应用code已经存在, 无法恢复");
                    }
                    // When the dump holds no Application document, the develop cleanup is skipped,
                    // and the null value is met again right after this block.
                    if (applicationFromFile == null) {
                        log.error("从文件获取应用信息失败");
                    } else {
                        //恢复应用时 数据库如果没有 需要将文件重新保存
                        if (!applicationFromFile.isIndividual()) {
                            applicationService.addApplication(applicationFromFile);
                            //恢复应用时 先清空应用数据
                            deleteApplication(application);
                        } else {
                            //单独部署的应用切换到单独部署的数据库清空应用数据
                            SwitchDatabaseUtils.switchIndividualDatabase(() -> {
                                deleteApplication(application);
                            });
                        }
                        appBranchMapper.delete(new QueryWrapper<AppBranchPO>()
                                .eq("application", application));
                        applicationMapper.delete(new QueryWrapper<ApplicationPO>()
                                .eq("code", application));
                    }
                } catch (Exception e) {
                    throw new BusinessException("从文件获取应用信息失败并且创建应用和删除应用相关数据异常:"+e.getMessage(), e);
                }
            }
            //单独部署的应用切换到单独部署的数据库写入数据
            assert applicationFromFile != null;
            // Java assertions are off unless the JVM enables them, so a null applicationFromFile
            // surfaces here as NullPointerException, which the outer catch turns into
            // BusinessException. Individual applications are written inside
            // switchIndividualDatabase, with ClassNotFoundException wrapped in RuntimeException
            // inside the lambda.
            if (!applicationFromFile.isIndividual()) {
                String simpleName = mongodbConfig.getBranchDBNameMap().get(branch);
                this.executeMongoDataOfRecoveryApp(application, branch, simpleName);
            } else {
                SwitchDatabaseUtils.switchIndividualDatabase(() -> {
                    try {
                        String simpleName = mongodbConfig.getBranchDBNameMap().get(branch);
                        this.executeMongoDataOfRecoveryApp(application, branch, simpleName);
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                });
            }
            Application appData = applicationMongoDao.selectByCode(application);
            // A restored application that carries a delete status gets it cleared and its
            // deleteOrder reset to 0.
            if(appData!=null && appData.getDeleteStatus() != null){
                appData.setDeleteOrder(0);
                appData.setDeleteStatus(null);
                applicationMongoDao.save(appData);
            }

            // Only develop restores bring back MySQL rows, copying every backed-up branch row and
            // application row for the code property by property. These rows were deleted earlier
            // in the same develop path.
            if (branch.equals("develop")){
                List<AppBranchPoBak> appBranchPoBakList = appBranchPoBakService.lambdaQuery().eq(AppBranchPoBak::getApplication, application).list();
                if (!CollectionUtils.isEmpty(appBranchPoBakList)){
                    for (AppBranchPoBak appBranchPoBak : appBranchPoBakList) {
                        AppBranchPO appBranchPo = new AppBranchPO();
                        BeanUtil.copyProperties(appBranchPoBak,appBranchPo);
                        appBranchMapper.insert(appBranchPo);
                    }
                }
                List<ApplicationPoBak> applicationPoBakList = applicationPoBakService.lambdaQuery().eq(ApplicationPoBak::getCode, application).list();
                if (!CollectionUtils.isEmpty(applicationPoBakList)){
                    for (ApplicationPoBak applicationPoBak : applicationPoBakList) {
                        ApplicationPO applicationPO = new ApplicationPO();
                        BeanUtil.copyProperties(applicationPoBak,applicationPO);
                        applicationMapper.insert(applicationPO);
                    }
                }
            }
        } catch (Exception e) {
            //遇到异常，把本地文件删除后抛出异常
            log.error("导入失败--" + e.getMessage(), e);
            throw new BusinessException("导入失败--" + e.getMessage());
        } finally {
            FileUtil.del(localPath);
        }
    }

    /**
     * 保存mongodb数据
     *
     * @param application
     * @param sourceBranch
     * @throws ClassNotFoundException
     */
    private void executeMongoDataOfRecoveryApp(String application, String sourceBranch, String simpleBranchName) throws ClassNotFoundException {
        //判断目录是否存在
        File applicationFile = SafeFileUtils.createFile(gitLabConfig.getWorkDir()
                + File.separator + application
                + File.separator + sourceBranch
                + File.separator + "mongo");

        // Unlike executeMongoData, this inserts every file without clearing the target first and
        // without special handling of assistant models. Classes come from the delete-backup
        // collection list, deduplicated by collection name. A missing or empty mongo folder makes
        // it a no-op.
        File[] mongoCollectionDbsFile = applicationFile.listFiles();

        if (null == mongoCollectionDbsFile || mongoCollectionDbsFile.length == 0) {
            return;
        }
        // 获取需要备份的集合的集合
        List<CollectionPKPO> collectionPKPOS = sysTableDefinitionService.getDeleteApplicationNeedBakCollection();
        // 去掉重复需要备份的集合的集合
        List<CollectionPKPO> distinctCollectionPKPOS = collectionPKPOS.stream().filter(distinctByKey(CollectionPKPO::getCollection)).collect(Collectors.toList());
        // 转为map，方便下面使用
        Map<String, CollectionPKPO> collectionMap = distinctCollectionPKPOS.stream().collect(Collectors.toMap(CollectionPKPO::getCollection, collection -> collection, (existing, replacement) -> existing));

        for (File mongoDbCollectionFile : mongoCollectionDbsFile) {
            File[] mongoCollectionsFile = mongoDbCollectionFile.listFiles();
            for (File mongoCollectionFile : mongoCollectionsFile) {
                String collection = mongoCollectionFile.getName();
                File[] mongoDocumentsFile = mongoCollectionFile.listFiles();
                // 获取该集合信息
                CollectionPKPO entity = collectionMap.get(collection);
                // Each collection folder must be in that list; an unknown one leaves entity null
                // and stops the restore with NullPointerException.
                Class<?> clazz = Class.forName(entity.getClassPackage());
                for (File mongoDocumentFile : mongoDocumentsFile) {
                    Object obj = FileUtils2.readObjectFromFilePath3(mongoDocumentFile.getPath(), clazz);
                    this.preHandleCollectionDataInfo(simpleBranchName, collection, obj);
                }
            }

        }

    }

    /**
     * 获取应用信息
     *
     * @param application
     * @param sourceBranch
     * @return
     * @throws ClassNotFoundException
     */
    private Application getApplicationFromFile(String application, String sourceBranch) throws ClassNotFoundException {
        //判断目录是否存在
        File applicationFile = SafeFileUtils.createFile(gitLabConfig.getWorkDir()
                + File.separator + application
                + File.separator + sourceBranch
                + File.separator + "mongo");

        // Returns the first document file in the first application collection folder found,
        // deserialized as Application. It returns null when there is no mongo folder, no such
        // collection folder, or every such folder is empty.
        File[] mongoCollectionDbsFile = applicationFile.listFiles();
        if (null == mongoCollectionDbsFile) {
            return null;
        }
        for (File mongoDbCollectionFile : mongoCollectionDbsFile) {
            File[] mongoCollectionsFile = mongoDbCollectionFile.listFiles();
            //遍历所有集合
            for (File mongoCollectionFile : mongoCollectionsFile) {
                String collection = mongoCollectionFile.getName();
                if ("application".equals(collection)) {
                    File[] mongoDocumentsFile = mongoCollectionFile.listFiles();
                    Class<?> clazz = Class.forName("com.drarenor.athena.mongodb.domain.application.Application");
                    if (mongoDocumentsFile != null && mongoDocumentsFile.length > 0) {
                        File file = mongoDocumentsFile[0];
                        return (Application) FileUtils2.readObjectFromFilePath3(file.getPath(), clazz);
                    }
                    // An empty application folder stops the search in this database folder only;
                    // other database folders are still examined.
                    break;
                }
            }
        }
        return null;
    }

    /**
     * 根据key去重
     *
     * @param keyExtractor 提取key的函数
     * @param <T>          元素类型
     * @return 去重的谓词
     */
    private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // 使用Set来跟踪已看到的key
        // 使用WeakHashMap是为了确保存储的key为弱引用，以便元素不再被引用时可以被垃圾收集，可以避免内存泄漏。
        Set<Object> seen = Collections.newSetFromMap(new WeakHashMap<>());
        // This is a stateful predicate: keep one instance per stream and use it on a sequential
        // stream. test returns true for the first element with a given key and false for later
        // ones, so collections a, b, a give pass, pass, fail.
        return t -> seen.add(keyExtractor.apply(t)); // 如果key已存在，add方法返回false
    }

    /**
     * 临时处理要导入的collection
     *
     * @param dbName
     * @param collection
     * @param obj
     */
     private void preHandleCollectionDataInfo(String dbName, String collection, Object obj) {
        // Inserts obj as one document into the given collection of dbName; the recovery paths are
        // its only callers.
        mongoRepository.insert(dbName, collection, obj);
    }

    /**
     * 根据应用code 删除应用的mongodb数据
     *
     * @param application
     */
    @Override
    @Transactional
    public void deleteApplication(String application) {
        //删除mongodb数据
        List<CollectionPKPO> collectionPKPOS = sysTableDefinitionService.getDeleteApplicationCollection();
        // Removes the application's documents from every collection configured for application
        // deletion, in the develop database via switchBranchDatabase, matching on each
        // collection's applicationKey. actionMetadata is also cleared by adpApplication. An empty
        // configuration removes nothing.
        if (!CollectionUtils.isEmpty(collectionPKPOS)) {
            collectionPKPOS.forEach(collectionPKPO -> {
                Query query = new Query(Criteria.where(collectionPKPO.getApplicationKey()).is(application));
                SwitchDatabaseUtils.switchBranchDatabase("develop",()-> mongoMultiRepositoryDecorator.remove(query, collectionPKPO.getCollection()));
                if("actionMetadata".equals(collectionPKPO.getCollection())){
                    Query queryActionMetadata = new Query();
                    queryActionMetadata.addCriteria(new Criteria().and("adpApplication").is(application));
                    SwitchDatabaseUtils.switchBranchDatabase("develop",()-> mongoMultiRepositoryDecorator.remove(queryActionMetadata, collectionPKPO.getCollection()));
                }
            });
        }

    }

    /**
     * 构造查询条件
     *
     * @param assistantProjectModel
     * @return
     */
    private Query getQuery(AssistantProjectModel assistantProjectModel) {
        // Builds an AND of criteria for the fields that are set and leaves the others
        // unconstrained. Example from createNewBranch: projectCode app01 and versionStatus 2 give
        // {projectCode: app01, versionStatus: {$in: [2]}}.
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
            // Matches documents whose modelTypes array holds at least one of the requested types.
            query.addCriteria(Criteria.where("modelTypes").elemMatch(Criteria.where("").in(assistantProjectModel.getModelTypes())));
        }
        if (null != assistantProjectModel.getVersionStatus()) {
            query.addCriteria(Criteria.where("versionStatus").in(assistantProjectModel.getVersionStatus()));
        }
        if (StrUtil.isNotBlank(assistantProjectModel.getModelName())) {
            // modelName is placed into the regex as typed, matched case-insensitively anywhere in
            // the name; characters with regex meaning keep that meaning.
            Pattern pattern = Pattern.compile("^.*" + assistantProjectModel.getModelName() + ".*$", Pattern.CASE_INSENSITIVE);
            query.addCriteria(Criteria.where("modelName").regex(pattern));
        }
        return query;
    }
    /**
     * 只恢复应用生效的模型，再次基础上，移除其他的模型数据
     *
     * @param mongoCollectionFiles
     * @param jsonObjectList
     * @return 返回生产环境应用生效的模型code以及模型项目code
     */
    private Pair<String, String> handleAsaAssistantModel(List<File> mongoCollectionFiles, List<JSONObject> jsonObjectList, String simpleBranchName) throws ClassNotFoundException {

        // Picks one model from the asa_assistant_model files, inserts only that model into the
        // target and returns its modelCode and projectCode. Among models with status 1, the first
        // with applyStatus 1 in file order wins; failing that, the versionStatus 2 model with the
        // highest trainVersion wins. Pair(null, null) means no candidate, and null means there was
        // no model folder or it held no files. Every deferred folder visited before the model
        // folder needs a SysBranchCollection entry, because its class is loaded before the skip.
        for (File mongoDbCollectionFile : mongoCollectionFiles) {
            File[] mongoCollectionsFile = mongoDbCollectionFile.listFiles();
            String collection = mongoDbCollectionFile.getName();
            File[] mongoDocumentsFile = mongoDbCollectionFile.listFiles();
            //查询 SysBranchCollection ，获取集合对应的描述
            SysBranchCollection sysBranchCollection = mongoPrimaryRepositoryDecorator.findOne(
                    new Query(Criteria.where("collection").is(collection)), SysBranchCollection.class);
            Class<?> clazz = Class.forName(sysBranchCollection.getClassPackage());
            if (!ASA_ASSISTANT_MODEL.equals(collection)) {
                continue;
            }

            if (ASA_ASSISTANT_MODEL.equals(collection)) {

                // Documents are read through the configured class and converted to JSONObject so
                // status fields can be read generically; they are also appended to the caller's
                // list.
                for (File mongoDocumentFile : mongoDocumentsFile) {
                    Object obj = FileUtils2.readObjectFromFilePath3(mongoDocumentFile.getPath(), clazz);
                    JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(obj));
                    jsonObjectList.add(jsonObject);
                }
            }

            if (Objects.nonNull(jsonObjectList) && jsonObjectList.size() > 0) {
                List<JSONObject> statusList = jsonObjectList.stream().filter(item -> Objects.equals(1, item.getInteger("status"))).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(statusList)) {
                    return Pair.of(null, null);
                }

                List<JSONObject> applyStatus = statusList.stream().filter(item -> Objects.equals(1, item.getInteger("applyStatus"))).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(applyStatus)) {
                    List<JSONObject> versionStatus = statusList.stream().filter(item -> Objects.equals(2, item.getInteger("versionStatus"))).collect(Collectors.toList());
                    if (Objects.nonNull(versionStatus) && versionStatus.size() > 0) {
                        versionStatus.sort(Comparator.comparing((JSONObject obj) -> {
                            String trainVersion = obj.getString("trainVersion");
                            if (trainVersion == null) {
                                return 0.0;
                            }
                            // Versions are compared as numbers after removing dots: 1.2 becomes
                            // 12.0 and 1.3 becomes 13.0, so 1.3 sorts first in this reversed
                            // order. A missing trainVersion counts as 0.0.
                            return Double.parseDouble(trainVersion.replace(".", ""));
                        }).reversed());
                        preHandleCollectionData(simpleBranchName, collection, JSON.toJSONString(versionStatus
                                .get(0)), versionStatus.get(0));
                        return Pair.of(versionStatus.get(0).getString("modelCode"), versionStatus.get(0).getString("projectCode"));
                    } else {
                        return Pair.of(null, null);
                    }

                } else {
                    preHandleCollectionData(simpleBranchName, collection, JSON.toJSONString(applyStatus
                            .get(0)), applyStatus.get(0));
                    return Pair.of(applyStatus.get(0).getString("modelCode"), applyStatus.get(0).getString("projectCode"));
                }
            }
            // Reached when the model folder held no document files.
            return null;
        }


        // Reached when none of the deferred folders is the model collection.
        return null;

    }

    /**
     * 临时恢复应用（默认业务应用，将数据渲染到指定业务应用的分支当中）
     *
     * @param dataFileId   导出数据的DMC文件id
     * @param application  恢复到指定的业务应用
     * @param branch       分支
     */
    @Override
    public void recoveryTempApplication(String dataFileId, String application, String branch) {
        // Follows the same unpack-and-insert flow as recoveryApplication, but without any checks,
        // deletions or MySQL changes. Documents from the zip are added to the branch database, so
        // documents already there for the application stay.
        checkPathSegment(application);
        checkPathSegment(branch);
        String localPath = gitLabConfig.getWorkDir() + File.separator + application + File.separator + branch;
        try {
            String dataZipPath = localPath + File.separator + application + ".zip";
            InputStream inputStream = dmcService.download(dataFileId);
            FileUtil.writeFromStream(inputStream, dataZipPath);
            ZipUtil.unzip(dataZipPath, localPath);
            String simpleName = mongodbConfig.getBranchDBNameMap().get(branch);
            this.executeMongoDataOfRecoveryApp(application, branch, simpleName);
        } catch (Exception e) {
            //遇到异常，把本地文件删除后抛出异常
            log.error("临时恢复应用失败--" + e.getMessage(), e);
            throw new BusinessException("临时恢复应用失败--" + e.getMessage());
        } finally {
            FileUtil.del(localPath);
        }
    }
    /**
     * 根据应用code和分支删除应用的mongodb数据
     *
     * @param code
     * @param branch
     */
    @Override
    public  void deleteApplicationByBranch(String code,String branch) {
        // Builds one in-memory branch row with simple name athenadesginer and hands it to
        // removeByCollection as the list of branches to clear; MySQL is neither read nor changed.
        // For each collection configured for application deletion, the code's documents are
        // removed, plus actionMetadata documents linked by adpApplication.
        List<AppBranchPO> appBranchPOList=new ArrayList<>();
        AppBranchPO appBranchPO=new AppBranchPO();
        appBranchPO.setApplication(code);
        appBranchPO.setName(branch);
        appBranchPO.setSimpleName("athenadesginer");
        appBranchPOList.add(appBranchPO);

        //删除mongodb数据
        List<CollectionPKPO> collectionPKPOS = sysTableDefinitionService.getDeleteApplicationCollection();
        if (!CollectionUtils.isEmpty(collectionPKPOS)) {
            collectionPKPOS.forEach(collectionPKPO -> {
                Query query = new Query(Criteria.where(collectionPKPO.getApplicationKey()).is(code));
                mongoMultiRepositoryDecorator.removeByCollection(appBranchPOList,collectionPKPO.getCollection(), query);
                if("actionMetadata".equals(collectionPKPO.getCollection())){
                    Query queryActionMetadata = new Query();
                    queryActionMetadata.addCriteria(new Criteria().and("adpApplication").is(code));
                    mongoMultiRepositoryDecorator.removeByCollection(appBranchPOList,collectionPKPO.getCollection(), queryActionMetadata);
                }
            });
        }
    }
}
