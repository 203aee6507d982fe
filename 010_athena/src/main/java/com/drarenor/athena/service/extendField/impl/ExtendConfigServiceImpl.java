/*
 * Manages extend configurations, which bind an application and scene to a storage path such as
 * mongo/db/collection or neo4j/label, together with the extend fields that hold values for them.
 * Configurations are created, renamed, deleted and queried through a multi-version Mongo
 * repository. Each write queues a CommitWrapper in CommitLocal and an OperationRecordWrapper in
 * RecordCommitLocal. The write-back methods select extend fields that are not abandoned and set
 * each field's value into its target document by JSONPath. Each field is then flagged abandon=1,
 * so it drops out of later write-back and listing queries.
 */
package com.drarenor.athena.service.extendField.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.SceneCodeEnum;
import com.drarenor.athena.dao.mongodao.presetData.PresetDataMongoDao;
import com.drarenor.athena.dto.extendField.AllExtendFieldDataDto;
import com.drarenor.athena.dto.extendField.ExtendFieldDto;
import com.drarenor.athena.mongodb.domain.extendField.ExtendConfig;
import com.drarenor.athena.mongodb.domain.extendField.ExtendField;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.tag.Rules;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.domain.archive.LabelPKPO;
import com.drarenor.athena.mysql.repository.CollectionPKMapper;
import com.drarenor.athena.mysql.repository.LabelPKMapper;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.extendField.ExtendConfigService;
import com.drarenor.athena.service.extendField.ExtendFieldService;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.ProjectionOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service backing ExtendConfigService; every Mongo read and write goes through the
 * multi-version decorator, except the distinct-path aggregation, which uses the primary decorator.
 */
@Slf4j
@Service
public class ExtendConfigServiceImpl implements ExtendConfigService {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    /**
     * Maps a Mongo collection name to its declared primary key; getPrimaryFieldByConfig reads it
     * for document and field scenes.
     */
    @Autowired
    private CollectionPKMapper collectionPKMapper;
    /**
     * Maps a Neo4j label to its declared primary key, read the same way as collectionPKMapper for
     * neo4j paths.
     */
    @Autowired
    private LabelPKMapper labelPKMapper;
    @Autowired
    private ExtendFieldService extendFieldService;
    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;
    @Autowired
    private PresetDataMongoDao presetDataMongoDao;
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Override
    @Transactional
    @GitLabCommit
    @OperationRecordCommit
    public Integer saveExtendConfig(ExtendConfig extendConfig) {
        // Duplicates are detected by the triple of storage path, application and scene code, so
        // one application may still hold the same path under different scenes.
        ExtendConfig ec = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCompiledDocmentPathAndApplicationAndSceneCode(extendConfig.getCompiledDocmentPath(), extendConfig.getApplication(), extendConfig.getSceneCode()), ExtendConfig.class);

        // A new configuration must arrive without a code, because the code is generated below; a
        // caller-supplied code is rejected just like an existing duplicate.
        if (!StringUtils.isEmpty(extendConfig.getCode()) || ec != null) {
            throw new BusinessException("The same data already exists, saving failed!");
        }
        String compiledDocmentPath = extendConfig.getCompiledDocmentPath();
        // A path with no slash cannot be split into a store type and a collection, which
        // getPrimaryFieldByConfig depends on.
        if (!compiledDocmentPath.contains("/")) {
            throw new BusinessException("The format of the extended configuration storage path is incorrect, please modify it!");
        } else {
            // The generated code is built from the application and the "EI" argument and becomes
            // the key that edit, delete and the field queries look the configuration up by.
            String uuid = buildGeneratorCodeUtil.createStandardCode(extendConfig.getApplication(), "EI");
            extendConfig.setCode(uuid);
            String primaryField = getPrimaryFieldByConfig(extendConfig);
            extendConfig.setPrimaryField(primaryField);
            // Insert only runs after the code and primary field are set, so the stored document
            // already carries both.
            mongoMultiVersionsRepositoryDecorator.insert(extendConfig);
            CommitLocal.add(new CommitWrapper(extendConfig, extendConfig.getApplication(), "extendConfig", DBType.MONGO, ActionType.CREATE));
            // The JSON round trip turns the entity into a JSONObject snapshot for the operation
            // record; the update and delete paths record their entities the same way.
            RecordCommitLocal.add(new OperationRecordWrapper(extendConfig.getApplication(), "extendConfig", JSON.parseObject(JSON.toJSONString(extendConfig)), "create"));
            return 1;
        }
    }

    /**
     * 根据扩充属性配置信息获取主键字段
     */
    private String getPrimaryFieldByConfig(ExtendConfig extendConfig) {
        // Splits the path on "/" and takes the first segment as the store type and the last as the
        // collection or label. For example, "mongo/knowledgegraphSystem/applicationRelation" gives
        // size 3, db "mongo" and collection "applicationRelation".
        SceneCodeEnum scene = SceneCodeEnum.getName(extendConfig.getSceneCode());
        String compiledDocmentPath = extendConfig.getCompiledDocmentPath();
        String[] pathName = compiledDocmentPath.split("/");
        int size = pathName.length;
        String db = pathName[0];
        String collection = pathName[size - 1];
        switch (scene) {
            case EXTEND_TABLE:
                // Whole-table scenes always key on "_id" but demand an exact shape: three segments
                // for mongo (store/database/table) or two for neo4j (store/label). "mongo/table"
                // or "neo4j/a/b" therefore throw.
                if (("mongo".equals(db) && size == 3) || ("neo4j".equals(db) && size == 2)) {
                    return "_id";
                } else {
                    throw new BusinessException("The storage path does not meet the specifications. Please fill in the following specifications: mongo/database name/table name or neo4j/node name");
                }
            case EXTEND_DOCUMENT:
            case EXTEND_FIELD:
                String primaryField;
                switch (db) {
                    case "mongo":
                        // The lookup uses only the collection name, not the database segment, so
                        // the same collection name under two databases shares one primary-key
                        // entry.
                        CollectionPKPO collectionPKPO = collectionPKMapper.selectOne(new QueryWrapper<CollectionPKPO>().eq("collection", collection));
                        if (collectionPKPO == null) {
                            // A collection with no primary-key entry falls back to "_id" instead
                            // of failing.
                            return "_id";
                        } else {
                            primaryField = collectionPKPO.getPrimaryKey();
                            return primaryField;
                        }
                    case "neo4j":
                        LabelPKPO labelPKPO = labelPKMapper.selectOne(new QueryWrapper<LabelPKPO>().eq("label", collection));
                        if (labelPKPO == null) {
                            return "_id";
                        } else {
                            primaryField = labelPKPO.getPrimaryKey();
                            return primaryField;
                        }
                    // Any store type other than mongo or neo4j is rejected for document and field
                    // scenes.
                    default:
                        throw new BusinessException("The storage path does not meet the specifications. Please fill in the following specifications: mongo/database name/table name or neo4j/node name");
                }
            default:
                throw new BusinessException("The expansion configuration storage format is incorrect, please check");
        }
    }

    @Override
    @Transactional
    @GitLabCommit
    @OperationRecordCommit
    public Integer editExtendConfig(ExtendConfig extendConfig) {
        // Edits are located only by code, so a code is mandatory.
        if (StringUtils.isEmpty(extendConfig.getCode())) {
            throw new BusinessException("Data missing code field!");
        }
        ExtendConfig ec = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(extendConfig.getCode()), ExtendConfig.class);
        if (ec == null) {
            throw new BusinessException("Failed to query data!");
        } else {
            // Only the name is copied from the input; path, scene, application and primary field
            // on the stored record stay unchanged, so the primary field derived at creation still
            // holds.
            ec.setName(extendConfig.getName());
            mongoMultiVersionsRepositoryDecorator.save(ec);
            CommitLocal.add(new CommitWrapper(ec, ec.getApplication(), "extendConfig", DBType.MONGO, ActionType.UPDATE));
            RecordCommitLocal.add(new OperationRecordWrapper(ec.getApplication(), "extendConfig", JSON.parseObject(JSON.toJSONString(ec)), "update"));
        }
        return 1;
    }

    @Override
    @Transactional
    @GitLabCommit
    @OperationRecordCommit
    public void deleteExtendConfig(String code) {
        // The record is loaded first so it can be attached to the commit and operation records
        // after it is gone.
        ExtendConfig ec = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(code), ExtendConfig.class);
        if (ec == null) {
            throw new BusinessException("Data deleted!");
        } else {
            mongoMultiVersionsRepositoryDecorator.delete(QueryUtils.findByCode(code), ExtendConfig.class);
            CommitLocal.add(new CommitWrapper(ec, ec.getApplication(), "extendConfig", DBType.MONGO, ActionType.DELETE));
            RecordCommitLocal.add(new OperationRecordWrapper(ec.getApplication(), "extendConfig", JSON.parseObject(JSON.toJSONString(ec)), "delete"));
            // Dependent extend fields are matched by the config's path, application and scene
            // rather than by configCode, and they are read before the bulk delete so each one can
            // be recorded afterwards. Abandoned fields are deleted too.
            List<ExtendField> efList = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByCompiledDocmentPathAndApplicationAndSceneCode(ec.getCompiledDocmentPath(), ec.getApplication(), ec.getSceneCode()), ExtendField.class);
            mongoMultiVersionsRepositoryDecorator.delete(QueryUtils.findByCompiledDocmentPathAndApplicationAndSceneCode(ec.getCompiledDocmentPath(), ec.getApplication(), ec.getSceneCode()), ExtendField.class);
            for (ExtendField ef : efList) {
                CommitLocal.add(new CommitWrapper(ef, ef.getApplication(), "extendField", DBType.MONGO, ActionType.DELETE));
                RecordCommitLocal.add(new OperationRecordWrapper(ef.getApplication(), "extendField", JSON.parseObject(JSON.toJSONString(ef)), "delete"));
            }
        }
    }

    @Override
    public List<ExtendConfig> queryExtendConfigByApp(String appCode, String condition) {
        Query query = QueryUtils.findByApplication(appCode);
        if (!StringUtils.isEmpty(condition)) {
            // Pattern.quote makes the search text literal, and the surrounding .* turns it into a
            // substring match. For example, "a.b" matches "xa.by" but not "axb".
            condition = ".*" + Pattern.quote(condition) + ".*";
            Criteria criteria = new Criteria();
            // The substring may appear in either the name or the storage path.
            criteria.orOperator(Criteria.where("name").regex(condition), Criteria.where("compiledDocmentPath").regex(condition));
            query.addCriteria(criteria);
        }
        List<ExtendConfig> ecList = mongoMultiVersionsRepositoryDecorator.find(query, ExtendConfig.class);
        return ecList;
    }

    @Override
    public AllExtendFieldDataDto queryAllExtendDataByConfig(String code) {
        // ne(1) keeps fields whose abandon flag is missing or any value other than 1, so fields
        // already written back are excluded. Only code and name are copied into the DTOs.
        List<ExtendField> efList = mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("configCode").is(code).and("abandon").ne(1)), ExtendField.class);
        AllExtendFieldDataDto result = new AllExtendFieldDataDto();
        List<ExtendFieldDto> extendFieldDtos = new ArrayList<>();
        efList.forEach(ef -> {
            ExtendFieldDto temp = new ExtendFieldDto();
            temp.setCode(ef.getCode());
            temp.setName(ef.getName());
            extendFieldDtos.add(temp);
        });
        result.setExtendFieldList(extendFieldDtos);
        // The configuration is read after the fields, and a missing configuration still throws,
        // even when matching fields exist.
        ExtendConfig extendConfig = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(code), ExtendConfig.class);
        if (extendConfig == null) {
            throw new BusinessException("Failed to query data!");
        }
        result.setPrimaryField(extendConfig.getPrimaryField());
        return result;
    }

    @Override
    public ExtendField queryExtendDataByCode(String code) {
        ExtendField ef = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(code), ExtendField.class);
        if (ef == null) {
            throw new BusinessException("Failed to query data!");
        }
        // The stored value is converted according to valueType before returning; the change is
        // made only to the returned object, which is not saved.
        ef.setValue(extendFieldService.getRightTypeValue(ef.getValueType(), ef.getValue()));
        return ef;
    }

    @Override
    public ExtendField saveExtendConfigField(ExtendFieldDto extendFieldData) {
        SceneCodeEnum scene = SceneCodeEnum.getName(extendFieldData.getSceneCode());
        // Table and document scenes both save in "document" mode, field scenes in "field" mode;
        // other scenes are rejected.
        switch (scene) {
            case EXTEND_TABLE:
            case EXTEND_DOCUMENT:
                ExtendField ef = extendFieldService.saveExtendField(extendFieldData, "document");
                return ef;
            case EXTEND_FIELD:
                ef = extendFieldService.saveExtendField(extendFieldData, "field");
                return ef;
            default:
                throw new BusinessException("The expansion configuration storage format is incorrect, please check");
        }

    }

    @Override
    public void writeBackToDocumentInExtendField(String appCode, String sceneCode, String jsonPath) {
        Query query = new Query();
        // Scene code is always a filter. jsonPath and appCode narrow the selection only when not
        // blank, so a blank appCode writes back matching fields from every application.
        Criteria criteria = Criteria.where("sceneCode").is(sceneCode);
        if (StrUtil.isNotBlank(jsonPath)) {
            criteria.and("jsonPath").is(jsonPath);
        }
        if (StrUtil.isNotBlank(appCode)) {
            criteria.and("application").is(appCode);
        }
        query.addCriteria(criteria);
        // Skips fields already written back, so repeated calls do not reapply the same value.
        query.addCriteria(new Criteria().and("abandon").ne(1));
        List<ExtendField> extendFields = mongoMultiVersionsRepositoryDecorator.find(query, ExtendField.class);
        if (CollUtil.isNotEmpty(extendFields)) {
            // Each field is applied on its own. An exception from one field stops the loop, but
            // the fields already processed stay saved and flagged.
            extendFields.forEach(this::updateDocumentDataByExtendField);
        }
    }

    @Override
    public void writeBackToDocumentInExtendConfig(String appCode, String compiledDocmentPath, String sceneCode, String jsonPath) {
        Criteria criteria = Criteria.where("compiledDocmentPath").is(compiledDocmentPath).and("sceneCode").is(sceneCode);
        if (StrUtil.isNotBlank(appCode)) {
            criteria.and("application").is(appCode);
        }
        Query query = new Query(criteria);
        // Configurations are read from the explicitly named "extendConfig" collection, and path
        // and scene must match exactly.
        List<ExtendConfig> extendConfigs = mongoMultiVersionsRepositoryDecorator.find("extendConfig", query, ExtendConfig.class);
        for (ExtendConfig extendConfig : extendConfigs) {
            if (extendConfig != null) {
                // Fields are tied to their configuration through configCode, and the same
                // blank-means-any rule as above applies to jsonPath and appCode.
                criteria = Criteria.where("configCode").is(extendConfig.getCode()).and("abandon").ne(1);
                if (StrUtil.isNotBlank(jsonPath)) {
                    criteria.and("jsonPath").is(jsonPath);
                }
                if (StrUtil.isNotBlank(appCode)) {
                    criteria.and("application").is(appCode);
                }
                Query query2 = new Query(criteria);
                List<ExtendField> extendFields = mongoMultiVersionsRepositoryDecorator.find(query2, ExtendField.class);
                // The configuration's stored primary field tells the write-back which document
                // attribute to match the field's primaryKey against.
                extendFields.forEach(extendField -> updateDocumentDataByExtendConfig(extendField, compiledDocmentPath, extendConfig.getPrimaryField()));
            }
        }
    }

    @Override
    public void bakExtendConfig(String application, String sceneCode) {
        // The backup is restricted to configurations whose path is exactly
        // "mongo/knowledgegraphSystem/applicationRelation" for the given application and scene.
        Query query = new Query(Criteria.where("application").is(application).and("sceneCode").is(sceneCode).and("compiledDocmentPath").is("mongo/knowledgegraphSystem/applicationRelation"));
        List<ExtendConfig> extendConfigs = mongoMultiVersionsRepositoryDecorator.find(query, ExtendConfig.class);
        // An empty match is treated as an error rather than a no-op.
        if (extendConfigs.isEmpty()) {
            throw new BusinessException("未查询到ExtendConfig");
        }
        for (ExtendConfig extendConfig : extendConfigs) {
            extendFieldService.bakExtendField(extendConfig);
        }
    }

    @Override
    public List<String> getExtendConfigCompiledDocumentPath() {
        List<String> paths = new ArrayList<>();
        // The paths come from the preset entry with the key "ExtendConfigCompiledDocumentPath".
        // When the entry or its object is absent, an empty list is returned.
        PresetData presetData = presetDataMongoDao.selectOneByKey("ExtendConfigCompiledDocumentPath");
        if (null != presetData && null != presetData.getObj()) {
            // Serialising and reparsing converts whatever structure the preset object holds into a
            // List of String.
            paths = JSON.parseArray(JSON.toJSONString(presetData.getObj()), String.class);
        }
        return paths;
    }

    @Override
    public List<String> queryExtendConfigCompiledDocumentPath() {
        //按存储路径分组，取出所有不重复的存储路径
        GroupOperation groupByApplication = Aggregation
                .group("compiledDocmentPath");
        // Each group's _id is the distinct path; projecting it back as compiledDocmentPath lets
        // the result map onto ExtendConfig.
        ProjectionOperation projectionOperation = Aggregation
                .project("_id")
                .and("_id").as("compiledDocmentPath");
        Aggregation aggregation = Aggregation.newAggregation(
                groupByApplication,
                projectionOperation);
        AggregationResults<ExtendConfig> extendConfigs = mongoPrimaryRepositoryDecorator.aggregate(aggregation, ExtendConfig.class, ExtendConfig.class);
        List<ExtendConfig> accessRecords = extendConfigs.getMappedResults();
        if (CollUtil.isNotEmpty(accessRecords)) {
            // A group formed by configurations with no path yields a null path and is filtered
            // out.
            return accessRecords.stream().map(ExtendConfig::getCompiledDocmentPath).filter(Objects::nonNull).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * @Description 基于扩充属性更新更改单据数据
     **/
    private void updateDocumentDataByExtendField(ExtendField extendField) {
        // Dispatches on the field's scene to load the owning document. primaryKey is matched
        // against the document code, except for business rules, which are matched by key.
        SceneCodeEnum scene = SceneCodeEnum.getName(extendField.getSceneCode());
        switch (scene) {
            case MONITORRULE:
                JSONObject data = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(extendField.getPrimaryKey()), "monitorRule", JSONObject.class);
                combineDataAndUpdate(data, extendField, "monitorRule");
                break;
            case MONITORRULEPRODUCTCONFIG:
                // This scene is recognised but always rejected.
                throw new BusinessException("Type conversion is not currently supported");
            case BUSINESSRULE:
                Rules rules = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByKey(extendField.getPrimaryKey()), "rules", Rules.class);
                // Typed entities are converted to JSONObject so that JSONPath can write into them
                // generically; a missing entity leaves data null.
                data = rules == null ? null : JSONObject.parseObject(JSON.toJSONString(rules));
                combineDataAndUpdate(data, extendField, "rules");
                break;
            case DATAMAPPROJECT:
                Project project = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(extendField.getPrimaryKey()), "project", Project.class);
                data = project == null ? null : JSONObject.parseObject(JSON.toJSONString(project));
                combineDataAndUpdate(data, extendField, "project");
                break;
            case DATAMAPTASK:
                Task task = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(extendField.getPrimaryKey()), "task", Task.class);
                data = task == null ? null : JSONObject.parseObject(JSON.toJSONString(task));
                combineDataAndUpdate(data, extendField, "task");
                break;
            case KGSYSACTIVITYCONFIGS:
                data = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(extendField.getPrimaryKey()), "activityConfigs", JSONObject.class);
                combineDataAndUpdate(data, extendField, "activityConfigs");
                break;
            case VARIABLEDEFINITION:
                data = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(extendField.getPrimaryKey()), "variableDefinition", JSONObject.class);
                combineDataAndUpdate(data, extendField, "variableDefinition");
                break;
            default:
                throw new BusinessException("Wrong type!");
        }
    }

    /**
     * @Description 基于扩展配置写回
     **/
    private void updateDocumentDataByExtendConfig(ExtendField extendField, String compiledDocmentPath, String primaryField) {
        // The collection name is the last segment after splitting, and StringUtils.split drops
        // empty segments. For example, "mongo/db/orders" gives "orders", while a single-segment
        // path is rejected.
        SceneCodeEnum scene = SceneCodeEnum.getName(extendField.getSceneCode());
        String[] path = StringUtils.split(compiledDocmentPath, "/");
        if (path.length < 2) {
            throw new BusinessException("There is a problem with the data path:" + compiledDocmentPath);
        }
        String collectionName = path[path.length - 1];
        switch (scene) {
            case EXTEND_TABLE:
            case EXTEND_DOCUMENT:
                // For table and document scenes, the field's value is itself the document to
                // store, so it is saved whole instead of being merged by JSONPath.
                mongoMultiVersionsRepositoryDecorator.save(extendField.getValue());
                // The field is marked abandoned only after its value has been saved.
                extendField.setAbandon(1);
                mongoMultiVersionsRepositoryDecorator.save(extendField);
                break;
            case EXTEND_FIELD:
                // The target document is found by application plus the configured primary field.
                // For example, with primaryField "_id" and primaryKey "42", the query is
                // application = app AND _id = "42".
                Query query = new Query(Criteria.where("application").is(extendField.getApplication()).and(primaryField).is(extendField.getPrimaryKey()));
                JSONObject data = mongoMultiVersionsRepositoryDecorator.findOne(query, collectionName, JSONObject.class);
                combineDataAndUpdate(data, extendField, collectionName);
                break;
            default:
                throw new BusinessException("Wrong type!");
        }
    }

    private void combineDataAndUpdate(JSONObject data, ExtendField extendField, String collectionName) {
        // Writes the field's value into data at its JSONPath, saves data, then marks the field
        // abandoned. For example, jsonPath "$.ext.color" with value "red" sets data.ext.color to
        // "red".
        String jsonPath = extendField.getJsonPath();
        Object value = extendField.getValue();
        String application = extendField.getApplication();
        JSONPath.set(data, jsonPath, value);
        mongoMultiVersionsRepositoryDecorator.save(data);
        // Setting abandon to 1 and saving is what excludes the field from every later query that
        // filters abandon ne 1.
        extendField.setAbandon(1);
        mongoMultiVersionsRepositoryDecorator.save(extendField);
    }

}
