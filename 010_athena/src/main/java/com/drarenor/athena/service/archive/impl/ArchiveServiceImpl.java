/*
 * Moves an application's design data between per-branch MongoDB databases, a local folder of JSON
 * files, and merge requests recorded in MySQL. The export methods query each configured collection
 * for documents whose application-key field equals the app code and serialise them with fastjson.
 * writeDataToLocal then lays them out as
 * localPath/mongo/<databaseName>/<collection>/<primaryKey>.json, and executeMongoData reads that
 * same layout back from the work directory into a branch database. Checkout chains these steps:
 * export the source branch, import into the target, then record the branch and switch the user to
 * it. Merge requests lock both branch rows, diff documents per primary key with JSONAssert, cache
 * the result in Redis, and on resolution overwrite the target branch, unlock and drop the cache.
 */
package com.drarenor.athena.service.archive.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.IdUtil;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.agiledata.synonym.domain.Synonym;
import com.drarenor.athena.asa.constant.SceneType;
import com.drarenor.athena.asa.domain.scene.AssistantScene;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.BranchConfig;
import com.drarenor.athena.config.GitLabConfig;
import com.drarenor.athena.config.mongodb.MongodbConfig;
import com.drarenor.athena.constant.ApplicationConstant;
import com.drarenor.athena.constant.Constant;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.TokenLogMongoDao;
import com.drarenor.athena.domain.dictionary.DictionaryValue;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.user.TokenLog;
import com.drarenor.athena.dto.archive.ApplicationFileDetailDto;
import com.drarenor.athena.dto.archive.CheckoutDto;
import com.drarenor.athena.dto.archive.CreateMergeRequestDto;
import com.drarenor.athena.dto.archive.DiffFilesDto;
import com.drarenor.athena.dto.archive.FileDto;
import com.drarenor.athena.dto.archive.MergeRequestResult;
import com.drarenor.athena.dto.archive.ResolveConflictsDto;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.dataCenter.DataCenterApiHelper;
import com.drarenor.athena.http.dataCenter.dto.DictManagementDto;
import com.drarenor.athena.http.dataCenter.dto.DictManagementReqDto;
import com.drarenor.athena.http.dataCenter.dto.PaginationResDto;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowGraph;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.system.SysBranchCollection;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoRepository;
import com.drarenor.athena.mysql.domain.archive.AppBranchPO;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import com.drarenor.athena.mysql.domain.archive.BranchPO;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.domain.archive.MergeRequestPO;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.mysql.repository.AppBranchMapper;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.mysql.repository.CollectionPKMapper;
import com.drarenor.athena.mysql.repository.MergeRequestMapper;
import com.drarenor.athena.mysql.repository.StandardDictionaryMapper;
import com.drarenor.athena.mysql.repository.UserMapper;
import com.drarenor.athena.security.SecurityUtil;
import com.drarenor.athena.service.RedisService;
import com.drarenor.athena.service.application.AppBranchService;
import com.drarenor.athena.service.archive.ArchiveService;
import com.drarenor.athena.service.businessData.compileDataCollect.ProcessCompileDataPersistent;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.system.SysTableDefinitionService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.BeanMapToolUtil;
import com.drarenor.athena.utils.FileUtils2;
import com.drarenor.athena.utils.IdWorker;
import com.drarenor.athena.utils.SafeFileUtils;
import com.drarenor.athena.utils.StandardValeUtils;
import com.drarenor.athena.utils.user.UserHelper;
import com.github.benmanes.caffeine.cache.Cache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.bson.types.ObjectId;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.skyscreamer.jsonassert.JSONAssert;
import org.skyscreamer.jsonassert.JSONCompareMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 归档服务
 */
@Service
@Slf4j
public class ArchiveServiceImpl implements ArchiveService {

    /**
     * Every call on this repository names the database explicitly (a branch database or the
     * default one), so one instance serves all branches.
     */
    @Autowired
    @Qualifier("mongoDynamicRepository")
    private MongoRepository mongoRepository;
    @Autowired
    private CollectionPKMapper collectionPKMapper;
    @Autowired
    private AppBranchMapper appBranchMapper;
    @Autowired
    private MergeRequestMapper mergeRequestMapper;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private ApplicationMapper applicationMapper;
    @Autowired
    private GitLabConfig gitLabConfig;
    /**
     * Lock changes call invalidateAll on this cache, so no cached branch row keeps showing an
     * outdated ifLocked value.
     */
    @Autowired
    private Cache appBranchCaffeineCache;
    /**
     * switchBranch evicts the entry keyed by the user name, so a cached copy of the user with the
     * old current branch is not reused.
     */
    @Autowired
    private Cache userCaffeineCache;
    /**
     * Supplies merge request ids; nextIntId() is widened to long before it is stored.
     */
    @Autowired
    private IdWorker idWorker;

    @Autowired
    TenantService tenantService;

    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;

    /**
     * Lazily filled by getAllCollectionPK, which returns copies of it. Several methods declare a
     * local variable with the same name, which hides this field inside them.
     */
    private List<CollectionPKPO> collectionPKPOS;

    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;
    @Autowired
    private RedisService redisService;
    @Autowired
    private StandardDictionaryMapper standardDictionaryMapper;
    @Autowired
    private MongodbConfig mongodbConfig;
    @Autowired
    private BranchConfig branchConfig;

    @Autowired
    private TokenLogMongoDao tokenLogMongoDao;

    @Autowired
    private SysTableDefinitionService sysTableDefinitionService;

    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;

    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    private AppBranchService appBranchService;
    private ProcessCompileDataPersistent processCompileDataPersistent;

    @Autowired
    public void setProcessCompileDataPersistent(ProcessCompileDataPersistent processCompileDataPersistent) {
        this.processCompileDataPersistent = processCompileDataPersistent;
    }

    @Autowired
    public void setAppBranchService(AppBranchService appBranchService) {
        this.appBranchService = appBranchService;
    }

    // 数据中心的数据字典接口
    @Autowired
    private DataCenterApiHelper dataCenterApiHelper;

    @Autowired
    private PresetDataService presetDataService;

    private static final String DB_BRANCH_PREFIX = "designer_data_";

    /**
     * NEO4J is only checked in preHandleData, where it returns the data unchanged. MONGO is used
     * in four places: as the key in the grouped-docs map, as the first folder segment on disk, as
     * the source tag on diff entries, and as the first segment of diff paths.
     */
    private static final String NEO4J = "neo4j";
    private static final String MONGO = "mongo";

    /**
     * Splits the diff paths built in compareDataInTwoSource ("mongo/<collection>/<primaryValue>")
     * back into their parts inside resolveConflicts.
     */
    private static final String SEPARATOR = "/";

    private static final String REDIS_BRANCH_MERGE = "branchMerge_";

    /**
     * Replaces each document's _id with its toString() form in place, so fastjson writes a plain
     * string rather than an ObjectId structure. A document without _id makes get("_id").toString()
     * throw NullPointerException. The parallel stream only touches each map on its own, never a
     * shared structure.
     */
    private void setObjectId(List<Map> collectionMap) {
        collectionMap.parallelStream().forEach(item -> {
            item.put("_id",item.get("_id").toString());
        });
    }

    /**
     * Same conversion for JSONObject documents. It runs on both branches before diffing, so ids on
     * both sides compare as strings.
     */
    private void setObjectIdInJSONObject(List<JSONObject> collectionMap) {
        collectionMap.parallelStream().forEach(item -> {
            String id = item.get("_id").toString();
            item.put("_id",id);
        });
    }

    /**
     * remove mongo
     * id
     * @param collectionMap
     */
    private void removeMongoId(List<Map> collectionMap) {
        collectionMap.parallelStream().forEach(item -> {
            item.remove("_id");
        });
    }

    /**
     * checkout分支
     *
     * @param checkoutDto
     */
    @Override
    public void checkoutAppBranch(CheckoutDto checkoutDto) {
        // 查询应用的所有分支
        List<AppBranchPO> appBranchPOList = appBranchMapper.selectList(new QueryWrapper<AppBranchPO>().eq("application", checkoutDto.getApplication()));
        // Three or more existing branch rows for the application block the checkout. For example,
        // develop plus two other branches already makes three.
        if (appBranchPOList.size() > 2) {
            throw new BusinessException("The number of existing branches of the current application is not less than three, and no new branches can be created!");
        }
        // 校验是否存在该分支
        String simpleBranchName = mongodbConfig.getBranchDBNameMap().get(checkoutDto.getBranchName());
        if (StringUtils.isEmpty(simpleBranchName)) {
            throw new BusinessException("Please create the global branch first");
        }
        if (StringUtils.isEmpty(checkoutDto.getApplication())) {
            throw new BusinessException("application can not be empty");
        }
        // One row per application and branch name; a second checkout of the same name is rejected
        // before any data is copied.
        AppBranchPO appBranchPO = appBranchMapper.selectOne(new QueryWrapper<AppBranchPO>().eq("application", checkoutDto.getApplication()).eq("name", checkoutDto.getBranchName()));
        if (null != appBranchPO) {
            throw new BusinessException("branch for this application already exists");
        }
        // 判断应用是否存在 develop 分支
        AppBranchPO developAppBranchPO = appBranchMapper.selectOne(new QueryWrapper<AppBranchPO>().eq("application", checkoutDto.getApplication()).eq("name", "develop"));
        // Ensures a develop row exists as the application's master branch, unlocked and not
        // abandoned, before the new branch is added.
        if (null == developAppBranchPO) {
            String developSimpleName = mongodbConfig.getBranchDBNameMap().get("develop");
            // 如果不存在，则新增一条本地分支数据 全局分支为'develop'
            developAppBranchPO = new AppBranchPO();
            developAppBranchPO.setName("develop");
            developAppBranchPO.setSimpleName(developSimpleName);
            developAppBranchPO.setApplication(checkoutDto.getApplication());
            developAppBranchPO.setAbandon(0);
            developAppBranchPO.setIfLocked(0);
            developAppBranchPO.setIfMaster(1);
            developAppBranchPO.setModifyTime(LocalDateTime.now());
            developAppBranchPO.setCreateTime(LocalDateTime.now());
            appBranchMapper.insert(developAppBranchPO);
        }
        // 将所有表数据从源分支同步到新分支
        try {
            // Any failure in the copy, including ClassNotFoundException from an unknown class
            // package, is rethrown as BusinessException. The copy also inserts the target row
            // through initAppBranch with ifMaster 1.
            syncToDBFromDiffDB(checkoutDto.getApplication(), checkoutDto.getSourceBranch(),checkoutDto.getBranchName());
        } catch (Exception e) {
            throw new BusinessException(e);
        }

        // 创建分支
        createBranch(checkoutDto.getBranchName(), simpleBranchName, checkoutDto.getApplication());
        // 切换分支
        switchBranch(checkoutDto.getBranchName());
    }

    /**
     * 本地新增分支，数据从源分支同步
     * @param application
     * @param targetBranchName
     */
    @Override
    public void syncToDBFromDiffDB(String application, String sourceBranchName, String targetBranchName) throws Exception {
        // 判断是否存在应用信息
        Application applicationPO = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is(application).and("abandon").is(0)), Application.class);
        // 当前应用数据不存在
        if (null == applicationPO) {
            throw new BusinessException("application does not exist");
        }
        // 如果不存在该应用分支信息，则创建
        initAppBranch(application, targetBranchName);
        // Round-trips through a folder named after the application under the work directory.
        // writeDataToLocal writes localPath/mongo/..., which is exactly the folder
        // executeMongoData reads, so the source branch's documents replace the app's documents in
        // the target database. The folder is deleted only when both steps complete without an
        // exception.
        String localPath = gitLabConfig.getWorkDir() + File.separator + application;
        syncDBToFolder(application, localPath, sourceBranchName);
        executeMongoData(application, mongodbConfig.getBranchDBNameMap().get(targetBranchName));
        FileUtil.del(localPath);
    }

    /**
     * Inserts the row only when none exists for this name and application; an existing row is left
     * untouched. If the branch is missing from the database map, the simple name stored is null.
     */
    private void initAppBranch(String appCode, String branchName) {
        String simpleName = mongodbConfig.getBranchDBNameMap().get(branchName);
        AppBranchPO appBranchPO =
                appBranchMapper.selectOne(new QueryWrapper<AppBranchPO>().eq("name", branchName).eq("application", appCode));
        if (Objects.isNull(appBranchPO)) {
            // 不存在则插入
            appBranchPO = new AppBranchPO();
            appBranchPO.setName(branchName);
            appBranchPO.setApplication(appCode);
            appBranchPO.setAbandon(0);
            appBranchPO.setIfLocked(0);
            appBranchPO.setSimpleName(simpleName);
            appBranchPO.setIfMaster(1);
            appBranchPO.setCreateTime(LocalDateTime.now());
            appBranchPO.setModifyTime(LocalDateTime.now());
            appBranchMapper.insert(appBranchPO);
        }
    }


    /**
     * 将本地数据同步到应用分支库
     *
     * @param application
     * @param branchName
     * @param simpleBranchName
     */
    @Override
    public void syncToDBFromGit(String application, String branchName,String simpleBranchName) throws GitAPIException {
        // 判断是否存在应用信息
        Application applicationPO = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is(application).and("abandon").is(0)), Application.class);
        // 当前应用数据不存在
        if (null == applicationPO) {
            throw new BusinessException("application does not exist");
        }
        // A blank gitUrl is rejected. The import that follows only reads what is already in the
        // work directory's app folder; nothing in this method fetches from a repository.
        if (StringUtils.isEmpty(applicationPO.getGitUrl())) {
            throw new BusinessException("configure gitUrl for application");
        }

        // 将本地目录中的数据同步到mongo
        executeMongoData(application, simpleBranchName);
    }

    /**
     * Creates the MySQL application row with an empty git project id and URL. For an existing row
     * it only resets gitUrl to an empty string, so appType is set only on insert. The develop
     * branch row is then created through appBranchService when it is absent.
     */
    @Override
    public void initAppConfigure(String appCode, Integer appType) {
        // 新增应用数据在mysql
        ApplicationPO applicationPO = applicationMapper.selectOne(new QueryWrapper<ApplicationPO>().eq("code", appCode));
        if (null == applicationPO) {
            applicationPO = new ApplicationPO();
            applicationPO.setGitProjectId("");
            applicationPO.setCode(appCode);
            applicationPO.setGitUrl("");
            applicationPO.setAbandon(0);
            applicationPO.setAppType(appType);
            applicationMapper.insert(applicationPO);
        } else {
            // 更新一下 git url
            applicationPO.setGitUrl("");
            applicationMapper.updateById(applicationPO);
        }
        // 新增应用分支信息
        AppBranchPO appBranchPO = appBranchMapper.selectOne(new QueryWrapper<AppBranchPO>().eq("name", "develop").eq("application", appCode));
        if (null == appBranchPO) {
            appBranchService.addNewAppBranch(appCode);
        }
    }

    /**
     * 数据归档到本地
     *
     * @param application
     * @throws Exception
     */
    @Override
    public void syncDBToFolder(String application, String localPath, String branch) throws Exception {
        // Clears the target folder first, so files from an earlier export cannot survive next to
        // the new ones.
        FileUtil.del(localPath);
        Map<String, Map<String, List<String>>> applicationGroupedJsonDocs = new HashMap<>();

        // 导出业务标识
        List<CollectionPKPO> collectionPKPOS = sysTableDefinitionService.getOpenCompileCollection();
        // 有效的业务标识集合
        Set<String> collectionSet = collectionPKPOS.stream().filter(it -> SysBranchCollection.VALID_ABANDON.equals(it.getAbandon())).map(CollectionPKPO::getCollection).collect(Collectors.toSet());

        // 补充尚未包含在业务标识中的分支集合
        List<SysBranchCollection> sysBranchCollections = sysTableDefinitionService.getOpenSysBranchCollection();
        List<SysBranchCollection> mySysBranchCollections = sysBranchCollections.stream()
                .filter(item -> !collectionSet.contains(item.getCollection()))
                .collect(Collectors.toList());
        mySysBranchCollections.forEach(item -> {
            CollectionPKPO collectionPKPO = new CollectionPKPO();
            collectionPKPO.setCollection(item.getCollection());
            collectionPKPO.setApplicationKey(item.getApplicationKey());
            collectionPKPO.setClassPackage(item.getClassPackage());
            collectionPKPOS.add(collectionPKPO);
        });

        Map<String, List<String>> redundantMap = new HashMap<>();
        // Every collection is read from the database mapped to the requested branch, with no
        // fallback to the default database.
        String simpleName = mongodbConfig.getBranchDBNameMap().get(branch);
        for (CollectionPKPO item : collectionPKPOS) {
            // Entries without a class package are skipped, because Class.forName below needs one.
            // An unknown class name throws ClassNotFoundException, which propagates through the
            // method's throws clause.
            if (StringUtils.isEmpty(item.getClassPackage())) {
                log.warn(String.format("%s 没有指定classPackage", item.getCollection()));
                continue;
            }
            String  applicationKey = item.getApplicationKey();
            Criteria criteria = Criteria.where(applicationKey).is(application);
            Class aClass = Class.forName(item.getClassPackage());
            List<Object> collectionMap = mongoRepository.find(simpleName, item.getCollection(), new Query(criteria), aClass);
            List<String> appJsonList = collectionMap.stream().map(o -> JSONObject.toJSONString(o)
            ).collect(Collectors.toList());

            // Collections with no matching documents are left out of the map, so no empty folder
            // is created for them.
            if (!appJsonList.isEmpty()) {
                redundantMap.put(item.getCollection(), appJsonList);
            }
        }
        if (!CollectionUtils.isEmpty(redundantMap)) {
            applicationGroupedJsonDocs.put(MONGO, redundantMap);
        }
        // 3.将导出结果写入本地
        writeDataToLocal(applicationGroupedJsonDocs, collectionPKPOS, localPath);
    }

    @Override
    public JSONObject compileSyncDBToFolder(String application, String localPath, String branch,String token) throws Exception {
        JSONObject compileDataInfo = new JSONObject();
        FileUtil.del(localPath);
        Map<String, Map<String, List<String>>> applicationGroupedJsonDocs = new HashMap<>();
        // 导出业务标识
        List<CollectionPKPO> collectionPKPOS = sysTableDefinitionService.getOpenCompileCollection();
        Map<String, List<String>> redundantMap = new HashMap<>();
        String simpleName = mongodbConfig.getBranchDBNameMap().get(branch);

        // 加载所有的分支集合
        List<SysBranchCollection> sysBranchCollections = sysTableDefinitionService.getOpenSysBranchCollection();
        // 有效的分支集合名
        Set<String> collectionSet = sysBranchCollections.stream().filter(it -> SysBranchCollection.VALID_ABANDON.equals(it.getAbandon())).map(SysBranchCollection::getCollection).collect(Collectors.toSet());

        collectionPKPOS.forEach(item -> {
            String  applicationKey = item.getApplicationKey();
            Criteria criteria = Criteria.where(applicationKey).is(application);
            // 辞典、页面模型、同义词单独处理
            if ("dictionary".equals(item.getCollection())|| "pageDesignModel".equals(item.getCollection())
                    || "agiledata_synonym".equals(item.getCollection())) {
                return;
            }
            // 分支集合从分支库查询，其余从默认库查询
            String resource = collectionSet.contains(item.getCollection()) ? simpleName : mongodbConfig.getDatabase();


            // Reads the documents as raw maps, so every stored field is exported. setObjectId then
            // turns _id into a string.
            List<Map> collectionMap = mongoRepository.find(resource, item.getCollection(), new Query(criteria), Map.class);
            setObjectId(collectionMap);
            if(!CollectionUtils.isEmpty(collectionMap)){
                List<String> appJsonList = new LinkedList<>();
                collectionMap.forEach(appListItem -> {
                    appJsonList.add(JSON.toJSONString(appListItem));
                    if("application".equals(item.getCollection())){
                        compileDataInfo.put("appType",appListItem.get("appType"));
                    }
                });
                if(!CollectionUtils.isEmpty(appJsonList)){
                    redundantMap.put(item.getCollection(),appJsonList);
                }
            }
        });

        // 个案处理
        if ("DATASTANDARDS".equals(application)) {
            if (redundantMap.containsKey("application")) {
                redundantMap.remove("application");
            }

            List<StandardDictionaryPO> pos = new ArrayList<>();
            //隐私化不调用接口
            PresetData presetDataObject = presetDataService.getPresetDataObject("isPrivatization");
            // Boolean.valueOf is true only for "true", ignoring case. Any other value, including
            // null, takes the data-center branch.
            if (Boolean.valueOf(presetDataObject.getValue())) {
                //从mysql查数据字典
                pos = standardDictionaryMapper.selectList(new QueryWrapper<>());
            } else {
                //调用数据中心接口
                int pageSize = 1000;
                int pageNum = 1;
                DictManagementReqDto dictManagementReqDto = new DictManagementReqDto();
                dictManagementReqDto.setPageNum(pageNum);
                dictManagementReqDto.setPageSize(pageSize);

                PaginationResDto<List<DictManagementDto>> listPaginationResDto = dataCenterApiHelper.queryDictManagement(dictManagementReqDto);
                while (!CollectionUtils.isEmpty(listPaginationResDto.getLists())){
                    //list -> po
                    List<StandardDictionaryPO> res = listPaginationResDto.getLists().stream().map(d -> d.convertStandardDictionary()).collect(Collectors.toList());
                    pos.addAll(res);
                    pageNum++;
                    dictManagementReqDto.setPageNum(pageNum);
                    listPaginationResDto = dataCenterApiHelper.queryDictManagement(dictManagementReqDto);
                }
            }

            // 数据字典转换为所需导出的数据格式.  值域 ，编码
            List<String> mysqlJsonList = new ArrayList<>();
            // Each record becomes a document with a string _id from the MySQL id, a fixed
            // application value, values parsed by StandardValeUtils, and key taken from enumKey.
            // Re-putting the same list on every pass is harmless. With no records, the dictionary
            // key is never added.
            pos.forEach(e -> {
                Map<String, Object> dictionaryMap = new HashMap<>();
                String values = e.getValues();
                List<DictionaryValue> valueList = StandardValeUtils.valuesConvert(values);
                dictionaryMap.put("_id",e.getId().toString());
                dictionaryMap.put("application","DATASTANDARDS");
                dictionaryMap.put("values",valueList);
                dictionaryMap.put("key",e.getEnumKey());
                mysqlJsonList.add(JSON.toJSONString(dictionaryMap));
                redundantMap.put("dictionary",mysqlJsonList);
            });
        }

        // 个案应用不导出页面模型
        Application applicationData = applicationMongoDao.getApplication(application);
        // A missing application document counts as non-individual, so its page design models are
        // still exported.
        if (applicationData != null && applicationData.isIndividual()) {
            log.info("个案应用不编译模型");
        } else {
            // 将app相关的pageDesignModel存入redundantMap
            List<PageDesignModel> pageDesignModels = pageDesignModelDao.queryAllNoNeedGroupNoIncludeApiModel(application, null);
            if (!CollectionUtils.isEmpty(pageDesignModels)) {
                List<String> modelStringList = new ArrayList<>();
                pageDesignModels.forEach(item -> {
                    modelStringList.add(JSON.toJSONString(item));
                });
                if (!CollectionUtils.isEmpty(modelStringList)) {
                    redundantMap.put("pageDesignModel",modelStringList);
                }
            }
        }

        // 2.将所有业务标识写入Map, collectionPk单独处理
        List<String> collectionPKs = collectionPKPOS.stream().map(JSON::toJSONString).collect(Collectors.toList());
        redundantMap.put("collectionPk", collectionPKs);
        CollectionPKPO collectionPkInfo = new CollectionPKPO();
        collectionPkInfo.setCollection("collectionPk");
        collectionPkInfo.setDatabaseName("designer");
        collectionPkInfo.setPrimaryKey("collection");
        collectionPKPOS.add(collectionPkInfo);

        // 3.获取AgileData的同义词数据
        redundantMap.putAll(getAgileDataSynonymData(application, simpleName));

        // 2.导出mongo按普通数据导出到本地
        if (!CollectionUtils.isEmpty(redundantMap)) {
            applicationGroupedJsonDocs.put(MONGO, redundantMap);
        }
        // 3.将导出结果写入本地
        writeDataToLocal(applicationGroupedJsonDocs, collectionPKPOS, localPath);

        // 3.拼装流程, 动作, 服务数据
        Map<String, Object> param = new HashMap<>();
        param.put("localPath", localPath);
        processCompileDataPersistent.paginateProcessDataNoReturn(application, param);
        return compileDataInfo;
    }

    /**
     * Collects the app's own synonyms by appCode. Composite assistant apps also get synonyms
     * referenced by their data scenes. The result maps agiledata_synonym to JSON strings, or is
     * empty when no synonym is found.
     */
    private Map<String, List<String>> getAgileDataSynonymData(String application, String dbName) {
        Map<String, List<String>> redundantMap = new HashMap<>();
        // 3.获取agiledata的同义词数据
        List<Synonym> synonymDataList = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("appCode").is(application)), Synonym.class);
        Application appInfo = applicationMongoDao.getApplication(application);
        if (Constant.APP_TYPE_ATHENA_ASSISTANT.equals(appInfo.getAppType()) && ApplicationConstant.APP_SUB_TYPE_COMPOSITE.equals(appInfo.getAppSubType())) {
            Query sceneQuery = new Query(Criteria.where("application").is(application).and("type").is(SceneType.DATA.getType()));
            List<AssistantScene> agileDataSceneList = mongoMultiVersionsRepositoryDecorator.find(sceneQuery, AssistantScene.class);
            if (!CollectionUtils.isEmpty(agileDataSceneList)) {
                List<Criteria> orCriterias = new ArrayList<>();
                // For each data scene, the metric code finds a SceneTrigger whose name is used as
                // properNoun, paired with the metric's application. A scene without a trigger adds
                // no criterion. All pairs go into one $or query, which is skipped when no pair was
                // found.
                for (int i = 0; i < agileDataSceneList.size(); i++) {
                    String agileDataAppCode = agileDataSceneList.get(i).getDataMetric().getApplication();
                    String agileDataCode = agileDataSceneList.get(i).getDataMetric().getCode();
                    SceneTrigger agileDataSceneTrigger = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is(agileDataCode)), SceneTrigger.class);
                    if (Objects.nonNull(agileDataSceneTrigger)) {
                        String properNoun = agileDataSceneTrigger.getName();
                        Criteria agileDataSynonymCriteria = Criteria.where("appCode").is(agileDataAppCode).and("properNoun").is(properNoun);
                        orCriterias.add(agileDataSynonymCriteria);
                    }
                }
                if (CollUtil.isNotEmpty(orCriterias)) {
                    Criteria orCriteria = new Criteria().orOperator(orCriterias);
                    List<Synonym> agileDataSynonymDataList = mongoPrimaryRepositoryDecorator.find(new Query(orCriteria), Synonym.class);
                    if (!CollectionUtils.isEmpty(agileDataSynonymDataList)) {
                        synonymDataList.addAll(agileDataSynonymDataList);
                    }
                }
            }
        }
        if (!CollectionUtils.isEmpty(synonymDataList)) {
            List<Map> synonymDataMaps = new ArrayList<>();
            for (Synonym synonym : synonymDataList) {
                // The bean's objectId field is moved under _id, matching the shape of the other
                // exported documents and what the import in preHandleCollectionData expects.
                Map synonymMap = BeanMapToolUtil.beanToMap(synonym);
                synonymMap.remove("objectId");
                synonymMap.put("_id", synonym.getObjectId());
                synonymDataMaps.add(synonymMap);
            }
            List<String> appJsonList = new LinkedList<>();
            synonymDataMaps.forEach(appListItem -> {
                appJsonList.add(JSON.toJSONString(appListItem));
            });
            if (!CollectionUtils.isEmpty(appJsonList)) {
                redundantMap.put("agiledata_synonym",appJsonList);
            }
        }
        return redundantMap;
    }

    @Override
    public void syncLocalFolderToDB(String application, String branch) {
        // Rejects branches missing from the database map before anything in MongoDB is removed.
        String simpleName = mongodbConfig.getBranchDBNameMap().get(branch);
        if (StringUtils.isEmpty(simpleName)) {
            throw new BusinessException("Target branch does not exist");
        }
        executeMongoData(application, simpleName);
    }

    @Override
    public void addAppBranch(BranchPO branchPO) {
    }

    @Override
    public void deleteAppBranch(String name) {
    }

    /**
     * 将数据写入到本地
     *
     * @param applicationGroupedJsonDocs
     * @param collectionPKPOS
     * @throws Exception
     */
    private void writeDataToLocal(Map<String, Map<String, List<String>>> applicationGroupedJsonDocs, List<CollectionPKPO> collectionPKPOS, String localPath) throws Exception {
        // Every collection key must have a config entry, or the whole write stops with an
        // Exception. For example, localPath /w/app, database designer, collection task and primary
        // key value T1 give /w/app/mongo/designer/task/T1.json. Documents sharing a key overwrite
        // each other's file, and one lacking the field is written to null.json.
        for (Map.Entry<String, Map<String, List<String>>> entry : applicationGroupedJsonDocs.entrySet()) {
            if (MONGO.equals(entry.getKey())) {
                Map<String, List<String>> mongoData = entry.getValue();
                for (Map.Entry<String, List<String>> mongoEntry : mongoData.entrySet()) {
                    String collectionName = mongoEntry.getKey();
                    CollectionPKPO cPo = collectionPKPOS.stream()
                            .filter(cp -> cp.getCollection().equals(collectionName))
                            .findFirst()
                            .orElseThrow(() -> new Exception("Mongo data configuration error, please check!"));

                    List<String> collectionData = mongoEntry.getValue();
                    // 表对应的库
                    String dbName = cPo.getDatabaseName();
                    String folderPath = String.format(
                            "%s/%s/%s/" + "%s/", localPath, MONGO, dbName, collectionName);
                    FileUtils2.existOrCreateFloder(folderPath);
                    String primaryKey = "";
                    for (String cd : collectionData) {
                        JSONObject jo = JSON.parseObject(cd, JSONObject.class);
                        // Page design models are named serviceCode-primaryKey, because the primary
                        // key value alone repeats across services.
                        if ("pageDesignModel".equals(collectionName)) {
                            primaryKey = jo.getString("serviceCode") + "-" + jo.getString(cPo.getPrimaryKey());
                        } else {
                            primaryKey = jo.getString(cPo.getPrimaryKey());
                        }
                        String filePath = folderPath + primaryKey + ".json";
                        FileUtils2.writeObjectToJson(filePath, JSON.parseObject(cd,JSONObject.class));
                    }
                }
            }
        }
    }

    /**
     * Takes the git project id from the "id" entry of resultMap and builds gitUrl as
     * projectBasePath/<gitProjectName>.git. For an existing row it updates only the URL, and it
     * inserts a develop row with a fixed simple name when none exists.
     */
    private void initAppGitRelation(Map<String, Object> resultMap, String applicationName, String gitProjectName) {
        String gitProjectId = resultMap.get("id").toString();
        // 新增应用数据在mysql
        ApplicationPO applicationPO = applicationMapper.selectOne(new QueryWrapper<ApplicationPO>().eq("code", applicationName));
        if (null == applicationPO) {
            applicationPO = new ApplicationPO();
            applicationPO.setGitProjectId(gitProjectId);
            applicationPO.setCode(applicationName);
            applicationPO.setGitUrl(gitLabConfig.getProjectBasePath() + "/" + gitProjectName + ".git");
            applicationPO.setAbandon(0);
            applicationMapper.insert(applicationPO);
        } else {
            // 更新一下 git url
            applicationPO.setGitUrl(gitLabConfig.getProjectBasePath() + "/" + gitProjectName + ".git");
            applicationMapper.updateById(applicationPO);
        }

        // 新增应用分支信息
        AppBranchPO appBranchPO = appBranchMapper.selectOne(new QueryWrapper<AppBranchPO>().eq("name", "develop")
                .eq("application", applicationName));
        if (null == appBranchPO) {
            appBranchPO = new AppBranchPO();
            appBranchPO.setName("develop");
            appBranchPO.setApplication(applicationName);
            appBranchPO.setAbandon(0);
            appBranchPO.setIfLocked(0);
            appBranchPO.setSimpleName("athenadesginer");
            appBranchPO.setIfMaster(1);
            appBranchPO.setCreateTime(LocalDateTime.now());
            appBranchPO.setModifyTime(LocalDateTime.now());
            appBranchMapper.insert(appBranchPO);
        }
    }

    /**
     * Imports <workDir>/<application>/mongo into one branch database. The database folder names
     * are walked but not used, so every document lands in simpleBranchName. Configs come straight
     * from MySQL: abandon 0 with a non-null application_key.
     */
    private void executeMongoData(String application, String simpleBranchName) {
        File applicationFile =
                SafeFileUtils.createFile(gitLabConfig.getWorkDir() + File.separator + application + File.separator + MONGO);
        // 1.查询所有业务标识
        List<CollectionPKPO> collectionPKPOS =
                collectionPKMapper.selectList(new QueryWrapper<CollectionPKPO>().eq("abandon", 0).isNotNull("application_key"));
        // Collectors.toMap throws on a duplicate collection name, and also when a class package is
        // null.
        Map<String, String> applicationKeyMap = collectionPKPOS.stream().collect(Collectors.toMap(CollectionPKPO::getCollection, CollectionPKPO::getApplicationKey));
        Map<String, String> collectionClassMap = collectionPKPOS.stream().collect(Collectors.toMap(CollectionPKPO::getCollection, CollectionPKPO::getClassPackage));
        // 2. 遍历mongo数据并进行归档
        File[] mongoDbsFile = applicationFile.listFiles();
        // A missing or empty folder means nothing is removed or imported.
        if (null == mongoDbsFile || mongoDbsFile.length == 0) {
            return;
        }
        for (File mongoDbFile : mongoDbsFile) {
            File[] mongoCollectionsFile = mongoDbFile.listFiles();
            for (File mongoCollectionFile : mongoCollectionsFile) {
                String collection = mongoCollectionFile.getName();
                // Page design models are never imported this way, so the branch keeps its existing
                // ones.
                if ("pageDesignModel".equals(collection)) {
                    continue;
                }
                String applicationKey = applicationKeyMap.get(collection);
                // A collection folder without an application key is logged and skipped, and its
                // branch data is left untouched.
                if (StringUtils.isEmpty(applicationKey)) {
                    log.error("collection [{}] has no application key.", mongoCollectionFile.getName());
                    continue;
                }
                Query query = new Query();
                query.addCriteria(new Criteria().and(applicationKey).is(application));
                // 删除本地分支中原本存在的数据
                mongoRepository.remove(simpleBranchName, mongoCollectionFile.getName(), query);
                File[] mongoDocumentsFile = mongoCollectionFile.listFiles();
                for (File mongoDocumentFile : mongoDocumentsFile) {
                    JSONObject mongoDocument = FileUtils2.readObjectFromFilePath3(mongoDocumentFile.getPath(), JSONObject.class);
                    // 映射对应类并插入数据
                    String classPackage = collectionClassMap.get(collection);
                    // Re-serialises the file content so it can be parsed into the mapped class.
                    // The parsed JSONObject is passed along to supply the original _id.
                    preHandleCollectionData(classPackage, simpleBranchName, collection, JSON.toJSONString(mongoDocument), mongoDocument);
                }
            }
        }
    }


    /**
     * 数据预处理，包括转换_id，检查Id
     * @param classPackage
     * @param dbName
     * @param collection
     * @param content 原始数据
     * @param jsonContent
     */
    private void preHandleCollectionData(String classPackage, String dbName, String collection, String content, JSONObject jsonContent) {
        // Parses the content into its domain class and converts it to a map. The string _id
        // becomes an ObjectId, and a duplicate id field is dropped before the insert. A missing or
        // non-string _id throws BusinessException, and a string that is not valid ObjectId hex
        // makes the ObjectId constructor throw IllegalArgumentException.
        try {
            Class collClass = Class.forName(classPackage);
            // 关闭 UseBigDecimal 特性
            int disableDecimalFeature = JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.getMask();
            Object classData = JSON.parseObject(content, collClass,
                    disableDecimalFeature, Feature.DisableFieldSmartMatch);

            Map<String, Object> collectionData = BeanMapToolUtil.beanToMap(classData);
            // 需要确保 id 转成 _id
            if(null != jsonContent.get("_id")&& jsonContent.get("_id") instanceof String) {
                collectionData.put("_id", new ObjectId(jsonContent.get("_id") instanceof String ? (String) jsonContent.get("_id") : ""));
            } else {
                throw new BusinessException("The data is not standardized, please reinitialize git");
            }
            Object id = collectionData.get("id");
            if(!ObjectUtils.isEmpty(id)) {
                // The id field is removed only when it equals the original _id string, so it is
                // not stored twice. A different id value is kept.
                if(jsonContent.get("_id").equals(id)) {
                    collectionData.remove("id");
                }
            }
            // 加载数据
            mongoRepository.insert(dbName, collection, collectionData);
        } catch (ClassNotFoundException e) {
            throw new BusinessException(classPackage + " class cannot obtain Class information, please check!");
        }
    }


    /**
     * Inserts or updates the row for this name and application as a non-master, non-abandoned
     * branch. On update, createTime is also reset to now.
     */
    private void createBranch(String branchName, String simpleBranchName, String applicationName) {
        AppBranchPO appBranchPO = appBranchMapper.selectOne(new QueryWrapper<AppBranchPO>().eq("name", branchName).eq("application", applicationName));
        boolean exists = null != appBranchPO;
        if (!exists) {
            appBranchPO = new AppBranchPO();
        }
        appBranchPO.setName(branchName);
        appBranchPO.setApplication(applicationName);
        appBranchPO.setSimpleName(simpleBranchName);
        LocalDateTime now = LocalDateTime.now();
        appBranchPO.setCreateTime(now);
        appBranchPO.setModifyTime(now);
        appBranchPO.setAbandon(0);
        appBranchPO.setIfMaster(0);
        if (exists) {
            appBranchMapper.updateById(appBranchPO);
        } else {
            appBranchMapper.insert(appBranchPO);
        }
    }

    private void gitLabCreateAppBranch(String applicationName, String branchName, String sourceBranch, UserPO userPO) {
    }

    public void gitLabCreateAllAppBranch(String branchName, String sourceBranch) {
    }

    @Override
    public String switchBranch(String branchName) {
        // Validates the branch, stores it as the current user's branch in MySQL, issues a token
        // for the user name, logs the switch to MongoDB and evicts the cached user. The new token
        // is the return value.
        String simpleName = mongodbConfig.getBranchDBNameMap().get(branchName);
        if (StringUtils.isEmpty(simpleName)) {
            throw new BusinessException(String.format("%s branch does not exist", branchName));
        }
        UserPO userPO = UserHelper.getCurrentUser();
        // 重置用户当前分支
        userPO.setCurrentBranch(branchName);
        userPO.setModifyTime(LocalDateTime.now());
        userMapper.updateById(userPO);
        String newToken = SecurityUtil.generateToken(userPO.getName());
        switchBranchLog(userPO.getName(), newToken, "switchBranch", branchName);
        userCaffeineCache.invalidate(userPO.getName());
        return newToken;
    }

    /**
     * 切换分支日志入库
     *
     * @param name
     */
    private void switchBranchLog(String name, String newToken, String operate, String branch) {
        // The operate time is stored as a formatted string. A new SimpleDateFormat is built per
        // call because that class is not thread-safe.
        TokenLog tokenLog = new TokenLog();
        tokenLog.setName(name);
        tokenLog.setOperateType(operate);
        tokenLog.setToken(newToken);
        tokenLog.setBranch(branch);
        tokenLog.setOperateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        tokenLog.setUuid(UUID.randomUUID().toString());
        tokenLogMongoDao.insert(tokenLog);
    }

    /**
     * 创建合并请求
     *
     * @param createMergeRequestDto
     */
    @Override
    @Transactional
    public void mergeRequest(CreateMergeRequestDto createMergeRequestDto) {
        // 判断合并双方分支是否存在锁定
        if (judgeIfBranchLocked(createMergeRequestDto.getApplication(), createMergeRequestDto.getSourceBranchName())
        ) {
            throw new BusinessException("The current source branch is locked, check whether there are unprocessed merges");
        }
        if (judgeIfBranchLocked(createMergeRequestDto.getApplication(), createMergeRequestDto.getTargetBranchName())
        ) {
            throw new BusinessException("The current target branch is locked, check whether there are unprocessed merges");
        }
        // 校验应用是否存在
        Application applicationPO = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is(createMergeRequestDto.getApplication()).and("abandon").is(0)), Application.class);
        if (null == applicationPO) {
            throw new BusinessException("The app does not exist or is obsolete");
        }
        // 设置全局唯一id
        Long iid = (long) idWorker.nextIntId();
        // 合并的时候锁定双方分支
        lockBothBranch(createMergeRequestDto.getApplication(), createMergeRequestDto.getSourceBranchName(), createMergeRequestDto.getTargetBranchName());
        recordMergeRequest(iid, createMergeRequestDto.getApplication(), createMergeRequestDto.getSourceBranchName(), createMergeRequestDto.getTargetBranchName(), createMergeRequestDto.getTitle(), 0);
    }

    /**
     * Returns null when the application has no open, non-abandoned request. A diff stored in Redis
     * under the request's key is returned as is. Nothing in this class deletes that key except
     * resolveConflicts and closeMergeRequest.
     */
    @Override
    public MergeRequestResult getMergeRequest(String application) {
        // 获取合并请求id
        MergeRequestPO mergeRequestPO = mergeRequestMapper.selectOne(
                new QueryWrapper<MergeRequestPO>().eq("application", application)
                        .eq("if_merged", 0)
                        .eq("abandon", 0));
        if (null == mergeRequestPO) {
            return null;
        }
        // 获取redis缓存的比较结果
        Object mergeRequest = redisService.get(generateRedisBranchMergeKey(application, mergeRequestPO.getMergeRequestId()));
        if (!ObjectUtils.isEmpty(mergeRequest)) {
            return (MergeRequestResult) mergeRequest;
        }
        Long iid = mergeRequestPO.getMergeRequestId();
        // 统计两个分支的数据
        List<ApplicationFileDetailDto> applicationFileDetailList = statisticsDataInTwoSource(mergeRequestPO.getSourceName(), mergeRequestPO.getTargetName(), application);
        MergeRequestResult mergeRequestResult = new MergeRequestResult();
        mergeRequestResult.setApplication(application);
        mergeRequestResult.setTitle(mergeRequestPO.getTitle());
        mergeRequestResult.setMergeRequestId(iid);
        // Any differing document marks the request cannot_be_merged; with no differences it
        // becomes no_need_merge.
        List<DiffFilesDto> diffResult = compareDataInTwoSource(applicationFileDetailList);
        if (!CollectionUtils.isEmpty(diffResult)) {
            mergeRequestResult.setMergeState("cannot_be_merged");
        } else {
            mergeRequestResult.setMergeState("no_need_merge");
        }
        mergeRequestResult.setDiffs(diffResult);
        // redis缓存比较结果
        redisService.set(generateRedisBranchMergeKey(application, mergeRequestPO.getMergeRequestId()), mergeRequestResult);
        return mergeRequestResult;
    }

    /**
     * Builds, per collection, a map from primary key value to a pair of source and target JSON.
     * For example, source {A, B} and target {B, C} yield A with only source content, B with both,
     * and C with only target content. A key repeated on one side keeps the last document.
     */
    private List<ApplicationFileDetailDto> statisticsDataInTwoSource(String sourceName, String targetName, String application) {
        List<ApplicationFileDetailDto> applicationFiles = new ArrayList<>();
        String sourceDB = mongodbConfig.getBranchDBNameMap().get(sourceName);
        String targetDB = mongodbConfig.getBranchDBNameMap().get(targetName);
        // 读取所有的表
        List<CollectionPKPO> collectionPKPOS = getAllCollectionPK();
        collectionPKPOS.forEach(item -> {
            String  applicationKey = item.getApplicationKey();
            String primaryKey = item.getPrimaryKey();
            ApplicationFileDetailDto allFiles = ApplicationFileDetailDto.builder().collNodeName(item.getCollection()).primaryKey(item.getPrimaryKey()).source(MONGO).build();
            Map<String, DiffFilesDto> fileDetails = new HashMap<>();

            Criteria criteria = Criteria.where(applicationKey).is(application);
            // 查询源分支与目标分支的数据
            List<JSONObject> sourceCollectionJson = mongoRepository.find(sourceDB, item.getCollection(),
                    new Query(criteria), JSONObject.class);
            List<JSONObject> targetCollectionJson = mongoRepository.find(targetDB, item.getCollection(),
                    new Query(criteria), JSONObject.class);
            setObjectIdInJSONObject(sourceCollectionJson);
            setObjectIdInJSONObject(targetCollectionJson);

            if (!CollectionUtils.isEmpty(sourceCollectionJson)) {
                sourceCollectionJson.forEach(sourceCollection -> {
                    DiffFilesDto dfd = new DiffFilesDto();
                    dfd.setSource(sourceName);
                    dfd.setTarget(targetName);
                    String key = sourceCollection.getString(primaryKey);
                    dfd.setSourceContent(JSON.toJSONString(sourceCollection));
                    fileDetails.put(key, dfd);
                });
            }
            if (!CollectionUtils.isEmpty(targetCollectionJson)) {
                targetCollectionJson.forEach(targetCollection -> {
                    String primaryValue = targetCollection.getString(primaryKey);
                    if (fileDetails.get(primaryValue) != null) {
                        DiffFilesDto dfd = fileDetails.get(primaryValue);
                        dfd.setTargetContent(JSON.toJSONString(targetCollection));
                        fileDetails.put(primaryValue, dfd);
                    } else {
                        DiffFilesDto dfd = new DiffFilesDto();
                        dfd.setSource(sourceName);
                        dfd.setTarget(targetName);
                        dfd.setTargetContent(JSON.toJSONString(targetCollection));
                        fileDetails.put(primaryValue, dfd);
                    }
                });
            }

            allFiles.setDiffFiles(fileDetails);
            applicationFiles.add(allFiles);
        });
        return applicationFiles;
    }

    /**
     * Collects only the entries whose contents differ. Each gets the path
     * mongo/<collection>/<key>, which resolveConflicts later splits on "/".
     */
    private List<DiffFilesDto> compareDataInTwoSource(List<ApplicationFileDetailDto> applicationFileDetailList) {
        if (CollectionUtils.isEmpty(applicationFileDetailList)) {
            return new ArrayList<>();
        }
        List<DiffFilesDto> result = new ArrayList<>();
        applicationFileDetailList.forEach(applicationFileDetail -> {
            Map<String, DiffFilesDto> diffFiles = applicationFileDetail.getDiffFiles();
            if (diffFiles != null) {
                for (Map.Entry<String, DiffFilesDto> entry : diffFiles.entrySet()) {
                    DiffFilesDto value = entry.getValue();
                    Boolean diffRe = compareTwoData(value.getSourceContent()
                            , value.getTargetContent()
                            , applicationFileDetail.getSource()
                            , applicationFileDetail.getPrimaryKey()
                            , applicationFileDetail.getCollNodeName());
                    if (!diffRe) {
                        value.setPath(applicationFileDetail.getSource() + "/" + applicationFileDetail.getCollNodeName() + "/" + entry.getKey());
                        result.add(value);
                    }
                }
            }
        });
        return result;
    }

    /**
     * NON_EXTENSIBLE fails when either side has fields the other lacks, but ignores array order.
     * Any assertion failure counts as a difference.
     */
    private Boolean compareTwoData(String sourceData, String targetData, String source, String primaryKey, String collection) {
        String sourceCont = preHandleData(sourceData, source, primaryKey, collection);
        String targetCont = preHandleData(targetData, source, primaryKey, collection);
        try {
            JSONAssert.assertEquals(sourceCont, targetCont, JSONCompareMode.NON_EXTENSIBLE);
        } catch (AssertionError e) {
            return false;
        }
        return true;
    }

    // ============  neo4j数据处理  ============
    private String preHandleNeo4jData(String data) {
        JSONObject dataJson = JSON.parseObject(data, JSONObject.class);
        dataJson.put("branch", null);
        dataJson.put("graphId", null);
        dataJson.put("ObjectId", null);
        dataJson.put("nameSpace", null);
        return JSON.toJSONString(dataJson);
    }

    // ============ mongo 数据处理  ============
    private String preHandleData(String data, String source, String primaryKey, String collection) {
        JSONObject dataJson = JSON.parseObject(data, JSONObject.class);
        if (NEO4J.equals(source)) {
            return data;
        } else if (MONGO.equals(source) && dataJson != null) {
            if ("_id".equals(primaryKey)) {
                dataJson.remove("ObjectId");
            } else {
                dataJson.remove("ObjectId");
                dataJson.remove("_id");
            }
            // The task, adTemplate and flowGraph cases re-parse the original string into their
            // classes, so the removals above do not apply to them. Only fields those classes map
            // survive, and graphData is nulled where shown.
            if ("task".equals(collection)) {
                Task task = JSON.parseObject(data, Task.class);
                return JSON.toJSONString(task);
            } else if ("pageView".equals(collection)) {
                dataJson.remove("designVersion");
                dataJson.remove("overdueRules");
                dataJson.remove("language");
                dataJson.remove("lang");
                dataJson.remove("athena_namespace");
                dataJson.remove("milestone");
            } else if ("dataGroup".equals(collection)) {
                Object relationshipData = dataJson.get("relationshipData");
                // An empty or absent relationshipData is dropped. Otherwise each cell loses
                // position and controlPoints, so moving a cell on the canvas does not count as a
                // change.
                if (ObjectUtils.isEmpty(relationshipData)) {
                    dataJson.remove("relationshipData");
                } else {
                    JSONObject rela = dataJson.getJSONObject("relationshipData");
                    JSONArray cells = rela.getJSONArray("cells");
                    JSONArray cell2 = new JSONArray();
                    cells.forEach(ce -> {
                        JSONObject cObj = JSON.parseObject(JSON.toJSONString(ce));
                        cObj.remove("position");
                        cObj.remove("controlPoints");
                        cell2.add(cObj);
                    });
                    rela.put("cells", cell2);
                    dataJson.put("relationshipData", rela);
                }

            } else if ("applicationParam".equals(collection)) {
                // Each element of value loses its own _id. A missing or empty value becomes an
                // empty array on both sides, so they still compare equal.
                JSONArray value = dataJson.getJSONArray("value");
                JSONArray value2 = new JSONArray();
                if (!CollectionUtils.isEmpty(value)) {
                    value.forEach(v -> {
                        JSONObject vObj = JSON.parseObject(JSON.toJSONString(v));
                        vObj.remove("_id");
                        value2.add(vObj);
                    });
                }
                dataJson.put("value", value2);
            } else if ("activityConfigs".equals(collection)) {
                dataJson.remove("fieldConfig");
            } else if ("adTemplate".equals(collection)) {
                AdTemplate ad = JSONObject.parseObject(data, AdTemplate.class);
                if (!CollectionUtils.isEmpty(ad.getTasks())) {
                    ad.getTasks().forEach(task -> {
                        task.setGraphData(null);
                    });
                }
                return JSON.toJSONString(ad);
            } else if ("flowGraph".equals(collection)) {
                FlowGraph fg = JSONObject.parseObject(data, FlowGraph.class);
                if (!CollectionUtils.isEmpty(fg.getNodes())) {
                    fg.getNodes().forEach(f -> {
                        f.setGraphData(null);
                    });
                }
                return JSON.toJSONString(fg);
            }
        }
        return JSON.toJSONString(dataJson);
    }

    private List<Map> filterDiffs(List<Map> diffs) {
        return new ArrayList<>();
    }

    @Override
    public void resolveConflicts(ResolveConflictsDto resolveConflictsDto) {

        // The user is reloaded from MySQL by name, so the stored current branch is used. The
        // Hutool asserts throw IllegalArgumentException before anything is changed.
        String application = resolveConflictsDto.getApplication();
        Long mergeRequestId = resolveConflictsDto.getMergeRequestId();
        UserPO userPO = UserHelper.getCurrentUser();
        userPO = userMapper.selectOne(new QueryWrapper<UserPO>().eq("name", userPO.getName()));
        Assert.notBlank(application);
        Assert.notNull(mergeRequestId);
        // 获取合并请求id
        MergeRequestPO mergeRequestPO = mergeRequestMapper.selectOne(
                new QueryWrapper<MergeRequestPO>().eq("application", application)
                        .eq("merge_request_id", mergeRequestId));
        Assert.notNull(mergeRequestPO, "No corresponding branch found");
        String targetSimpleName = mongodbConfig.getBranchDBNameMap().get(mergeRequestPO.getTargetName());
        // Only an open request (ifMerged 0 and abandon 0) can be resolved.
        Assert.isTrue(mergeRequestPO.getIfMerged() == 0 && mergeRequestPO.getAbandon() == 0, "Branch merged or closed");
        List<FileDto> files = resolveConflictsDto.getFiles();
        // 所有mongo数据集合
        List<CollectionPKPO> collectionPKPO = getAllCollectionPK();
        // 集合 : 主键映射map
        Map<String, String> collectionPk = collectionPKPO.stream().collect(
                Collectors.toMap(CollectionPKPO::getCollection, CollectionPKPO::getPrimaryKey));
        // 集合 : 集合应用主键映射
        Map<String, String> collectionApp = collectionPKPO.stream().collect(
                Collectors.toMap(CollectionPKPO::getCollection, CollectionPKPO::getApplicationKey));
        // 集合 : 集合对应类映射
        Map<String, String> collectionClass = collectionPKPO.stream().collect(
                Collectors.toMap(CollectionPKPO::getCollection, CollectionPKPO::getClassPackage));

        // 保留文件
        files.forEach(file -> {
            // A path such as mongo/task/T1 gives collection task and primary value T1. The
            // target's document matching that primary value and application is removed first. A
            // file with null content therefore deletes the document, and otherwise its content
            // (which needs a string _id) is inserted.
            String path = file.getPath();
            String[] paths = path.split(SEPARATOR);
            if (MONGO.equals(paths[0])) {
                String collection = paths[1];
                if ("pageDesignModel".equals(collection)) {
                    return;
                }
                String primaryValue = paths[2];
                Query query = new Query();
                query.addCriteria(new Criteria().and(collectionPk.get(collection)).is(primaryValue).and(collectionApp.get(collection)).is(application));
                mongoRepository.remove(targetSimpleName, collection, query);
                if (file.getContent() != null) {
                    String classPackage = collectionClass.get(collection);
                    preHandleCollectionData(classPackage, targetSimpleName, collection, file.getContent(), JSON.parseObject(file.getContent()));
                }
            }
        });

        // 切换分支
        String currentBranch = userPO.getCurrentBranch();
        // Re-issues a token for the user's stored current branch and evicts the cached user; the
        // returned token is discarded.
        switchBranch(currentBranch);
        // 更新合并请求信息
        mergeRequestPO.setIfMerged(1);
        mergeRequestMapper.updateById(mergeRequestPO);
        // 解锁分支
        unLockBranchesByMergeRequest(mergeRequestPO);
        // 删除redis中的缓存数据（如果存在的话）
        deleteRedisBranchMergeData(application, mergeRequestId);
    }

    @Override
    public void initAppBranch() {
    }

    @Override
    public void closeMergeRequest(String application) {
        // 获取合并请求id
        MergeRequestPO mergeRequestPO = mergeRequestMapper.selectOne(
                new QueryWrapper<MergeRequestPO>().eq("application", application)
                        .eq("if_merged", 0)
                        .eq("abandon", 0));
        // No open request means nothing to close, and the method returns silently. Otherwise the
        // request is abandoned, both branches are unlocked, and the cached diff is deleted.
        if (null == mergeRequestPO) {
            return;
        }
        mergeRequestPO.setAbandon(1);
        mergeRequestPO.setModifyTime(LocalDateTime.now());
        mergeRequestMapper.updateById(mergeRequestPO);
        // 解锁分支
        unLockBranchesByMergeRequest(mergeRequestPO);
        // 删除redis中的缓存数据（如果存在的话）
        deleteRedisBranchMergeData(application, mergeRequestPO.getMergeRequestId());
    }

    /**
     * Builds default-branch rows for the given applications without inserting them. Empty or null
     * input returns the shared immutable empty list, so callers must not add to that result.
     */
    private List<AppBranchPO> buildAppDevBranchPOS(List<ApplicationPO> applicationPOS) {
        List<AppBranchPO> appBranchPOList = new LinkedList<>();
        if (!CollectionUtils.isEmpty(applicationPOS)) {
            LocalDateTime now = LocalDateTime.now();
            applicationPOS.stream().forEach(item -> {
                AppBranchPO appBranchPO = new AppBranchPO();
                appBranchPO.setApplication(item.getCode());
                appBranchPO.setModifyTime(now);
                appBranchPO.setCreateTime(now);
                appBranchPO.setSimpleName("athenadesginer");
                appBranchPO.setName(gitLabConfig.getDefaultBranch());
                appBranchPO.setIfLocked(0);
                appBranchPO.setAbandon(0);
                appBranchPOList.add(appBranchPO);
            });
            return appBranchPOList;
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * 将文件夹中的数据初始化到mongo
     */
    @Override
    public void syncFolderToDB(File[] files, String application) {
        // 先查询所有的表
        List<CollectionPKPO> collectionPKPO = getAllCollectionPK();
        Map<String, List<JSONObject>> map = new HashMap<>();
        for (File file : files) {
            getFile(file.getName(), file, map);
        }

        collectionPKPO.forEach(x -> {
            Criteria criteria = Criteria.where(x.getApplicationKey()).is(application);
            mongoRepository.remove(BranchConfig.SYS_BRANCH_NAME_DATABASE, new Query(criteria), x.getCollection());
            if (CollUtil.isNotEmpty(map.get(x.getCollection()))) {
                List<JSONObject> jsonObjectList = map.get(x.getCollection());
                try {
                    mongoRepository.insertAll(BranchConfig.SYS_BRANCH_NAME_DATABASE, x.getCollection(), JSON.parseArray(JSON.toJSONString(jsonObjectList), Class.forName(x.getClassPackage())));
                } catch (ClassNotFoundException e) {
                    log.error(String.format("转换异常哟！表_%s，类名_%s", x.getCollection(), x.getClassPackage()));
                    throw new BusinessException(x.getClassPackage() + " class cannot obtain Class information, please check!");
                }
            }
        });

    }

    /**
     * Recurses with the directory's own name, so a file at mongo/task/a.json is grouped under
     * task. A plain file passed at the top level is grouped under its own name. Every line must be
     * a complete JSON document.
     */
    private void getFile(String name, File file, Map<String, List<JSONObject>> map) {
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                getFile(file.getName(), f, map);
            }
        } else {
            List<String> data = FileUtil.readLines(file, StandardCharsets.UTF_8);
            for (String line : data) {
                JSONObject jsonObject = JSON.parseObject(line);
                List<JSONObject> jsonObjects;
                if (map.containsKey(name)) {
                    jsonObjects = map.get(name);
                } else {
                    jsonObjects = new ArrayList<>();
                }
                jsonObjects.add(jsonObject);
                map.put(name, jsonObjects);
            }
        }
    }

    /**
     * Two null sets are equal. One null, different sizes, or an empty set on either side gives
     * false, so two empty sets count as unequal. Otherwise the sets are equal when every element
     * of set2 is in set1.
     */
    private boolean compareTwoSet(Set<String> set1, Set<String> set2) {
        if (set1 == null && set2 == null) {
            return true; // shortcut
        }
        if (set1 == null || set2 == null || set1.size() != set2.size() || set1.size() == 0 || set2.size() == 0) {
            return false;
        }

        Iterator ite2 = set2.iterator();
        boolean isFullEqual = true;
        while (ite2.hasNext()) {
            if (!set1.contains(ite2.next())) {
                isFullEqual = false;
            }
        }
        return isFullEqual;
    }

    /**
     * 解锁分支
     *
     * @param mergeRequestPO
     */
    private void unLockBranchesByMergeRequest(MergeRequestPO mergeRequestPO) {
        // Expects exactly the two locked rows of the source and target branches and throws
        // otherwise. For example, a request whose source and target are the same branch finds one
        // row. Each row is unlocked and the whole branch cache is cleared.
        String sourceBranch = mergeRequestPO.getSourceName();
        String targetBranch = mergeRequestPO.getTargetName();
        List<String> branches = Arrays.asList(sourceBranch, targetBranch);
        List<AppBranchPO> applicationLockedBranches = appBranchMapper.selectList(new QueryWrapper<AppBranchPO>().eq("application", mergeRequestPO.getApplication()).eq("if_locked", 1).in("name", branches));
        if (applicationLockedBranches.size() != 2) {
            log.error("应用锁定分支异常,lockedBranches:{}", applicationLockedBranches);
            throw new BusinessException("Application lock branch exception");
        }
        LocalDateTime now = LocalDateTime.now();
        applicationLockedBranches.forEach(item -> {
            item.setIfLocked(0);
            item.setModifyTime(now);
            appBranchMapper.updateById(item);
        });
        appBranchCaffeineCache.invalidateAll();
    }

    /**
     * 判断是否可以自动合并
     *
     * @param mergeRequestResultMap
     * @return
     */
    private Boolean judgeIfAutoMerge(Map mergeRequestResultMap) {
        // True only when merge_status equals can_be_merged; a missing entry gives false.
        return "can_be_merged".equals(mergeRequestResultMap.get("merge_status"));
    }


    private MergeRequestPO recordMergeRequest(Long iid, String application, String sourceBranchName, String targetBranchName, String title, Integer ifMerged) {
        MergeRequestPO mergeRequestPO = new MergeRequestPO();
        mergeRequestPO.setMergeRequestId(iid);
        mergeRequestPO.setApplication(application);
        mergeRequestPO.setSourceName(sourceBranchName);
        mergeRequestPO.setTargetName(targetBranchName);
        mergeRequestPO.setTitle(title);
        mergeRequestPO.setAbandon(0);
        mergeRequestPO.setIfMerged(ifMerged);
        LocalDateTime now = LocalDateTime.now();
        mergeRequestPO.setCreateTime(now);
        mergeRequestPO.setModifyTime(now);
        mergeRequestMapper.insert(mergeRequestPO);
        return mergeRequestPO;
    }

    private void lockBothBranch(String application, String sourceBranchName, String targetBranchName) {
        lockBranch(application, sourceBranchName);
        lockBranch(application, targetBranchName);
    }

    /**
     * The branch row must exist and not be abandoned. Every lock clears the entire branch cache.
     */
    private void lockBranch(String application, String branchName) {
        AppBranchPO sourceBranch = appBranchMapper.selectOne(new QueryWrapper<AppBranchPO>().eq("name", branchName)
                .eq("application", application).eq("abandon", 0));
        sourceBranch.setIfLocked(1);
        LocalDateTime now = LocalDateTime.now();
        sourceBranch.setModifyTime(now);
        appBranchMapper.updateById(sourceBranch);
        appBranchCaffeineCache.invalidateAll();
    }

    @Override
    public Boolean judgeIfBranchLocked(String application, String branchName) {
        // Throws rather than returning false when the branch has no active row.
        AppBranchPO branch = appBranchMapper.selectOne(new QueryWrapper<AppBranchPO>().eq("application", application)
                .eq("name", branchName)
                .eq("abandon", 0));
        if (null == branch) {
            throw new BusinessException("Branch does not exist");
        }
        return branch.getIfLocked() == 1;
    }

    /**
     * 编译全量数据同步
     *
     * @param localPath
     * @param redundantMap
     * @throws Exception
     */
    @Override
    public void compileSyncDBToFolderV1(String localPath, Map<String, List<String>> redundantMap) throws Exception {
        // The caller supplies the collection-to-documents map. Each key must be a collection in
        // getAllCollectionPK, otherwise writeDataToLocal throws.
        FileUtil.del(localPath);
        Map<String, Map<String, List<String>>> applicationGroupedJsonDocs = new HashMap<>();
        List<CollectionPKPO> collectionPKPOS = getAllCollectionPK();
        if (!CollectionUtils.isEmpty(redundantMap)) {
            applicationGroupedJsonDocs.put(MONGO, redundantMap);
        }
        // 3.将导出结果写入本地
        writeDataToLocal(applicationGroupedJsonDocs, collectionPKPOS, localPath);
    }

    /**
     * Replaces any list already under the collection with one element serialised by Hutool's
     * JSONUtil, not fastjson.
     */
    private <T> void addToRedundantMap(String collectionName, Map<String, List<String>> redundantMap, T t) {
        List<String> stringList = new ArrayList<>();
        stringList.add(JSONUtil.toJsonStr(t));
        redundantMap.put(collectionName, stringList);
    }

    /**
     * Loads the compile collection list on first use and again whenever the cached list is empty.
     * Each caller gets a new ArrayList, so appending to the result leaves the cache unchanged.
     */
    public List<CollectionPKPO> getAllCollectionPK() {
        if (CollectionUtils.isEmpty(collectionPKPOS)) {
            collectionPKPOS = sysTableDefinitionService.getOpenCompileCollection();
        }
        List<CollectionPKPO> collectionPKPOSNew = new ArrayList<>();
        collectionPKPOSNew.addAll(collectionPKPOS);
        return collectionPKPOSNew;
    }

    /**
     * 生成Redis中的缓存数据key
     *
     * @param appCode
     * @param mergeRequestId
     * @return
     */
    private String generateRedisBranchMergeKey(String appCode, Long mergeRequestId) {
        return REDIS_BRANCH_MERGE + appCode + "_" + mergeRequestId;
    }

    /**
     * 删除Redis中的合并请求缓存数据
     *
     * @param appCode
     * @param mergeRequestId
     */
    private void deleteRedisBranchMergeData(String appCode, Long mergeRequestId) {
        // Reads the value first and deletes the key only when something is stored under it.
        if (!ObjectUtils.isEmpty(redisService.get(generateRedisBranchMergeKey(appCode, mergeRequestId)))) {
            redisService.del(generateRedisBranchMergeKey(appCode, mergeRequestId));
        }
    }

    @Override
    public void syncDBToFolderOfExtra(String application, String localPath, String branch) throws Exception {
        // Exports the collections marked for backup on application deletion from the branch
        // database. A config without a loadable class is logged and skipped, and files are written
        // with random names through writeDataToLocalOfBak.
        FileUtil.del(localPath);
        Map<String, Map<String, List<String>>> applicationGroupedJsonDocs = new HashMap<>();
        List<CollectionPKPO> collectionPKPOS = sysTableDefinitionService.getDeleteApplicationNeedBakCollection();
        Map<String, List<String>> redundantMap = new HashMap<>();
        String simpleName = mongodbConfig.getBranchDBNameMap().get(branch);
        collectionPKPOS.forEach(item -> {
            List<?> collectionMap;
            String applicationKey = item.getApplicationKey();
            Criteria criteria = Criteria.where(applicationKey).is(application);
            Class<?> aClass = null;
            try {
                if (item.getClassPackage() != null) {
                    aClass = Class.forName(item.getClassPackage());
                }
            } catch (ClassNotFoundException e) {
                log.error("反射异常，当前数据为:{}",JSONUtil.toJsonStr(item));
            }
            if (aClass == null) {
                log.error("未能加载类，aClass 为 null，无法执行查询。");
                return;
            }
            // actionMetadata documents match when either adpApplication or the configured
            // application key equals the app code.
            if ("actionMetadata".equals(item.getCollection())) {
                // 同时查询 adpApplication 和 applicationKey 字段为 application 的文档
                Criteria orCriteria = new Criteria().orOperator(
                        Criteria.where("adpApplication").is(application),
                        Criteria.where(applicationKey).is(application)
                );
                Query queryActionMetadata = new Query();
                queryActionMetadata.addCriteria(orCriteria);
                collectionMap = mongoRepository.find(simpleName, item.getCollection(), queryActionMetadata, aClass);
            } else {
                collectionMap = mongoRepository.find(simpleName, item.getCollection(), new Query(criteria), aClass);
            }
            if (!CollectionUtils.isEmpty(collectionMap)) {
                List<String> appJsonList = new LinkedList<>();
                collectionMap.forEach(appListItem -> {
                    appJsonList.add(JSON.toJSONString(appListItem));
                });
                if (!CollectionUtils.isEmpty(appJsonList)) {
                    // The backup config may list a collection more than once, so a later entry's
                    // documents are appended to the list already collected. The first matching
                    // config decides the database folder when writing.
                    if (redundantMap.containsKey(item.getCollection())) {
                        List<String> dataLists = redundantMap.get(item.getCollection());
                        dataLists.addAll(appJsonList);
                        redundantMap.put(item.getCollection(), dataLists);
                    } else {
                        redundantMap.put(item.getCollection(), appJsonList);
                    }
                }
            }
        });
        if (!CollectionUtils.isEmpty(redundantMap)) {
            applicationGroupedJsonDocs.put(MONGO, redundantMap);
        }
        // 3.将导出结果写入本地
        writeDataToLocalOfBak(applicationGroupedJsonDocs, collectionPKPOS, localPath);
    }

    /**
     * 将数据写入到本地
     *
     * @param applicationGroupedJsonDocs
     * @param collectionPKPOS
     * @throws Exception
     */
    private void writeDataToLocalOfBak(Map<String, Map<String, List<String>>> applicationGroupedJsonDocs, List<CollectionPKPO> collectionPKPOS, String localPath) throws Exception {
        // Same layout as writeDataToLocal, except that documents other than page design models get
        // a random 32-character UUID file name. Every document gets its own file, even when
        // primary keys repeat or are missing, but file names no longer carry the key.
        for (Map.Entry<String, Map<String, List<String>>> entry : applicationGroupedJsonDocs.entrySet()) {
            if (MONGO.equals(entry.getKey())) {
                Map<String, List<String>> mongoData = entry.getValue();
                for (Map.Entry<String, List<String>> mongoEntry : mongoData.entrySet()) {
                    String collectionName = mongoEntry.getKey();
                    CollectionPKPO cPo = collectionPKPOS.stream()
                            .filter(cp -> cp.getCollection().equals(collectionName))
                            .findFirst()
                            .orElseThrow(() -> new Exception("Mongo data configuration error, please check!"));

                    List<String> collectionData = mongoEntry.getValue();
                    // 表对应的库
                    String dbName = cPo.getDatabaseName();
                    String folderPath = String.format(
                            "%s/%s/%s/" + "%s/", localPath, MONGO, dbName, collectionName);
                    FileUtils2.existOrCreateFloder(folderPath);
                    String primaryKey = "";
                    for (String cd : collectionData) {
                        JSONObject jo = JSON.parseObject(cd, JSONObject.class);
                        if ("pageDesignModel".equals(collectionName)) {
                            primaryKey = jo.getString("serviceCode") + "-" + jo.getString(cPo.getPrimaryKey());
                        } else {
                            primaryKey = IdUtil.fastSimpleUUID();
                        }
                        String filePath = folderPath + primaryKey + ".json";
                        FileUtils2.writeObjectToJson(filePath, JSON.parseObject(cd,JSONObject.class));
                    }
                }
            }
        }
    }

    @Override
        public void compileCommonParadigmDBToFolder(Map<String, List<Map>> dataMap, String localPath) throws Exception {
            // Serialises caller-supplied maps per collection, including empty lists, and writes
            // them through writeDataToLocal. Every key needs a matching config in
            // getAllCollectionPK, or the write throws.
            Map<String, List<String>> redundantMap = new HashMap<>();
            FileUtil.del(localPath);
            dataMap.forEach((k, v) -> {
                List<String> appJsonList = new LinkedList<>();
                v.forEach(appListItem -> {
                    appJsonList.add(JSON.toJSONString(appListItem));
                });
                redundantMap.put(k, appJsonList);
            });
        Map<String, Map<String, List<String>>> applicationGroupedJsonDocs = new HashMap<>();
        applicationGroupedJsonDocs.put(MONGO, redundantMap);
        List<CollectionPKPO> collectionPKPOS = getAllCollectionPK();
        // 3.将导出结果写入本地
        writeDataToLocal(applicationGroupedJsonDocs, collectionPKPOS, localPath);
    }

}
