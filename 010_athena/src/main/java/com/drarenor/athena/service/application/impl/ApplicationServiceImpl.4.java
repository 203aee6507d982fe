package com.drarenor.athena.service.application.impl;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.agiledata.dao.SceneTemplateConfigDao;
import com.drarenor.athena.agiledata.domain.sceneTemplate.SceneTemplateConfig;
import com.drarenor.athena.agiledata.http.OperatePlatformApiServiceHelper;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.ApplicationConstant;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.dto.application.ApplicationVO;
import com.drarenor.athena.dto.archive.ApplicationDto;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.mongodb.domain.action.ActionFieldRelation;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.action.TransformActionRule;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.modelExample.ModelCopyExample;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.MergeRequestPO;
import com.drarenor.athena.mysql.repository.MergeRequestMapper;
import com.drarenor.athena.service.activity.ActivityConfigsService;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.archive.ArchiveService;
import com.drarenor.athena.service.data.DataService;
import com.drarenor.athena.service.modelDesign.ModelDriverExampleService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpMethod;
import org.springframework.util.CollectionUtils;

public abstract class ApplicationServiceImpl implements ApplicationService {

    @Autowired
    private ActivityConfigsService activityConfigsService;

    @Autowired
    private MergeRequestMapper mergeRequestMapper;

    @Autowired
    public MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    @Autowired
    public MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    private ArchiveService archiveService;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    private DataService dataService;

    @Autowired
    public IamServiceApiHelper iamServiceApiHelper;

    @Autowired
    private ModelDriverExampleService modelDriverExampleService;

    @Autowired
    private SceneTemplateConfigDao sceneTemplateConfigDao;

    @Autowired
    private OperatePlatformApiServiceHelper operatePlatformApiServiceHelper;

    /**
     * Reads a single page of at most 1000 targets; rows past the first 1000 are not loaded. Each
     * row becomes a "target_data" config with source "system" for the given app code. Nothing is
     * inserted when the response is null or has no rows.
     */
    private void initTargetData(String code){
        String currentIamToken = UserHelper.getCurrentIamToken();

        JSONObject invoke = operatePlatformApiServiceHelper.apiInvoke(HttpMethod.GET, "{}",
                "/system/target/list?pageNum=1&pageSize=1000", currentIamToken);
        List<SceneTemplateConfig> configs = new ArrayList<>();
        if (Objects.nonNull(invoke)) {
            JSONArray data = invoke.getJSONArray("rows");
            if(!CollectionUtils.isEmpty(data)) {
                for (int i = 0; i < data.size(); i++) {
                    JSONObject target = (JSONObject) data.get(i);
                    SceneTemplateConfig config = new SceneTemplateConfig();
                    config.setApplication(code);
                    config.setCode(target.getString("code"));
                    config.setValue(target.getString("value"));
                    config.setKey("target_data");
                    config.setSource("system");
                    String name = UserHelper.getCurrentUser().getName();
                    Date date = new Date();
                    config.setCreateBy(name);
                    config.setEditBy(name);
                    config.setCreateDate(date);
                    config.setEditDate(date);
                    // Only the "value" entry of a row's lang object is kept. A row without lang
                    // gets an empty language map.
                    JSONObject lang = target.getJSONObject("lang");
                    Map<String, MultiLanguageDTO> newLang = new HashMap<>();
                    if(Objects.nonNull(lang)) {
                        JSONObject value = lang.getJSONObject("value");
                        MultiLanguageDTO dto = JSONObject.parseObject(JSON.toJSONString(value), MultiLanguageDTO.class);
                        newLang.put("value", dto);
                    }
                    config.setLang(newLang);
                    configs.add(config);
                }
                sceneTemplateConfigDao.insertBatch(configs);
            }
        }

    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    public Integer addApplication(Application application, String iamToken) {
        String code = application.getCode();
        if (StringUtils.isEmpty(code)) {
            throw new IllegalArgumentException("The app code cannot be empty");
        }

        // Code uniqueness is checked before any IAM or archive call, so a duplicate code fails
        // with no external side effects.
        Application app = mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(code), Application.class);

        if (app != null) {
            throw new BusinessException("代号已存在，请重新输入");
        }
        //iam meta data
        String tenantId = tenantService.getTenantByToken(iamToken);
        String teamId = "";
        List<JSONObject> jsonObjects = tenantService.queryUserTenants(iamToken);
        for (JSONObject tenantInfo : jsonObjects) {
            // The first tenant whose id matches supplies teamId. If none matches, teamId stays
            // empty and is passed on to commodity creation as is.
            if (tenantId.equals(tenantInfo.getString("id"))) {
                teamId = tenantInfo.getString("teamId");
                break;
            }
        }

        Boolean isExist = iamServiceApiHelper.checkAppExist(code, iamToken);
        // An app already registered in IAM with no appToken supplied returns 1 without writing
        // anything locally. Callers tell this case apart from 0, which means the app was created.
        if (isExist) {
            if (StringUtils.isEmpty(application.getAppToken())) {
                return 1;
            }
            // The caller's token must equal the one IAM holds. The IAM value is then the one
            // stored on the application and in the DB.
            String appTokenInIam = iamServiceApiHelper.getAppToken(code, iamToken);
            if (!application.getAppToken().equals(appTokenInIam)) {
                throw new BusinessException("IAM verification: The appToken is inconsistent. Please modify it and try again!");
            }
            //InitAppConfigure
            archiveService.initAppConfigure(application.getCode(), application.getAppType());
            application.setAppToken(appTokenInIam);
            application.setTenantId(tenantId);
            //save app token in DB
            saveAppTokenToDB(code, appTokenInIam, tenantId);
        } else {
            authAppToUser(application, iamToken, tenantId, application.getAppType(), teamId);
        }

        // 该类型应用默认不校验数据完整性
        if (application.getAppType().intValue() == 6) {
            JSONObject feature = new JSONObject();
            feature.put("userIntegrityCheck", false);
            application.setFeature(feature);
        }
        // The application is inserted before the example copy and the preset actions, which are
        // keyed by its code.
        mongoPrimaryRepositoryDecorator.insert(application);

        // 复制示例
        if (application.getAppType() == 5) {
            // The first non-abandoned ModelCopyExample is the copy source. If there is none, no
            // example is copied and creation still succeeds.
            Query query = new Query(Criteria.where("abandon").is(0));
            ModelCopyExample modelCopyExample = mongoPrimaryRepositoryDecorator.findOne(query, ModelCopyExample.class);
            if (modelCopyExample != null) {
                String sourceAppCode = modelCopyExample.getApplication();
                modelDriverExampleService.copyExample(sourceAppCode, code);
            }
        }

        if (application.getAppType().equals(AppTypeEnum.TYPE_DTD.getAppType())
                || application.getAppType().equals(AppTypeEnum.TYPE_TTT.getAppType())) {
            //add preset action
            addPresetAction(application.getCode());
        }

        //Save the commit action for this application and write it into the git
        CommitLocal.add(new CommitWrapper(application, application.getCode(), "application", DBType.MONGO, ActionType.CREATE));
        // The JSON snapshot is taken here, after appToken, tenantId and feature have been set, so
        // the record holds the final values.
        RecordCommitLocal.add(new OperationRecordWrapper(application.getCode(), "application", JSON.parseObject(JSON.toJSONString(application)),"create"));
        //create the data group for the application
        dataService.addDataGroupByApplication(application);
        return 0;
    }

    private void addPresetAction(String application) {
        // Hyphens become underscores and a trailing underscore is added. For example, app
        // "demo-app" gives the prefix "demo_app_", so preset action "X" is stored as "demo_app_X".
        String prefix = application.replaceAll("-", "_") + "_";
        //copy the preset actions into the application, prefixing their ids with the app code
        int i = 1;
        for (String code : ApplicationConstant.PRESET_ACTION) {
            Query byKey = QueryUtils.findByKey(code);
            PresetData presetData = mongoPrimaryRepositoryDecorator.findOne(byKey, PresetData.class);
            if (presetData != null) {
                String value = presetData.getValue();
                JSONObject jsonObject = JSONObject.parseObject(value);
                JSONObject eocActionJson = jsonObject.getJSONObject("eocAction");
                JSONObject transformActionJson = jsonObject.getJSONObject("transformAction");
                JSONObject transformActionRuleJson = jsonObject.getJSONObject("transformActionRule");
                JSONArray actionFieldRelationJson = jsonObject.getJSONArray("actionFieldRelation");

                ActionMetaData eocAction = JSON.parseObject(JSONObject.toJSONString(eocActionJson), ActionMetaData.class);
                ActionMetaData transformAction = JSON.parseObject(JSONObject.toJSONString(transformActionJson), ActionMetaData.class);
                TransformActionRule transformActionRule = JSON.parseObject(JSONObject.toJSONString(transformActionRuleJson), TransformActionRule.class);
                List<ActionFieldRelation> actionFieldRelations = JSONArray.parseArray(JSONObject.toJSONString(actionFieldRelationJson), ActionFieldRelation.class);

                // Rule ids are numbered from 1, in PRESET_ACTION order. The counter only advances
                // for presets found in the database, so a missing preset uses no number.
                // Reordering PRESET_ACTION or adding presets changes which id each rule gets.
                String ruleId = prefix + i;
                i++;
                eocAction.setActionId(prefix + eocAction.getActionId());
                eocAction.setApplication(application);
                mongoMultiRepositoryDecorator.insert(eocAction);

                transformAction.setActionId(prefix + transformAction.getActionId());
                transformAction.setApplication(application);
                // The transform action and its rule share one ruleId; that shared value is the
                // only link between the two documents.
                transformAction.setRuleId(ruleId);
                mongoMultiRepositoryDecorator.insert(transformAction);

                transformActionRule.setRuleId(ruleId);
                transformActionRule.setApplication(application);
                mongoMultiRepositoryDecorator.insert(transformActionRule);

                if (!CollectionUtils.isEmpty(actionFieldRelations)) {
                    actionFieldRelations.forEach(t -> {
                        // Relation endpoints get the same prefix as the actions above, so they
                        // still point at the renamed action ids.
                        t.setStartActionId(prefix + t.getStartActionId());
                        t.setEndActionId(prefix + t.getEndActionId());
                        t.setApplication(application);
                    });
                }
                mongoMultiRepositoryDecorator.insertAll(ActionFieldRelation.class, actionFieldRelations);
            }
        }
    }

    @Override
    public ApplicationVO queryApplication(String code) {

        if (StringUtils.isEmpty(code)) {
            throw new IllegalArgumentException("The app code cannot be empty");
        }

        ApplicationVO appVO = new ApplicationVO();
        // Any failure, including a lookup failure, is rethrown as BusinessException with the
        // original localized message.
        try {
            Query query1 = new Query();
            query1.addCriteria(Criteria.where("code").is(code));
            Application app = mongoPrimaryRepositoryDecorator.findOne(query1, Application.class);
            // An unknown code yields an empty ApplicationVO rather than an error.
            if (app != null) {
                appVO.setCode(app.getCode());
                appVO.setName(app.getName());
                appVO.setDescription(app.getDescription());
                //Query the resources related to the application
                Query query2 = new Query();
                Criteria criteria = Criteria.where("appCode").is(code);
                query2.addCriteria(criteria);
                List<ApplicationRelation> relations = mongoMultiRepositoryDecorator.find(query2, ApplicationRelation.class);
                if (!CollectionUtils.isEmpty(relations)) {
                    List<Map> rule = new ArrayList();
                    List<Map> project = new ArrayList();
                    List<Map> activity = new ArrayList();
                    List<Map> task = new ArrayList();
                    List<Map> mechanism = new ArrayList();
                    List<Map> basicData = new ArrayList<>();
                    List<Map> report = new ArrayList<>();
                    Map<String, Map> activityMap = new HashMap<>();
                    for (ApplicationRelation item : relations) {
                        if (StringUtils.isNotEmpty(item.getType())) {
                            // Types are matched case-insensitively under Locale.ROOT, so the
                            // server locale cannot change how a type string lowercases.
                            switch (item.getType().toLowerCase(Locale.ROOT)) {
                                case "monitorrule":
                                    Map r = new HashMap();
                                    r.put("code", item.getCode());
                                    // A relation without a name shows its code as the name.
                                    r.put("name", StringUtils.isEmpty(item.getName()) ? item.getCode() : item.getName());
                                    rule.add(r);
                                    break;
                                // "task" relations are collected into the project list.
                                case "task":
                                    Map t = new HashMap();
                                    t.put("code", item.getCode());
                                    t.put("name", StringUtils.isEmpty(item.getName()) ? item.getCode() : item.getName());
                                    project.add(t);
                                    break;
                                case "mechanism":
                                    Map m = new HashMap();
                                    m.put("code", item.getCode());
                                    m.put("name", StringUtils.isEmpty(item.getName()) ? item.getCode() : item.getName());
                                    mechanism.add(m);
                                    break;
                                case "activity":
                                    Map f = new HashMap();
                                    f.put("code", item.getCode());
                                    f.put("name", StringUtils.isEmpty(item.getName()) ? item.getCode() : item.getName());
                                    // Activities are held in a map keyed by code, so duplicate
                                    // relations for one activity collapse to the last one seen.
                                    activityMap.put(item.getCode(), f);
                                default:
                            }
                        }

                    }
                    // Activities are sorted into lists: DATA_ENTRY activities go to basicData and
                    // STATEMENT activities go to report. Each match is removed from the map, so an
                    // activity lands in one list only. DATA_ENTRY is checked first, so an activity
                    // returned by both queries counts as basic data.
                    List<ActivityDto> basicDataActivities = activityConfigsService.getActivityListByPatternAndApplication("DATA_ENTRY", app.getCode(), false);
                    List<ActivityDto> reportActivities = activityConfigsService.getActivityListByPatternAndApplication("STATEMENT", app.getCode(), false);
                    if (basicDataActivities != null) {
                        for (ActivityDto basicDataActivity : basicDataActivities) {
                            if (activityMap.containsKey((basicDataActivity.getCode()))) {
                                basicData.add(activityMap.get(basicDataActivity.getCode()));
                                activityMap.remove(basicDataActivity.getCode());
                            }
                        }
                    }
                    if (reportActivities != null) {
                        for (ActivityDto reportActivity : reportActivities) {
                            if (activityMap.containsKey(reportActivity.getCode())) {
                                report.add(activityMap.get(reportActivity.getCode()));
                                activityMap.remove(reportActivity.getCode());
                            }
                        }
                    }
                    activity.addAll(activityMap.values());
                    appVO.setMonitorRule(rule);
                    appVO.setTask(task);
                    appVO.setMechanism(mechanism);
                    appVO.setProject(project);
                    appVO.setBasicData(basicData);
                    appVO.setReport(report);
                }
            }
            return appVO;
        } catch (Exception e) {
            throw new BusinessException(e.getLocalizedMessage());
        }
    }

    @Override
    public List<ApplicationDto> getAllApplications() {
        // Only applications owned by the caller's tenant are listed. No match returns an empty
        // list and skips the merge-request query.
        String currentTenantId = tenantService.getTenantByToken(UserHelper.getCurrentIamToken());
        List<Application> applications = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("tenantId").in(currentTenantId)), Application.class);
        if(CollectionUtils.isEmpty(applications))
        {
            return Collections.EMPTY_LIST;
        }
        List<String> applicationCodes = applications.stream().map(Application::getCode).collect(Collectors.toList());
        // A merge request counts only while it is neither merged nor abandoned (both flags 0).
        List<MergeRequestPO> mergeRequestPOS = mergeRequestMapper.selectList(new QueryWrapper<MergeRequestPO>().in("application", applicationCodes)
                .eq("if_merged", 0).eq("abandon", 0));
        Set<String> haveMergeRequestApplication = CollectionUtils.isEmpty(mergeRequestPOS) ? Collections.EMPTY_SET : mergeRequestPOS.stream().map(MergeRequestPO::getApplication).collect(Collectors.toSet());
        Set<String> haveInitApplication = CollectionUtils.isEmpty(applications) ? Collections.EMPTY_SET : applications.stream().map(Application::getCode).collect(Collectors.toSet());

        List<ApplicationDto> applicationDtos = new LinkedList<>();
        applications.forEach(item -> {
            ApplicationDto applicationDto = new ApplicationDto();
            BeanUtils.copyProperties(item, applicationDto);
            applicationDto.setAppType(item.getAppType());
            // A pending merge request takes precedence over the "initial" status.
            applicationDto.setStatus(haveMergeRequestApplication.contains(item.getCode()) ? "haveMergeRequest" : (haveInitApplication.contains(item.getCode()) ? "initial" : "uninitialized"));
            applicationDtos.add(applicationDto);
        });

        return applicationDtos;
    }

    /**
     * Order matters here. The archive configuration is initialised and the IAM app is created
     * first. The commodity is created next, except for TYPE_HIGH apps. The app token is read only
     * after the IAM app exists. Commodity modules are then updated for apps that are not common,
     * not type 7 or 8, and not TYPE_HIGH.
     */
    private void authAppToUser(Application application, String iamToken, String tenantId, Integer appType, String tenantTeamId) {
        //InitAppConfigure
        String appCode = application.getCode();
        archiveService.initAppConfigure(appCode, appType);
        // The IAM app id is the application code itself.
        String appId = appCode;
        //create app on iam interface
        List<Map<String, Object>> appInfo = iamCreateApplication(application, iamToken, appId);

        if (!isCommonApp(application) && appType.intValue() != 7 && appType.intValue() != 8 && !AppTypeEnum.TYPE_HIGH.getAppType().equals(application.getAppType())) {
        }
        //create commodity
        if (!AppTypeEnum.TYPE_HIGH.getAppType().equals(application.getAppType())) {
            createCommodity(appInfo, appId, tenantTeamId);
        }
        String appTokenInIam = iamServiceApiHelper.getAppToken(appCode, iamToken);
        //update the commodity modules
        if (!isCommonApp(application) && appType.intValue() != 7 && appType.intValue() != 8 && !AppTypeEnum.TYPE_HIGH.getAppType().equals(application.getAppType())) {
            updateCommodityModules(application, appId, appTokenInIam, appInfo);
        }

        application.setAppToken(appTokenInIam);
        application.setTenantId(tenantId);
        // New apps are marked not abandoned. The existing-IAM-app branch in addApplication does
        // not set this field.
        application.setAbandon(0);

        //save app token in DB
        saveAppTokenToDB(appCode, appTokenInIam, tenantId);
    }

    /**
     * A null commonApp counts as false, which avoids unboxing a null Boolean.
     */
    private boolean isCommonApp(Application application) {
        return application.getCommonApp() != null && application.getCommonApp();
    }
}
