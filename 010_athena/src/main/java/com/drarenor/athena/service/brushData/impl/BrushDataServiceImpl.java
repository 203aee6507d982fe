/*
 * Migrates configuration data of one application across MongoDB collections and MySQL tables. It
 * copies or moves records owned by the shared "common" application into a target app, rewrites
 * their key fields by adding or stripping an app-specific prefix, counts and deletes those records
 * again, and renames application rows. Each public method runs a fixed sequence of find, modify
 * and save steps through MongoTemplate and the MyBatis-Plus mappers, with no transaction around
 * them, so a failure part way leaves the earlier steps written. Key rewriting goes through
 * generateStringPrefix, generateStringPrefixList and generateLongPrefix. Extend-config copying
 * goes through saveSpecialExtendConfigData and then saveSpecialExtendFieldData, which needs the
 * new config code that the first one returns. deleteCopyAppData and countAppData select the same
 * targets, so a count shows what a delete would remove.
 */
package com.drarenor.athena.service.brushData.impl;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCode;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.application.ApplicationParamConfigDto;
import com.drarenor.athena.mongodb.domain.action.ActionFieldRelation;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.action.TransformActionRule;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.appCustomConfig.ApplicationCustomConfig;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationParam;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.extendField.ExtendConfig;
import com.drarenor.athena.mongodb.domain.extendField.ExtendField;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRuleProduct;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.domain.tag.AdTag;
import com.drarenor.athena.mongodb.domain.tag.TaskRelation;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.domain.model.ModelAssignmentPO;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.mysql.repository.CollectionPKMapper;
import com.drarenor.athena.mysql.repository.ModelAssignmentMapper;
import com.drarenor.athena.service.brushData.BrushDataService;
import com.drarenor.athena.utils.GenerateUUID;
import com.drarenor.athena.utils.QueryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Spring service bean whose only state is the injected data-access objects and three constants, so
 * every call works purely from its arguments and the stored data.
 */
@Slf4j
@Service
public class BrushDataServiceImpl implements BrushDataService {

    /**
     * Used for every MongoDB read and write here; documents are located either by entity class or
     * by raw collection name.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * MySQL mapper for model assignments; reassigning their application field is how models are
     * handed between "common" and an app.
     */
    @Autowired
    private ModelAssignmentMapper modelAssignmentMapper;

    @Autowired
    private ApplicationMapper applicationMapper;

    /**
     * Reads the registry rows that tell deleteCopyAppData and countAppData which Mongo field holds
     * the application code in each collection.
     */
    @Autowired
    private CollectionPKMapper collectionPKMapper;

    /**
     * Supplies the Application document whose name is copied into ApplicationRelation records.
     */
    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    /**
     * Separator between the app code and the original key, e.g. app "crm" and key "k1" give
     * "crm_MD_k1".
     */
    private static final String APP_DATA_MODIFY_PREFIX = "_MD_";
    /**
     * Mongo field name used in the updates and criteria on "code" below.
     */
    private static final String CODE = "code";
    /**
     * Mongo field name used for the Rule key criteria and update.
     */
    private static final String KEY = "key";

    /**
     * Recomputes paramName and paramCode for every ApplicationParam whose sceneCatg is FROMAPI,
     * and returns one "appCode:queryApi_updateApi" entry per document.
     */
    @Override
    public List<String> modifyAppApiParam() {
        // The find runs outside the try block, so a query failure propagates unwrapped rather than
        // as a BusinessException.
        Query query = new Query(Criteria.where("sceneCatg").is("FROMAPI"));
        List<ApplicationParam> applicationParams = mongoTemplate.find(query, ApplicationParam.class);
        // Each document is saved as soon as it is processed, so if one fails the earlier ones stay
        // updated while the exception is rethrown.
        try {
            List<String> logInfo = new ArrayList<>();
            applicationParams.forEach(appParam -> {
                List<ApplicationParamConfigDto> value = appParam.getValue();
                // Defaults to empty so a missing entry still yields a code; with neither API entry
                // present the code becomes just "_".
                String queryApi = "";
                String updateApi = "";
                // A null value list throws here; that exception, like a non-String value failing
                // the casts below, is caught and rethrown as a BusinessException.
                for (ApplicationParamConfigDto apcd : value) {
                    // For duplicate codes in the list the last entry wins, because each match
                    // simply overwrites the variable.
                    if ("name".equals(apcd.getCode())) {
                        appParam.setParamName((String)apcd.getValue());
                    } else if ("queryApi".equals(apcd.getCode())) {
                        queryApi = (String) apcd.getValue();
                    } else if ("updateApi".equals(apcd.getCode())) {
                        updateApi = (String) apcd.getValue();
                    }
                }
                // Example: queryApi "getUser" and updateApi "setUser" give paramCode
                // "getUser_setUser".
                appParam.setParamCode(queryApi+"_"+updateApi);
                logInfo.add(appParam.getAppCode()+":"+queryApi+"_"+updateApi);
                mongoTemplate.save(appParam);
            });
            log.info("修改数据成功："+ JSON.toJSONString(logInfo));
            return logInfo;
        }catch (Exception e){
            throw new BusinessException("修改数据失败："+e.getMessage(),e);
        }
    }

    /**
     * Rewrites, in place, the key fields of all of appCode's records in eleven collection types.
     * isAdd true prepends "appCode_MD_", and false strips it. Every lookup uses appCode rather
     * than a key, so the steps do not depend on each other's results. Running with isAdd true
     * twice, or rerunning after a partial failure, prefixes the already-done records again (e.g.
     * "crm_MD_crm_MD_k1"). A null isAdd fails on unboxing in the helpers.
     */
    @Override
    public void modifyAppDataKey(String appCode, Boolean isAdd) {
        //AdTemplate
        List<AdTemplate> adTemplates = mongoTemplate.find(QueryUtils.findByApplicationCode(appCode), AdTemplate.class);
        // The id is changed on the loaded entity and the whole document is saved back, unlike the
        // field-level updateFirst used for the next collections.
        adTemplates.forEach(adTemplate -> {
            adTemplate.setId(generateStringPrefix(appCode, adTemplate.getId(), isAdd));
            mongoTemplate.save(adTemplate);
        });
        log.info(appCode + "应用修改adTemplate数据结束");
        //Neo4jActivity
        List<Neo4jActivity> neo4jActivities = mongoTemplate.find(QueryUtils.findByNameSpace(appCode), Neo4jActivity.class);
        // Each updateFirst matches the record by its old code and rewrites only that field. With
        // duplicate codes, each pass finds one not-yet-changed record, because the previously
        // updated one no longer matches.
        neo4jActivities.forEach(neo4jActivity ->
                mongoTemplate.updateFirst(QueryUtils.findByNameSpaceAndCode(appCode, neo4jActivity.getCode()),
                        new Update().set(CODE, generateStringPrefix(appCode, neo4jActivity.getCode(), isAdd)), Neo4jActivity.class));
        log.info(appCode + "应用修改neo4jActivity数据结束");
        //AdTag
        List<AdTag> adTags = mongoTemplate.find(QueryUtils.findByApplicationCode(appCode), AdTag.class);
        // AdTag ids are numeric, so they are shifted by a fixed offset via generateLongPrefix
        // instead of getting a text prefix.
        adTags.forEach(adTag ->
                mongoTemplate.updateFirst(QueryUtils.findByApplicationCodeAndId(appCode, adTag.getId()),
                        new Update().set("id", generateLongPrefix(adTag.getId(), isAdd)), AdTag.class));
        log.info(appCode + "应用修改adTag数据结束");
        //ActivityConfig
        List<ActivityConfig> activityConfigs = mongoTemplate.find(QueryUtils.findByApplication(appCode), ActivityConfig.class);
        activityConfigs.forEach(activityConfig ->
                mongoTemplate.updateFirst(QueryUtils.findByApplicationAndCode(appCode, activityConfig.getCode()),
                        new Update().set(CODE, generateStringPrefix(appCode, activityConfig.getCode(), isAdd)), ActivityConfig.class));
        log.info(appCode + "应用修改activityConfigs数据结束");
        //pageDesign
        List<PageDesign> pageDesigns = mongoTemplate.find(QueryUtils.findByApplication(appCode), PageDesign.class);
        pageDesigns.forEach(pageDesign ->
                mongoTemplate.updateFirst(QueryUtils.findByApplicationAndCode(appCode, pageDesign.getCode()),
                        new Update().set(CODE, generateStringPrefix(appCode, pageDesign.getCode(), isAdd)), PageDesign.class));
        log.info(appCode + "应用修改pageDesign数据结束");
        //Rule
        List<Rule> rules = mongoTemplate.find(QueryUtils.findByApplication(appCode), Rule.class);
        // The lookup matches on both application and key, so only this app's rule is updated.
        rules.forEach(rule ->
                mongoTemplate.updateFirst(new Query(Criteria.where("application").is(appCode).and(KEY).is(rule.getKey())),
                        new Update().set(KEY, generateStringPrefix(appCode, rule.getKey(), isAdd)), Rule.class));
        log.info(appCode + "应用修改rules数据结束");
        //TaskRelation
        List<TaskRelation> taskRelations = mongoTemplate.find(QueryUtils.findByApplicationCode(appCode), TaskRelation.class);
        // TaskRelation and the remaining collections are rewritten by setting the field on the
        // entity and saving the whole document.
        taskRelations.forEach(taskRelation -> {
            taskRelation.setTaskCode(generateStringPrefix(appCode, taskRelation.getTaskCode(), isAdd));
            mongoTemplate.save(taskRelation);
        });
        log.info(appCode + "应用修改taskRelation数据结束");
        //ApplicationRelation
        List<ApplicationRelation> applicationRelations = mongoTemplate.find(QueryUtils.findByAppCode(appCode), ApplicationRelation.class);
        applicationRelations.forEach(applicationRelation -> {
            applicationRelation.setCode(generateStringPrefix(appCode, applicationRelation.getCode(), isAdd));
            mongoTemplate.save(applicationRelation);
        });
        log.info(appCode + "应用修改applicationRelation数据结束");
        //MonitorRule
        List<MonitorRule> monitorRules = mongoTemplate.find(QueryUtils.findByApplication(appCode), MonitorRule.class);
        monitorRules.forEach(monitorRule -> {
            monitorRule.setCode(generateStringPrefix(appCode, monitorRule.getCode(), isAdd));
            mongoTemplate.save(monitorRule);
        });
        log.info(appCode + "应用修改monitorRule数据结束");
        //transformActionRule
        List<TransformActionRule> transformActionRules = mongoTemplate.find(QueryUtils.findByApplication(appCode), TransformActionRule.class);
        transformActionRules.forEach(transformActionRule -> {
            transformActionRule.setRuleId(generateStringPrefix(appCode, transformActionRule.getRuleId(), isAdd));
            mongoTemplate.save(transformActionRule);
        });
        log.info(appCode + "应用修改transformActionRule数据结束");
        //actionFieldRelation
        List<ActionFieldRelation> actionFieldRelations = mongoTemplate.find(QueryUtils.findByApplication(appCode), ActionFieldRelation.class);
        // Both ends of the relation are rewritten so they keep pointing at ActionMetaData action
        // ids, which get the same prefix treatment further down.
        actionFieldRelations.forEach(actionFieldRelation -> {
            actionFieldRelation.setStartActionId(generateStringPrefix(appCode, actionFieldRelation.getStartActionId(), isAdd));
            actionFieldRelation.setEndActionId(generateStringPrefix(appCode, actionFieldRelation.getEndActionId(), isAdd));
            mongoTemplate.save(actionFieldRelation);
        });
        log.info(appCode + "应用修改actionFieldRelation数据结束");
        //actionMetaData
        List<ActionMetaData> actionMetaDatas = mongoTemplate.find(QueryUtils.findByApplication(appCode), ActionMetaData.class);
        actionMetaDatas.forEach(actionMetaData -> {
            actionMetaData.setActionId(generateStringPrefix(appCode, actionMetaData.getActionId(), isAdd));
            mongoTemplate.save(actionMetaData);
        });
        log.info(appCode + "应用修改ActionMetaData数据结束");
        log.info(appCode + "应用修改Application结束");
    }

    /**
     * Copies "common"'s action rules, field relations, action metadata, ad templates, monitor
     * rules and their application relations into appCode as new documents, then reassigns common's
     * model rows and copies the matching service codes. Keys are passed through
     * generateStringPrefix with isAdd false, which strips a leading "common_MD_" from each one, so
     * e.g. "common_MD_r1" becomes "r1" and an unprefixed key stays as it is.
     */
    @Override
    public void copyCommonActionMonitorRuleAdTemplateModelToApp(String appCode) {
        //transformActionRule
        List<TransformActionRule> transformActionRules = mongoTemplate.find(QueryUtils.findByApplication("common"), TransformActionRule.class);
        transformActionRules.forEach(transformActionRule -> {
            // Clearing objectId makes MongoTemplate.save insert a new document, so common's
            // original stays untouched; the same pattern is used for each copy below.
            transformActionRule.setObjectId(null);
            transformActionRule.setRuleId(generateStringPrefix("common", transformActionRule.getRuleId(), false));
            transformActionRule.setApplication(appCode);
            mongoTemplate.save(transformActionRule);
        });
        log.info("common应用下的transformActionRule表数据已复制到应用" + appCode + "下");
        //actionFieldRelation
        List<ActionFieldRelation> actionFieldRelations = mongoTemplate.find(QueryUtils.findByApplication("common"), ActionFieldRelation.class);
        actionFieldRelations.forEach(actionFieldRelation -> {
            actionFieldRelation.setObjectId(null);
            actionFieldRelation.setStartActionId(generateStringPrefix("common", actionFieldRelation.getStartActionId(), false));
            actionFieldRelation.setEndActionId(generateStringPrefix("common", actionFieldRelation.getEndActionId(), false));
            actionFieldRelation.setApplication(appCode);
            mongoTemplate.save(actionFieldRelation);
        });
        log.info("common应用下的actionFieldRelation表数据已复制到应用" + appCode + "下");
        //actionMetaData
        List<ActionMetaData> actionMetaDatas = mongoTemplate.find(QueryUtils.findByApplication("common"), ActionMetaData.class);
        actionMetaDatas.forEach(actionMetaData -> {
            actionMetaData.setObjectId(null);
            actionMetaData.setActionId(generateStringPrefix("common", actionMetaData.getActionId(), false));
            actionMetaData.setApplication(appCode);
            mongoTemplate.save(actionMetaData);
        });
        log.info("common应用下的ActionMetaData表数据已复制到应用" + appCode + "下");
        //AdTemplate
        List<AdTemplate> adTemplates = mongoTemplate.find(QueryUtils.findByApplicationCode("common"), AdTemplate.class);
        adTemplates.forEach(adTemplate -> {
            adTemplate.setObjectId(null);
            adTemplate.setId(generateStringPrefix("common", adTemplate.getId(), false));
            adTemplate.setApplicationCode(appCode);
            mongoTemplate.save(adTemplate);
        });
        log.info("common应用下的adTemplate表数据已复制到应用" + appCode + "下");
        //monitorRule
        List<MonitorRule> monitorRules = mongoTemplate.find(QueryUtils.findByApplication("common"), MonitorRule.class);
        monitorRules.forEach(monitorRule -> {
            monitorRule.setObjectId(null);
            monitorRule.setCode(generateStringPrefix("common", monitorRule.getCode(), false));
            monitorRule.setApplication(appCode);
            // A null product list, or a product with a null rule map, throws a
            // NullPointerException here after the earlier collections have already been copied.
            List<MonitorRuleProduct> product = monitorRule.getProduct();
            for (MonitorRuleProduct monitorRuleProduct : product) {
                Map<String, Object> rule = monitorRuleProduct.getRule();
                // Only rules that already carry a non-empty application are retargeted to appCode;
                // rules without one are left unbound.
                if (!ObjectUtils.isEmpty(rule.get("application"))) {
                    rule.put("application", appCode);
                }
            }
            monitorRule.setProduct(product);
            mongoTemplate.save(monitorRule);
        });
        // If appCode has no Application, getName below fails inside the loop, which happens only
        // when there are relations to copy.
        Application application = applicationMongoDao.getApplication(appCode);
        //applicationRelation
        Query query = new Query(Criteria.where("appCode").is("common").and("type").is("monitorRule"));
        List<ApplicationRelation> applicationRelations = mongoTemplate.find(query, ApplicationRelation.class);
        applicationRelations.forEach(ar -> {
            ar.setObjectId(null);
            ar.setCode(generateStringPrefix("common", ar.getCode(), false));
            ar.setAppCode(appCode);
            ar.setAppName(application.getName());
            mongoTemplate.save(ar);
        });
        log.info("common应用下的monitorRule和applicationRelation表数据已复制到应用" + appCode + "下");
        //t_model_assignment
        List<ModelAssignmentPO> modelAssignmentPOs = modelAssignmentMapper.selectList(new QueryWrapper<ModelAssignmentPO>().eq("application","common"));
        // Filled during this loop and needed by the service-code query below, so this step must
        // run first; an empty set makes that query match nothing.
        Set<String> serviceCodeList = new HashSet<>();
        List<ModelAssignmentPO> param = new ArrayList<>();
        modelAssignmentPOs.forEach(model -> {
            ModelAssignmentPO map = new ModelAssignmentPO();
            map.setModelId(model.getModelId());
            map.setServiceCode(model.getServiceCode());
            serviceCodeList.add(model.getServiceCode());
            param.add(map);
        });
        modelAssignmentMapper.updateApplicationByModelIdAndServiceCode(param, appCode);
        log.info("common应用下的指定t_model_assignment数据已更新为应用" + appCode + "下");
        //applicationServiceCode
        query = new Query(Criteria.where("application").is("common").and("serviceCode").in(serviceCodeList));
        List<ApplicationServiceCode> applicationServiceCodes = mongoTemplate.find(query, ApplicationServiceCode.class);
        applicationServiceCodes.forEach(asc -> {
            asc.setObjectId(null);
            asc.setApplication(appCode);
            mongoTemplate.save(asc);
        });
        log.info("common应用下模型相关的applicationServiceCode数据已复制到应用" + appCode + "下");
    }

    /**
     * Hands a chosen subset of common's data to appCode. assignData "package" names the
     * ApplicationCustomConfig records to move, and "dataEntry" lists entry codes in their bare,
     * unprefixed form. Some collections are matched on "common_MD_"+code and others on the bare
     * code. The matched codes are then rewritten with generateStringPrefix("common", code, isAdd),
     * so with isAdd false "common_MD_x" becomes "x", and with true it becomes
     * "common_MD_common_MD_x".
     */
    @Override
    public void brushAssignAppData(String appCode, Boolean isAdd, Map<String, List<String>> assignData) {
        // A missing Application fails here, before any data is changed.
        Application application = applicationMongoDao.getApplication(appCode);
        String appName = application.getName();
        List<String> packageList = assignData.get("package");
        //ApplicationCustomConfig
        Query query = new Query(Criteria.where("application").is("common").and("name").in(packageList));
        List<ApplicationCustomConfig> applicationCustomConfigs = mongoTemplate.find(query, ApplicationCustomConfig.class);
        // These configs keep their objectId and are saved back with appCode as owner, so they
        // change hands rather than being duplicated; deleteCopyAppData hands them back to common.
        applicationCustomConfigs.forEach(applicationCustomConfig -> {
            applicationCustomConfig.setAppId(appCode);
            applicationCustomConfig.setApplication(appCode);
            mongoTemplate.save(applicationCustomConfig);
        });
        List<String> dataEntryList = assignData.get("dataEntry");
        //neo4jActivity
        query = new Query(Criteria.where("nameSpace").is("common").and(CODE).in(generateStringPrefixList("common", dataEntryList, true)));
        List<Neo4jActivity> neo4jActivities = mongoTemplate.find(query, Neo4jActivity.class);
        neo4jActivities.forEach(neo4jActivity -> {
            neo4jActivity.setCode(generateStringPrefix("common", neo4jActivity.getCode(), isAdd));
            neo4jActivity.setNameSpace(appCode);
            // Package membership is cleared on the reassigned activity. Its objectId is not
            // cleared, unlike the copies further down.
            neo4jActivity.setPackages(null);
            mongoTemplate.save(neo4jActivity);
        });
        log.info("common应用下的指定neo4jActivity数据:"+dataEntryList+"已复制到应用" + appCode + "下");
        //adTag
        query = new Query(Criteria.where("applicationCode").is("common").and("taskCode").in(dataEntryList));
        List<AdTag> adTags = mongoTemplate.find(query, AdTag.class);
        adTags.forEach(adTag -> {
            // Example: id 42 becomes 10000000042 with isAdd true, and 10000000042 returns to 42
            // with isAdd false.
            adTag.setId(generateLongPrefix(adTag.getId(), isAdd));
            adTag.setApplicationCode(appCode);
            mongoTemplate.save(adTag);
        });
        log.info("common应用下的指定adTag数据已复制到应用" + appCode + "下");
        //activityConfigs
        query = new Query(Criteria.where("application").is("common").and(CODE).in(generateStringPrefixList("common", dataEntryList, true)));
        List<ActivityConfig> activityConfigs = mongoTemplate.find(query, ActivityConfig.class);
        activityConfigs.forEach(activityConfig -> {
            // ActivityConfig clears id, not objectId, before saving.
            activityConfig.setId(null);
            activityConfig.setApplication(appCode);
            activityConfig.setCode(generateStringPrefix("common", activityConfig.getCode(), isAdd));
            // The authority prefix is rebuilt from appCode, e.g. "crm:basicDataEntry" for app
            // "crm".
            activityConfig.setAuthorityPrefix(appCode+":basicDataEntry");
            mongoTemplate.save(activityConfig);
        });
        log.info("common应用下的指定activityConfigs数据已复制到应用" + appCode + "下");
        //rules
        query = new Query(Criteria.where("application").is("common").and("taskCode").in(dataEntryList));
        List<Rule> rules = mongoTemplate.find(query, Rule.class);
        rules.forEach(rule -> {
            rule.setObjectId(null);
            rule.setKey(generateStringPrefix("common", rule.getKey(), isAdd));
            rule.setApplication(appCode);
            mongoTemplate.save(rule);
        });
        log.info("common应用下的指定rules数据已复制到应用" + appCode + "下");
        //taskRelation
        query = new Query(Criteria.where("applicationCode").is("common").and("taskCode").in(generateStringPrefixList("common", dataEntryList, true)));
        List<TaskRelation> taskRelations = mongoTemplate.find(query, TaskRelation.class);
        taskRelations.forEach(taskRelation -> {
            taskRelation.setObjectId(null);
            taskRelation.setTaskCode(generateStringPrefix("common", taskRelation.getTaskCode(), isAdd));
            taskRelation.setApplicationCode(appCode);
            mongoTemplate.save(taskRelation);
        });
        log.info("common应用下的指定taskRelation数据已复制到应用" + appCode + "下");
        //applicationRelation
        query = new Query(Criteria.where("appCode").is("common").and("type").is("activity").and(CODE).in(generateStringPrefixList("common", dataEntryList, true)));
        List<ApplicationRelation> ars2 = mongoTemplate.find(query, ApplicationRelation.class);
        ars2.forEach(ar -> {
            ar.setObjectId(null);
            ar.setCode(generateStringPrefix("common", ar.getCode(), isAdd));
            ar.setAppCode(appCode);
            ar.setAppName(appName);
            mongoTemplate.save(ar);
        });
        //pageDesign
        query = new Query(Criteria.where("application").is("common").and(CODE).in(generateStringPrefixList("common", dataEntryList, true)));
        List<PageDesign> pageDesigns = mongoTemplate.find(query, PageDesign.class);
        pageDesigns.forEach(pd -> {
            pd.setObjectId(null);
            pd.setApplication(appCode);
            pd.setCode(generateStringPrefix("common", pd.getCode(), isAdd));
            pd.setAuthorityPrefix(appCode+":basicDataEntry");
            mongoTemplate.save(pd);
        });
        log.info("common应用下的指定pageDesign数据已复制到应用" + appCode + "下");
        //扩展信息
        query = new Query(Criteria.where("application").is("common"));
        List<ExtendConfig> extendConfigList = mongoTemplate.find(query, ExtendConfig.class);
        // Picks the first common config whose path contains "neo4j/Activity". With none, an empty
        // ExtendConfig is used, its code is presumably null, and the criteria below then match on
        // a null configCode. A config with a null path throws in this filter.
        ExtendConfig activityExtendConfig = extendConfigList.stream().filter(ec -> ec.getCompiledDocmentPath().contains("neo4j/Activity")).findFirst().orElse(new ExtendConfig());
        String activityExtendConfigCode = activityExtendConfig.getCode();
        //ExtendField
        query = new Query(Criteria.where("application").is("common").and("configCode").is(activityExtendConfigCode).and("primaryKey").in(dataEntryList));
        List<ExtendField> efList2 = mongoTemplate.find(query, ExtendField.class);
        Set<String> groupCodeList = new HashSet<>();
        // The activity config is copied only when at least one of its fields matched, so an empty
        // selection copies nothing.
        if (CollUtil.isNotEmpty(efList2)) {
            String configCode = saveSpecialExtendConfigData(activityExtendConfig, appCode);
            saveSpecialExtendFieldData(efList2, configCode, appCode, activityExtendConfig.getCompiledDocmentPath());
            efList2.forEach(e2 -> {
                // Fields whose jsonPath is "groupCode" name the application groups that must
                // follow the activities; a field with a null jsonPath throws here.
                if (e2.getJsonPath().equals("groupCode")) {
                    // String.valueOf is applied on both sides of the later match, so numeric 12
                    // and text "12" count as the same group.
                    groupCodeList.add(String.valueOf(e2.getValue()));
                }
            });
        }
        if (CollUtil.isNotEmpty(groupCodeList)) {
            ExtendConfig applicationGroupConfig = extendConfigList.stream()
                    .filter(ec -> ec.getCompiledDocmentPath().contains("knowledgegraphSystem/applicationGroup"))
                    .findFirst().orElse(new ExtendConfig());
            // The group config is copied as soon as any group code was found, even if none of its
            // fields match below.
            String configCode = saveSpecialExtendConfigData(applicationGroupConfig, appCode);
            query = new Query(Criteria.where("application").is("common").and("configCode").is(applicationGroupConfig.getCode()));
            List<ExtendField> efList3 = mongoTemplate.find(query, ExtendField.class);
            Set<ExtendField> needToSave = new HashSet<>();
            efList3.forEach(e3 -> {
                // The value is round-tripped through JSON so any stored form can be read as an
                // object with a groupCode entry.
                JSONObject value = JSON.parseObject(JSON.toJSONString(e3.getValue()));
                if (groupCodeList.contains(String.valueOf(value.get("groupCode")))) {
                    needToSave.add(e3);
                }
            });
            if (CollUtil.isNotEmpty(needToSave)) {
                saveSpecialExtendFieldData(new ArrayList<>(needToSave), configCode, appCode, applicationGroupConfig.getCompiledDocmentPath());
            }
        }
        log.info("common应用下扩展信息相关的ExtendConfig和ExtendField数据已复制到应用" + appCode + "下");
    }

    /**
     * With isAdd true the result is appCode+"_MD_"+key. With false, every occurrence of
     * appCode+"_MD_" is removed, not just a leading one, and a key without it comes back
     * unchanged. Example with appCode "crm": "k1" becomes "crm_MD_k1", and "crm_MD_k1" becomes
     * "k1". With isAdd true a null key becomes "crm_MD_null"; with false a null key throws.
     */
    private String generateStringPrefix(String appCode, String key, Boolean isAdd) {
        if (isAdd) {
            return appCode + APP_DATA_MODIFY_PREFIX + key;
        }
        String prefix = appCode + APP_DATA_MODIFY_PREFIX;
        return key.replace(prefix, "");
    }

    /**
     * List form of generateStringPrefix with the same rule per element. It always returns a new
     * list, and a null keyList throws.
     */
    private List<String> generateStringPrefixList(String appCode, List<String> keyList, Boolean isAdd) {
        List<String> re = new ArrayList<>();
        if (isAdd) {
            keyList.forEach(key -> re.add(appCode + APP_DATA_MODIFY_PREFIX + key));
            return re;
        }
        keyList.forEach(key -> re.add(key.replace(appCode + APP_DATA_MODIFY_PREFIX, "")));
        return re;
    }

    /**
     * Shifts a numeric key by ten billion in either direction, so add followed by remove restores
     * the original. A null key fails on unboxing.
     */
    private Long generateLongPrefix(Long key, Boolean isAdd) {
        if (isAdd) {
            return key + 10000000000L;
        }
        return key - 10000000000L;
    }

    /**
     * Copies every common extend config whose path ends with one of five fixed suffixes into
     * appCode, together with its fields, giving each copy a fresh code.
     */
    @Override
    public void copySpecialExtendDataToApp(String appCode) {
        //扩展信息
        Query query = new Query(Criteria.where("application").is("common"));
        List<ExtendConfig> extendConfigList = mongoTemplate.find(query, ExtendConfig.class);
        extendConfigList.forEach(ec -> {
            String compiledDocmentPath = ec.getCompiledDocmentPath();
            // Matching here is by suffix, while brushAssignAppData matches its configs by
            // substring.
            if (compiledDocmentPath.endsWith("knowledgegraphSystem/serviceConfig") ||
                    compiledDocmentPath.endsWith("knowledgegraphSystem/application") ||
                    compiledDocmentPath.endsWith("knowledgegraphSystem/paradigm") ||
                    compiledDocmentPath.endsWith("datamap/task") ||
                    compiledDocmentPath.endsWith("neo4j/MonitorRule")
            ) {
                String configCode = saveSpecialExtendConfigData(ec, appCode);
                // ne(1) keeps fields whose abandon is anything but 1, including fields that lack
                // the abandon property altogether.
                Query query2 = new Query(Criteria.where("application").is("common").and("configCode").is(ec.getCode()).and("abandon").ne(1));
                List<ExtendField> extendFieldList = mongoTemplate.find(query2, ExtendField.class);
                saveSpecialExtendFieldData(extendFieldList, configCode, appCode, compiledDocmentPath);
            }
        });
        log.info("common应用下指定扩展信息数据已复制到应用" + appCode + "下");
    }

    /**
     * Copies a config into appCode under a newly generated code and returns that code, so callers
     * must save the config first and pass the code to saveSpecialExtendFieldData.
     */
    private String saveSpecialExtendConfigData(ExtendConfig ec, String appCode) {
        String uuid = GenerateUUID.generatorUUID();
        ExtendConfig ecNew = new ExtendConfig();
        // Skipping objectId leaves it unset on the copy, so the save inserts a new document
        // instead of overwriting common's config.
        BeanUtils.copyProperties(ec, ecNew, "objectId");
        ecNew.setCode(uuid);
        ecNew.setApplication(appCode);
        mongoTemplate.save(ecNew);
        return uuid;
    }

    /**
     * Saves a fresh copy of each field, attached to configCode and owned by appCode. The value or
     * key is adjusted by the config path: serviceConfig and paradigm values get
     * application=appCode, application fields get primaryKey=appCode, and applicationGroup values
     * get both athena_namespace and application set to appCode. Other paths, such as datamap/task,
     * neo4j/MonitorRule or an Activity path, only change the owner, config code and code.
     */
    private void saveSpecialExtendFieldData(List<ExtendField> extendFieldList, String configCode, String appCode, String compiledDocmentPath) {
        extendFieldList.forEach(ef -> {
            String efCode = UUID.randomUUID().toString();
            ExtendField efNew = new ExtendField();
            BeanUtils.copyProperties(ef, efNew, "objectId");
            efNew.setConfigCode(configCode);
            efNew.setApplication(appCode);
            efNew.setCode(efCode);
            if (compiledDocmentPath.endsWith("knowledgegraphSystem/serviceConfig") ||
                    compiledDocmentPath.endsWith("knowledgegraphSystem/paradigm")) {
                // The value is converted to a JSONObject so keys can be added, and the converted
                // object replaces the original value on the copy.
                JSONObject valueObj = JSON.parseObject(JSON.toJSONString(efNew.getValue()));
                valueObj.put("application", appCode);
                efNew.setValue(valueObj);
            } else if (compiledDocmentPath.endsWith("knowledgegraphSystem/application")) {
                efNew.setPrimaryKey(appCode);
            } else if (compiledDocmentPath.endsWith("knowledgegraphSystem/applicationGroup")) {
                JSONObject valueObj = JSON.parseObject(JSON.toJSONString(efNew.getValue()));
                valueObj.put("athena_namespace", appCode);
                valueObj.put("application", appCode);
                efNew.setValue(valueObj);
            }
            mongoTemplate.save(efNew);
        });
    }

    /**
     * Undoes the copies for appCode: it removes its documents from the listed collections, removes
     * its applicationServiceCode documents, and returns custom configs and model assignments to
     * common. A listed collection is cleared only if it has a registry row with abandon 0, and the
     * row's applicationKey names the field to match, e.g. a row ("rules", "application") removes
     * rules whose application equals appCode.
     */
    @Override
    public void deleteCopyAppData(String appCode) {
        List<String> needToDeleteCollect = Arrays.asList("adTemplate", "taskRelation", "rules", "applicationRelation",
                "extendField", "monitorRule", "actionMetadata", "actionFieldRelation", "transformActionRule", "activityConfigs",
                "pageDesign", "extendConfig", "adTag", "neo4jActivity");
        List<CollectionPKPO> collectionPKPOS = collectionPKMapper.selectList(new QueryWrapper<CollectionPKPO>().eq("abandon", 0));
        List<CollectionPKPO> needToDeleteCollectPKPOS = collectionPKPOS.stream().filter(cpp -> needToDeleteCollect.contains(cpp.getCollection())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(needToDeleteCollectPKPOS)) {
            needToDeleteCollectPKPOS.forEach(collectionPKPO -> {
                Query query = new Query(Criteria.where(collectionPKPO.getApplicationKey()).is(appCode));
                mongoTemplate.remove(query, collectionPKPO.getCollection());
            });
        }
        // applicationServiceCode is removed directly because it is not among the registry-driven
        // collections.
        mongoTemplate.remove(QueryUtils.findByApplication(appCode), "applicationServiceCode");
        List<ApplicationCustomConfig> applicationCustomConfigs = mongoTemplate.find(QueryUtils.findByApplication(appCode), ApplicationCustomConfig.class);
        // Reverses the move in brushAssignAppData; these configs are reassigned rather than
        // deleted because the same documents were moved from common.
        applicationCustomConfigs.forEach(applicationCustomConfig -> {
            applicationCustomConfig.setAppId("common");
            applicationCustomConfig.setApplication("common");
            mongoTemplate.save(applicationCustomConfig);
        });
        modelAssignmentMapper.updateApplication(appCode, "common");
    }

    /**
     * Counts, per collection, the records deleteCopyAppData would remove or reassign for appCode,
     * keyed by collection name, plus "applicationServiceCode", "applicationCustomizedConfig" and
     * "t_model_assignment".
     */
    @Override
    public Map<String, Object> countAppData(String appCode) {
        Map<String, Object> countRec = new HashMap<>();
        List<String> needToDeleteCollect = Arrays.asList("adTemplate", "taskRelation", "rules", "applicationRelation",
                "extendField", "monitorRule", "actionMetadata", "actionFieldRelation", "transformActionRule", "activityConfigs",
                "pageDesign", "extendConfig", "adTag", "neo4jActivity");
        List<CollectionPKPO> collectionPKPOS = collectionPKMapper.selectList(new QueryWrapper<CollectionPKPO>().eq("abandon", 0));
        List<CollectionPKPO> needToDeleteCollectPKPOS = collectionPKPOS.stream().filter(cpp -> needToDeleteCollect.contains(cpp.getCollection())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(needToDeleteCollectPKPOS)) {
            needToDeleteCollectPKPOS.forEach(collectionPKPO -> {
                Query query = new Query(Criteria.where(collectionPKPO.getApplicationKey()).is(appCode));
                long count = mongoTemplate.count(query, collectionPKPO.getCollection());
                // If the registry holds two rows for one collection, the later count overwrites
                // the earlier one in the map.
                countRec.put(collectionPKPO.getCollection(), count);
            });
        }
        long count1 = mongoTemplate.count(QueryUtils.findByApplication(appCode), "applicationServiceCode");
        countRec.put("applicationServiceCode", count1);
        long count2 = mongoTemplate.count(QueryUtils.findByApplication(appCode), ApplicationCustomConfig.class);
        countRec.put("applicationCustomizedConfig", count2);
        List<ModelAssignmentPO> modelAssignmentPOs = modelAssignmentMapper.selectList(new QueryWrapper<ModelAssignmentPO>().eq("application", appCode));
        // This entry is an Integer list size, while the Mongo counts are longs; it loads the full
        // rows just to count them.
        countRec.put("t_model_assignment", modelAssignmentPOs.size());
        log.info(appCode + "应用下各表数据统计：" + JSON.toJSONString(countRec));
        return countRec;
    }

    /**
     * Renames the MySQL application row matching both oldAppCode and tenantId; Mongo documents
     * still keyed by oldAppCode are left as they are.
     */
    @Override
    public void hiddenAppByModifyCode(String oldAppCode, String newAppCode, String tenantId) {
        LambdaUpdateWrapper<ApplicationPO> updateWrapper = Wrappers.lambdaUpdate();
        updateWrapper
                .eq(ApplicationPO::getCode, oldAppCode)
                .eq(ApplicationPO::getTenantId, tenantId);
        // Only code is set on the entity; under MyBatis-Plus's default not-null field strategy the
        // other null fields are left out of the update.
        ApplicationPO updateEntity = new ApplicationPO();
        updateEntity.setCode(newAppCode);
        applicationMapper.update(updateEntity, updateWrapper);
    }

    /**
     * Sets source on every model assignment row of appCode, using the same partial-entity update
     * as hiddenAppByModifyCode.
     */
    @Override
    public void addSourceToModelMysql(String appCode, String source) {
        LambdaUpdateWrapper<ModelAssignmentPO> updateWrapper = Wrappers.lambdaUpdate();
        updateWrapper.eq(ModelAssignmentPO::getApplication, appCode);
        ModelAssignmentPO updateEntity = new ModelAssignmentPO();
        updateEntity.setSource(source);
        modelAssignmentMapper.update(updateEntity, updateWrapper);
    }
}
