/*
 * Routes MongoDB reads and writes to a per-branch database and stamps audit fields on the way. A
 * subclass supplies a map from branch name to database name and names the current branch.
 * getDBName resolves that database, and nearly every public method passes it as the first argument
 * to the injected MongoRepository, which does the actual work. Stamping writes call
 * preOperateProcess first, which sets editor and edit time, plus creator and create time on
 * inserts; the workBench methods use a stricter overload that requires a logged-in user.
 * operateFieldsProcess separately builds a javassist runtime class that mirrors an object's fields
 * and adds audit fields and a Document annotation.
 */
package com.drarenor.athena.mongodb.repository;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.NumberUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.agiledata.aop.LogMethodParams;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.mongodb.MongodbConfig;
import com.drarenor.athena.constant.ErrorCodeConstant;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.mongodb.domain.component.ComponentStructuredList;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchBaseObject;
import com.drarenor.athena.mysql.domain.archive.AppBranchPO;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.mysql.repository.AppBranchMapper;
import com.drarenor.athena.mysql.repository.CollectionPKMapper;
import com.drarenor.athena.utils.user.UserHelper;
import com.github.benmanes.caffeine.cache.Cache;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ConstPool;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.StringMemberValue;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.TypedAggregation;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.lang.Nullable;
import org.springframework.util.CollectionUtils;

/**
 * Abstract so the branch context comes from the subclass; the class keeps no per-call state of its
 * own, only injected collaborators and the shared random source used for generated class names.
 */
@Slf4j
public abstract class MongoUserRepositoryDecorator {

    @Autowired
    AppBranchMapper appBranchMapper;

    /**
     * Supplies the branch-to-database map used by findByBranch, removeByCollection and
     * removeByBranch, which take an explicit branch instead of the subclass's current one.
     */
    @Autowired
    private MongodbConfig mongodbConfig;

    /**
     * Backend that every delegating method calls with the resolved database name as its first
     * argument; the qualifier selects the bean registered as mongoDynamicRepository.
     */
    @Autowired
    @Qualifier("mongoDynamicRepository")
    private MongoRepository mongoRepository;

    @Autowired
    private CollectionPKMapper collectionPKMapper;

    @Autowired
    Cache appBranchCaffeineCache;

    /**
     * Caches application keys by collection name for getCollectionPK, so the MySQL lookup runs
     * once per collection while the entry lives.
     */
    @Autowired
    private Cache collectionPKCaffeineCache;

    /**
     * Branch name to database name; getDBName looks the current branch up here.
     */
    abstract Map<String, String> getBranchDBNameMap();

    /**
     * Key into getBranchDBNameMap for the branch this repository instance serves.
     */
    abstract String getBranchName();

    /**
     * Resolves the database for the current branch. A branch missing from the map, or mapped to a
     * blank name, fails the hutool assertion with IllegalArgumentException, so no call reaches the
     * backend without a database.
     */
    public String getDBName(){
        Map<String, String> branchDBNameMap = getBranchDBNameMap();
        String branchName = getBranchName();
        String dbName = branchDBNameMap.get(branchName);

        Assert.isTrue(StringUtils.isNotBlank(dbName),"The current branch does not have database");
        return dbName;
    }

    /**
     * Database for most writes; by default the same as getDBName, but a subclass may override it
     * to send writes elsewhere while reads keep using getDBName. Writes such as updateMulti,
     * updateFirst, insertAll(Collection), save(Object, String) and remove(Query, String) call
     * getDBName directly and ignore an override.
     */
    protected String getWDBName(){
        return getDBName();
    }

    /**
     * Returns the application key recorded for a collection in MySQL, loading it through the cache
     * on a miss. Caffeine stores no entry for a null loader result, so a row without a key is
     * queried again on the next call.
     */
    private String getCollectionPK(String collectionName) {
        String apk = (String)collectionPKCaffeineCache.get(collectionName, k -> {
            CollectionPKPO collectionPKPO = collectionPKMapper.selectOne(new QueryWrapper<CollectionPKPO>().eq("collection", collectionName));
            return collectionPKPO.getApplicationKey();
        });
        return apk;
    }

    /**
     * Stamps editBy and editDate into the update (never the create fields, since isInsert is
     * false) before the upsert runs against the write database.
     */
    public <T> UpdateResult upsert(Query query, Update update, String collection) {
        String DBName = getWDBName();
        preOperateProcess(update, false);
        return mongoRepository.upsert(DBName, query, update, collection);
    }

    /**
     * Updates every matching document in the collection mapped from tClass; unlike upsert it
     * resolves the database through getDBName.
     */
    public <T> long updateMulti(Query query, Update update, Class<T> tClass) {
        String DBName = getDBName();
        preOperateProcess(update, false);
        return mongoRepository.updateMulti(DBName, tClass, query, update);
    }

    public <T> UpdateResult upsert(Query query, Update update, String collection,String application) {
        String DBName = getWDBName();
        preOperateProcess(update, false);
        return mongoRepository.upsert(DBName, query, update, collection);
    }


    /**
     * Turns a whole entity into an upsert: fastjson serializes it, each top-level property becomes
     * a $set, and the collection name comes from the class's Document annotation. fastjson leaves
     * null properties out by default, so null fields on t do not overwrite stored values.
     */
    public <T> UpdateResult upsert(Query query, T t, Class<T> clazz) {
        String json = JSON.toJSONString(t);
        JSONObject jsonObject = JSON.parseObject(json);
        Update update = new Update();
        jsonObject.forEach((k,v)->{
            // createTime is normalized to a Date so Mongo stores a date: a Long is read as epoch
            // milliseconds, a non-numeric string is parsed with the pattern, and anything else,
            // such as the numeric string "1000", goes through Convert.toLong and becomes epoch
            // millisecond 1000.
            if ("createTime".equals(k) ) {
                if(v instanceof Long ){
                    update.set(k, DateUtil.date(Convert.toLong(v)));
                }
                else if(v instanceof String && !NumberUtil.isNumber(String.valueOf(v))){
                    update.set(k, DateUtil.parse(String.valueOf(v),"yyyy-MM-dd HH:mm:ss"));
                }
                else{
                    update.set(k, DateUtil.date(Convert.toLong(v)));
                }
            }
            else{
                update.set(k, v);
            }



        });
        // Set after the loop so the current time always replaces any updateTime carried in the
        // serialized entity.
        update.set("updateTime", new Date());
        String collectionName = this.getCollectionNameFromDocumentAnnotedClass(clazz);

        String DBName = getWDBName();
        // Runs after the loop, so any editBy or editDate copied from the entity is overwritten
        // with the current user and time.
        preOperateProcess(update, false);
        return mongoRepository.upsert(DBName, query, update, collectionName);
    }

    @LogMethodParams
    public <T> UpdateResult upsertAgileData(Query query, T t, Class<T> clazz) {
        String json = JSON.toJSONString(t);
        JSONObject jsonObject = JSON.parseObject(json);
        Update update = new Update();
        jsonObject.forEach((k,v)->{
            if ("createTime".equals(k) ) {
                if(v instanceof Long ){
                    update.set(k, DateUtil.date(Convert.toLong(v)));
                }
                else if(v instanceof String && !NumberUtil.isNumber(String.valueOf(v))){
                    update.set(k, DateUtil.parse(String.valueOf(v),"yyyy-MM-dd HH:mm:ss"));
                }
                else{
                    update.set(k, DateUtil.date(Convert.toLong(v)));
                }
            }
            else{
                update.set(k, v);
            }



        });
        update.set("updateTime", new Date());
        String collectionName = this.getCollectionNameFromDocumentAnnotedClass(clazz);

        String DBName = getWDBName();
        preOperateProcess(update, false);
        return mongoRepository.upsert(DBName, query, update, collectionName);
    }


    /**
     * Derives the collection name: the annotation's value, else its collection attribute, else the
     * simple class name with a lowercased first letter, so an unnamed Document on class WorkItem
     * maps to workItem. The class must carry Document; without it document is null and reading
     * value() throws NullPointerException.
     */
    public <T> String getCollectionNameFromDocumentAnnotedClass(Class clazz){
        Document document = (Document)clazz.getAnnotation(Document.class);
        String collectionName = StringUtils.isEmpty(document.value())?document.collection():document.value();
        collectionName = StringUtils.isEmpty(collectionName)?(clazz.getSimpleName().substring(0, 1).toLowerCase()+clazz.getSimpleName().substring(1)):collectionName;
        return collectionName;
    }

    /**
     * Same derivation applied to the runtime class of an instance rather than a declared type.
     */
    private <T> String getCollectionNameFromDocumentAnnotedObj(T t){
        Class clazz = t.getClass();
        return this.getCollectionNameFromDocumentAnnotedClass(clazz);
    }

    private <T> String getApplication(T t, String collectionName){
        return "";
    }

    /**
     * Stamps both the edit and the create audit fields before inserting into the write database;
     * insertNotEdit and insertWithOutEdit insert the object as the caller left it.
     */
    public <T> T insert(T t) {
        String DBName = getWDBName();
        preOperateProcess(t, true);
        return mongoRepository.insert(DBName, t);
    }

    public <T> T insertNotEdit(T t) {
        String DBName = getWDBName();
        return mongoRepository.insert(DBName, t);
    }

    @LogMethodParams
    public <T> T insertNotEditAgileData(T t) {
        String collectionName = getCollectionNameFromDocumentAnnotedObj(t);
        String application = getApplication(t, collectionName);

        String DBName = getWDBName();
        return mongoRepository.insert(DBName, t);
    }

    public <T> T insert(String collectionName, T t) {
        String DBName = getWDBName();
        preOperateProcess(t, true);
        return mongoRepository.insert(DBName, collectionName, t);
    }

    /**
     * Save is update-or-insert, so only editBy and editDate are stamped; a creator and create date
     * already on the object are kept.
     */
    public <T> T save(T t) {
        String DBName = getWDBName();
        preOperateProcess(t, false);
        return mongoRepository.save(DBName, t);
    }


    @LogMethodParams
    public <T> T saveAgileData(T t) {
        String DBName = getWDBName();
        preOperateProcess(t, false);
        return mongoRepository.save(DBName, t);
    }

    /**
     * Saves without any audit stamping, like saveNotSetEdit.
     */
    public <T> T saveEntity(T t) {
        String DBName = getWDBName();
        return mongoRepository.save(DBName, t);
    }

    @LogMethodParams
    public <T> T saveNotSetEditAgileData(T t) {
        String collectionName = getCollectionNameFromDocumentAnnotedObj(t);
        String application = getApplication(t, collectionName);

        String DBName = getWDBName();
        return mongoRepository.save(DBName, t);
    }

    public <T> T saveNotSetEdit(T t) {
        String DBName = getWDBName();
        return mongoRepository.save(DBName, t);
    }

    public <T> T save(String collectionName, T t) {
        String DBName = getWDBName();
        preOperateProcess(t, false);
        return mongoRepository.save(DBName, collectionName, t);
    }

    public <T> T save(String collectionName, T t,String application) {
        String DBName = getWDBName();
        preOperateProcess(t, false);
        return mongoRepository.save(DBName, collectionName, t);
    }

    /**
     * Each element is stamped as an insert before the batch is sent, so the caller's objects are
     * changed in place even if the insert then fails.
     */
    public <T> void insertAll(Class<T> tClass,List<T> tList) {
        String DBName = getWDBName();
        tList.forEach(t->preOperateProcess(t, true));
        mongoRepository.insertAll(DBName, tClass, tList);
    }

    public <T> void insertAll(String collectionName, List<T> tList) {
        String DBName = getWDBName();
        tList.forEach(t->preOperateProcess(t, true));
        mongoRepository.insertAll(DBName, collectionName, tList);
    }

    /**
     * Deletes and removes never stamp audit fields; they resolve the write database and delegate.
     */
    public <T> DeleteResult delete(T obj) {
        String DBName = getWDBName();
        return mongoRepository.delete(DBName, obj);
    }

    public <T> DeleteResult delete(T obj, String collectionName) {
        String DBName = getWDBName();
        return mongoRepository.delete(DBName, obj, collectionName);
    }

    public <T> long remove(Query query, String collectionName, Class<T> tClass) {
        String DBName = getWDBName();
        return mongoRepository.remove(DBName, tClass, query);
    }

    public <T> DeleteResult delete(Query query, Class<T> tClass){
        String DBName = getWDBName();
        return mongoRepository.delete(DBName, tClass, query);
    }
    @LogMethodParams
    public <T> DeleteResult deleteAgileData(Query query, Class<T> tClass){
        String collectionName = getCollectionNameFromDocumentAnnotedClass(tClass);
        List<T> tList = find(query,tClass);
        if(CollectionUtils.isEmpty(tList)){
            return new DeleteResult(){
                @Override public boolean wasAcknowledged() {
                    return false;
                }
                @Override public long getDeletedCount() {
                    return 0;
                }
            };
        }
        String application = getApplication(tList.get(0), collectionName);

        String DBName = getWDBName();
        return mongoRepository.delete(DBName, tClass, query);
    }

    public <T> long remove(Query query, Class<T> tClass){
        String DBName = getWDBName();
        return mongoRepository.remove(DBName, tClass, query);
    }
    @LogMethodParams
    public <T> long removeAgileData(Query query, Class<T> tClass){
        String DBName = getWDBName();
        return mongoRepository.remove(DBName, tClass, query);
    }


    public <T> long remove(Query query,String application,String collectionName) {
        String DBName = getWDBName();
        return mongoRepository.remove(DBName, collectionName, query);
    }

    /**
     * Updates only the first match; the assertion checks the collection name derived from the
     * Document annotation before the update is stamped and sent.
     */
    public <T> UpdateResult updateFirst(Query query, Update update, Class<T> tClass) {
        String collectionName = getCollectionNameFromDocumentAnnotedClass(tClass);
        Assert.notBlank(collectionName, "Collection name cannot be empty");

        String DBName = getDBName();
        preOperateProcess(update, false);
        return mongoRepository.updateFirst(DBName, tClass, query, update);
    }

    @LogMethodParams
    public <T> UpdateResult updateAgileFirst(Query query, Update update, Class<T> tClass) {
        String collectionName = getCollectionNameFromDocumentAnnotedClass(tClass);
        Assert.notBlank(collectionName, "Collection name cannot be empty");

        String DBName = getDBName();
        preOperateProcess(update, false);
        return mongoRepository.updateFirst(DBName, tClass, query, update);
    }

    /**
     * Addresses the collection by name, so no entity class or Document annotation is involved.
     */
    public <T> UpdateResult updateFirst(Query query, Update update,String collectionName) {
        String DBName = getDBName();
        preOperateProcess(update, false);
        return mongoRepository.updateFirst(DBName, collectionName, query, update);
    }


    /**
     * Reads resolve through getDBName, so an overridden getWDBName never redirects them.
     */
    public <T> List<T> find(Query query, Class<T> tClass) {
        String DBName = getDBName();
        return mongoRepository.find(DBName, tClass, query);
    }

    public <T> List<T> find(String collectionName,Query query, Class<T> tClass) {
        String DBName = getDBName();
        return mongoRepository.find(DBName, collectionName , query,tClass);
    }

    public <T> List<T> findAll(Class<T> tClass) {
        String DBName = getDBName();
        return mongoRepository.findAll(DBName, tClass);
    }

    public <T> T findOne(Query query, Class<T> tClass) {
        String DBName = getDBName();
        return mongoRepository.findOne(DBName, tClass, query);
    }

    public <T> T findOne(Query query, String collectionName,Class<T> tClass) {
        String DBName = getDBName();
        return mongoRepository.findOne(DBName, tClass,collectionName,query);
    }

    /**
     * entityClass is marked nullable and is passed on unchanged.
     */
    public long count(Query query, @Nullable Class<?> entityClass) {
        String DBName = getDBName();
        return mongoRepository.count(DBName, query, entityClass);
    }

    /**
     * Paging is done by the backend; this method only supplies the database name.
     */
    public <T> Page<T> findWithPage(Pageable pageable, Query query, Class<T> tClass) {
        String DBName = getDBName();
        return mongoRepository.findWithPage(DBName, pageable, tClass, query);
    }

    /**
     * Queries another branch's database, looked up in MongodbConfig rather than the subclass map;
     * an unknown or blank-mapped branch is logged and rejected with BusinessException before any
     * query.
     */
    public <T> List<T> findByBranch(String branchName, Query query, Class<T> tClass) {
        String simpleName = mongodbConfig.getBranchDBNameMap().get(branchName);
        if (StringUtils.isBlank(simpleName)){
            log.error("branch 不存在:{}", branchName);
            throw new BusinessException("Branch does not exist");
        }
        return mongoRepository.find(simpleName, tClass, query);
    }

    /**
     * Uses the given database name directly, with no branch lookup or validation.
     */
    public  <T> List<T> findByDBName(String DBName, Query query, Class<T> tClass) {
        return mongoRepository.find(DBName, tClass, query);
    }

    /**
     * Stamps edit fields like save but writes to the caller's database instead of the current
     * branch's.
     */
    public <T> T saveByDBName(String DBName, T t) {
        preOperateProcess(t, false);

        return mongoRepository.save(DBName, t);
    }

    /**
     * Checks for matches first and returns 0 without issuing a remove when the query finds nothing
     * in that database.
     */
    public <T> long  removeByDBName(String DBName, Query query, Class<T> tClass) {
        List<T> tList = this.findByDBName(DBName, query, tClass);
        if(CollectionUtils.isEmpty(tList)){
            return 0;
        }

        return mongoRepository.remove(DBName, tClass, query);
    }

    /**
     * Removes matching documents from one collection in each listed branch, in list order. Each
     * branch is looked up as it is reached, so an unknown branch throws after earlier branches
     * have already been cleared, and those removals stand.
     */
    public void removeByCollection(List<AppBranchPO> appBranchPOList, String collection, Query query) {
        appBranchPOList.forEach(e -> {
            String branchName = e.getName();
            String simpleName = mongodbConfig.getBranchDBNameMap().get(branchName);
            if (StringUtils.isBlank(simpleName)){
                log.error("branch 不存在:{}", branchName);
                throw new BusinessException("Branch does not exist");

            }
            mongoRepository.remove(simpleName, collection, query);
        });
    }

    /**
     * Single-branch form of removeByCollection, with the same validation.
     */
    public void removeByBranch(String branchName, String collection, Query query) {
        String simpleName = mongodbConfig.getBranchDBNameMap().get(branchName);
        if (StringUtils.isBlank(simpleName)){
            log.error("branch 不存在:{}", branchName);
            throw new BusinessException("Branch does not exist");
        }
        mongoRepository.remove(simpleName, collection, query);
    }

    /**
     * Stamps audit fields in place. Only MongoBaseDto, Update, JSONObject and
     * ComponentStructuredList are touched; null and any other type return unchanged. The user name
     * falls back to System when there is no current user or the lookup throws, so a missing login
     * never blocks the write.
     */
    private <T> void preOperateProcess(T obj, boolean isInsert) {
        if (Objects.isNull(obj)) {
            return;
        }
        if (!(obj instanceof MongoBaseDto) && !(obj instanceof Update) && !(obj instanceof JSONObject) && !(obj instanceof ComponentStructuredList)) {
            return;
        }
        // One timestamp per call, so edit and create dates written together are identical.
        Date currentDate = new Date();
        String userName = "System";
        try {
            if (Objects.nonNull(UserHelper.getCurrentUser())) {
                userName = UserHelper.getCurrentUser().getName();
            }
        } catch (Exception e) {
            // The exception is only logged; userName stays System.
            log.error("preOperateProcess fetch userId e:{}", e);
        }
        if (obj instanceof Update) {
            ((Update) obj).set("editBy", userName);
            ((Update) obj).set("editDate", currentDate);
            if (isInsert) {
                ((Update) obj).set("createBy", userName);
                ((Update) obj).set("createDate", currentDate);
            }
            // $set 中 long 类型的 createDate 转换为 Date，以便写入 mongo 时保存为日期类型
            org.bson.Document updateDocument = ((Update) obj).getUpdateObject();

            // The set calls above put editBy under $set, so the $set document exists here. A
            // createDate the caller stored there as a Long, for example 1000L, becomes new
            // Date(1000); when isInsert is true the createDate just set is already a Date and is
            // left alone.
            if(updateDocument.containsKey("$set")){
                org.bson.Document document = (org.bson.Document)updateDocument.get("$set");
                if(document.containsKey("createDate") && Objects.nonNull(document.get("createDate")) && document.get("createDate") instanceof Long){
                    document.put("createDate",new Date(Long.valueOf(document.get("createDate").toString())));
                }
            }
        } else if (obj instanceof JSONObject) {
            ((JSONObject) obj).put("editBy", userName);
            ((JSONObject) obj).put("editDate", currentDate);
            if (isInsert) {
                ((JSONObject) obj).put("createBy", userName);
                ((JSONObject) obj).put("createDate", currentDate);
            }
        } else if (obj instanceof ComponentStructuredList) {
            ((ComponentStructuredList) obj).setEditBy(userName);
            ((ComponentStructuredList) obj).setEditDate(currentDate);
            if (isInsert) {
                ((ComponentStructuredList) obj).setCreateBy(userName);
                ((ComponentStructuredList) obj).setCreateDate(currentDate);
            }
        } else {
            ((MongoBaseDto) obj).setEditBy(userName);
            ((MongoBaseDto) obj).setEditDate(currentDate);
            if (isInsert) {
                ((MongoBaseDto) obj).setCreateBy(userName);
                ((MongoBaseDto) obj).setCreateDate(currentDate);
            }
        }

        return;
    }

    /**
     * Package of the generated classes; generateRandomClassName supplies the rest of each name.
     */
    private static final String TARGET_PACKAGE = "com.drarenor.athena.mongodb.domain.";
    /**
     * Shared across calls; SecureRandom is thread-safe, so concurrent operateFieldsProcess calls
     * can draw names from it.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Builds an object of a new runtime class that mirrors obj's declared fields, adds audit
     * fields and a Document annotation naming obj's collection, then copies obj's values into it.
     * A null isInsert returns obj itself. Any failure along the way is logged and also returns
     * obj, so callers get either the generated instance or the untouched original.
     */
    public <T>  T operateFieldsProcess(T obj,Boolean isInsert) {
        if(Objects.isNull(isInsert)){
            return obj;
        }
        Date currentDate = new Date();
        // -1 stands for no logged-in user and is baked into the generated editBy and createBy
        // initializers.
        Long userId = -1L;
        T instance;
        try {
            UserPO currentUser = UserHelper.getCurrentUser();
            userId = Objects.isNull(currentUser)?-1L:currentUser.getId();

            // The default pool resolves field types from the application's class path; each
            // generated class is detached from it after loading.
            ClassPool pool = ClassPool.getDefault();

            // 在目标包名下生成随机的类名
            String className = generateRandomClassName(20);

            // 创建新类
            CtClass ctClass = pool.makeClass(TARGET_PACKAGE + className);

            // Fields and accessors must be added before toClass, because the class is frozen once
            // loaded. If obj's class already declares a field with an audit field's name,
            // javassist rejects the duplicate and the catch returns obj.
            originFieldProcess(obj, pool, ctClass);
            //添加CreateBy、CreateDate、editBy、editDate字段
            this.addOperationFiled(pool,ctClass, userId,isInsert);

            // The collection comes from obj's class, so the generated object maps to the same
            // collection even though its class name is random.
            String collection = this.getTargetCollection(obj);
            //添加Document注解
            documentAnnotationProcess(ctClass, collection);
            // 植入字节码
            Class<?> clazz = ctClass.toClass();
            // Detaching drops the CtClass from the default pool so each call does not leave
            // another class definition cached there.
            ctClass.detach();
            // 创建动态类的实例
            instance = (T) clazz.newInstance();

            // isInsert is unboxed here; the null case already returned at the top. editBy and
            // createBy need no setter call because their field initializers already hold userId.
            if (isInsert) clazz.getMethod("setCreateDate", Date.class).invoke(instance, currentDate);
            clazz.getMethod("setEditDate", Date.class).invoke(instance, currentDate);

            // 创建ModelMapper实例
            ModelMapper modelMapper = new ModelMapper();
            // ModelMapper copies obj's property values onto the generated instance through the
            // accessors added in originFieldProcess.
            modelMapper.map(obj, instance);
        } catch (Exception e) {
            log.error("userId:{},isInsert:{},obj:{},exception:{}",userId,isInsert,obj.toString(), e);
            return obj;
        }
        log.info("userId:{},isInsert:{},obj:{},instance:{}",userId,isInsert,obj.toString(),instance.toString());
        return instance;
    }
    /**
     * Adds editBy and editDate, plus createBy and createDate on inserts, each as a private field
     * with a generated getter and setter. The by fields are primitive long initialized from
     * userId, while the date fields start null and are set after instantiation.
     */
    private void addOperationFiled(ClassPool pool,CtClass ctClass,Long userId,boolean isInsert) throws Exception{
        // 添加私有字段editBy
        CtField editByField = new CtField(CtClass.longType, "editBy", ctClass);
        editByField.setModifiers(java.lang.reflect.Modifier.PRIVATE); // 设置为私有字段
        // The initializer is source text: userId 42 yields the expression 42L, and the no-user
        // case yields -1L.
        ctClass.addField(editByField, CtField.Initializer.byExpr(userId + "L"));
        ctClass.addMethod(CtNewMethod.getter("getEditBy", editByField));
        ctClass.addMethod(CtNewMethod.setter("setEditBy", editByField));

        // 添加私有字段editDate
        CtField editDateField = new CtField(pool.get("java.util.Date"), "editDate", ctClass);
        editDateField.setModifiers(java.lang.reflect.Modifier.PRIVATE); // 设置为私有字段
        ctClass.addField(editDateField);
        ctClass.addMethod(CtNewMethod.getter("getEditDate", editDateField));
        ctClass.addMethod(CtNewMethod.setter("setEditDate", editDateField));

        //是否有添加Create字段
        if(isInsert){
            // 添加私有字段createBy
            CtField createByField = new CtField(CtClass.longType, "createBy", ctClass);
            createByField.setModifiers(java.lang.reflect.Modifier.PRIVATE); // 设置为私有字段
            ctClass.addField(createByField, CtField.Initializer.byExpr(userId + "L"));
            ctClass.addMethod(CtNewMethod.getter("getCreateBy", createByField));
            ctClass.addMethod(CtNewMethod.setter("setCreateBy", createByField));

            // 添加私有字段createDate
            CtField createDateField = new CtField(pool.get("java.util.Date"), "createDate", ctClass);
            createDateField.setModifiers(java.lang.reflect.Modifier.PRIVATE); // 设置为私有字段
            ctClass.addField(createDateField);
            ctClass.addMethod(CtNewMethod.getter("getCreateDate", createDateField));
            ctClass.addMethod(CtNewMethod.setter("setCreateDate", createDateField));
        }
    }
    /**
     * Builds one uppercase letter followed by lowercase letters; at length 20 that allows 26 to
     * the power 20 names, so two calls in one run are very unlikely to produce the same class
     * name.
     */
    private String generateRandomClassName(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char randomChar;
            if (i == 0) {
                // 首字母需要大写
                randomChar = (char) ('A' + random.nextInt(26));
            } else {
                // 其他字母为小写
                randomChar = (char) ('a' + random.nextInt(26));
            }
            sb.append(randomChar);
        }
        return sb.toString();
    }
    /**
     * Copies only fields declared on obj's own class, not inherited ones, and gives each a get and
     * set accessor named from it. A type the pool cannot find throws out to operateFieldsProcess,
     * which then returns the original object.
     */
    private <T> void originFieldProcess(T obj,ClassPool pool,CtClass ctClass) throws Exception{
        Class<?> existingClass = obj.getClass();
        //添加原有字段,以及get set方法
        for (Field field : existingClass.getDeclaredFields()) {
            // 获取字段类型
            CtClass fieldType = pool.get(field.getType().getName());

            // 创建字段
            CtField newField = new CtField(fieldType, field.getName(), ctClass);
            // Modifiers are copied as they are, so static or final fields stay static or final in
            // the generated class.
            newField.setModifiers(field.getModifiers());
            ctClass.addField(newField);

            // 创建get set方法
            String name = field.getName(); // "message"
            // A field named message yields getMessage and setMessage; a boolean field also gets a
            // get prefix, not is.
            String firstLetter = name.substring(0, 1).toUpperCase(); // "M"
            String restOfPropertyName = name.substring(1); // "essage"

            // Reads back the field just added so the accessors are generated against the new
            // class's own field.
            CtField ctField = ctClass.getDeclaredField(name);
            ctClass.addMethod(CtNewMethod.getter("get"+firstLetter + restOfPropertyName, ctField));
            ctClass.addMethod(CtNewMethod.setter("set"+firstLetter + restOfPropertyName, ctField));

        }
    }

    /**
     * Attaches a runtime-visible Document annotation whose value is the collection, so Spring Data
     * maps the generated class to that collection through reflection. It has to run before
     * toClass.
     */
    private void documentAnnotationProcess(CtClass ctClass,String collection) {
        ConstPool constPool = ctClass.getClassFile().getConstPool();
        AnnotationsAttribute annotationsAttribute = new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);

        Annotation annotation = new Annotation("org.springframework.data.mongodb.core.mapping.Document", constPool);
        annotation.addMemberValue("value", new StringMemberValue(collection, constPool));
        annotationsAttribute.addAnnotation(annotation);

        ctClass.getClassFile().addAttribute(annotationsAttribute);

    }

    /**
     * Resolves the collection for operateFieldsProcess; unlike
     * getCollectionNameFromDocumentAnnotedClass it accepts a class with no Document annotation.
     * The fallback takes the part after the last dot of the binary name, so a.b.UserDoc gives
     * userDoc, while a nested class keeps its dollar sign, as in outer$Inner.
     */
    private <T> String getTargetCollection(T obj ) {
        // 获取 Document 注解的值
        String collectionName = null;

        Class<?> objClass = obj.getClass();
        java.lang.annotation.Annotation[] annotations = objClass.getAnnotations();
        if(annotations.length>0){
            for (java.lang.annotation.Annotation annotation : annotations) {
                // The first Document annotation found wins; value takes precedence over
                // collection, and if both are empty the name fallback below applies.
                if (annotation instanceof Document) {
                    Document document = (Document) annotation;
                    collectionName = StringUtils.isEmpty(document.value()) ? document.collection() : document.value();
                    break;
                }
            }
        }
        if (StringUtils.isEmpty(collectionName)) {
            String name = objClass.getName();
            if (name.contains(".")) {
                String[] parts = name.split("\\.");
                collectionName = firstLetterToLowerCase(parts[parts.length - 1]);
            } else {
                collectionName = firstLetterToLowerCase(name);
            }
        }
        return collectionName;
    }

    /**
     * Null or empty input is returned unchanged, so the substring calls only run on at least one
     * character.
     */
    private String firstLetterToLowerCase(String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        }
        return input.substring(0, 1).toLowerCase() + input.substring(1);
    }

    /**
     * Down to getTargetMongoTemplate, the delegating methods, writes included, resolve through
     * getDBName and do no audit stamping; insertWithOutEdit is the one that uses getWDBName.
     */
    public <T> T findById(Object id, Class<T> entityClass) {
        String DBName = getDBName();
        return mongoRepository.findById(DBName, id, entityClass);
    }

    public <T> Collection<T> insertAll(Collection<? extends T> collection) {
        String DBName = getDBName();
        return mongoRepository.insertAll(DBName, collection);
    }

    @LogMethodParams
    public <T> Collection<T> insertAllAgileData(Collection<? extends T> collection) {
        String DBName = getDBName();
        return mongoRepository.insertAll(DBName, collection);
    }

    public<T> T findOne(Query query, Class<T> entityClass, String collectionName) {
        String DBName = getDBName();
        return mongoRepository.findOne(DBName, query, entityClass, collectionName);
    }

    public<T> List<T> find(Query query, Class<T> entityClass, String collectionName) {
        String DBName = getDBName();
        return mongoRepository.find(DBName, query, entityClass, collectionName);
    }

    public DeleteResult remove(Query query, String collectionName) {
        String DBName = getDBName();
        return mongoRepository.remove(DBName, query, collectionName);
    }

    public <T> T save(T objectToSave, String collectionName) {
        String DBName = getDBName();
        return mongoRepository.save(DBName, objectToSave, collectionName);
    }

    public long count(Query query, @Nullable Class<?> entityClass, String collectionName) {
        String DBName = getDBName();
        return mongoRepository.count(DBName, query, entityClass, collectionName);
    }

    public <T> Collection<T> insert(Collection<? extends T> batchToSave, Class<?> entityClass) {
        String DBName = getDBName();
        return mongoRepository.insert(DBName, batchToSave, entityClass);
    }

    public <T> T insert(T objectToSave, String collectionName) {
        String DBName = getDBName();
        return mongoRepository.insert(DBName, objectToSave, collectionName);
    }

    /**
     * Exposes the backend's database factory for the current branch's database.
     */
    public MongoDatabaseFactory getMongoDbFactory() {
        String DBName = getDBName();
        return mongoRepository.getMongoDbFactory(DBName);
    }

    public <T> List<T> findAllAndRemove(Query query, Class<T> entityClass, String collectionName) {
        String DBName = getDBName();
        return mongoRepository.findAllAndRemove(DBName, query, entityClass, collectionName);
    }

    public boolean exists(Query query, @Nullable Class<?> entityClass, String collectionName) {
        String DBName = getDBName();
        return mongoRepository.exists(DBName, query, entityClass, collectionName);
    }

    public <O> AggregationResults<O> aggregate(Aggregation aggregation, Class<?> inputType, Class<O> outputType) {
        String DBName = getDBName();
        return mongoRepository.aggregate(DBName, aggregation, inputType, outputType);
    }

    public <O> AggregationResults<O> aggregate(TypedAggregation<?> aggregation, Class<O> outputType) {
        String DBName = getDBName();
        return mongoRepository.aggregate(DBName, aggregation, outputType);
    }

    public <O> AggregationResults<O> aggregate(Aggregation aggregation, String collectionName, Class<O> outputType) {
        String DBName = getDBName();
        return mongoRepository.aggregate(DBName, aggregation, collectionName, outputType);
    }

    public BulkOperations bulkOps(BulkOperations.BulkMode mode, Class<?> entityType) {
        String DBName = getDBName();
        return mongoRepository.bulkOps(DBName, mode, entityType);
    }

    public Set<String> getCollectionNames(){
        String dBName = getDBName();
        return mongoRepository.getCollectionNames(dBName);
    }

    public <T> T insertWithOutEdit(T t) {
        String DBName = getWDBName();
        return mongoRepository.insert(DBName, t);
    }

    /**
     * Returns the backend's template bound to the current branch's database, for operations this
     * class does not wrap.
     */
    public MongoTemplate getTargetMongoTemplate() {
        String dBName = getDBName();
        return mongoRepository.getTargetMongoTemplate(dBName);
    }

    /**
     * Workbench writes use the one-argument preOperateProcess, which requires a logged-in user and
     * fills create fields only when createTime is empty; this save goes to the write database.
     */
    public <T>  T workBenchSave(T t){
        String DBName = getWDBName();
        preOperateProcess(t);
        return mongoRepository.save(DBName, t);
    }

    /**
     * Stamps the modify fields into the update, then updates all matches in the database from
     * getDBName.
     */
    public <T> long workBenchUpdate(Query query, Update update, Class<T> tClass) {
        String DBName = getDBName();
        preOperateProcess(update);
        return mongoRepository.updateMulti(DBName, tClass, query, update);
    }

    /**
     * Every element of the batch must be a WorkBenchBaseObject; the collection is stamped in place
     * before the insert.
     */
    public <T> Collection<T> workBenchInsert(Collection<? extends T> batchToSave, Class<?> entityClass) {
        String DBName = getDBName();
        preOperateProcess(batchToSave);
        return mongoRepository.insert(DBName, batchToSave, entityClass);
    }

    /**
     * Differs from the two-argument overload: it throws BusinessException with USER_NOT_LOGIN
     * instead of falling back to System, uses LocalDateTime, stores the user's name as the id and
     * the nickname as the name, and decides on create fields by whether createTime is null rather
     * than by a flag. Any one-argument call resolves to this overload.
     */
    private <T> void preOperateProcess(T obj) {
        if (null == obj) {
            return;
        }
        if (null == UserHelper.getCurrentUser()) {
            throw new BusinessException(ErrorCodeConstant.USER_NOT_LOGIN, "用户未登录");
        }

        // An Update gets only the modify fields, because there is no createTime on it to check.
        if (obj instanceof Update) {
            ((Update) obj).set("modifyTime", LocalDateTime.now())
                    .set("modifyUserId", UserHelper.getCurrentUser().getName())
                    .set("modifyUserName", UserHelper.getCurrentUser().getNickName());
        } else if (obj instanceof java.util.Collection) {
            ((java.util.Collection<?>) obj).forEach(e -> {
                // Elements with createTime already set keep their creator; others get create
                // fields first. Create and modify times come from separate now() calls, so they
                // can differ slightly. An element that is not a WorkBenchBaseObject fails the cast
                // with ClassCastException.
                if (null == ((WorkBenchBaseObject) e).getCreateTime()) {
                    ((WorkBenchBaseObject) e).setCreateTime(LocalDateTime.now())
                            .setCreateUserId(UserHelper.getCurrentUser().getName())
                            .setCreateUserName(UserHelper.getCurrentUser().getNickName());
                }
                ((WorkBenchBaseObject) e).setModifyTime(LocalDateTime.now())
                        .setModifyUserId(UserHelper.getCurrentUser().getName())
                        .setModifyUserName(UserHelper.getCurrentUser().getNickName());
            });
        } else {
            // Any other non-null object is cast here, so one that is not a WorkBenchBaseObject
            // throws ClassCastException.
            if (null == ((WorkBenchBaseObject) obj).getCreateTime()) {
                ((WorkBenchBaseObject) obj).setCreateTime(LocalDateTime.now())
                        .setCreateUserId(UserHelper.getCurrentUser().getName())
                        .setCreateUserName(UserHelper.getCurrentUser().getNickName());
            }
            ((WorkBenchBaseObject) obj).setModifyTime(LocalDateTime.now())
                    .setModifyUserId(UserHelper.getCurrentUser().getName())
                    .setModifyUserName(UserHelper.getCurrentUser().getNickName());
        }

    }
}
