/*
 * Copies an application's business data between applications in MongoDB, driven by every injected
 * MigrateStrategy. For export, each strategy first queries its data for an application and branch.
 * The pooled results are then turned into primary-key records or merged into one document list per
 * collection. For import, strategies rewrite primary keys and then the fields that reference them.
 * Each non-empty collection's earlier rows from the same source are deleted, and the documents are
 * re-inserted with fromApp and importTime stamps, with insert failures collected rather than
 * thrown. A separate path swaps a single key value by re-serialising documents into entity classes
 * found through a static collection-to-class table, using collection metadata cached in Redis.
 */
package com.drarenor.athena.service.application.impl;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.dataGroup.DataGroupMongoDao;
import com.drarenor.athena.domain.system.ApplicationImportError;
import com.drarenor.athena.domain.system.BusinessCollection;
import com.drarenor.athena.domain.system.CollectionData;
import com.drarenor.athena.domain.system.CollectionPk;
import com.drarenor.athena.domain.system.PkValueMap;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.service.RedisService;
import com.drarenor.athena.service.application.ApplicationMigrateService;
import com.drarenor.athena.strategy.application.migrate.MigrateStrategy;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ApplicationMigrateServiceImpl implements ApplicationMigrateService {
    /**
     * All MigrateStrategy beans, in the list order Spring supplies; every loop in this class walks
     * this list, so that order decides query and replacement order.
     */
    @Autowired
    private List<MigrateStrategy> migrateStrategyList;
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    @Autowired
    private DataGroupMongoDao dataGroupMongoDao;

    /**
     * Caches the BusinessCollection metadata list under the key "businessCollections" for
     * getBusinessCollections.
     */
    @Autowired
    private RedisService redisService;

    @Override
    public List<CollectionPk> generateBusinessCollectionPk(String application, String branch) {
        List<CollectionData> collectionDataList = new ArrayList<>();
        for (MigrateStrategy migrateStrategy : migrateStrategyList) {
            //根据业务应用查询数据
            CollectionData collectionData = migrateStrategy.queryBusinessData(application, branch);
            collectionDataList.add(collectionData);
        }
        List<CollectionPk> exportData = new ArrayList<>();
        // 应用数据拼装CollectionPk
        for (MigrateStrategy migrateStrategy : migrateStrategyList) {
            List<CollectionPk> collectionPkList = migrateStrategy.exportBusinessCollectionPk(application, branch, collectionDataList);
            exportData.addAll(collectionPkList);
        }
        return  exportData;
    }

    @Override
    public List<CollectionData> generateBusinessCollectionData(String application, String branch) {
        List<CollectionData> collectionDataList = new ArrayList<>();
        for (MigrateStrategy migrateStrategy : migrateStrategyList) {
            //根据业务应用查询数据
            CollectionData collectionData = migrateStrategy.queryBusinessData(application, branch);
            collectionDataList.add(collectionData);
        }

        // groupingBy throws NullPointerException if any CollectionData has a null collection name.
        Map<String, List<CollectionData>> collect = collectionDataList.stream().collect(Collectors.groupingBy(CollectionData::getCollectionName));

        List<CollectionData> result = new ArrayList<>();
        collect.forEach((collectionName, list) -> {
            CollectionData collectionData = new CollectionData();
            List<JSONObject> lines = new ArrayList<>();
            for (CollectionData data : list) {
                lines.addAll(data.getDataList());
            }
            collectionData.setCollectionName(collectionName).setDataList(lines);
            result.add(collectionData);
        });

        return result;
    }

    /**
     * Keys the full key-mapping list by old value. On a duplicate old value the first entry wins:
     * entries A1→B1 then A1→B2 leave A1 mapped to the B1 entry.
     */
    private Map<Object, PkValueMap> convertToMap(List<PkValueMap> allPkValueMapList) {
        return allPkValueMapList.stream()
                .collect(Collectors.toMap(PkValueMap::getOldValue, // key映射
                        pkValueMap -> pkValueMap,               // value映射（保持原对象）
                        (existing, replacement) -> existing     // 处理重复key的策略（保留已有值）
                ));
    }

    @Override
    public Map<String,Object> importBusinessCollectionData(String application, String fromApplication, String branch, List<CollectionData> collectionDataList, List<PkValueMap> pkValueMapList, boolean overwrite, boolean replacePkValue, List<PkValueMap> allPkValueMapList) {
        Map<Object, PkValueMap> objectPkValueMap = new HashMap<>();
        // A null or empty allPkValueMapList leaves the strategies with an empty lookup map instead
        // of null.
        if (!CollUtil.isEmpty(allPkValueMapList)) {
            objectPkValueMap = this.convertToMap(allPkValueMapList);
        }
        List<ApplicationImportError> result =  new ArrayList<>();
         List<PkValueMap> oldNewPkValueMapList = new ArrayList<>();
        log.info("开始复制应用");
        if(replacePkValue){
            //替换主键
            try {
                // The try wraps the whole loop, so an exception in one strategy skips the
                // remaining strategies' key replacement. The import still goes on with the pairs
                // gathered so far in oldNewPkValueMapList.
                for (MigrateStrategy migrateStrategy : migrateStrategyList) {
                    log.info("开始替换业务主键:{}", migrateStrategy.getClass().getName());
                    List<PkValueMap> list = migrateStrategy.replacePkValue(application, collectionDataList, pkValueMapList, objectPkValueMap);
                    oldNewPkValueMapList.addAll(list);
                    log.info("结束替换业务主键:{}", migrateStrategy.getClass().getName());
                }
            } catch (Exception e) {
                log.error("替换业务主键异常：{}", e.getMessage(), e);
            }
            //替换关联表关联字段值
            try {
                // A separate pass is needed because relation fields can only be rewritten once
                // every strategy has added its old→new pairs in the loop above.
                for (MigrateStrategy migrateStrategy : migrateStrategyList) {
                    log.info("开始替换关联表关联字段值:{}", migrateStrategy.getClass().getName());
                    migrateStrategy.replacePkValueInRelationCollection(collectionDataList, oldNewPkValueMapList);
                    log.info("结束替换关联表关联字段值:{}", migrateStrategy.getClass().getName());
                }
            } catch (Exception e) {
                log.error("替换关联表关联字段值异常：{}", e.getMessage(), e);
            }
            //保证前面异常，数据也能正常,最后执行插入


            CurThreadInfoUtils.setBranchKey(branch);
            // The branch key is set on the current thread before any repository call and cleared
            // in finally, so a thrown BusinessException cannot leave it set for later work on the
            // same thread.
            try {

            // One Date shared by every document inserted in this call, so the whole import carries
            // the same importTime.
            Date date = new Date(); //记录导入的时间
            //保存数据
            List<BusinessCollection> businessCollectionList = mongoPrimaryRepositoryDecorator.findAll(BusinessCollection.class);
            log.info("复制应用开始新增数据");
            //新增
            for (CollectionData collectionData : collectionDataList) {
                // A collection without metadata throws and aborts the rest of the insert loop.
                // Collections processed earlier stay deleted and re-inserted, the dataGroup reset
                // is skipped, and no response map is returned.
                BusinessCollection businessCollection = businessCollectionList.stream()
                        .filter(item -> item.getCollection().equals(collectionData.getCollectionName()))
                        .findAny()
                        .orElseThrow(() -> new BusinessException("找不到集合信息:" + collectionData.getCollectionName()));

                List<JSONObject> dataList = collectionData.getDataList();
                // Checked before the delete, so a collection arriving with no rows keeps its
                // existing documents untouched.
                if (CollUtil.isEmpty(dataList)) {
                    continue;
                }
                //先删除对应的数据
                Query query = new Query(Criteria.where("fromApp").is(fromApplication).and(businessCollection.getApp_field()).is(application));
                mongoMultiRepositoryDecorator.remove(query, collectionData.getCollectionName());
                for (JSONObject jsonObject : dataList) {
                    // The JSONObjects of the caller's collectionDataList are changed in place, so
                    // the caller sees the stamps and the ObjectId and Date conversions.
                    jsonObject.put("fromApp", fromApplication);
                    jsonObject.put("importTime", date);  //设置导入时间
                    //    objectId  处理_id字段的转换
                    if (jsonObject.containsKey("_id")) {
                        try {
                            String idStr = jsonObject.getString("_id"); // 获取原始 _id 的字符串值
                            ObjectId objectId = new ObjectId(idStr);    // 转换为 MongoDB 的 ObjectId
                            jsonObject.put("_id", objectId);          // 替换为 ObjectId 类型
                        } catch (Exception e) {
                            // 记录错误日志，防止因格式问题导致程序崩溃
                            log.error("Invalid ObjectId format: {}", jsonObject.getString("_id"), e);
                        }
                    }
                    //如果有createDate 和 editDate 字段，需要转换为Date类型
                    if (jsonObject.containsKey("createDate")) {
                        // The value must be epoch milliseconds. A present but null value fails on
                        // unboxing, and that failure is not caught here, so it ends the import.
                        long timestamp = jsonObject.getLong("createDate");
                        jsonObject.put("createDate", new Date(timestamp));
                    }
                    if (jsonObject.containsKey("editDate")) {
                        long timestamp = jsonObject.getLong("editDate");
                        jsonObject.put("editDate", new Date(timestamp));
                    }
                    // Each document is inserted on its own, so one failing insert is recorded and
                    // the loop continues with the next document.
                    try {
                        mongoMultiRepositoryDecorator.insert(jsonObject, collectionData.getCollectionName());
                    } catch (Exception e) {
                        log.error("复制应用替换数据异常:{}", e.getMessage(), e);
                        // 设置错误信息
                        StackTraceElement[] stackTrace = e.getStackTrace();
                        // Joins the frames of the top exception only, one per line; causes are not
                        // included.
                        StringBuilder stringBuilder = new StringBuilder();
                        for (StackTraceElement element : stackTrace) {
                            stringBuilder.append(element.toString()).append("\n");
                        }
                        ApplicationImportError applicationImportError = new ApplicationImportError()
                                .setCollectionName(collectionData.getCollectionName())
                                .setData(jsonObject)
                                .setErrorMsg(e.getMessage())
                                .setStackTrace(stringBuilder.toString())
                                ;
                        result.add(applicationImportError);
                    }
                }
            }
            } finally {
                CurThreadInfoUtils.removeBranchKey();
            }
            //清空dataGroup数据
            log.info("开始查询dataGroup");
            // Runs after all inserts, even when some were recorded as errors, and blanks
            // relationshipData for the target application. It is skipped only when no DataGroup
            // exists.
            DataGroup dataGroup = dataGroupMongoDao.selectByApplication(application);
            if(dataGroup !=null){
                dataGroup.setRelationshipData("");
                log.info("更新dataGroup");
                dataGroupMongoDao.save(dataGroup);
            }
        }

        // "errors" is empty when every insert succeeded.
        Map<String,Object> responseMap = new HashMap<>();
        responseMap.put("errors",result);  //错误记录
        responseMap.put("pkValueMapList",oldNewPkValueMapList); //新旧主键ID
        return responseMap;

    }

    /**
     * Compares names exactly and returns any match; a name with no metadata throws
     * BusinessException.
     */
    public BusinessCollection getBusinessCollection(String collectionName){
        List<BusinessCollection> businessCollections = getBusinessCollections();
        return businessCollections.stream()
                .filter(item -> item.getCollection().equals(collectionName))
                .findAny()
                .orElseThrow(() -> new BusinessException("查询不到该集合的信息:" + collectionName));
    }
    public List<BusinessCollection> getBusinessCollections(){
        // On a miss the list is loaded from Mongo and stored with 600 passed as the expiry. Until
        // then, later calls see the cached copy even if the metadata changes.
        Object obj = redisService.get("businessCollections");
        if(obj == null) {
            obj = mongoPrimaryRepositoryDecorator.findAll(BusinessCollection.class);
            redisService.set("businessCollections", obj,600L);
        }
        // A JSON round-trip turns whatever object the cache returns back into a typed
        // BusinessCollection list.
        return JSONObject.parseArray(JSONObject.toJSONString(obj)).toJavaList(BusinessCollection.class);
    }
    /**
     * 对外提供接口实现
     * 对业务主键值进行替换
     * @param application
     * @param collectionDataList
     * @param oldValue
     * @param newValue
     * @param collectionName
     */
    @Override
    public void singleReplaceCode(String application,List<CollectionData> collectionDataList,String oldValue, String newValue, String collectionName){
        // A null or empty collectionName applies the replacement to every collection. Otherwise
        // only the first collection whose name matches exactly is processed, and the loop stops
        // there.
        for (CollectionData data : collectionDataList) {
            if(collectionName==null || collectionName.isEmpty()){
                this.dealReplace(data,oldValue,newValue);
            }else {
                if(data.getCollectionName().equals(collectionName)){
                    this.dealReplace(data,oldValue,newValue);
                    break;
                }
            }
        }
    }
    /**
     * 替换逻辑
     * @param data
     * @param oldValue
     * @param newValue
     */
    public void dealReplace(CollectionData data,String oldValue, String newValue) {
        // Only documents whose primary-key field, named by the metadata, equals oldValue as a
        // string are rewritten and saved; the others are left alone.
        List<JSONObject> dataList = data.getDataList();
        if(!CollUtil.isEmpty(dataList)){
            String tableName = data.getCollectionName();
            BusinessCollection businessCollection = this.getBusinessCollection(tableName);// 获取主键字段
            // Collections missing from COLLECTION_CLASS_MAP, or whose class fails to load, are
            // logged and skipped without an exception.
            Class<?> classData = this.findClassByCollection(tableName);
            if(classData == null){
                log.error("classData is null,tableName:{}",tableName);
                return;
            }
            for (JSONObject jsonObject : dataList) {
                if(jsonObject.getString(businessCollection.getPk_field()) != null && jsonObject.getString(businessCollection.getPk_field()).equals(oldValue)){
                    // Captured before the JSON text is rewritten so the saved entity keeps the
                    // document's identity.
                    String originalId = jsonObject.getString("_id");
                    String json = JSONObject.toJSONString(jsonObject);
                    // 主键字段为_id时先删除旧数据
                    if (businessCollection.getPk_field().equals("_id")) {
                        try {
                            Object entity = JSON.parseObject(json, classData);
                            // getDeclaredField only sees fields declared on the class itself, so
                            // the entity class must declare objectId directly. If it does not, the
                            // error is logged and thrown.
                            Field idField = entity.getClass().getDeclaredField("objectId");
                            idField.setAccessible(true); // 设置字段为可访问
                            idField.set(entity, originalId);
                            // 从数据库删除
                            mongoMultiRepositoryDecorator.delete(entity);
                        } catch (Exception e) {
                            // 记录错误日志
                            log.error("Failed to parse and save data for collection: {}", tableName, e);
                            throw new BusinessException("Failed to parse and save data for collection: " + tableName, e);
                        }
                    }
                    // For adTag every occurrence of oldValue anywhere in the JSON text is
                    // replaced; elsewhere only whole quoted string values are. With oldValue "T1"
                    // and newValue "T9", {"code":"T1","ref":"T1x"} becomes "T9" and "T1x"
                    // normally, but "T9" and "T9x" for adTag. In both cases any field whose value
                    // matches is replaced, not just the key field.
                    if("adTag".equals(tableName)){
                        json = json.replace(oldValue, newValue);
                    }else {
                        json = json.replace("\""+oldValue+"\"", "\""+newValue+"\"");

                    }
                    try {
                        // Any parse, reflection or save failure is rethrown as BusinessException,
                        // which stops the remaining documents; documents already saved keep their
                        // changes.
                        Object entity = JSON.parseObject(json, classData);
                        // For a key other than _id, the original id is restored so save overwrites
                        // the same document. For an _id key the new value becomes the id, matching
                        // the delete above.
                        if(originalId != null){
                            if (businessCollection.getPk_field().equals("_id")) {
                                originalId = newValue; //如果_id内容替换就是新的值
                            }
                            // 将原始的_id值设置到新生成的对象中
                            Field idField = entity.getClass().getDeclaredField("objectId");
                            idField.setAccessible(true); // 设置字段为可访问
                            idField.set(entity, originalId);


                        }
                        // 保存到数据库
                        mongoMultiRepositoryDecorator.save(entity);
                    } catch (Exception e) {
                        // 记录错误日志
                        log.error("Failed to parse and save data for collection: {}", tableName, e);
                        throw new BusinessException("Failed to parse and save data for collection: " + tableName, e);
                    }


                }
            }
        }
    }
    /**
     * 集合名称到实体类的全限定名映射（单向映射）
     * key: 集合名称
     * value: 实体类的全限定名
     */
    private static final Map<String, String> COLLECTION_CLASS_MAP = new HashMap<>();
    static {
        // Keys must equal CollectionData collection names exactly, case included. Class names are
        // only loaded on lookup, so a wrong name shows up at runtime as a null class or through
        // main.
        COLLECTION_CLASS_MAP.put("activityConfigs", "com.drarenor.athena.mongodb.domain.activity.ActivityConfig");
        COLLECTION_CLASS_MAP.put("neo4jActivity", "com.drarenor.athena.mongodb.domain.activity.Neo4jActivity");
        COLLECTION_CLASS_MAP.put("actionFieldRelation", "com.drarenor.athena.mongodb.domain.action.ActionFieldRelation");
        COLLECTION_CLASS_MAP.put("actionMetadata", "com.drarenor.athena.mongodb.domain.action.ActionMetaData");
        COLLECTION_CLASS_MAP.put("activity", "com.drarenor.athena.mongodb.domain.activity.Activity");
        COLLECTION_CLASS_MAP.put("activityVisibleConfig", "com.drarenor.athena.mongodb.domain.application.ActivityVisibleConfig");
        COLLECTION_CLASS_MAP.put("adTag", "com.drarenor.athena.mongodb.domain.tag.AdTag");
        COLLECTION_CLASS_MAP.put("adTemplate", "com.drarenor.athena.mongodb.domain.template.AdTemplate");
        COLLECTION_CLASS_MAP.put("applicationParam", "com.drarenor.athena.mongodb.domain.application.ApplicationParam");
        COLLECTION_CLASS_MAP.put("applicationRelation", "com.drarenor.athena.mongodb.domain.application.ApplicationRelation");
        COLLECTION_CLASS_MAP.put("componentStructuredList", "com.drarenor.athena.mongodb.domain.component.ComponentStructuredList");
        COLLECTION_CLASS_MAP.put("customControlRelation", "com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRelation");
        COLLECTION_CLASS_MAP.put("dataDescription", "com.drarenor.athena.mongodb.domain.data.DataDescription");
        COLLECTION_CLASS_MAP.put("dataFeatureSet", "com.drarenor.athena.mongodb.domain.data.DataFeatureSet");
        COLLECTION_CLASS_MAP.put("dataGroup", "com.drarenor.athena.mongodb.domain.data.DataGroup");
        COLLECTION_CLASS_MAP.put("dataState", "com.drarenor.athena.mongodb.domain.data.DataState");
        COLLECTION_CLASS_MAP.put("decisionModel", "com.drarenor.athena.mongodb.domain.data.Decision");
        COLLECTION_CLASS_MAP.put("extendConfig", "com.drarenor.athena.mongodb.domain.extendField.ExtendConfig");
        COLLECTION_CLASS_MAP.put("extendField", "com.drarenor.athena.mongodb.domain.extendField.ExtendField");
        COLLECTION_CLASS_MAP.put("flowGraph", "com.drarenor.athena.mongodb.domain.flow.flow.FlowGraph");
        COLLECTION_CLASS_MAP.put("mechanismCapacity", "com.drarenor.athena.mongodb.domain.mechanism.capacity.MechanismCapacity");
        COLLECTION_CLASS_MAP.put("mechanismFunction", "com.drarenor.athena.domain.mechanism.MechanismFunction");
        COLLECTION_CLASS_MAP.put("mechanismOutputTemplate", "com.drarenor.athena.dto.mechanism.output.MechanismOutputTemplate");
        COLLECTION_CLASS_MAP.put("mechanism", "com.drarenor.athena.mongodb.domain.mechanism.Mechanism");
        COLLECTION_CLASS_MAP.put("mechanismTheory", "com.drarenor.athena.mechanism.pre.MechanismTheory");
        COLLECTION_CLASS_MAP.put("mobilePageDesign", "com.drarenor.athena.domain.pagedesign.MobilePageDesign");
        COLLECTION_CLASS_MAP.put("monitorRule", "com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule");
        COLLECTION_CLASS_MAP.put("openWindowDefinition", "com.drarenor.athena.mongodb.domain.application.OpenWindowDefinition");
        COLLECTION_CLASS_MAP.put("pageDesign", "com.drarenor.athena.domain.pagedesign.PageDesign");
        COLLECTION_CLASS_MAP.put("pageUIElement", "com.drarenor.athena.domain.pagedesign.PageUIElement");
        COLLECTION_CLASS_MAP.put("pageView", "com.drarenor.athena.mongodb.domain.task.PageView");
        COLLECTION_CLASS_MAP.put("paradigm", "com.drarenor.athena.mongodb.domain.paradigm.Paradigm");
        COLLECTION_CLASS_MAP.put("principleDetail", "com.drarenor.athena.mongodb.domain.mechanism.PrincipleDetail");
        COLLECTION_CLASS_MAP.put("principle", "com.drarenor.athena.mongodb.domain.mechanism.Principle");
        COLLECTION_CLASS_MAP.put("process", "com.drarenor.athena.mongodb.domain.process.Process");
        COLLECTION_CLASS_MAP.put("project", "com.drarenor.athena.mongodb.domain.task.Project");
        COLLECTION_CLASS_MAP.put("rules", "com.drarenor.athena.mongodb.domain.rules.Rule");
        COLLECTION_CLASS_MAP.put("subPage", "com.drarenor.athena.domain.pagedesign.SubPage");
        COLLECTION_CLASS_MAP.put("taskRelation", "com.drarenor.athena.mongodb.domain.tag.TaskRelation");
        COLLECTION_CLASS_MAP.put("task", "com.drarenor.athena.mongodb.domain.task.Task");
    }
    /**
     * 根据集合名称查找对应的实体类
     * @param collectionName 集合名称
     * @return 实体类的Class对象，如果未找到则返回null
     */
    public Class<?> findClassByCollection(String collectionName) {
        // 首先尝试直接获取注册的类名
        String fullClassName = COLLECTION_CLASS_MAP.get(collectionName);

        // Returns null both for an unmapped collection and for a class that is not on the
        // classpath. Class.forName runs on every call, with no caching here.
        try {
            // 尝试加载对应的类
            if (fullClassName != null) {
                return Class.forName(fullClassName);
            }
        } catch (ClassNotFoundException e) {
            log.error("Class not found: " + fullClassName, e);
        }

        return null;
    }


    /**
     * Standalone check that tries to load every mapped class and prints a success and failure
     * count. Its output order follows HashMap iteration.
     */
    public static void main(String[] args) {
        int successCount = 0;
        int failCount = 0;

        System.out.println("开始检查类加载情况...");
        System.out.println("====================================");

        for (Map.Entry<String, String> entry : COLLECTION_CLASS_MAP.entrySet()) {
            String collectionName = entry.getKey();
            String className = entry.getValue();
            try {
                Class.forName(className);
                // %-25s pads the collection name to 25 characters so the class names line up in a
                // column.
                System.out.printf("[成功] collection: %-25s -> class: %s%n", collectionName, className);
                successCount++;
            } catch (ClassNotFoundException e) {
                System.err.printf("[失败] collection: %-25s -> class: %s (错误: %s)%n", collectionName, className, e.getMessage());
                failCount++;
            }
        }

        System.out.println("====================================");
        System.out.printf("检查完成: 成功加载 %d 个, 失败 %d 个%n", successCount, failCount);

        // 输出失败列表（可选）
        if (failCount > 0) {
            System.out.println("\n以下类加载失败:");
            // Failures are not stored by the first loop, so this pass loads every class again and
            // prints only those that still fail.
            COLLECTION_CLASS_MAP.forEach((k, v) -> {
                try {
                    Class.forName(v);
                } catch (ClassNotFoundException e) {
                    System.err.printf("%-25s -> %s%n", k, v);
                }
            });
        }
    }

}
