package com.drarenor.athena.service.application.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.athena.asa.service.scene.AssistantSceneService;
import com.drarenor.athena.asa.service.skill.AssistantSkillService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.mongodb.MongodbConfig;
import com.drarenor.athena.constant.Constant;
import com.drarenor.athena.constant.StructuredComponentConstant;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.domain.export.ApplicationExportLog;
import com.drarenor.athena.domain.export.ApplicationExportParam;
import com.drarenor.athena.domain.export.ApplicationImportParam;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.dto.activity.ActivityCopyVo;
import com.drarenor.athena.dto.application.ApplicationCopyDto;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.dto.application.ApplicationParamConfigDto;
import com.drarenor.athena.dto.application.FieldDescriptionDto;
import com.drarenor.athena.dto.application.ParamApi;
import com.drarenor.athena.dto.archive.ApplicationData;
import com.drarenor.athena.http.CacServiceApiHelper;
import com.drarenor.athena.http.EocServiceApiHelper;
import com.drarenor.athena.http.StatementServiceApiHelper;
import com.drarenor.athena.listener.paradigmComponent.ComponentPublisher;
import com.drarenor.athena.mongodb.domain.action.ActionFieldRelation;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.action.TransformActionRule;
import com.drarenor.athena.mongodb.domain.activity.Activity;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.ActivityVisibleConfig;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationCopyCodeMapping;
import com.drarenor.athena.mongodb.domain.application.ApplicationParam;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.application.OpenWindowDefinition;
import com.drarenor.athena.mongodb.domain.application.VariableDefinition;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataFeatureSet;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.data.Feature;
import com.drarenor.athena.mongodb.domain.event.LifecycleEvent;
import com.drarenor.athena.mongodb.domain.extendField.ExtendConfig;
import com.drarenor.athena.mongodb.domain.extendField.ExtendField;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowGraph;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowNode;
import com.drarenor.athena.mongodb.domain.mechanism.Mechanism;
import com.drarenor.athena.mongodb.domain.mechanism.MechanismDefinition;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRuleProduct;
import com.drarenor.athena.mongodb.domain.paradigm.Paradigm;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.domain.system.SysBranchCollection;
import com.drarenor.athena.mongodb.domain.tag.ActionBindingTag;
import com.drarenor.athena.mongodb.domain.tag.AdTag;
import com.drarenor.athena.mongodb.domain.tag.Field;
import com.drarenor.athena.mongodb.domain.tag.TaskAction;
import com.drarenor.athena.mongodb.domain.tag.TaskRelation;
import com.drarenor.athena.mongodb.domain.task.DataStateDto;
import com.drarenor.athena.mongodb.domain.task.ExceptionResolvePlan;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.Phase;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.ProjectTarget;
import com.drarenor.athena.mongodb.domain.task.StateMap;
import com.drarenor.athena.mongodb.domain.task.TaskDataFeature;
import com.drarenor.athena.mongodb.domain.task.TaskRule;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.mongodb.domain.template.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.service.actionFieldRelation.ActionFieldRelationService;
import com.drarenor.athena.service.activity.ActivityConfigsService;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.application.ApplicationDataManageService;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.data.DataService;
import com.drarenor.athena.service.dataView.DataViewService;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.event.EventServcie;
import com.drarenor.athena.service.mechanism.MechanismGroupService;
import com.drarenor.athena.service.multiBranch.MultiBranchService;
import com.drarenor.athena.service.pagdesignmodel.PageDesignModelService;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.service.process.ProcessService;
import com.drarenor.athena.service.tag.AdTagService;
import com.drarenor.athena.service.task.MonitorRuleService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.transformActionRule.TransformActionRuleService;
import com.drarenor.athena.utils.IdWorker;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.SafeFileUtils;
import com.drarenor.athena.utils.applicationCopy.ApplicationCopyLocal;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;
import org.springframework.data.mongodb.core.mapping.MongoPersistentProperty;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Spring keeps one instance of this class, so the injected services and the two static maps below
 * are shared by every request and thread; export and leadInto meet only through the export log
 * collection and the files under applicationExportPath.
 */
@Service
@Slf4j
public class ApplicationDataManageServiceImpl implements ApplicationDataManageService {

    /**
     * Used for almost every read and write of application documents and for the export log; the
     * SysBranchCollection registry and the Application existence check go through the primary
     * decorator below instead.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    /**
     * Injected lazily, so Spring resolves the ApplicationService bean on first use rather than
     * while building this bean.
     */
    @Lazy
    @Autowired
    private ApplicationService applicationService;

    @Autowired
    private Neo4jActivityService neo4jActivityService;

    @Autowired
    private AdTagService adTagService;

    @Autowired
    private IdWorker idWorker;

    @Autowired
    private DataService dataService;

    @Autowired
    private MechanismGroupService mechanismGroupService;

    @Autowired
    private StatementServiceApiHelper statementServiceApiHelper;

    @Autowired
    private ActivityConfigsService activityConfigsService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private CacServiceApiHelper cacServiceApiHelper;

    @Autowired
    private ApplicationMapper applicationMapper;

    @Autowired
    private PageDesignService pageDesignService;

    @Lazy
    @Autowired
    private PageDesignModelDao pageDesignModelDao;

    @Value("${rest-url.appToken}")
    private String appToken;

    @Autowired
    private MultiBranchService multiBranchService;

    @Autowired
    private MongodbConfig mongodbConfig;

    @Autowired
    private MongoMappingContext mongoMappingContext;

    @Autowired
    private ComponentPublisher componentPublisher;

    /**
     * Used as a raw string prefix: application codes and file names are appended with no separator
     * in between, so a value ending in a separator makes each application its own subdirectory,
     * which is the layout checkExportDirName accepts.
     */
    @Value("${applicationExportPath}")
    private String applicationExportPath;

    @Autowired
    private DmcService dmcService;

    @Autowired
    private BusinessMongoDao businessMongoDao;

    @Autowired
    private PageDesignModelService pageDesignModelService;

    @Autowired
    private DataViewService dataViewService;

    @Autowired
    private EventServcie eventService;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ActionFieldRelationService actionFieldRelationService;

    @Autowired
    private MonitorRuleService monitorRuleService;

    @Autowired
    private TransformActionRuleService transformActionRuleService;

    @Autowired
    private EocServiceApiHelper eocServiceApiHelper;

    @Autowired
    private AssistantSkillService assistantSkillService;

    @Autowired
    private AssistantSceneService assistantSceneService;

    /**
     * Branch value written onto every AdTag copied by handleAdTagData, whatever branch name the
     * caller passes in.
     */
    public static final String DEVELOP="develop";

    /**
     * Maps the new application code joined with an old tag id (for example "shop" + 1001 gives
     * "shop1001") to the tag id chosen for the copy; entries are only ever added, so a later copy
     * to the same code gets the same new id for the same source tag, and the concurrent map keeps
     * parallel copies from corrupting it.
     */
    private static Map<String,Long> TAG_ID_MAP = new ConcurrentHashMap<>();

    /**
     * Maps the new application code joined with an old statement activity code to the code that
     * activity received in handleNeo4jActivityData; handleActivityConfigsData and
     * handleApplicationRelationData read it back so configs and relations follow the same
     * renaming.
     */
    private static Map<String,String> TBB_ID_MAP = new ConcurrentHashMap<>();

    /**
     * 应用数据导出
     * @param param
     */
    @Override
    public void export(ApplicationExportParam param) {
        // The application code is used three ways below: as a directory name under
        // applicationExportPath, as the query value for earlier exports, and as the leadFromApp
        // marker written into every rewritten document.
        String application = param.getApplication();
        // Runs before any file is touched, so a blank code or one such as "../x" or "a/b" that
        // would not land directly inside the export directory throws BusinessException instead of
        // deleting or writing elsewhere.
        checkExportDirName(application);
        // A caller-supplied identifier is kept as given even if an earlier export already used it;
        // only a blank one is replaced by a generated value.
        String identifier = param.getIdentifier();
        //查询该应用已有的导出记录
        List<ApplicationExportLog> applicationExportLogs = mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("application").is(application)), ApplicationExportLog.class);
        // Identifiers of every earlier export of this application, so a generated one differs from
        // all of them.
        List<String> identifiers = applicationExportLogs.stream().map(applicationExportLog -> applicationExportLog.getIdentifier()).collect(Collectors.toList());
        List<String> numIdentifiers = applicationExportLogs.stream().map(applicationExportLog -> applicationExportLog.getNumIdentifier()).collect(Collectors.toList());
        if (StrUtil.isBlank(identifier))
        {
            // Five random characters retried until they are not in the list above.
            identifier = generateIdentifier(identifiers);
        }
        // The numeric identifier is always generated here, never taken from the request; it is
        // passed to getApplicationData together with the text identifier and stored in the log.
        String numIdentifier = generateNumIdentifier(numIdentifiers);
        //需要收集的数据
        String currentBranch = param.getCurrentBranch();
        // Maps the branch name to the database name configured for it; a branch missing from the
        // configuration gives null, which is passed on unchanged.
        String sourceSimpleName = mongodbConfig.getBranchDBNameMap().get(currentBranch);

        // The registry of collections, read once; its entries supply the collection names, primary
        // keys, application keys and entity classes used by both export and import.
        List<SysBranchCollection> sysBranchCollections = mongoPrimaryRepositoryDecorator.find(new Query(), SysBranchCollection.class);
        // Returns, per collection name, this application's documents as JSON strings, plus keyMap,
        // which maps values found in documents to replacement values; keyMap drives replaceValues
        // below and is itself written to keyMap.json.
        ApplicationData applicationData = multiBranchService.getApplicationData(sysBranchCollections, application, sourceSimpleName, identifier, numIdentifier);
        Map<String, List<String>> redundantMap = applicationData.getData();
        Map<Object, Object> keyMap = applicationData.getKeyMap();
        //清理旧数据
        FileUtil.del(applicationExportPath+application);
        for (SysBranchCollection sysBranchCollection : sysBranchCollections) {
            String collectionName = sysBranchCollection.getCollection();
            // The registry entry is looked up by name to get the collection's primary key and the
            // class whose id property is resolved next.
            SysBranchCollection collectionInfo = getCollectionInfo(sysBranchCollections, collectionName);
            String primaryKey = collectionInfo.getPrimaryKey();
            // The documents were read through the collection's class, so their _id is under the
            // class's id property (objectId, id), or absent when the class has none.
            MongoPersistentProperty idProperty = mongoMappingContext.getRequiredPersistentEntity(ClassUtil.loadClass(collectionInfo.getClassPackage())).getIdProperty();

            // A collection with no documents for this application writes no files, so a later
            // import has nothing to load for it.
            List<String> data = redundantMap.get(collectionName);
            if (CollUtil.isEmpty(data))
            {
                continue;
            }
            List<JSONObject> handledData = new ArrayList<>();
            for (String item : data) {
                JSONObject jsonObject = JSON.parseObject(item);
                handledData.add(jsonObject);
                // The document was added to handledData before it is stripped; the change still
                // shows in the list because the list holds the same object.
                removeCommonProperties(jsonObject,primaryKey,idProperty == null ? null : idProperty.getName());
            }
            // The first file keeps the documents stripped but not rewritten; leadInto only reads
            // files ending in "_new.json", so this copy is kept in the zip but never imported.
            FileUtil.writeString(JSON.toJSONString(handledData, SerializerFeature.DisableCircularReferenceDetect),applicationExportPath+application+File.separator+collectionName+".json", StandardCharsets.UTF_8);
            //修改要导出的代码字段
            if ("actionMetadata".equals(collectionName))
            {
                //actionMetadata 为特殊表，要操作额外的key
                for (JSONObject item : handledData) {
                    // actionMetadata documents are not rewritten through keyMap; instead the
                    // primary key, projectCode and dataEventId get the identifier appended, for
                    // example "act01" with identifier "k3x9a" becomes "act01k3x9a", and a missing
                    // field becomes the text "null" followed by the identifier.
                    item.put(primaryKey,item.getString(primaryKey)+identifier);
                    item.put("projectCode",item.getString("projectCode")+identifier);
                    item.put("dataEventId",item.getString("dataEventId")+identifier);
                    item.put("leadFromApp",application);
                }
            }
            else if ("rules".equals(collectionName))
            {
                // rules documents also get the identifier appended to their primary key, but
                // taskCode and domainId change only when they are not blank, so empty references
                // stay empty.
                for (JSONObject item : handledData) {
                    item.put(primaryKey,item.getString(primaryKey)+identifier);

                    String taskCode = item.getString("taskCode");
                    String domainId = item.getString("domainId");
                    if(StrUtil.isNotBlank(taskCode)){
                        item.put("taskCode", taskCode+identifier);
                    }
                    if(StrUtil.isNotBlank(domainId)){
                        item.put("domainId",domainId+identifier);
                    }
                    item.put("leadFromApp",application);
                }
            }
            else {
                for (JSONObject jsonObject : handledData) {
                    // replaceValues edits the object in place and returns it, so reassigning the
                    // loop variable has no effect on handledData; every nested value that keyMap
                    // knows is swapped for its replacement.
                    jsonObject = replaceValues(jsonObject, keyMap, collectionName);
                    jsonObject.put("leadFromApp",application);
                }
            }

            // The rewritten copy is the file leadInto imports, named after the collection so the
            // import can find its registry entry.
            FileUtil.writeString(JSON.toJSONString(handledData, SerializerFeature.DisableCircularReferenceDetect),applicationExportPath+application+File.separator+collectionName+"_new.json", StandardCharsets.UTF_8);

        }
        //导出keyMap

        FileUtil.writeString(JSON.toJSONString(keyMap, SerializerFeature.DisableCircularReferenceDetect),applicationExportPath+application+File.separator+"keyMap.json", StandardCharsets.UTF_8);

        //生成zip文件,并上传到DMC
        File zip = ZipUtil.zip(applicationExportPath + application + File.separator, applicationExportPath + application + ".zip", false);
        // The zip goes to the file service with the service's default expiry; the returned id is
        // the only link from the export log to the file.
        String fileId = dmcService.uploadFile2Dmc(zip, dmcService.getExpireDate());

        // The log code is a fresh UUID without dashes; it is the value a caller passes to leadInto
        // to pick this export.
        ApplicationExportLog applicationExportLog = new ApplicationExportLog().setApplication(application).setCode(IdUtil.fastSimpleUUID()).setIdentifier(identifier).setNumIdentifier(numIdentifier).setZipFileId(fileId);
        // The log is written only after the upload succeeded, so a failed upload leaves no log
        // that points at a missing file.
        mongoMultiVersionsRepositoryDecorator.insert(applicationExportLog);
        //清理zip文件
        FileUtil.del(zip);
    }

    /**
     * 应用数据导入
     * @param applicationImportParam
     */
    @Override
    public void leadInto(ApplicationImportParam applicationImportParam) {
        // The target receives the data; the code picks which earlier export to load.
        String targetApplication = applicationImportParam.getTargetApplication();
        String code = applicationImportParam.getCode();

        // If no export log has this code, the next line fails with a NullPointerException before
        // any file or document is touched.
        ApplicationExportLog applicationExportLog = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code)), ApplicationExportLog.class);
        String sourceApplication = applicationExportLog.getApplication();
        // The source code from the log becomes a directory name, so it is checked the same way as
        // in export.
        checkExportDirName(sourceApplication);
        String zipFileId = applicationExportLog.getZipFileId();
        //从DMC下载并解压文件
        unzipFile(zipFileId,sourceApplication);
        //解析文件，并更新DB
        List<SysBranchCollection> sysBranchCollections = mongoPrimaryRepositoryDecorator.find(new Query(), SysBranchCollection.class);
        // Directory that unzipFile extracts into; it also holds the downloaded zip, which the
        // filter below ignores.
        File director = SafeFileUtils.createFile(applicationExportPath + sourceApplication + File.separator + "import" + File.separator);
        // Only rewritten collection files are loaded; the as-read copies, keyMap.json and the
        // dataGroup file are skipped, and listFiles returns null when the directory is missing or
        // unreadable.
        File[] files = director.listFiles(file -> file.getPath().endsWith("_new.json") && !file.getPath().endsWith("dataGroup_new.json"));
        if (files == null)
        {
            return;
        }
        // Collection names are compared with the structured component names after lowering the
        // first letter, so a component named "Foo" matches a collection file "foo_new.json".
        List<String> allNorm = StructuredComponentConstant.getAll();
        allNorm = allNorm.stream().map(norm -> StrUtil.lowerFirst(norm)).collect(Collectors.toList());
        for (File file : files) {
            // Strips the suffix to recover the collection name, for example "task_new.json" gives
            // "task".
            String collectionName = file.getName().replaceAll("_new.json", "");
            // A file whose name is not in the registry gives null here and the next line throws,
            // stopping the import at that file.
            SysBranchCollection collectionInfo = getCollectionInfo(sysBranchCollections, collectionName);
            String applicationKey = collectionInfo.getApplicationKey();
            String primaryKey = collectionInfo.getPrimaryKey();
            String fileContent = FileUtil.readString(file, StandardCharsets.UTF_8);
            List<JSONObject> jsonObjects = JSON.parseArray(fileContent, JSONObject.class);
            //设置通用字段
            jsonObjects.forEach(jsonObject -> setCommonProperties(jsonObject, applicationKey, targetApplication));
            // Customized config documents take the target code as appId and name, and their
            // adpCode gets the fixed suffix shown appended, so a missing adpCode becomes "null"
            // plus that suffix.
            if ("applicationCustomizedConfig".equals(collectionName))
            {
                jsonObjects.forEach(jsonObject -> {
                    jsonObject.put("appId",targetApplication);
                    jsonObject.put("name",targetApplication);
                    String adpCode = jsonObject.getString("adpCode");
                    jsonObject.put("adpCode",adpCode+"_ecnn");
                });
            }

            // The class serves both steps that follow: documents this same source imported into
            // the target earlier are deleted, then the current set is converted to that class and
            // inserted, so re-running an import replaces rather than duplicates; collections
            // handled before a failure stay replaced.
            Class collectionClazz = null;
            try {
                // The collection's registered class; an unknown class stops the import with a
                // RuntimeException and the remaining files are not processed.
                collectionClazz = Class.forName(collectionInfo.getClassPackage());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            //清理旧数据
            mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("leadFromApp").is(sourceApplication).and(applicationKey).is(targetApplication)), collectionClazz);
            //保存到mongo
            mongoMultiVersionsRepositoryDecorator.insertAll(JSONObject.parseArray(JSON.toJSONString(jsonObjects),collectionClazz));
            //调用组件发布接口
            if(allNorm.contains(collectionName)){
                // Each imported structured component is announced as created, with the component
                // type being the collection name with its first letter raised, for example "foo"
                // becomes "Foo".
                jsonObjects.forEach(jsonObject -> componentPublisher.componentPublish(targetApplication,jsonObject.getString(primaryKey),jsonObject.getString("name"), StrUtil.upperFirst(collectionName),"create"));
            }else if("neo4jActivity".equals(collectionName)){
                // Only data-entry and statement activities are announced; an activity with any
                // other pattern, or none, is imported without a publish call.
                jsonObjects.forEach(jsonObject -> {
                    String pattern = jsonObject.getString("pattern");
                    // DATA_ENTRY maps to the BaseDataEntry type, while both STATEMENT and
                    // MOBI-STATEMENT map to Report.
                    if("DATA_ENTRY".equals(pattern)){
                        componentPublisher.componentPublish(targetApplication,jsonObject.getString(primaryKey),jsonObject.getString("name"),"BaseDataEntry","create");
                    }else if("STATEMENT".equals(pattern) || "MOBI-STATEMENT".equals(pattern)){
                        componentPublisher.componentPublish(targetApplication,jsonObject.getString(primaryKey),jsonObject.getString("name"),"Report","create");
                    }
                });
            }
        }

    }

    @Override
    public void exportActivity(String application, HttpServletResponse response) throws IOException
    {
        /**
         * 输出活动配置
         *
         * 导出http、esp类型活动的活动代码、活动名称、活动配置，
         * 表头依次为”code”、”name”、”config”。
         */
        Criteria ex1 = new Criteria();
        // The query that runs matches this application's activities whose type is exactly "http"
        // or "esp"; any other type, or a different case, is left out.
        Criteria ex2 = Criteria.where("application").is(application);

        Criteria ex3 = new Criteria();
        Criteria ex4 = Criteria.where("type").in("http","esp");

        Criteria es = new Criteria().andOperator(ex2,ex4);

        Query query = new Query().addCriteria(es);
        // One row per activity follows, in the order the repository returns them.
        List<Activity> activityList = mongoMultiVersionsRepositoryDecorator.find(query, Activity.class);
        List<List<Object>> exportData = new ArrayList<>();
        for (Activity activity:activityList) {
            String code = activity.getCode();
            String name = activity.getName();
            Map<String, Object> config = activity.getConfig();
            // Columns match activityHead: code, name, and the config map as JSON text, which is
            // "null" when the activity has no config.
            exportData.add(ListUtil.toList(code,name,JSON.toJSONString(config)));
        }

        // 创建输出流
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("utf-8");
        // 设置以文件的形式打开并设置文件名
        String fileName = URLEncoder.encode("activity", "UTF-8").replaceAll("\\+", "%20");
        // The file name is URL-encoded and spaces are turned from "+" into "%20", because the
        // filename* form with an explicit UTF-8 charset expects percent encoding.
        response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName + ".xlsx");
        // The header lists one column per inner list, so activityHead and the row lists must keep
        // the same order and length.
        EasyExcel.write(response.getOutputStream()).sheet("activity").head(activityHead()).doWrite(exportData);

    }

    @Override
    public void importActivity(String application,InputStream inputStream)
    {

    }

    @Override
    public void importAdTemplate(String application,InputStream inputStream)
    {

    }

    @Override
    public void exportAdTemplate(String application, HttpServletResponse response) throws IOException {
        /**
         * 输出模型驱动报表中Http类型任务的配置，导出报表的代码/id、报表名称、任务ID、任务配置，
         * 表头依次为”code”、”name”、”taskId”、”config”
         */
        Criteria ex2 = Criteria.where("applicationCode").is(application);
        // A single criterion wrapped in andOperator matches the same documents as the criterion
        // alone: every template whose applicationCode equals the application.
        Criteria es = new Criteria().andOperator(ex2);
        Query query = new Query().addCriteria(es);
        List<AdTemplate> adTemplateList = mongoMultiVersionsRepositoryDecorator.find(query, AdTemplate.class);
        List<List<Object>> exportData = new ArrayList<>();
        for (AdTemplate adTemplate:adTemplateList)
        {
            // A template whose task list is null makes this loop throw a NullPointerException and
            // ends the export before the response is written.
            List<Task> tasks = adTemplate.getTasks();
            for (Task task: tasks)
            {
                // Only tasks whose type is exactly "Http" become rows; a template with several
                // Http tasks yields one row per task, each repeating the template id and name.
                if ("Http".equals(task.getType()))
                {
                    String code = adTemplate.getId();
                    String name = adTemplate.getName();
                    // graphData is cleared on the loaded object before it is turned into JSON, so
                    // the config column leaves it out; the object is not saved afterwards.
                    task.setGraphData(null);
                    // Columns match adTemplateHead: template id as code, template name, task id
                    // and the whole task as JSON text.
                    exportData.add(ListUtil.toList(code,name,task.getId(),JSON.toJSONString(task)));
                }
            }
        }
        // 创建输出流
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("utf-8");
        // 设置以文件的形式打开并设置文件名
        String fileName = URLEncoder.encode("adTemplate", "UTF-8").replaceAll("\\+", "%20");
        response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName + ".xlsx");
        // The adTemplate sheet uses the four-column header, so rows with fewer or more cells would
        // shift under the wrong headings.
        EasyExcel.write(response.getOutputStream()).sheet("adTemplate").head(adTemplateHead()).doWrite(exportData);

    }

    /**
     * Each inner list is the header text of one column, one header row each, in the order code,
     * name, config that exportActivity writes its cells.
     */
    public List<List<String>> activityHead() {
        List<List<String>> list = new ArrayList<>();
        List<String> head0 = new ArrayList<>();
        head0.add("code");
        List<String> head1 = new ArrayList<>();
        head1.add("name");
        List<String> head2 = new ArrayList<>();
        head2.add("config");
        list.add(head0);
        list.add(head1);
        list.add(head2);
        return list;
    }

    /**
     * Four single-row columns, in the order code, name, taskId, config used by the rows of
     * exportAdTemplate.
     */
    public List<List<String>> adTemplateHead() {
        List<List<String>> list = new ArrayList<>();
        List<String> head0 = new ArrayList<>();
        head0.add("code");
        List<String> head1 = new ArrayList<>();
        head1.add("name");
        List<String> head2 = new ArrayList<>();
        head2.add("taskId");
        List<String> head3 = new ArrayList<>();
        head3.add("config");
        list.add(head0);
        list.add(head1);
        list.add(head2);
        list.add(head3);
        return list;
    }

    /**
     * Linear scan returning the first entry whose collection name equals the argument, or null
     * when none does; an entry with a null collection name makes equals throw.
     */
    public SysBranchCollection getCollectionInfo(List<SysBranchCollection> sysBranchCollections, String collection)
    {
        for (SysBranchCollection sysBranchCollection : sysBranchCollections) {
            if (sysBranchCollection.getCollection().equals(collection))
            {
                return sysBranchCollection;
            }
        }
        return null;
    }

    /**
     * Walks a parsed document in place and swaps every String, Long or Integer value, at any depth
     * and inside arrays, for keyMap's entry under its text form; for example a Long 123 with
     * keyMap "123" to "456" becomes "456".
     */
    private JSONObject replaceValues(JSONObject jsonObject, Map<Object, Object> keyMap,String collectionName) {
        Set<String> keys = jsonObject.keySet();
        // Some keys are left as they are: "dataSources" in every collection, "pages",
        // "dataProcessors" and "dataFilters" in pageView, "pages" in activityConfigs and
        // "graphData" in flowGraph; whole subtrees under these keys keep their original values.
        for (String key : keys) {
            // 忽略 pageView 的特殊字段
            if (("pageView".equals(collectionName) && ("pages".equals(key) || "dataProcessors".equals(key) || "dataFilters".equals(key))) ||
                    // 忽略 dataSources
                    "dataSources".equals(key) || // 忽略特殊字段
                    ("activityConfigs".equals(collectionName) && ("pages".equals(key) || "dataSources".equals(key))) ||
                    ("flowGraph".equals(collectionName) && "graphData".equals(key))) {
                continue;
            }
            Object value = jsonObject.get(key);
            // Nested objects are handled by the same rules, including the collection-based skip
            // list, since collectionName is passed down.
            if (value instanceof JSONObject) {
                replaceValues((JSONObject) value, keyMap,collectionName);
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.size(); i++) {
                    // Array elements that are objects are walked; arrays nested directly in
                    // arrays, booleans and decimals are left untouched.
                    Object element = array.get(i);
                    if (element instanceof JSONObject) {
                        replaceValues((JSONObject) element, keyMap,collectionName);
                    } else if (element instanceof String || element instanceof Long || element instanceof Integer) {
                        // Lookups always use the text form, so keyMap entries keyed by non-String
                        // objects never match.
                        Object newValue = keyMap.get(String.valueOf(element));
                        if (newValue != null) {
                            // Setting an element by index keeps the array's length, so the loop
                            // over it keeps its indices.
                            array.set(i, newValue);
                        }
                    }
                }
            } else if (value instanceof String || value instanceof Long || value instanceof Integer) {
                // Replacing the value of a key that is already there does not change the key set,
                // so the loop over keySet keeps going.
                Object newValue = keyMap.get(String.valueOf(value));
                if (newValue != null) {
                    jsonObject.put(key, newValue);
                }
            }
        }
        // The same object that was passed in, now edited.
        return jsonObject;
    }

    /**
     * 从DMC下载并解压文件
     *
     * @param zipFileId           压缩文件id
     * @param sourceApplication 源应用
     */
    private void unzipFile(String zipFileId,String sourceApplication) {
        // Checked again here because the source code names the folder the file is written to.
        checkExportDirName(sourceApplication);
        InputStream inputStream = dmcService.download(zipFileId);
        // A random file name so the zip does not overwrite a file of the same name left by an
        // earlier download into this folder.
        String downloadZipName = IdUtil.fastSimpleUUID() + ".zip";

        FileUtil.writeFromStream(inputStream, applicationExportPath + sourceApplication + File.separator + "import" + File.separator + downloadZipName);

        // Extracts next to the zip into the same import folder, overwriting files of the same
        // name; the zip itself stays there but does not end in "_new.json".
        ZipUtil.unzip(applicationExportPath + sourceApplication + File.separator + "import" + File.separator + downloadZipName
                , applicationExportPath + sourceApplication + File.separator + "import" + File.separator);
    }

    /**
     * 校验应用目录位于导出目录下一级
     *
     * @param application 应用
     */
    private void checkExportDirName(String application) {
        // Appending "_" makes the prefix end in a file name whose parent is the export directory.
        // With prefix "/data/export/": base is "/data/export"; "demo" gives "/data/export/demo",
        // parent equals base, accepted; "../etc" gives parent "/data", "a/b" gives parent
        // "/data/export/a", and "." normalizes to "/data/export" with parent "/data", all
        // rejected.
        Path base = Paths.get(applicationExportPath + "_").toAbsolutePath().normalize().getParent();
        Path target = Paths.get(applicationExportPath + application).toAbsolutePath().normalize();
        // Blank codes are rejected too, since a blank name would point at the export directory
        // itself.
        if (StrUtil.isBlank(application) || base == null || !base.equals(target.getParent())) {
            throw new BusinessException("Invalid application code: " + application);
        }
    }

    /**
     * 生成不重复的identifier
     *
     * @param collect
     * @return
     */
    public String generateIdentifier(List<String> collect) {
        // Draws five random characters and retries until the value is not among the given
        // identifiers; with an empty list the first draw is used.
        String str = RandomUtil.randomString(5);
        while (collect.contains(str)) {
            // 当生成的字符串已经存在于列表中时，重新生成
            str = RandomUtil.randomString(5);
        }
        // 如果生成的字符串不在列表中，则跳出循环
        return str;
    }

    public String generateNumIdentifier(List<String> collect) {
        // Same scheme with five random digits; leading zeros are kept because the value stays a
        // string, for example "00421".
        String str = RandomUtil.randomNumbers(5);
        while (collect.contains(str)) {
            // 当生成的字符串已经存在于列表中时，重新生成
            str = RandomUtil.randomNumbers(5);
        }
        // 如果生成的字符串不在列表中，则跳出循环
        return str;
    }

    /**
     * 删除主键_id、创建/更新人员、时间
     *
     * @param entity
     * @param primaryKey
     * @param idProperty the property of the collection's class that holds _id, or null
     */
    public void removeCommonProperties(JSONObject entity, String primaryKey, String idProperty) {
        // _id is kept when it is the collection's primary key so the import can restore it;
        // otherwise it is dropped and the import creates new ids. Documents read through their
        // class carry it under the class's id property.
        if (!"_id".equals(primaryKey))
        {
            // With primary key "code" and id property "objectId", both "_id" and "objectId" are
            // dropped so the import creates new ids; with primary key "_id" both stay. A null id
            // property removes nothing for that key.
            entity.remove("_id");
            entity.remove(idProperty);
        }
        // Audit fields are removed so the import stamps its own user and time.
        entity.remove("createBy");
        entity.remove("createDate");
        entity.remove("editBy");
        entity.remove("editDate");
    }

    /**
     * 设置通用字段
     *
     * @param entity
     * @param applicationKey
     * @param targetApplication
     */
    public void setCommonProperties(JSONObject entity, String applicationKey, String targetApplication) {
        //设置应用字段信息
        entity.put(applicationKey, targetApplication);
        //存在groupCode时同步改为目标应用
        if (entity.containsKey("groupCode"))
        {
            // groupCode is replaced only when the key is present, even if its value was null;
            // documents without it do not gain one.
            entity.put("groupCode", targetApplication);
        }
        //_id 特殊处理
        if (entity.containsKey("_id"))
        {
            // The exported id is text in JSON, so it is turned back into an ObjectId for Mongo; a
            // value that is not a valid ObjectId string throws IllegalArgumentException.
            entity.put("_id", new ObjectId(entity.getString("_id")));
        }
        // Needs a current user; both create and edit fields get the same name.
        entity.put("createBy", UserHelper.getCurrentUser().getName());
        entity.put("createDate", new Date());
        entity.put("editBy", UserHelper.getCurrentUser().getName());
        // Each date is a separate Date, so create and edit times can differ by a few milliseconds.
        entity.put("editDate", new Date());
    }

    /**
     * 复制应用数据：将源应用的数据复制到新应用，
     * 主控智能应用复制技能与场景，其他应用复制业务建模等数据
     * @param applicationCopyDto
     * @throws NoSuchAlgorithmException
     */
    @Override
    @Transactional
    @OperationRecordCommit
    public void copyApplication(ApplicationCopyDto applicationCopyDto) throws NoSuchAlgorithmException {
        // targetAppCode holds the code of the application being copied from; it becomes
        // sourceAppCode in the mapping DTO, while application.getCode() is the new code.
        String targetAppCode = applicationCopyDto.getTargetApplication();
        Application application = applicationCopyDto.getApplication();
        // The current IAM token is looked up once and used for tenant, user and team lookups and
        // stored in the DTO for the copy services.
        String token = UserHelper.getCurrentIamToken();
        JSONObject jsonObject = tenantService.getTenantInfoByToken(token);
        String tenantId = jsonObject.getString("tenantId");
        // The new application always takes the tenant of the current token, whatever tenant the
        // request carried.
        application.setTenantId(tenantId);
        String userName = jsonObject.getString("name");
        String userId = jsonObject.getString("id");
        // Employee id for the user, resolved through the EOC helper and passed on in the DTO.
        String empId = eocServiceApiHelper.hasUser(userId);
        // Stays empty when the current tenant is not among the user's tenants.
        String teamId = "";
        List<JSONObject> jsonObjects = tenantService.queryUserTenants(token);
        for (JSONObject tenantInfo : jsonObjects)
        {
            if (tenantId.equals(tenantInfo.getString("id")))
            {
                teamId = tenantInfo.getString("teamId");
                break;
            }
        }

        //传入app_code
        String prefix = application.getCode().toLowerCase().replaceAll("-","_")+"_";
        //源应用的前缀
        String sourcePrefix = targetAppCode+"_";

        // Example: new code "My-App" gives prefix "my_app_", and source "demo" gives sourcePrefix
        // "demo_". The existing-code check runs before any write, so a taken code stops the copy
        // with no data created.
        Application existApp = mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(application.getCode()), Application.class);
        if (existApp!=null)
        {
            throw new BusinessException("The application code already exists. Please modify it before saving！");
        }

        // The mapping starts empty and is filled by the copy steps; every step receives this same
        // DTO and sees what earlier steps put in it.
        ApplicationCopyMappingDto applicationCopyMappingDto = new ApplicationCopyMappingDto();
        applicationCopyMappingDto.setSourceAppCode(targetAppCode).setTargetAppCode(application.getCode()).setPrefix(prefix).
                setUserName(userName).setUserId(userId).setEmpId(empId).setApplication(application).setToken(token).setTeamId(teamId).setSourcePrefix(sourcePrefix).setTenantId(tenantId).setMapping(new HashMap<>());

        //如果应用类型是主控智能应用/智能助理应用
        if(Constant.APP_TYPE_ATHENA_ASSISTANT.equals(application.getAppType())){
            // Assistant-type applications copy skills and scenes; every other type copies the
            // business modelling data.
            asaDataCopy(applicationCopyMappingDto);
        }else{
            tttDataCopy(applicationCopyMappingDto);
        }
    }

    //TTT 技术平台
    private void tttDataCopy(ApplicationCopyMappingDto applicationCopyMappingDto) {
        //1.复制应用
        applicationService.copyApplication(applicationCopyMappingDto);
        // The application itself is copied first, and only then is the code mapping filled, so the
        // copy services below see it.
        String sourceAppCode = applicationCopyMappingDto.getSourceAppCode();
        String targetAppCode = applicationCopyMappingDto.getTargetAppCode();
        applicationCopyMappingDto.getMapping().put(sourceAppCode,targetAppCode);
        applicationCopyMappingDto.getMapping().put(sourceAppCode.replaceAll("-","_"),targetAppCode.replaceAll("-","_"));
        // Three forms of the source code are mapped: as is, with dashes turned into underscores,
        // and a dotted form; "\\\\." yields the text "\." so, for "demo-app" to "new-app", the key
        // "demo\.app" is a regex matching "demo.app" and the value writes "new.app".
        applicationCopyMappingDto.getMapping().put(sourceAppCode.replaceAll("-","\\\\."),targetAppCode.replaceAll("-","\\\\."));
        //处理目的租户和源租户不一致的情况
        if(null!=applicationCopyMappingDto.getSourceTenantId() && !applicationCopyMappingDto.getSourceTenantId().equals(applicationCopyMappingDto.getTenantId())){
            applicationCopyMappingDto.getMapping().put(applicationCopyMappingDto.getSourceTenantId(),applicationCopyMappingDto.getTenantId());
        }

        //2.收集页面设计模型、流程的code映射
        pageDesignModelService.queryPageDesignModelMappingByApplication(applicationCopyMappingDto);
        // The mapping-collection calls run before handleBusinessData, which rewrites each
        // directory model with the DTO's mapping, so whatever these calls add is in place by then;
        // the actionFieldRelation, monitorRule and transformActionRule copies follow last.
        processService.queryProcessMappingByApplication(applicationCopyMappingDto);
        //2.1收集事件的code映射
        eventService.queryEventMappingByApplication(applicationCopyMappingDto);

        //3.复制业务建模数据
        handleBusinessData(applicationCopyMappingDto);

        //应用数据字段关联关系 ActionFieldRelation
        actionFieldRelationService.copyActionFieldRelation(applicationCopyMappingDto);

        //应用监控规则表 MonitorRule
        monitorRuleService.copyMonitorRule(applicationCopyMappingDto);

        //应用转译强阻拦规则 TransformActionRule
        transformActionRuleService.copyTransformActionRule(applicationCopyMappingDto);

    }

    //主控智能应用
    private void asaDataCopy(ApplicationCopyMappingDto applicationCopyMappingDto) {
        //1. 复制应用
        applicationService.copyApplication(applicationCopyMappingDto);
        // Same opening as tttDataCopy: copy the application, then fill the code and tenant mapping
        // before skills and scenes are copied.
        String sourceAppCode = applicationCopyMappingDto.getSourceAppCode();
        String targetAppCode = applicationCopyMappingDto.getTargetAppCode();
        applicationCopyMappingDto.getMapping().put(sourceAppCode,targetAppCode);
        applicationCopyMappingDto.getMapping().put(sourceAppCode.replaceAll("-","_"),targetAppCode.replaceAll("-","_"));
        // The dotted form is built exactly as in tttDataCopy so skills and scenes see the same
        // mapping keys.
        applicationCopyMappingDto.getMapping().put(sourceAppCode.replaceAll("-","\\\\."),targetAppCode.replaceAll("-","\\\\."));
        //处理目的租户和源租户不一致的情况
        if(null!=applicationCopyMappingDto.getSourceTenantId() && !applicationCopyMappingDto.getSourceTenantId().equals(applicationCopyMappingDto.getTenantId())){
            // Tenant mapping added only when the source tenant is known and differs from the
            // current tenant.
            applicationCopyMappingDto.getMapping().put(applicationCopyMappingDto.getSourceTenantId(),applicationCopyMappingDto.getTenantId());
        }
        //2. Skill
        assistantSkillService.copySkillsByApplication(applicationCopyMappingDto);
        //3. scene
        assistantSceneService.copyScenesByApplication(applicationCopyMappingDto);
    }

    private void dtdDataCopy(String targetAppCode, Application application, String tenantId, String prefix, String sourcePrefix, String token) throws NoSuchAlgorithmException {
    }

    //处理复制的业务建模数据
    private void handleBusinessData(ApplicationCopyMappingDto applicationCopyMappingDto) {
        // Directory models of the source application; with none, nothing is copied and no error is
        // raised.
        List<BusinessDirModel> businessDirModelList = businessMongoDao.find(applicationCopyMappingDto.getSourceAppCode(),null);
        if(CollectionUtils.isNotEmpty(businessDirModelList)){
            for (BusinessDirModel businessDirModel:businessDirModelList) {
                String modelId = businessDirModel.getModelId();
                String serviceCode = businessDirModel.getServiceCode();
                // A model lacking modelId or serviceCode skips the five copy services below but
                // its directory row is still copied.
                if(StringUtils.isEmpty(modelId) || StringUtils.isEmpty(serviceCode)){
                    //缺少modelId或serviceCode时只复制目录数据
                }
                else{
                    // The shared DTO carries the current model's codes into each copy service;
                    // they are overwritten for every model, so the services must be called before
                    // the loop moves on.
                    applicationCopyMappingDto.setModelCode(modelId).setServiceCode(serviceCode).setBusinessCode(businessDirModel.getBusinessCode());
                    //调用复制 pagedesignModel
                    pageDesignModelService.copyPageDesignModel(applicationCopyMappingDto);
                    //DataView复制
                    dataViewService.copyDataView(applicationCopyMappingDto);
                    //Process复制
                    processService.copyProcess(applicationCopyMappingDto);
                    //复制页面设计表
                    pageDesignService.copyPageDesign(applicationCopyMappingDto);
                    //2.1复制事件总线
                    eventService.copyEvent(applicationCopyMappingDto);
                }
                //插入BusinessDirModel表
                businessDirModel.setObjectId(null);
                // The object id is cleared so insert creates a new document, and audit fields are
                // cleared.
                businessDirModel.setCreateDate(null);
                businessDirModel.setCreateBy(null);
                businessDirModel.setEditDate(null);
                businessDirModel.setEditBy(null);

                // The model is turned into JSON text with the DTO's Gson so every mapping entry
                // can be applied to the whole text at once.
                String value = applicationCopyMappingDto.getGson().toJson(businessDirModel);
                for (Map.Entry<String,String> entry:applicationCopyMappingDto.getMapping().entrySet())
                {
                    // Each key is a regular expression applied anywhere in the text, including
                    // inside longer words; for example mapping "demo" to "shop" turns "demo_order"
                    // into "shop_order".
                    value = value.replaceAll(entry.getKey(),entry.getValue());
                }
                businessDirModel = applicationCopyMappingDto.getGson().fromJson(value,BusinessDirModel.class);
                // The rewritten text is read back into a new object and inserted as a new row.
                businessMongoDao.insert(businessDirModel);
            }
        }
    }
    /**
     * Clears the id, rewrites every parameter description and manifest entry with the new prefix,
     * then adds the application; any failure, including the one raised inside, is rethrown as
     * BusinessException carrying the prefix and cause.
     */
    private void handleApplicationData(Application application, String prefix, String sourcePrefix) {
        try {
            application.setObjectId(null);
            // Each paramApi entry must have a non-null description list, otherwise forEach throws
            // and the copy fails through the catch below.
            List<ParamApi> paramApi = application.getParamApi();
            List<FieldDescriptionDto> manifest = application.getManifest();
            if(paramApi!=null){
                paramApi.forEach(pa -> {
                    List<FieldDescriptionDto> paramDescription = pa.getParamDescription();
                    paramDescription.forEach(pd -> {
                        handleFieldDescription(pd,prefix,sourcePrefix);
                    });
                });
            }
            if(manifest!=null){
                manifest.forEach(mf -> {
                    handleFieldDescription(mf,prefix,sourcePrefix);
                });
            }
            Integer re = applicationService.addApplication(application);
            // addApplication returning 1 is treated as the application already existing.
            if(re==1){
                throw new BusinessException("The IAM app already exists. Please modify the app code and try again！");
            }
            log.info(prefix+"application表数据复制结束……");
        }catch (Exception e)
        {
            throw new BusinessException(prefix+"Application table data replication failed! Error reporting information:"+e.toString(), e);
        }

    }

    /**
     * Rewrites the three fields that hold codes: the key itself, each code in the visible scope,
     * and each code inside the visible map's comma-separated values.
     */
    private void handleFieldDescription(FieldDescriptionDto fieldDescriptionDto, String prefix, String sourcePrefix){
        //修改key的值
        fieldDescriptionDto.setKey(handleNewCode(fieldDescriptionDto.getKey(),prefix,sourcePrefix));
        //修改paramVisbleScope
        List<String> paramVisbleScope = fieldDescriptionDto.getParamVisbleScope();
        fieldDescriptionDto.setParamVisbleScope(handleParamVisbleScopeData(paramVisbleScope,prefix,sourcePrefix));
        //检查paramVisble的值是否存在并替换
        Map<String, String> paramVisble = fieldDescriptionDto.getParamVisble();
        fieldDescriptionDto.setParamVisble(handleParamVisbleData(paramVisble,prefix,sourcePrefix));
    }
    /**
     * Always returns a new list, empty when the input is null or empty, so callers never get null
     * back.
     */
    private List<String> handleParamVisbleScopeData(List<String> paramVisbleScope, String prefix, String sourcePrefix){
        List<String> newParamVisbleScope = new ArrayList<>();
        if(!org.springframework.util.CollectionUtils.isEmpty(paramVisbleScope))
        {
            paramVisbleScope.forEach(pvs -> {
                newParamVisbleScope.add(handleNewCode(pvs, prefix, sourcePrefix));
            });
        }
        return newParamVisbleScope;
    }

    /**
     * Always returns a new map, empty for null input; each value is a comma-separated list of
     * codes rewritten one by one.
     */
    private Map<String, String> handleParamVisbleData(Map<String, String> paramVisble, String prefix, String sourcePrefix){
        Map<String, String> newParamVisible = new HashMap<>();
        if(paramVisble!=null){
            for (Map.Entry<String, String> entry : paramVisble.entrySet()) {
                String value = entry.getValue();
                List<String> newValue = new ArrayList<>();
                if(!StringUtils.isEmpty(value)){
                    // With sourcePrefix "demo_" and prefix "shop_", "demo_a,demo_b" becomes
                    // "shop_a,shop_b"; an empty value stays "".
                    String[] vaList = value.split(",");
                    for (String s : vaList) {
                        newValue.add(handleNewCode(s, prefix, sourcePrefix));
                    }
                }
                newParamVisible.put(entry.getKey(),String.join(",",newValue));
            }
        }
        return newParamVisible;
    }


    /**
     * 复制应用参数表数据，已存在的参数跳过复制
     *
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleApplicationParamData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Parameters of the source application; the catch wraps any failure in
            // BusinessException with the prefix so one collection's failure stops the copy.
            List<ApplicationParam> appParamList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByAppCode(targetAppCode), ApplicationParam.class);
            if(appParamList!=null){
                for (ApplicationParam ap : appParamList) {
                    //检查是否有重复数据，有就过滤掉
                    List<ApplicationParam> existData = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByAppCodeAndParamCode(appCode, handleNewCode(ap.getParamCode(), prefix, sourcePrefix)), ApplicationParam.class);
                    // A parameter whose rewritten code already exists in the new application is
                    // skipped, so re-running the copy adds only the missing ones.
                    if(!org.springframework.util.CollectionUtils.isEmpty(existData)){
                        log.info(prefix+"applicationParam:"+handleNewCode(ap.getParamCode(), prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                        continue;
                    }
                    //不存在，开始处理并复制数据
                    ApplicationParam newAppParam = new ApplicationParam();
                    // Copies every property except object id and creation fields, so save creates
                    // a new document; the value list is rebuilt below.
                    BeanUtils.copyProperties(ap, newAppParam,new String[] {"objectId","createBy","createDate"});
                    newAppParam.setAppCode(appCode);
                    newAppParam.setParamCode(handleNewCode(ap.getParamCode(), prefix, sourcePrefix));
                    List<ApplicationParamConfigDto> value = ap.getValue();
                    List<ApplicationParamConfigDto> newValue = new ArrayList<>();
                    // The config entries are edited in place on the source object and then added
                    // to the new list; an entry with a null code throws here.
                    value.forEach(v -> {
                        ApplicationParamConfigDto apcd = new ApplicationParamConfigDto();
                        // The "key" entry must hold a String, "paramVisble" a Map of strings and
                        // "paramVisbleScope" a List of strings; other types fail the casts below.
                        if(v.getCode().equals("key")){
                            v.setValue(handleNewCode((String)v.getValue(), prefix, sourcePrefix));
                        }
                        if(v.getCode().equals("paramVisble") && !ObjectUtils.isEmpty(v.getValue())){
                            // Same comma-separated rewriting as handleParamVisbleData.
                            Map<String, String> v1 = (Map<String, String>)v.getValue();
                            Map<String, String> newV1 = new HashMap<>();
                            for (Map.Entry<String, String> entry : v1.entrySet()) {
                                String v11 = entry.getValue();
                                List<String> newV11 = new ArrayList<>();
                                if(!StringUtils.isEmpty(v11)){
                                    String[] v11List = v11.split(",");
                                    for (String s : v11List) {
                                        newV11.add(handleNewCode(s, prefix, sourcePrefix));
                                    }
                                }
                                newV1.put(entry.getKey(),String.join(",",newV11));
                            }
                            v.setValue(newV1);
                        }
                        if(v.getCode().equals("paramVisbleScope") &&  !ObjectUtils.isEmpty(v.getValue())){
                            List<String> v1 = (List<String>)v.getValue();
                            List<String> newV1 = new ArrayList<>();
                            v1.forEach(t -> {
                                newV1.add(handleNewCode(t, prefix, sourcePrefix));
                            });
                            v.setValue(newV1);
                        }
                        // Entries with other codes are carried over unchanged.
                        newValue.add(v);
                    });
                    newAppParam.setValue(newValue);
                    mongoMultiVersionsRepositoryDecorator.save(newAppParam);
                    // Queues a create record for the operation log with the saved parameter as
                    // JSON.
                    RecordCommitLocal.add(new OperationRecordWrapper(newAppParam.getAppCode(),"applicationParam", JSON.parseObject(JSON.toJSONString(newAppParam)),"create"));

                }
                log.info(prefix+"applicationParam表数据复制结束……");
            }
        }catch (Exception e)
        {
            throw new BusinessException(prefix+"Data replication of the applicationParam table failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 复制应用关系表数据
     * 报表与模型驱动活动的code取复制时记录的新code，其他的按前缀生成新code
     * @param targetAppCode
     * @param application
     * @param prefix
     * @param sourcePrefix
     */
    private void handleApplicationRelationData(String targetAppCode, Application application, String prefix, String sourcePrefix, Map<String, String> ModelDrivenActivityCodeMap) {
        try {
            // The new code for each relation is picked in order: the statement code map, then the
            // model-driven map, then the prefix rule.
            List<ApplicationRelation> applicationRelations = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByAppCode(targetAppCode), ApplicationRelation.class);
            // Keys are the new application code joined with the old statement activity code,
            // written by handleNeo4jActivityData, so statement relations follow the codes given to
            // their activities there.
            Set<String> reportId = TBB_ID_MAP.keySet();
            Set<String> modelDrivenId = ModelDrivenActivityCodeMap.keySet();
            for(ApplicationRelation ar:applicationRelations){
                List<ApplicationRelation> existData = new ArrayList<>();
                String newCode = "";
                // The lookup key is the new application code plus the relation's old code,
                // matching the way TBB_ID_MAP is filled.
                if(reportId.contains(application.getCode()+ar.getCode())){
                    existData = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByAppCodeAndCode(application.getCode(),TBB_ID_MAP.get(application.getCode()+ar.getCode())), ApplicationRelation.class);
                    newCode = TBB_ID_MAP.get(application.getCode()+ar.getCode());
                }else if(modelDrivenId.contains(ar.getCode())){
                    // The model-driven map is keyed by the old activity code and holds the new
                    // one.
                    existData = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByAppCodeAndCode(application.getCode(),ModelDrivenActivityCodeMap.get(ar.getCode())), ApplicationRelation.class);
                    newCode = ModelDrivenActivityCodeMap.get(ar.getCode());
                }
                else{
                    // All other relations get the prefix rule of handleNewCode.
                    existData = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByAppCodeAndCode(application.getCode(),handleNewCode(ar.getCode(), prefix, sourcePrefix)), ApplicationRelation.class);
                    newCode = handleNewCode(ar.getCode(), prefix, sourcePrefix);
                }
                //检查是否有重复数据，有就过滤掉
                if(!org.springframework.util.CollectionUtils.isEmpty(existData)){
                    log.info(prefix+"applicationRelation:"+newCode +" 数据已存在，跳过复制！");
                    continue;
                }
                //不存在，开始处理并复制数据
                ar.setObjectId(null);
                // The relation is moved to the new application code and name before saving.
                ar.setAppCode(application.getCode());
                ar.setCode(newCode);
                ar.setAppName(application.getName());
                // Saved after clearing the object id, so a new document is created.
                mongoMultiVersionsRepositoryDecorator.save(ar);
                RecordCommitLocal.add(new OperationRecordWrapper(ar.getAppCode(),"applicationRelation",JSON.parseObject(JSON.toJSONString(ar)),"create"));
            }
            log.info(prefix+"applicationRelation表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"Data replication of the applicationRelationship table failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 复制变量定义表数据，已存在的跳过复制
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleVariableDefinitionData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // The duplicate check below looks the rewritten code up by code alone.
            List<VariableDefinition> variableDefinitions = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), VariableDefinition.class);
            for (VariableDefinition vd : variableDefinitions) {
                //检查是否有重复数据，有就过滤掉
                VariableDefinition existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(handleNewCode(vd.getCode(), prefix, sourcePrefix)), VariableDefinition.class);
                // An existing definition with the rewritten code is left as is and this one is
                // skipped.
                if (existData != null) {
                    log.info(prefix + "variableDefinition:" + handleNewCode(vd.getCode(), prefix, sourcePrefix) + " 数据已存在，跳过复制！");
                    continue;
                }
                //不存在，开始处理并复制数据
                vd.setObjectId(null);
                vd.setCode(handleNewCode(vd.getCode(), prefix, sourcePrefix));
                // Both visible settings are rebuilt; null inputs become an empty map or list.
                vd.setParamVisble(handleParamVisbleData(vd.getParamVisble(),prefix, sourcePrefix));
                vd.setParamVisbleScope(handleParamVisbleScopeData(vd.getParamVisbleScope(),prefix, sourcePrefix));
                vd.setApplication(appCode);
                // Optional code fields go through addPrefixToField, so empty values are stored as
                // null.
                vd.setExtendData(addPrefixToField(vd.getExtendData(), prefix, sourcePrefix));
                vd.setMechanismCode(addPrefixToField(vd.getMechanismCode(), prefix, sourcePrefix));
                if(!org.springframework.util.CollectionUtils.isEmpty(vd.getFieldOpenWindowMap())){
                    List<Object> fieldOpenWindowMapList = vd.getFieldOpenWindowMap();
                    // Each entry must be a Map of strings; only the openWindowKey entry is
                    // rewritten, and setValue writes back into that map.
                    fieldOpenWindowMapList.forEach(fom -> {
                        Map<String,String> foMap = (Map<String,String>)fom;
                        for(Map.Entry<String,String> entry : foMap.entrySet()){
                            if(entry.getKey().equals("openWindowKey")){
                                entry.setValue(handleNewCode(entry.getValue(), prefix, sourcePrefix));
                            }
                        }
                    });
                }
                mongoMultiVersionsRepositoryDecorator.save(vd);
                RecordCommitLocal.add(new OperationRecordWrapper(vd.getApplication(),"variableDefinition",JSON.parseObject(JSON.toJSONString(vd)),"create"));
            }
            log.info(prefix + "variableDefinition表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"VariableDefinition table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 复制应用数据字段关联关系
     *
     * startActionId加上前缀，endActionId在源应用中存在时才加前缀
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleActionFieldRelationData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Relations are rewritten first and only then checked for duplicates, because the
            // check uses the new application and new action ids.
            List<ActionFieldRelation> actionFieldRelations = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), ActionFieldRelation.class);
            for(ActionFieldRelation afr : actionFieldRelations)
            {
                afr.setObjectId(null);
                // The start action is always renamed.
                afr.setStartActionId(handleNewCode(afr.getStartActionId(), prefix, sourcePrefix));
                afr.setApplication(appCode);
                //endActionId在源应用中存在时才替换
                if(isActionExistInApp(afr.getEndActionId(),targetAppCode)){
                    // The end action is renamed only when it belongs to the source application, so
                    // links to actions of other applications keep their id.
                    afr.setEndActionId(handleNewCode(afr.getEndActionId(), prefix, sourcePrefix));
                }
                //检查是否有重复数据，有就过滤掉
                ActionFieldRelation afr2 = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByApplicationAndStartActionIdAndEndActionId(afr.getApplication(),afr.getStartActionId(), afr.getEndActionId()), ActionFieldRelation.class);
                // Relations already present with the same new application, start and end are
                // skipped.
                if (afr2 != null) {
                    log.info(prefix + "actionFieldRelation(startActionId:" + afr.getStartActionId() + "、endActionId:" + afr.getEndActionId() + ")数据已存在，跳过复制！");
                    continue;
                }
                mongoMultiVersionsRepositoryDecorator.save(afr);
                RecordCommitLocal.add(new OperationRecordWrapper(afr.getApplication(),"actionFieldRelation",JSON.parseObject(JSON.toJSONString(afr)),"create"));
            }
            log.info(prefix + "actionFieldRelation表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"Copying data from the actionFieldRelation table failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 复制应用的actionMetaData表数据，并记录新旧actionId的映射
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleActionMetaData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Each action's old id is kept so the copy mapping can link it to the new one.
            List<ActionMetaData> actionMetaDataList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), ActionMetaData.class);
            for(ActionMetaData amd : actionMetaDataList)
            {
                // Read before actionId is overwritten below.
                String sourceId = amd.getActionId();
                //检查是否有重复数据，有就过滤掉
                ActionMetaData existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByActionId(handleNewCode(sourceId, prefix, sourcePrefix)), ActionMetaData.class);
                if(existData!=null){
                    log.info(prefix + "actionMetaData:" + handleNewCode(sourceId, prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                //不存在，开始处理并复制数据
                amd.setObjectId(null);
                // The remaining code fields use addPrefixToField, so blank ones become null while
                // set ones get the new prefix.
                amd.setId(addPrefixToField(amd.getId(), prefix, sourcePrefix));
                // The new actionId follows the prefix rule; a blank one is kept as it was.
                String id = handleNewCode(sourceId, prefix, sourcePrefix);
                amd.setActionId(id);
                amd.setApplication(appCode);
                amd.setDataEventId(addPrefixToField(amd.getDataEventId(), prefix, sourcePrefix));
                //变量名称加上prefix
                amd.setVariableName(addPrefixToField(amd.getVariableName(), prefix, sourcePrefix));
                amd.setCode(addPrefixToField(amd.getCode(), prefix, sourcePrefix));
                amd.setProcessId(addPrefixToField(amd.getProcessId(), prefix, sourcePrefix));
                amd.setTaskId(addPrefixToField(amd.getTaskId(), prefix, sourcePrefix));
                amd.setServiceComposerId(addPrefixToField(amd.getServiceComposerId(), prefix, sourcePrefix));
                amd.setRuleId(addPrefixToField(amd.getRuleId(), prefix, sourcePrefix));
                amd.setProjectCode(addPrefixToField(amd.getProjectCode(), prefix, sourcePrefix));
                mongoMultiVersionsRepositoryDecorator.save(amd);
                // Records old and new actionId only while a copy context is active in
                // ApplicationCopyLocal.
                addCopyMapping("actionMetadata",sourceId,id,appCode);
                RecordCommitLocal.add(new OperationRecordWrapper(amd.getApplication(),"actionMetadata",JSON.parseObject(JSON.toJSONString(amd)),"create"));
            }
            log.info(prefix + "actionMetaData表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"actionMetaData table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 复制应用的neo4j活动数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     * @param appCodeMd5
     * @param reportCopyIdMap 报表新旧id映射
     * @param ModelDrivenActivityCodeMap 模型驱动活动新旧code映射
     */
    private void handleNeo4jActivityData(String targetAppCode, String appCode, String prefix, String sourcePrefix,String appCodeMd5,JSONArray reportCopyIdMap, Map<String, String> ModelDrivenActivityCodeMap) {
        try {
            // Turns the report service's list of {oldId, id} pairs into a lookup from old code to
            // new code; a pair missing either key adds an empty string there.
            Map<String,String> oldIdAndId = new HashMap<>();
            reportCopyIdMap.forEach(re ->{
                // Each element is turned into a Map through a JSON round trip, whatever its
                // original type.
                Map<String,String> oai = JSON.parseObject(JSON.toJSONString(re),Map.class);
                String oldId = "";
                String id = "";
                for (Map.Entry<String,String> entry:oai.entrySet()) {
                    if(entry.getKey().equals("oldId")){
                        oldId = entry.getValue();
                    }
                    if(entry.getKey().equals("id")){
                        id = entry.getValue();
                    }
                }
                // A repeated oldId keeps the last id seen.
                oldIdAndId.put(oldId,id);
            });
            //查询源应用的活动数据
            List<Neo4jActivity> neo4jAcList = neo4jActivityService.getByApplicationAndSortAsc(targetAppCode);
            // Activities are copied in the order the service returns them.
            for(Neo4jActivity activity : neo4jAcList)
            {
                // Activities whose prefix-rule code already exists are skipped before any
                // renaming.
                Neo4jActivity existData = neo4jActivityService.findNeo4jActivityByCode(handleNewCode(activity.getCode(), prefix, sourcePrefix));
                if (existData != null) {
                    log.info(prefix + "neo4j-activity:" + handleNewCode(activity.getCode(), prefix, sourcePrefix) + " 数据已存在，跳过复制！");
                    continue;
                }

                //报表活动的code与报表服务复制后的id保持一致
                if(activity.getCategory().equals("STATEMENT") &&( activity.getPattern().equals("STATEMENT") || activity.getPattern().equals("MOBI-STATEMENT") ) ){
                    // Statement activities keep the report service's new id as both id and code;
                    // without one they fall back to the prefix rule. The result is recorded in
                    // TBB_ID_MAP under new application code plus old code.
                    String oldCode = activity.getCode();
                    // An activity whose category or pattern is null makes the check above throw,
                    // and the whole copy of this collection fails through the catch.
                    if(StringUtils.isEmpty(oldIdAndId.get(oldCode))){
                        activity.setId(addPrefixToField(activity.getId(), prefix, sourcePrefix));
                        activity.setCode(handleNewCode(activity.getCode(), prefix, sourcePrefix));
                    }else{
                        activity.setId(oldIdAndId.get(oldCode));
                        activity.setCode(oldIdAndId.get(oldCode));
                    }
                    // Recorded even when the prefix rule was used, so config and relation copies
                    // always find a code here.
                    TBB_ID_MAP.put(appCode+oldCode,activity.getCode());
                }else if("MODEL_DRIVEN".equals(activity.getSourceType())) {
                    // Model-driven activities get a code that replaces everything up to the first
                    // underscore with the value passed as appCodeMd5, for example "abc_order" with
                    // "9f3c" gives "9f3c_order".
                    activity.setId(addPrefixToField(activity.getId(), prefix, sourcePrefix));
                    String newCode = updateModelDrivenCodePrefix(activity.getCode(), appCodeMd5) ;
                    // The caller's map is filled here, so handleApplicationRelationData can reuse
                    // the new codes when given the same map.
                    ModelDrivenActivityCodeMap.put(activity.getCode(),newCode);
                    activity.setCode(newCode);
                }
                else{
                    activity.setId(addPrefixToField(activity.getId(), prefix, sourcePrefix));
                    activity.setCode(handleNewCode(activity.getCode(), prefix, sourcePrefix));
                }
                // Every copied activity is moved into the new application's namespace before
                // upsert.
                activity.setNameSpace(appCode);
                // Upsert rather than insert, so an activity stored under the same key is
                // overwritten.
                neo4jActivityService.upsert(activity);
            }
            log.info(prefix + "neo4j_activity表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"neo4j_activity table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 复制应用的活动配置数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     * @param branchName
     */
    private void handleActivityConfigsData(String targetAppCode, String appCode, String prefix, String sourcePrefix,String branchName) {
        try {
            //查询配置表的数据，更改code、application，已存在则跳过
            List<ActivityConfig> activityConfigList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), ActivityConfig.class);
            // Configs are matched to their activity by the old code, before renaming.
            for (ActivityConfig ac : activityConfigList) {
                // A config with no matching activity is not copied at all.
                Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(ac.getCode());
                // The activity is needed only to tell statement configs from others.
                if(activity == null){
                    continue;
                }
                //报表活动的code取复制活动时记录的新code
                if(activity.getCategory().equals("STATEMENT") &&( activity.getPattern().equals("STATEMENT") || activity.getPattern().equals("MOBI-STATEMENT") ) ){
                    // Statement configs reuse the code the activity got in
                    // handleNeo4jActivityData, which is in TBB_ID_MAP under new application code
                    // plus old code.
                    String newCode = TBB_ID_MAP.get(appCode+activity.getCode());
                    if(StringUtils.isEmpty(newCode)){
                        ac.setCode(handleNewCode(ac.getCode(), prefix, sourcePrefix));
                    }else{
                        ac.setCode(newCode);
                    }
                }else{
                    ac.setCode(handleNewCode(ac.getCode(), prefix, sourcePrefix));
                }

                //检查是否有重复数据，有就过滤掉
                ActivityConfig existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(ac.getCode()), ActivityConfig.class);
                // A config whose new code already exists is skipped.
                if (existData != null) {
                    log.info(prefix + "activityConfigs:" + ac.getCode() + " 数据已存在，跳过复制！");
                    continue;
                }
                //不存在，开始处理并复制数据
                ac.setId(null);
                // "demo:report" becomes "shop:report" for new code "shop"; see
                // handleAuthorityPrefixData.
                ac.setAuthorityPrefix(handleAuthorityPrefixData(ac.getAuthorityPrefix(),appCode));
                ac.setApplication(appCode);
                // The saved page snapshot repeats code, authority prefix and application, so it is
                // updated to match the config.
                Map<String, Object> pagesSaved = ac.getPagesSaved();
                if (pagesSaved != null)
                {
                    //pagesSaved 更改code，authorityPrefix，application
                    pagesSaved.put("code", ac.getCode());
                    pagesSaved.put("authorityPrefix", ac.getAuthorityPrefix());
                    pagesSaved.put("application", appCode);
                }
                // The id was cleared above, so save creates a new document.
                mongoMultiVersionsRepositoryDecorator.save(ac);
                RecordCommitLocal.add(new OperationRecordWrapper(ac.getApplication(),"activityConfigs",JSON.parseObject(JSON.toJSONString(ac)),"create"));
            }
            log.info(prefix + "activityConfigs表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"activityConfigs table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 复制活动可见配置表数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleActivityVisibleConfigData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Configs are read by the source app code and renamed by the prefix rule.
            List<ActivityVisibleConfig> avcList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByAppCode(targetAppCode), ActivityVisibleConfig.class);
            for(ActivityVisibleConfig avc : avcList)
            {
                // The duplicate check uses the rewritten key as an actionId query.
                ActivityVisibleConfig existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByActionId(handleNewCode(avc.getKey(), prefix, sourcePrefix)), ActivityVisibleConfig.class);
                if(existData!=null){
                    log.info(prefix + "activityVisibleConfig:" + handleNewCode(avc.getKey(), prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                //不存在，开始处理并复制数据
                avc.setObjectId(null);
                avc.setKey(handleNewCode(avc.getKey(), prefix, sourcePrefix));
                avc.setActivityCode(handleNewCode(avc.getActivityCode(), prefix, sourcePrefix));
                avc.setAppCode(appCode);
                // productCode is replaced only when it is exactly the source application; other
                // products stay.
                if(!StringUtils.isEmpty(avc.getProductCode()) && avc.getProductCode().equals(targetAppCode)){
                    avc.setProductCode(appCode);
                }
                mongoMultiVersionsRepositoryDecorator.save(avc);
                RecordCommitLocal.add(new OperationRecordWrapper(avc.getAppCode(),"activityVisibleConfig",JSON.parseObject(JSON.toJSONString(avc)),"create"));
            }
            log.info(prefix + "activityVisibleConfig表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"activityVisibleConfig table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 复制应用中模型驱动报表的数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleAdTemplateData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Templates of the source application, renamed by the prefix rule.
            List<AdTemplate> adList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplicationCode(targetAppCode), AdTemplate.class);
            for(AdTemplate ad : adList)
            {
                // Read before the id is changed so the copy mapping links old and new id.
                String sourceId = ad.getId();
                AdTemplate existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findById(handleNewCode(sourceId, prefix, sourcePrefix)), AdTemplate.class);
                if(existData!=null){
                    log.info(prefix + "adTemplate:" + handleNewCode(sourceId, prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                //不存在，开始处理并复制数据
                ad.setObjectId(null);
                ad.setApplicationCode(appCode);
                String id = handleNewCode(sourceId, prefix, sourcePrefix);
                ad.setId(id);
                mongoMultiVersionsRepositoryDecorator.save(ad);
                // Recorded only while a copy context is active.
                addCopyMapping("adTemplate",sourceId,id,appCode);
                RecordCommitLocal.add(new OperationRecordWrapper(ad.getApplicationCode(),"adTemplate",JSON.parseObject(JSON.toJSONString(ad)),"create"));
            }
            log.info(prefix + "adTemplate 表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"adTemplate table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 复制应用的dataDescription表数据
     *
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleDataDescriptionData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Descriptions of the source application, renamed by the prefix rule.
            List<DataDescription> ddList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), DataDescription.class);
            for(DataDescription dd : ddList)
            {
                DataDescription existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(handleNewCode(dd.getCode(), prefix, sourcePrefix)), DataDescription.class);
                if(existData!=null){
                    log.info(prefix + "dataDescription:" + handleNewCode(dd.getCode(), prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                dd.setObjectId(null);
                dd.setCode(handleNewCode(dd.getCode(), prefix, sourcePrefix));
                dd.setApplication(appCode);
                // The data group of the new application is looked up once per copied row.
                dd.setGroupCode(dataService.getDataGroupByApplication(appCode));
                mongoMultiVersionsRepositoryDecorator.save(dd);
                RecordCommitLocal.add(new OperationRecordWrapper(dd.getApplication(),"dataDescription",JSON.parseObject(JSON.toJSONString(dd)),"create"));
            }
            log.info(prefix + "dataDescription 表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"dataDescription table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 复制应用DataState表数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleDataStateData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // States of the source application, renamed by the prefix rule.
            List<DataState> dsList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), DataState.class);
            for(DataState ds : dsList)
            {
                DataState existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(handleNewCode(ds.getCode(), prefix, sourcePrefix)), DataState.class);
                if(existData!=null){
                    log.info(prefix + "dataState:" + handleNewCode(ds.getCode(), prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                ds.setObjectId(null);
                ds.setCode(handleNewCode(ds.getCode(), prefix, sourcePrefix));
                ds.setApplication(appCode);
                ds.setGroupCode(dataService.getDataGroupByApplication(appCode));
                // dataCode keeps a blank value as is, while the parent state code below turns
                // blank into null.
                ds.setDataCode(handleNewCode(ds.getDataCode(), prefix, sourcePrefix));
                // Example: "demo_s1" with sourcePrefix "demo_" and prefix "shop_" becomes
                // "shop_s1".
                ds.setParentStateCode(addPrefixToField(ds.getParentStateCode(), prefix, sourcePrefix));
                //设置dataFeatures
                ds.setDataFeatureSets(addPrefixToList(ds.getDataFeatureSets(), prefix, sourcePrefix));
                mongoMultiVersionsRepositoryDecorator.save(ds);
                RecordCommitLocal.add(new OperationRecordWrapper(ds.getApplication(),"dataState",JSON.parseObject(JSON.toJSONString(ds)),"create"));
            }
            log.info(prefix + "dataState 表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"dataState table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 复制应用ExtendConfig表数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleExtendConfigData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Configs are renamed by the prefix rule and moved to the new application; nothing
            // else in them changes.
            List<ExtendConfig> ecList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), ExtendConfig.class);
            for(ExtendConfig ec : ecList)
            {
                ExtendConfig existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(handleNewCode(ec.getCode(), prefix, sourcePrefix)), ExtendConfig.class);
                if(existData!=null){
                    log.info(prefix + "extendConfig:" + handleNewCode(ec.getCode(), prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                ec.setObjectId(null);
                ec.setCode(handleNewCode(ec.getCode(), prefix, sourcePrefix));
                ec.setApplication(appCode);
                mongoMultiVersionsRepositoryDecorator.save(ec);
                RecordCommitLocal.add(new OperationRecordWrapper(ec.getApplication(),"extendField",JSON.parseObject(JSON.toJSONString(ec)),"create"));
            }
            log.info(prefix + "extendConfig 表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"extendConfig table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 复制应用 ExtendField表数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleExtendFieldData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Fields of the source application, renamed by the prefix rule.
            List<ExtendField> efList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), ExtendField.class);
            for(ExtendField ef : efList)
            {
                ExtendField existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(handleNewCode(ef.getCode(), prefix, sourcePrefix)), ExtendField.class);
                if(existData!=null){
                    log.info(prefix + "extendField:" + handleNewCode(ef.getCode(), prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                ef.setObjectId(null);
                ef.setCode(handleNewCode(ef.getCode(), prefix, sourcePrefix));
                ef.setApplication(appCode);
                // primaryKey keeps a blank value as is; secondKey and configCode below turn blanks
                // into null.
                ef.setPrimaryKey(handleNewCode(ef.getPrimaryKey(), prefix, sourcePrefix));
                // Both optional keys follow the prefix rule when set.
                ef.setSecondKey(addPrefixToField(ef.getSecondKey(), prefix, sourcePrefix));
                ef.setConfigCode(addPrefixToField(ef.getConfigCode(), prefix, sourcePrefix));
                mongoMultiVersionsRepositoryDecorator.save(ef);
                RecordCommitLocal.add(new OperationRecordWrapper(ef.getApplication(),"extendField",JSON.parseObject(JSON.toJSONString(ef)),"create"));
            }
            log.info(prefix + "extendField 表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"extendField table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 处理应用的mechanism表数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleMechanismData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Mechanisms of the source application, renamed by the prefix rule.
            List<Mechanism> mechanismList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), Mechanism.class);
            for(Mechanism m : mechanismList)
            {
                Mechanism existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(handleNewCode(m.getCode(), prefix, sourcePrefix)), Mechanism.class);
                if(existData!=null){
                    log.info(prefix + "mechanism:" + handleNewCode(m.getCode(), prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                m.setObjectId(null);
                m.setCode(handleNewCode(m.getCode(), prefix, sourcePrefix));
                m.setApplication(appCode);
                // The paradigm reference is renamed the same way, so it points at the copied
                // paradigm.
                m.setParadigm(addPrefixToField(m.getParadigm(), prefix, sourcePrefix));
                // The group comes from the new application, not from the source row.
                m.setMechanismGroupCode(mechanismGroupService.getMechanismGroupByApplication(appCode));
                // Dependencies are renamed only when the list is non-empty; otherwise the original
                // value stays.
                List<String> dependMechanismCodes = m.getDependMechanismCodes();
                if(!org.springframework.util.CollectionUtils.isEmpty(dependMechanismCodes)){
                    List<String> newDependMechaismCodes = new ArrayList<>();
                    dependMechanismCodes.forEach(dm -> {
                        newDependMechaismCodes.add(handleNewCode(dm, prefix, sourcePrefix));
                    });
                    m.setDependMechanismCodes(newDependMechaismCodes);
                }
                mongoMultiVersionsRepositoryDecorator.save(m);
                RecordCommitLocal.add(new OperationRecordWrapper(m.getApplication(),"mechanism",JSON.parseObject(JSON.toJSONString(m)),"create"));
            }
            log.info(prefix + "mechanism 表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"mechanism table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 处理应用的mechanismDefinition表数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleMechanismDefinitionData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Definitions are renamed by the prefix rule and moved into the new application's
            // mechanism group.
            List<MechanismDefinition> mechanismDefinitionList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), MechanismDefinition.class);
            for(MechanismDefinition md : mechanismDefinitionList)
            {
                MechanismDefinition existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(handleNewCode(md.getCode(), prefix, sourcePrefix)), MechanismDefinition.class);
                if(existData!=null){
                    log.info(prefix + "mechanismDefinition:" + handleNewCode(md.getCode(), prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                md.setObjectId(null);
                md.setCode(handleNewCode(md.getCode(), prefix, sourcePrefix));
                md.setApplication(appCode);
                md.setMechanismGroupCode(mechanismGroupService.getMechanismGroupByApplication(appCode));
                mongoMultiVersionsRepositoryDecorator.save(md);
                RecordCommitLocal.add(new OperationRecordWrapper(md.getApplication(),"mechanismDefinition",JSON.parseObject(JSON.toJSONString(md)),"create"));
            }
            log.info(prefix + "mechanismDefinition 表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"mechanismDefinition table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 处理应用的paradigm表数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleParadigmData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Paradigms are renamed by the prefix rule and moved to the new application.
            List<Paradigm> paradigmList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), Paradigm.class);
            for(Paradigm pd : paradigmList)
            {
                Paradigm existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(handleNewCode(pd.getCode(), prefix, sourcePrefix)), Paradigm.class);
                if(existData!=null){
                    log.info(prefix + "paradigm:" + handleNewCode(pd.getCode(), prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                pd.setObjectId(null);
                pd.setCode(handleNewCode(pd.getCode(), prefix, sourcePrefix));
                pd.setApplication(appCode);
                mongoMultiVersionsRepositoryDecorator.save(pd);
                RecordCommitLocal.add(new OperationRecordWrapper(pd.getApplication(),"paradigm",JSON.parseObject(JSON.toJSONString(pd)),"create"));
            }
            log.info(prefix + "paradigm 表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"paradigm table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 处理应用的监控规则表
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleMonitorRuleData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Rules of the source application, renamed by the prefix rule.
            List<MonitorRule> monitorRuleList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), MonitorRule.class);
            for(MonitorRule mr : monitorRuleList)
            {
                // Read before the code is changed so the copy mapping links old and new code.
                String sourceCode = mr.getCode();
                //检查是否有重复数据，有就过滤掉
                MonitorRule existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(handleNewCode(sourceCode, prefix, sourcePrefix)), MonitorRule.class);
                if(existData!=null){
                    log.info(prefix + "monitorRule:" + handleNewCode(sourceCode, prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                //不存在，开始处理并复制数据
                mr.setObjectId(null);
                String code = handleNewCode(sourceCode, prefix, sourcePrefix);
                mr.setCode(code);
                mr.setApplication(appCode);
                mr.setTriggerAction(addPrefixToField(mr.getTriggerAction(), prefix, sourcePrefix));
                List<MonitorRuleProduct> product = mr.getProduct();
                //修改product中的code以及rule中的application、productName、monitorRuleId
                if(!org.springframework.util.CollectionUtils.isEmpty(product)){
                    // Each product's code is moved only when it equals the source application.
                    product.forEach(p -> {
                        if(!StringUtils.isEmpty(p.getCode()) && p.getCode().equals(targetAppCode)){
                            p.setCode(appCode);
                        }
                        // A product without a rule map makes the loop below throw and fails this
                        // collection's copy.
                        Map<String, Object> rule = p.getRule();
                        for (Map.Entry<String, Object> entry : rule.entrySet()) {
                            // The rule's application is always set to the new code.
                            if(entry.getKey().equals("application")){
                                entry.setValue(appCode);
                            }
                            // productName is moved only when it equals the source application.
                            if(entry.getKey().equals("productName") && !ObjectUtils.isEmpty(entry.getValue()) && entry.getValue().equals(targetAppCode)){
                                entry.setValue(appCode);
                            }
                            // monitorRuleId must be a String; it is renamed by the prefix rule.
                            if(entry.getKey().equals("monitorRuleId")){
                                entry.setValue(handleNewCode((String)entry.getValue(), prefix, sourcePrefix));
                            }
                        }

                    });
                }
                mr.setMonitorActionId(addPrefixToField(mr.getMonitorActionId(), prefix, sourcePrefix));
                mr.setActionCommonId(addPrefixToField(mr.getActionCommonId(), prefix, sourcePrefix));
                mongoMultiVersionsRepositoryDecorator.save(mr);
                // Recorded only while a copy context is active.
                addCopyMapping("monitorRule",sourceCode,code,appCode);
                RecordCommitLocal.add(new OperationRecordWrapper(mr.getApplication(),"monitorRule",JSON.parseObject(JSON.toJSONString(mr)),"create"));
            }
            log.info(prefix + "monitorRule 表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"monitorRule table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 处理应用的openWindowDefinition表数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleOpenWindowDefinitionData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Definitions are matched by key and renamed by the prefix rule.
            List<OpenWindowDefinition> openWindowDefinitions = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), OpenWindowDefinition.class);
            for(OpenWindowDefinition od : openWindowDefinitions)
            {
                OpenWindowDefinition existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByKey(handleNewCode(od.getKey(), prefix, sourcePrefix)), OpenWindowDefinition.class);
                if(existData!=null){
                    log.info(prefix + "openWindowDefinition:" + handleNewCode(od.getKey(), prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                od.setObjectId(null);
                od.setKey(handleNewCode(od.getKey(), prefix, sourcePrefix));
                od.setApplication(appCode);
                mongoMultiVersionsRepositoryDecorator.save(od);
                RecordCommitLocal.add(new OperationRecordWrapper(od.getApplication(),"openWindowDefinition",JSON.parseObject(JSON.toJSONString(od)),"create"));
            }
            log.info(prefix + "openWindowDefinition 表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"openWindowDefinition table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 复制应用rules表数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleRulesData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Rules are matched by key and renamed by the prefix rule.
            List<Rule> ruleList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), Rule.class);
            for(Rule rule : ruleList)
            {
                Rule existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByKey(handleNewCode(rule.getKey(), prefix, sourcePrefix)), Rule.class);
                if(existData!=null){
                    log.info(prefix + "rules:" + handleNewCode(rule.getKey(), prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                rule.setObjectId(null);
                rule.setKey(handleNewCode(rule.getKey(), prefix, sourcePrefix));
                // taskCode and domainId follow the same renaming as the copied tasks; blank ones
                // become null.
                rule.setTaskCode(addPrefixToField(rule.getTaskCode(), prefix, sourcePrefix));
                rule.setDomainId(addPrefixToField(rule.getDomainId(), prefix, sourcePrefix));
                rule.setApplication(appCode);
                mongoMultiVersionsRepositoryDecorator.save(rule);
                RecordCommitLocal.add(new OperationRecordWrapper(rule.getApplication(),"rules",JSON.parseObject(JSON.toJSONString(rule)),"create"));
            }
            log.info(prefix + "rules 表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"rules table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 复制转译系统强阻拦规则
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleTransformActionRuleData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Rules of the source application, renamed by the prefix rule.
            List<TransformActionRule> transformActionRuleList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), TransformActionRule.class);
            for(TransformActionRule tar : transformActionRuleList)
            {
                // The duplicate check queries by key using the rewritten ruleId.
                TransformActionRule existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByKey(handleNewCode(tar.getRuleId(), prefix, sourcePrefix)), TransformActionRule.class);
                if(existData!=null){
                    log.info(prefix + "transformActionRule:" + handleNewCode(tar.getRuleId(), prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                tar.setObjectId(null);
                tar.setRuleId(handleNewCode(tar.getRuleId(), prefix, sourcePrefix));
                tar.setApplication(appCode);
                mongoMultiVersionsRepositoryDecorator.save(tar);
                RecordCommitLocal.add(new OperationRecordWrapper(tar.getApplication(),"transformActionRule",JSON.parseObject(JSON.toJSONString(tar)),"create"));
            }
            log.info(prefix + "transformActionRule 表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"transformActionRule table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    private void handlePageDesignModelData(String targetAppCode, String appCode, String prefix, String sourcePrefix, String appCodeMd5) {
    }

    /**
     * 复制应用的adTag数据
     * 通用标签沿用原id，非通用标签生成新id后复制，新id已存在则跳过
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     * @param branchName
     */
    private void handleAdTagData(String targetAppCode, String appCode, String prefix, String sourcePrefix,String branchName) {
        try {
            // Tags are read through the tag service, keyed by the source application code.
            List<AdTag> adTags = adTagService.findByApplicationCode(targetAppCode);
            for (AdTag at : adTags) {
                //获取newTagId，用来作为复制字段数据的id
                long newTagId = getNewTagId(at.getId(),appCode,branchName);
                //检查是否有重复数据，只验证id就好，有就过滤掉
                AdTag existData = adTagService.findByTagId(newTagId);
                // Common tags keep their id, so they are always found here and skipped; other tags
                // get a new id and are copied once.
                if (existData != null) {
                    log.info(prefix + "AdTag:" + newTagId + " 数据已存在，跳过复制！");
                    continue;
                }
                //不存在，开始处理并复制数据
                at.setId(newTagId);
                at.setApplicationCode(appCode);
                at.setTaskCode(addPrefixToField(at.getTaskCode(), prefix, sourcePrefix));
                // Copied tags always get the develop branch.
                at.setBranch(DEVELOP);
                // Inserted with the chosen id, so fields that refer to it through TAG_ID_MAP stay
                // consistent.
                adTagService.insertHasId(at);
            }
            log.info(prefix + "AdTag 表数据复制结束……");
        } catch (Exception e) {
            throw new BusinessException(prefix + "AdTag table data replication failed! Error reporting information:" + e.toString(), e);
        }
    }


    /**
     * 复制应用taskRelation数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleTaskRelationData(String targetAppCode, String appCode, String prefix, String sourcePrefix,String branchName) {
        try {
            // Relations of the source application, renamed by the prefix rule on taskCode.
            List<TaskRelation> taskRelationList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplicationCode(targetAppCode), TaskRelation.class);
            for(TaskRelation tr : taskRelationList)
            {
                //检查是否有重复数据，有就过滤掉
                TaskRelation existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByTaskCode(handleNewCode(tr.getTaskCode(), prefix, sourcePrefix)), TaskRelation.class);
                if(existData!=null){
                    log.info(prefix + "taskRelation:" + handleNewCode(tr.getTaskCode(), prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                //不存在，开始处理并复制数据
                tr.setObjectId(null);
                // projectCode and taskCode use addPrefixToField, so blanks become null.
                tr.setProjectCode(addPrefixToField(tr.getProjectCode(), prefix, sourcePrefix));
                tr.setApplicationCode(appCode);
                tr.setTaskCode(addPrefixToField(tr.getTaskCode(), prefix, sourcePrefix));
                //actions的request和response的tags替换为新的tagId
                List<TaskAction> actions = tr.getActions();
                // Tag ids in each action's request and response fields are swapped for the ids
                // chosen by getNewTagId, matching the ids handleAdTagData gives the tags.
                if (!org.springframework.util.CollectionUtils.isEmpty(actions)) {
                    actions.forEach(ac -> {
                        LinkedList<Field> request = ac.getRequest();
                        if (!org.springframework.util.CollectionUtils.isEmpty(request)) {
                            request.forEach(re -> {
                                // Uses the same new application code key as handleAdTagData, so
                                // both see the same TAG_ID_MAP entry.
                                handleTagRelationData(re, appCode,branchName);
                            });
                        }
                        LinkedList<Field> response = ac.getResponse();
                        if (!org.springframework.util.CollectionUtils.isEmpty(response)) {
                            response.forEach(re -> {
                                handleTagRelationData(re, appCode,branchName);
                            });
                        }
                    });
                }
                mongoMultiVersionsRepositoryDecorator.save(tr);
                RecordCommitLocal.add(new OperationRecordWrapper(tr.getApplicationCode(), "taskRelation", JSON.parseObject(JSON.toJSONString(tr)), "create"));
            }
            log.info(prefix + "taskRelation 表数据复制结束……");
        } catch (Exception e) {
            throw new BusinessException(prefix + "taskRelation table data replication failed! Error reporting information:" + e.toString(), e);
        }
    }

    /**
     * 复制应用的actionBindingTag表数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleActionBindingTagData(String targetAppCode, String appCode, String prefix, String sourcePrefix,String branchName) {
        try {
            // Bindings of the source application, matched by actionId.
            List<ActionBindingTag> actionBindingTagList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), ActionBindingTag.class);
            for(ActionBindingTag abt : actionBindingTagList)
            {
                //actionId相同的数据已存在就跳过
                ActionBindingTag existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByActionId(handleNewCode(abt.getActionId(), prefix, sourcePrefix)), ActionBindingTag.class);
                // The duplicate check uses the rewritten actionId even when the id below is left
                // unchanged.
                if(existData!=null){
                    log.info(prefix + "actionBindingTag:" + handleNewCode(abt.getActionId(), prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                //不存在，开始处理并复制数据
                abt.setObjectId(null);
                // The binding moves to the new application whether or not its action is renamed.
                abt.setApplication(appCode);
                //actionId在源应用中存在时才加prefix
                if(isActionExistInApp(abt.getActionId(), targetAppCode)){
                    abt.setActionId(handleNewCode(abt.getActionId(), prefix, sourcePrefix));
                }

                // Tag ids in request and response fields are swapped the same way as in task
                // relations.
                List<Field>  request = abt.getRequest();
                if(!org.springframework.util.CollectionUtils.isEmpty(request)){
                    request.forEach(re -> {
                        handleTagRelationData(re,appCode,branchName);
                    });
                }
                List<Field>  response = abt.getResponse();
                if(!org.springframework.util.CollectionUtils.isEmpty(response)){
                    response.forEach(re -> {
                        handleTagRelationData(re,appCode,branchName);
                    });
                }

                mongoMultiVersionsRepositoryDecorator.save(abt);
                RecordCommitLocal.add(new OperationRecordWrapper(abt.getApplication(),"actionBindingTag",JSON.parseObject(JSON.toJSONString(abt)),"create"));
            }
            log.info(prefix + "actionBindingTag 表数据复制结束……");
        }catch (Exception e){
            throw new BusinessException(prefix+"actionBindingTag table data replication failed! Error reporting information:"+e.toString(), e);
        }
    }

    /**
     * 复制应用的project数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleProjectData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Projects of the source application, renamed by the prefix rule.
            List<Project> projectList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), Project.class);
            for (Project pr : projectList) {
                //检查是否有重复数据，有就过滤掉
                Project existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(handleNewCode(pr.getCode(), prefix, sourcePrefix)), Project.class);
                if (existData != null) {
                    log.info(prefix + "project:" + handleNewCode(pr.getCode(), prefix, sourcePrefix) + " 数据已存在，跳过复制！");
                    continue;
                }
                //不存在，开始处理并复制数据
                pr.setObjectId(null);
                pr.setApplication(appCode);
                String sourceCode = pr.getCode();
                String code = handleNewCode(sourceCode, prefix, sourcePrefix);
                pr.setCode(code);
                pr.setGroupCode(dataService.getDataGroupByApplication(appCode));
                // An empty primary project code becomes null.
                pr.setPrimaryProjectCode(addPrefixToField(pr.getPrimaryProjectCode(), prefix, sourcePrefix));
                // A null or empty task list becomes a new empty list, not null.
                List<String> mainLineTasks = pr.getMainLineTasks();
                List<String> mltNew = new ArrayList<String>();
                if (!org.springframework.util.CollectionUtils.isEmpty(mainLineTasks)) {
                    mainLineTasks.forEach(mlt -> {
                        mltNew.add(handleNewCode(mlt, prefix, sourcePrefix));
                    });
                }
                // The rewritten list always replaces the original.
                pr.setMainLineTasks(mltNew);
                ProjectTarget target = pr.getTarget();
                if (target != null) {
                    target.setCode(handleNewCode(target.getCode(), prefix, sourcePrefix));
                    pr.setTarget(target);
                }
                // Start and end states are renamed and moved into the new application's data
                // group; null stays null.
                pr.setInit(handleData(pr.getInit(), prefix, sourcePrefix, appCode));
                pr.setEnd(handleData(pr.getEnd(), prefix, sourcePrefix, appCode));
                // Actions are renamed only when they belong to the source application.
                if(pr.getSourceDetailAction()!=null){
                    pr.setSourceDetailAction(handleActionData(pr.getSourceDetailAction(), targetAppCode, prefix, sourcePrefix));
                }
                if(pr.getSourceDetailActionObject()!=null){
                    pr.setSourceDetailActionObject(handleActionData(pr.getSourceDetailActionObject(), targetAppCode, prefix, sourcePrefix));
                }
                pr.setPageCode(addPrefixToField(pr.getPageCode(), prefix, sourcePrefix));
                //设置authorityPrefix
                pr.setAuthorityPrefix(handleAuthorityPrefixData(pr.getAuthorityPrefix(), appCode));
                //设置taskRules中的taskCodes
                List<TaskRule> taskRules = pr.getTaskRules();
                // Each task rule's task codes are renamed; empty lists are kept as they were.
                if (!org.springframework.util.CollectionUtils.isEmpty(taskRules)) {
                    taskRules.forEach(tr -> {
                        tr.setTaskCodes(addPrefixToList(tr.getTaskCodes(), prefix, sourcePrefix));
                    });
                }
                // Each phase's task codes are renamed the same way.
                List<Phase> phases = pr.getPhases();
                if (!org.springframework.util.CollectionUtils.isEmpty(phases)) {
                    phases.forEach(p -> {
                        p.setTaskCodes(addPrefixToList(p.getTaskCodes(), prefix, sourcePrefix));
                    });
                }
                mongoMultiVersionsRepositoryDecorator.save(pr);
                addCopyMapping("project", sourceCode, code, appCode);
                RecordCommitLocal.add(new OperationRecordWrapper(pr.getApplication(), "project", JSON.parseObject(JSON.toJSONString(pr)), "create"));
            }
            log.info(prefix + "project 表数据复制结束……");
        } catch (Exception e) {
            throw new BusinessException(prefix + "project table data replication failed! Error reporting information:" + e.toString(), e);
        }
    }

    /**
     * 复制应用的task数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleTaskData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Tasks of the source application, renamed by the prefix rule.
            List<com.drarenor.athena.mongodb.domain.task.Task> taskList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), com.drarenor.athena.mongodb.domain.task.Task.class);
            for (com.drarenor.athena.mongodb.domain.task.Task task : taskList) {
                //检查是否有重复数据，有就过滤掉
                com.drarenor.athena.mongodb.domain.task.Task existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(handleNewCode(task.getCode(), prefix, sourcePrefix)), com.drarenor.athena.mongodb.domain.task.Task.class);
                if (existData != null) {
                    log.info(prefix + "task:" + handleNewCode(task.getCode(), prefix, sourcePrefix) + " 数据已存在，跳过复制！");
                    continue;
                }
                //不存在，开始处理并复制数据
                task.setObjectId(null);
                String sourceCode = task.getCode();
                String code = handleNewCode(sourceCode, prefix, sourcePrefix);
                task.setCode(code);
                task.setGroupCode(dataService.getDataGroupByApplication(appCode));
                task.setApplication(appCode);
                // from and to sets are renamed into new sets; empty sets are kept as they were.
                task.setFrom(addPrefixToSet(task.getFrom(), prefix, sourcePrefix));
                task.setTo(addPrefixToSet(task.getTo(), prefix, sourcePrefix));
                List<StateMap> stateMaps = task.getStateMaps();
                // Each state map's input and output values are renamed; a null output makes the
                // loop throw and fails the task copy.
                if (!org.springframework.util.CollectionUtils.isEmpty(stateMaps)) {
                    stateMaps.forEach(sm ->{
                        sm.setInput(handleNewCode(sm.getInput(), prefix, sourcePrefix));
                        // Output keys stay; only the codes in the values change.
                        Map<String, String> output = sm.getOutput();
                        Map<String, String> onew = new HashMap<>();
                        for (Map.Entry<String, String> entry : output.entrySet()) {
                            onew.put(entry.getKey(), handleNewCode(entry.getValue(), prefix, sourcePrefix));
                        }
                        sm.setOutput(onew);
                    });
                }
                task.getEvents();
                task.setFlowCode(addPrefixToField(task.getFlowCode(), prefix, sourcePrefix));
                // Plan ids and their project codes follow the prefix rule.
                List<ExceptionResolvePlan> resolvePlans = task.getResolvePlans();
                if (!org.springframework.util.CollectionUtils.isEmpty(resolvePlans)) {
                    resolvePlans.forEach(rp -> {
                        rp.setPlanId(handleNewCode(rp.getPlanId(), prefix, sourcePrefix));
                        rp.setProjectCode(handleNewCode(rp.getProjectCode(), prefix, sourcePrefix));
                    });
                }
                task.setPageCode(addPrefixToField(task.getPageCode(), prefix, sourcePrefix));
                task.setStartApproveActivity(addPrefixToList(task.getStartApproveActivity(), prefix, sourcePrefix));
                task.setProjectCode(addPrefixToField(task.getProjectCode(), prefix, sourcePrefix));

                //设置dataFeatures中的code
                List<TaskDataFeature> dataFeatures = task.getDataFeatures();
                // Data feature codes have the form "dataCode.featureCode" and each part is
                // renamed.
                if (!org.springframework.util.CollectionUtils.isEmpty(dataFeatures)) {
                    dataFeatures.forEach(df -> {
                        String dfcode = df.getCode();
                        // Split on dots dropping empty parts; a code with fewer than two parts
                        // throws and one with more keeps only the first two.
                        String[] codeList = org.apache.commons.lang3.StringUtils.split(dfcode, ".");
                        // Example: "demo_order.demo_f1" with sourcePrefix "demo_" and prefix
                        // "shop_" becomes "shop_order.shop_f1".
                        df.setCode(handleNewCode(codeList[0], prefix, sourcePrefix) +"."+handleNewCode(codeList[1], prefix, sourcePrefix));
                    });
                }
                mongoMultiVersionsRepositoryDecorator.save(task);
                addCopyMapping("task", sourceCode, code, appCode);
                RecordCommitLocal.add(new OperationRecordWrapper(task.getApplication(), "task", JSON.parseObject(JSON.toJSONString(task)), "create"));
            }
            log.info(prefix + "task 表数据复制结束……");
        } catch (Exception e) {
            throw new BusinessException(prefix + "task table data replication failed! Error reporting information:" + e.toString(), e);
        }
    }

    /**
     * 复制应用的pageView数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handlePageViewData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Page views of the source application, renamed by the prefix rule.
            List<PageView> pageViewList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), PageView.class);
            for (PageView pageView : pageViewList) {
                //检查是否有重复数据，有就过滤掉
                PageView existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(handleNewCode(pageView.getCode(), prefix, sourcePrefix)), PageView.class);
                if(existData!=null){
                    log.info(prefix + "pageView:" + handleNewCode(pageView.getCode(), prefix, sourcePrefix) +" 数据已存在，跳过复制！");
                    continue;
                }
                //不存在，开始处理并复制数据
                pageView.setObjectId(null);
                pageView.setCode(handleNewCode(pageView.getCode(), prefix, sourcePrefix));
                pageView.setTaskCode(addPrefixToField(pageView.getTaskCode(), prefix, sourcePrefix));
                pageView.setApplication(appCode);
                pageView.setStartApproveActivity(addPrefixToList(pageView.getStartApproveActivity(), prefix, sourcePrefix));
                pageView.setProject(addPrefixToField(pageView.getProject(), prefix, sourcePrefix));
                // Each data source is turned into a JSONObject; its actionId and serviceName are
                // renamed only when they are actions of the source application.
                Map<String, Object> dataSources = pageView.getDataSources();
                //检查dataSource的服务ID和服务，判断targetAppCode应用的actionMetaData表有没有，有就修改，无就不修改
                if(dataSources!=null){
                    for (Map.Entry<String, Object> entry : dataSources.entrySet()) {
                        Object entryValue = entry.getValue();
                        if(!ObjectUtils.isEmpty(entryValue)){
                            // Nested values are rebuilt as JSONObject through a JSON round trip.
                            JSONObject va = JSON.parseObject(JSON.toJSONString(entryValue), JSONObject.class);
                            String actionId = va.getString("actionId");
                            String serviceName = va.getString("serviceName");
                            // Both fields are checked against the source application's actions one
                            // by one.
                            if(!StringUtils.isEmpty(actionId) && isActionExistInApp(actionId, targetAppCode)){
                                va.put("actionId",handleNewCode(actionId, prefix, sourcePrefix));
                            }
                            if(!StringUtils.isEmpty(serviceName) && isActionExistInApp(serviceName, targetAppCode)){
                                va.put("serviceName",handleNewCode(serviceName, prefix, sourcePrefix));
                            }
                            // Replacing the value of an existing key leaves the entry set the
                            // same, so the iteration continues.
                            dataSources.put(entry.getKey(),va);
                        }
                    }
                }
                mongoMultiVersionsRepositoryDecorator.save(pageView);
                RecordCommitLocal.add(new OperationRecordWrapper(pageView.getApplication(), "pageView", JSON.parseObject(JSON.toJSONString(pageView)), "create"));
            }
            log.info(prefix + "pageView 表数据复制结束……");
        } catch (Exception e) {
            throw new BusinessException(prefix + "pageView table data replication failed! Error reporting information:" + e.toString(), e);
        }
    }

    /**
     * 复制应用的activity表数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleActivityData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Activities of the source application, renamed by the prefix rule.
            List<Activity> activityList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), Activity.class);
            for (Activity activity : activityList) {
                //检查是否有重复数据，有就过滤掉
                Activity existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(handleNewCode(activity.getCode(), prefix, sourcePrefix)), Activity.class);
                if (existData != null) {
                    log.info(prefix + " mongo-activity:" + handleNewCode(activity.getCode(), prefix, sourcePrefix) + " 数据已存在，跳过复制！");
                    continue;
                }
                //不存在，开始处理并复制数据
                activity.setObjectId(null);
                String sourceCode = activity.getCode();
                String code = handleNewCode(sourceCode, prefix, sourcePrefix);
                activity.setCode(code);
                activity.setId(addPrefixToField(activity.getId(), prefix, sourcePrefix));
                activity.setApplication(appCode);
                activity.setGroupCode(dataService.getDataGroupByApplication(appCode));
                // Lifecycle events' flow codes follow the prefix rule; blanks become null.
                List<LifecycleEvent> events = activity.getEvents();
                if (!org.springframework.util.CollectionUtils.isEmpty(events)) {
                    events.forEach(e -> {
                        e.setFlowCode(addPrefixToField(e.getFlowCode(), prefix, sourcePrefix));
                    });
                }
                // 修改Config里面数据
                Map<String, Object> config = activity.getConfig();
                if (null != config) {
                    // Only projectCode and startDataStateCode inside invokeConfig are renamed;
                    // other config keys stay.
                    Object invokeConfig = config.get("invokeConfig");
                    if (!ObjectUtils.isEmpty(invokeConfig)) {
                        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(invokeConfig));
                        String projectCode = jsonObject.getString("projectCode");
                        String startDataStateCode = jsonObject.getString("startDataStateCode");
                        if (StrUtil.isNotEmpty(projectCode)) {
                            jsonObject.put("projectCode",handleNewCode(projectCode, prefix, sourcePrefix));
                        }
                        if (StrUtil.isNotEmpty(startDataStateCode)) {
                            jsonObject.put("startDataStateCode",handleNewCode(startDataStateCode, prefix, sourcePrefix));
                        }
                        // The rewritten config replaces the original under the same key.
                        config.put("invokeConfig", jsonObject);
                    }
                }
                mongoMultiVersionsRepositoryDecorator.save(activity);
                addCopyMapping("activity", sourceCode, code, appCode);
                RecordCommitLocal.add(new OperationRecordWrapper(activity.getApplication(), "activity", JSON.parseObject(JSON.toJSONString(activity)), "create"));
            }
            log.info(prefix + " mongo-activity 表数据复制结束……");
        } catch (Exception e) {
            throw new BusinessException(prefix + "mongo-activity table data replication failed! Error reporting information:" + e.toString(), e);
        }
    }

    /**
     * 复制应用的flowGraph表数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleFlowgraphData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Flow graphs of the source application, renamed by the prefix rule.
            List<FlowGraph> flowGraphList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), FlowGraph.class);
            for (FlowGraph flowGraph : flowGraphList) {
                //检查是否有重复数据，有就过滤掉
                FlowGraph existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(handleNewCode(flowGraph.getCode(), prefix, sourcePrefix)), FlowGraph.class);
                if (existData != null) {
                    log.info(prefix + " flowGraph:" + handleNewCode(flowGraph.getCode(), prefix, sourcePrefix) + " 数据已存在，跳过复制！");
                    continue;
                }
                //不存在，开始处理并复制数据
                flowGraph.setObjectId(null);
                flowGraph.setCode(handleNewCode(flowGraph.getCode(), prefix, sourcePrefix));
                flowGraph.setId(addPrefixToField(flowGraph.getId(), prefix, sourcePrefix));
                flowGraph.setApplication(appCode);
                flowGraph.setGroupCode(dataService.getDataGroupByApplication(appCode));
                //更新node
                List<FlowNode> flowNodes = flowGraph.getNodes();
                // Only nodes of type "activity" have their activity codes renamed; other nodes
                // stay.
                if (!org.springframework.util.CollectionUtils.isEmpty(flowNodes)) {
                    flowNodes.forEach(fn -> {
                        // Other node types carry no activity code that needs renaming.
                        if ("activity".equals(fn.getType())) {
                            fn.setActivityCode(handleNewCode(fn.getActivityCode(), prefix, sourcePrefix));
                        }
                    });
                }
                mongoMultiVersionsRepositoryDecorator.save(flowGraph);
                RecordCommitLocal.add(new OperationRecordWrapper(flowGraph.getApplication(), "flowGraph", JSON.parseObject(JSON.toJSONString(flowGraph)), "create"));
            }
            log.info(prefix + " flowGraph 表数据复制结束……");
        } catch (Exception e) {
            throw new BusinessException(prefix + "flowGraph table data replication failed! Error reporting information:" + e.toString(), e);
        }
    }

    /**
     * 复制应用的 dataFeatureSet数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleDataFeatureSetData(String targetAppCode, String appCode, String prefix, String sourcePrefix) {
        try {
            // Feature sets of the source application, renamed by the prefix rule.
            List<DataFeatureSet> dataFeatureList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(targetAppCode), DataFeatureSet.class);
            for (DataFeatureSet dataFeature : dataFeatureList) {
                //检查是否有重复数据，有就过滤掉
                DataFeatureSet existData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(handleNewCode(dataFeature.getCode(), prefix, sourcePrefix)), DataFeatureSet.class);
                if (existData != null) {
                    log.info(prefix + " dataFeature:" + handleNewCode(dataFeature.getCode(), prefix, sourcePrefix) + " 数据已存在，跳过复制！");
                    continue;
                }
                //不存在，开始处理并复制数据
                dataFeature.setObjectId(null);
                dataFeature.setCode(handleNewCode(dataFeature.getCode(), prefix, sourcePrefix));
                dataFeature.setApplication(appCode);
                // dataCode is renamed so the set points at the copied data description.
                dataFeature.setDataCode(handleNewCode(dataFeature.getDataCode(), prefix, sourcePrefix));
                //feature更新
                List<Feature> features = dataFeature.getFeatures();
                // Each feature's code is renamed; empty lists are kept as they were.
                if (!org.springframework.util.CollectionUtils.isEmpty(features)) {
                    features.forEach(f -> {
                        f.setCode(handleNewCode(f.getCode(), prefix, sourcePrefix));
                    });
                }
                mongoMultiVersionsRepositoryDecorator.save(dataFeature);
                RecordCommitLocal.add(new OperationRecordWrapper(dataFeature.getApplication(), "dataFeatureSet", JSON.parseObject(JSON.toJSONString(dataFeature)), "create"));
            }
            log.info(prefix + " dataFeature 表数据复制结束……");
        } catch (Exception e) {
            throw new BusinessException(prefix + "dataFeature table data replication failed! Error reporting information:" + e.toString(), e);
        }
    }

    /**
     * 复制ABI报表(语言包信息)数据
     * @param targetAppCode
     * @param appCode
     * @param prefix
     * @param sourcePrefix
     */
    private void handleAppAbiStatement(String targetAppCode, String appCode,String branchName, String prefix, String sourcePrefix,String token) {
        //根据ABI的查询条件查出需要复制ABI的报表ID
        List<Neo4jActivity> abiReportList = neo4jActivityService.findAbiStatementByApplication(targetAppCode);
        // Each ABI statement of the source application is sent to the statement service once per
        // language it has a resource id for.
        if (!org.springframework.util.CollectionUtils.isEmpty(abiReportList)) {
            abiReportList.forEach(ar -> {
                // The new code follows the prefix rule; name, pattern, category, namespace and
                // language are carried over.
                ActivityCopyVo activityCopyVo = ActivityCopyVo.builder().code(ar.getCode()).newCode(handleNewCode(ar.getCode(), prefix, sourcePrefix)).pattern(ar.getPattern()).category(ar.getCategory()).newName(ar.getName()).application(ar.getNameSpace()).lang(ar.getLang()).build();
                // Tenant and ISV codes are fetched once per report, not once per copy.
                JSONObject isvCodeAndTenantId = activityConfigsService.getIsvCodeAndTenantId(token);
                String isvCode = isvCodeAndTenantId.getString("isvCode");
                String tenantId = isvCodeAndTenantId.getString("tenantId");
                // Resource ids keyed by language; a language missing from this map is not copied.
                Map<String, String> residByCode = activityConfigsService.getResidByCode(ar.getCode(), appCode, token);
                // Three fixed languages are checked; each one present triggers a copy call.
                if (residByCode.containsKey("STATEMENT__resid_en_US")) {
                    statementServiceApiHelper.copyAppStatementAbi(activityCopyVo, token, isvCode, tenantId, residByCode.get("STATEMENT__resid_en_US"), "en_US", appCode);
                }
                if (residByCode.containsKey("STATEMENT__resid_zh_CN")) {
                    statementServiceApiHelper.copyAppStatementAbi(activityCopyVo, token, isvCode, tenantId, residByCode.get("STATEMENT__resid_zh_CN"), "zh_CN", appCode);
                }
                if (residByCode.containsKey("STATEMENT__resid_zh_TW")) {
                    statementServiceApiHelper.copyAppStatementAbi(activityCopyVo, token, isvCode, tenantId, residByCode.get("STATEMENT__resid_zh_TW"), "zh_TW", appCode);
                }
            });
        }
        log.info(prefix + " ABI报表数据复制结束……");
    }

    /**
     * 修改ModelDriven资料收集的前缀codePrefix
     * @param code
     * @param prefix
     * @return
     */
    private String updateModelDrivenCodePrefix(String code,String prefix)
    {
        // Drops everything up to and including the first underscore and puts the given prefix plus
        // "_" in front; "abc_order_list" with "9f3c" gives "9f3c_order_list", and "order" gives
        // "9f3c_order"; a null code throws.
        String newCode = code;
        if(code.contains("_"))
        {
            newCode = code.substring(code.indexOf("_")+1);
        }
        return prefix+"_"+newCode;
    }

    /**
     * 给field加上prefix的码
     * @param field
     * @param prefix
     * @param sourcePrefix
     * @return
     */
    private String addPrefixToField(String field,String prefix, String sourcePrefix)
    {
        // Blank or null input returns null rather than the input, so empty optional fields are
        // stored as null; otherwise the prefix rule applies.
        if (StringUtils.isEmpty(field))
        {
            return null;
        }
        return handleNewCode(field, prefix, sourcePrefix);
    }

    /**
     * 用来作为复制字段数据的id
     * @param id
     * @param applicationCode
     * @param branchName
     * @return
     */
    private Long getNewTagId(Long id, String applicationCode, String branchName) {
        // An unknown tag keeps its id.
        AdTag ad = adTagService.findByTagId(id);
        if (ad==null){
            return id;
        }
        // Common tags keep their id so all applications share them.
        if (ad.getCommon()){
            return id;
        }
        // Cache key is the new application code joined with the old id, for example "shop" and
        // 1001 give "shop1001".
        String key = applicationCode + id;
        Long value = TAG_ID_MAP.get(key);
        if (value!=null){
            return value;
        }else{
            // A fresh id from the id worker is cached so later calls for the same tag and
            // application return it.
            Long newId = (long)idWorker.nextIntId();
            TAG_ID_MAP.put(key,newId);
            return newId;
        }
    }

    /**
     * Swaps each tag id of the field for the id getNewTagId gives it; duplicates collapse in the
     * set.
     */
    private void handleTagRelationData(Field field, String appCode, String branchName){
        Set<Long> tags = field.getTags();
        Set<Long> newTags = new HashSet<>();
        // Null or empty tag sets are left as they are.
        if(org.springframework.util.CollectionUtils.isEmpty(tags)){
            return ;
        }
        tags.forEach(t -> {
            //获取newTagId，用来作为复制字段数据的id
            newTags.add(getNewTagId(t,appCode,branchName));
        });
        // Always a new set, so the original is not changed.
        field.setTags(newTags);
    }

    /**
     * Renames the state and data codes and sets the new application's data group; null data is
     * returned as is.
     */
    private DataStateDto handleData(DataStateDto data, String prefix, String sourcePrefix, String appCode)
    {
        if (data != null) {
            data.setCode(handleNewCode(data.getCode(), prefix, sourcePrefix));
            data.setDataCode(handleNewCode(data.getDataCode(), prefix, sourcePrefix));
            data.setGroupCode(dataService.getDataGroupByApplication(appCode));
        }
        return data;
    }

    /**
     * Only actionId is checked; it is renamed only when it belongs to the source application, and
     * a null map throws.
     */
    private Map<String, Object> handleActionData(Map<String, Object> data, String targetAppCode,String prefix, String sourcePrefix)
    {
        if(!ObjectUtils.isEmpty(data.get("actionId")))
        {
            String actionId = (String)data.get("actionId");
            if(isActionExistInApp(actionId, targetAppCode)){
                data.put("actionId",handleNewCode(actionId, prefix, sourcePrefix));
            }
        }
        return data;
    }

    /**
     * One query per call, matching on both application and actionId.
     */
    private Boolean isActionExistInApp(String actionId,String appCode){
        ActionMetaData amd = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByApplicationAndActionId(appCode, actionId), ActionMetaData.class);
        if(amd!=null){
            return true;
        }
        return false;
    }

    /**
     * Replaces the part before the first colon with the new code: "demo:report" gives
     * "shop:report", "a:b:c" gives "shop:b", and text without a colon is returned unchanged.
     */
    private String handleAuthorityPrefixData(String authorityPrefix, String appCode){
        //格式：appCode:xxx，替换冒号前的应用
        String newAuth = authorityPrefix;
        if(!StringUtils.isEmpty(authorityPrefix)){
            // With no colon the split has one part and the original is kept.
            String[] auth = authorityPrefix.split(":");
            if(auth.length>1){
                newAuth = appCode+":"+auth[1];
            }
        }
        return newAuth;
    }

    /**
     * Null or empty lists are returned as is; otherwise a new list with each entry renamed in
     * order.
     */
    private List<String> addPrefixToList(List<String> data, String prefix, String sourcePrefix)
    {
        if(org.springframework.util.CollectionUtils.isEmpty(data)){
            return data;
        }
        List<String> re = new ArrayList<>();
        data.forEach(d -> {
            re.add(handleNewCode(d, prefix, sourcePrefix));
        });
        return re;
    }

    /**
     * Null or empty sets are returned as is; otherwise a new set with each entry renamed.
     */
    private Set<String> addPrefixToSet(Set<String> data, String prefix, String sourcePrefix)
    {
        if(org.springframework.util.CollectionUtils.isEmpty(data)){
            return data;
        }
        Set<String> re = new HashSet<>();
        data.forEach(d -> {
            re.add(handleNewCode(d, prefix, sourcePrefix));
        });
        return re;
    }

    /**
     * 处理新的标识：去掉源前缀后加上新前缀
     *
     * @param code 旧code
     * @param prefix 前缀
     * @param sourcePrefix 源code前缀
     * @return
     */
    private String handleNewCode(String code, String prefix, String sourcePrefix){
        // Blank codes, including null, are returned unchanged.
        if(StrUtil.isBlank(code)){
            return code;
        }
        //开始处理新的code
        if(code.startsWith(sourcePrefix)){
            // With sourcePrefix "demo-app_" and prefix "shop_": "demo-app_order" gives
            // "shop_order".
            code = code.replaceFirst(sourcePrefix,"");
        }
        else{
            // When the code does not start with the source prefix as given, the dash-to-underscore
            // form is tried: "demo_app_order" also gives "shop_order".
            sourcePrefix = sourcePrefix.replaceAll("-","_");
            if(code.startsWith(sourcePrefix)){
                code = code.replaceFirst(sourcePrefix,"");
            }
        }
        // A code that matches neither form keeps its text behind the new prefix: "other_x" gives
        // "shop_other_x".
        return prefix+code;
    }

    /**
     * 新增应用复制mapping关系
     * @param collectionName 表名
     * @param sourceCode 源code
     * @param code 新code
     * @param application 应用
     */
    private void addCopyMapping(String collectionName, String sourceCode, String code, String application) {
        // A mapping is recorded only while a copy context exists in ApplicationCopyLocal;
        // otherwise the call does nothing.
        if (ApplicationCopyLocal.get()!=null){
            ApplicationCopyCodeMapping applicationCopyCodeMapping = new ApplicationCopyCodeMapping(collectionName,sourceCode,code,application);
            ApplicationCopyLocal.add(applicationCopyCodeMapping);
        }
    }
}
