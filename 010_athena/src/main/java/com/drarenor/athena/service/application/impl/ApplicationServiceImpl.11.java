package com.drarenor.athena.service.application.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.auth.domain.AuthQueryCondition;
import com.drarenor.athena.auth.domain.AuthSingleQuery;
import com.drarenor.athena.auth.service.AuthApiService;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.domain.compile.CompileData;
import com.drarenor.athena.domain.publish.pipeline.AppCompileDataResult;
import com.drarenor.athena.domain.publish.pipeline.EnvApp;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.application.ApplicationExperienceOverTimeRes;
import com.drarenor.athena.dto.application.QueryApplicationParamReqDto;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.iam.dto.IamAppInfo;
import com.drarenor.athena.http.iam.dto.IamTenantApplicationInfo;
import com.drarenor.athena.mongodb.domain.application.AccessRecord;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.application.SolutionPermissionVerificationService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.IamUtil;
import com.drarenor.athena.utils.user.UserHelper;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.aggregation.ProjectionOperation;
import org.springframework.data.mongodb.core.aggregation.SortOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

@Slf4j
public abstract class ApplicationServiceImpl implements ApplicationService {

    @Autowired
    public MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Value("${singleModelPublishEnv}")
    public String singleModelPublishEnv;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    protected ModuleConfig moduleConfig;

    @Autowired
    public DeployServiceApiHelper deployServiceApiHelper;

    @Autowired
    public IamServiceApiHelper iamServiceApiHelper;

    @Value("${rest-url.appToken}")
    protected String appToken;

    @Autowired
    protected ApplicationMongoDao applicationMongoDao;

    @Autowired
    private AuthApiService authApiService;

    @Autowired
    private SolutionPermissionVerificationService solutionPermissionVerificationService;

    @Override
    public List<Application> queryRecentVisit(String condition, int num, Integer appType) {
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        Criteria criteria = Criteria.where("userId").is(UserHelper.getCurrentUser().getName()).and("tenantId")
                .is(tenantId);
        // In individual mode only records flagged individual=true count. Otherwise ne(true)
        // matches both false and a missing field.
        if (CurThreadInfoUtils.getIndividualCase()) {
            criteria.and("individual").is(true);
        } else {
            criteria.and("individual").ne(true);
        }
        MatchOperation matchStage = Aggregation.match(criteria);
        SortOperation sortByTimeDesc = Aggregation.sort(Sort.by(Sort.Direction.DESC, "maxTime"));
        // Stage order matters: the sort must follow the group because "maxTime" exists only after
        // grouping. The limit then keeps the 20 distinct applications with the most recent access.
        GroupOperation groupByApplication = Aggregation.group("application").max("time").as("maxTime");
        // Maps the group key back to "application" and maxTime to "time" so each row binds onto
        // AccessRecord.
        ProjectionOperation projectionOperation = Aggregation.project("_id").and("_id").as("application").and("maxTime")
                .as("time");
        Aggregation aggregation = Aggregation.newAggregation(matchStage, groupByApplication, sortByTimeDesc,
                projectionOperation, Aggregation.limit(20));
        AggregationResults<AccessRecord> accessRecord = mongoPrimaryRepositoryDecorator.aggregate(aggregation,
                "accessRecord", AccessRecord.class);
        List<AccessRecord> accessRecords = accessRecord.getMappedResults();
        if (CollUtil.isEmpty(accessRecords)) {
            return new ArrayList<>();
        }
        List<String> applicationCodeList = accessRecords.stream().map(AccessRecord::getApplication)
                .collect(Collectors.toList());
        Criteria criteria2 = Criteria.where("code").in(applicationCodeList);
        if(null!=appType){
            criteria2.and("appType").is(appType);
        }

        if (StringUtils.isNotBlank(condition)) {
            // 搜索词按字面匹配
            String quotedCondition = Pattern.quote(condition);
            Criteria criteria3 = Criteria.where("code").regex(".*" + quotedCondition + ".*", "i");
            Criteria criteria4 = Criteria.where("name").regex(".*" + quotedCondition + ".*", "i");
            Criteria criteria5 = Criteria.where("description").regex(".*" + quotedCondition + ".*", "i");
            // The three regexes are ORed together, but the result is still bounded by the code
            // list and the optional appType above.
            criteria2.orOperator(criteria3, criteria4, criteria5);
        }

        Query query = new Query(criteria2);
        List<Application> applications = mongoPrimaryRepositoryDecorator.find(query, Application.class, "application");
        setPublished(applicationCodeList, applications);
        setApplicationRole(applicationCodeList, applications, tenantId);
        // 按访问时间顺序排列应用
        List<Application> result = new ArrayList<>();
        // The find returns documents in no guaranteed order, so the list is rebuilt from the
        // access-ranked codes. Codes with no matching application, for example ones filtered out
        // by appType or the search term, are dropped. At most 20 codes come in, so the nested loop
        // stays small.
        for (String code : applicationCodeList) {
            for (Application application : applications) {
                if (application.getCode().equals(code)) {
                    result.add(application);
                    break;
                }
            }
        }
        return result;
    }

    private void setPublished(List<String> applicationCodeList, List<Application> applications) {
        JSONObject allowCustomPublishApplication = deployServiceApiHelper.queryAllowCustomPublishApplication(applicationCodeList, singleModelPublishEnv, CurThreadInfoUtils.getIamToken());
        for (Application application : applications) {
            // fastjson getBoolean yields null for a code absent from the response, so published
            // can be null.
            application.setPublished(allowCustomPublishApplication.getBoolean(application.getCode()));
            Boolean commonApp = application.getCommonApp();
            // commonApp is normalised so callers never see null here.
            commonApp = commonApp == null ? false : commonApp;
            application.setCommonApp(commonApp);
        }
    }

    @Override
    public List<Application> queryRecentCreate(String condition, Integer appType) {
        String currentTenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        String userId = UserHelper.getCurrentUser().getName();
        List<Application> applications = null;
        if(CurThreadInfoUtils.getIndividualCase()){
            applications = applicationMongoDao.findSelfCreatedIndividualApp(userId, currentTenantId, appType, condition);
        }else{
            applications = applicationMongoDao.findSelfCreatedApp(userId,currentTenantId,appType,condition);
        }
        List<String> applicationCodes = applications.stream().map(application -> application.getCode()).collect(Collectors.toList());
        this.setPublished(applicationCodes, applications);
        this.setApplicationRole(applicationCodes, applications, currentTenantId);
        return applications;
    }

    @Override
    public Application queryApplicationLatestCompileInfo(String application) {
        Application app = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is(application)), "application", Application.class);
        setCompileInfo(ListUtil.toList(app));
        return app;
    }

    @Override
    public List<AppCompileDataResult> queryCompileDataByEnv(List<String> applicationList, String envServiceId) {
        // 到部署服务查询对应环境下应用的编译代码列表
        List<AppCompileDataResult> appCompileDataResults = deployServiceApiHelper.queryTestEnvCompileCodeList(applicationList, envServiceId);
        // A new SimpleDateFormat is built per call because the class is not thread-safe. The
        // string is parsed in the JVM default time zone. Only compile data created on or after
        // this instant is returned in either branch below.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = "2025-06-01 00:00:00";
        Date startDate = null;
        try {
            startDate = simpleDateFormat.parse(dateStr);
        } catch (ParseException e) {
            // The checked ParseException is rethrown unchecked, so the method signature stays free
            // of it.
            throw new RuntimeException("时间格式化异常");
        }
        for (AppCompileDataResult appCompileDataResult : appCompileDataResults) {
            List<String> compileCodeList = appCompileDataResult.getCompileCodeList();
            // 部署服务查询结果存在编译代码为all，正常编译代码
            if (CollUtil.isNotEmpty(compileCodeList) && compileCodeList.size() == 1 && "all".equals(compileCodeList.get(0))) {
                Criteria criteria = Criteria.where("application").in(appCompileDataResult.getApplication())
                        .and("createDate").gte(startDate);
                Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC, "time"));
                List<CompileData> compileDataList = mongoPrimaryRepositoryDecorator.find(query, CompileData.class, "compiledData");
                appCompileDataResult.setCompileDataList(compileDataList);
            } else {
                // Results are newest first. The compile named first in compileCodeList is then
                // pulled to the front.
                Criteria criteria = Criteria.where("code").in(compileCodeList).and("createDate").gte(startDate);
                Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC, "time"));
                List<CompileData> compileDataList = mongoPrimaryRepositoryDecorator.find(query, CompileData.class, "compiledData");
                // If compileCodeList is empty, in() matches nothing, so compileDataList is empty
                // and the helper never reads compileCodeList.get(0).
                this.moveProdEnvLatestCompileDataToFirst(compileDataList, compileCodeList);
                appCompileDataResult.setCompileDataList(compileDataList);
            }

        }
        return appCompileDataResults;
    }

    //调整发布环境的最新发布的编译数据在第一个
    private void moveProdEnvLatestCompileDataToFirst(List<CompileData> compileDataList, List<String> compileCodeList) {
        if(CollUtil.isNotEmpty(compileDataList)){
            int index = -1;
            for (int i = 0; i < compileDataList.size(); i++) {
                if (compileDataList.get(i).getCode().equals(compileCodeList.get(0))){
                    index = i;
                    break;
                }
            }
            // index stays -1 when no record has that code, and the list is left unchanged.
            if(index>=0){
                CompileData compileData = compileDataList.get(index);
                compileDataList.remove(index);
                compileDataList.add(0,compileData);
            }
        }

    }

    @Override
    public void createModule(JSONObject request) {
        String iamToken = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(iamToken);

        // 获取团队id
        String teamId = "";
        // teamId stays "" if the token's tenant is not among the user's tenants.
        List<JSONObject> jsonObjects = tenantService.queryUserTenants(iamToken);
        for(JSONObject tenantInfo : jsonObjects){
            if(tenantId.equals(tenantInfo.getString("id"))){
                teamId = tenantInfo.getString("teamId");
                break;
            }
        }

        JSONArray appCodes = request.getJSONArray("appCodes");
        // With no appCodes, every appType 6 application returned by getApplications is processed.
        // Only the first page of 1000 is fetched.
        if (CollectionUtils.isEmpty(appCodes)) {
            QueryApplicationParamReqDto queryApplicationParamReqDto = new QueryApplicationParamReqDto();
            queryApplicationParamReqDto.setAppType(6);
            queryApplicationParamReqDto.setPageNum(1);
            queryApplicationParamReqDto.setPageSize(1000);
            Pagination applications1 = this.getApplications(queryApplicationParamReqDto);
            List<Application> applications = (List<Application>)applications1.getData();
            if (CollectionUtils.isEmpty(applications)) {
                return;
            }
            for (Application application : applications) {
                application.setCompiledDataList(null);
                application.setFeature(null);
                application.setAuthorityPolicyList(null);
                application.setRoles(null);

                // Each application is isolated: a failure is logged and the loop moves on to the
                // next one.
                try {
                    createAgileModules(application, teamId, iamToken);
                } catch (Exception e) {
                    log.info("敏捷应用创建模组失败：{},失败信息:{}", application, e.getMessage());
                }
            }
        } else {
            for (int i = 0; i < appCodes.size(); i++) {
                Application application = this.getApplication(appCodes.getString(i));
                // Codes whose application is not appType 6 are skipped without a log entry.
                if (application.getAppType() == 6) {

                    try {
                        createAgileModules(application, teamId, iamToken);
                    } catch (Exception e) {
                        log.info("敏捷应用创建模组失败：{},失败信息:{}", application, e.getMessage());
                    }

                }
            }
        }
    }

    @Override
    public List<Application> queryByEnv(String envServiceId, String operate) {
        List<EnvApp> envApps = deployServiceApiHelper.queryAppListByEnvServiceId(envServiceId, operate);
        // A single "all" entry means every tenant application is deployed to this environment.
        boolean findAll = (CollUtil.isNotEmpty(envApps) && envApps.size() == 1 && "all".equals(envApps.get(0).getApplication()));
        boolean standardPublished = envApps.stream().filter(item -> "DATASTANDARDS".equals(item.getApplication())).findAny().isPresent();

        String currentTenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        Query queryApp = new Query();
        List<Integer> noInAppTypeList = new ArrayList<>();
        // TYPE_HIGH is always excluded, plus any app types returned by the solution permission
        // check.
        noInAppTypeList.add(AppTypeEnum.TYPE_HIGH.getAppType());
        List<Integer> appTypes = solutionPermissionVerificationService.getSolutionPermissionVerificationAppType(CurThreadInfoUtils.getIamToken(), currentTenantId);
        if(!CollectionUtils.isEmpty(appTypes)){
            noInAppTypeList.addAll(appTypes);
        }
        Criteria criteriaApp = Criteria.where("tenantId").in(currentTenantId).and("abandon").is(0).and("appType").nin(noInAppTypeList);
        queryApp.addCriteria(criteriaApp);
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(queryApp, Application.class);

        if(CollectionUtils.isEmpty(applicationPOS)){
            return new ArrayList<>();
        }

        // 查询出当前租户下所有应用
        List<String> currentTenantApps = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());

        if (!findAll) {
            List<String> appCodeList = envApps.stream().map(item -> item.getApplication()).collect(Collectors.toList());
            // Unless findAll, the tenant's applications are narrowed to those the environment
            // reports.
            currentTenantApps.retainAll(appCodeList);
        }

        List<String> deleteStatusList = Arrays.asList("deleting", "deleteFailed");
        List<Application> applications = null;
        if(CurThreadInfoUtils.getIndividualCase()){
            applications = applicationMongoDao.selectIndividualByCodeAndDeleteStatus(currentTenantApps,deleteStatusList);
        }else{
            applications = applicationMongoDao.selectByCodeAndDeleteStatus(currentTenantApps,deleteStatusList);
        }

        AuthQueryCondition authQueryConditionPublish = new AuthQueryCondition()
                .setAuthSingleQueryList(Arrays.asList(new AuthSingleQuery().setResourceType("publish").setResourceId(currentTenantId).setRequiredActions(new String[]{":*"})));
        Boolean isPublishMgrOrActor = authApiService.funcAuthVerifySingle(authQueryConditionPublish);

        AuthQueryCondition authQueryConditionTenant = new AuthQueryCondition()
                .setAuthSingleQueryList(Arrays.asList(new AuthSingleQuery().setResourceType("tenant").setResourceId(currentTenantId).setRequiredActions(new String[]{":*"})));
        Boolean isTenantSuper = authApiService.funcAuthVerifySingle(authQueryConditionTenant);

        Boolean isDataCenterMgrOrActor = queryDataCenterAuth(currentTenantId);

        Application dataStandardsApp = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is("DATASTANDARDS")), Application.class);

        // Publish managers or tenant super users get every candidate without a per-app check.
        // DATASTANDARDS is prepended only when the environment has it or is "all". Everyone else
        // gets only applications with publish auth. For them DATASTANDARDS is added only with
        // data-center rights, regardless of the environment list.
        if ((isPublishMgrOrActor || isTenantSuper) &&(findAll || standardPublished)) {
            if (dataStandardsApp != null) {
                applications.add(0, dataStandardsApp);
            }
            // Version and description are copied from the first EnvApp with the same code.
            // Applications absent from envApps, which is possible under findAll, keep no version.
            for (Application application : applications) {
                for (EnvApp envApp : envApps) {
                    if (application.getCode().equals(envApp.getApplication())) {
                        application.setPublishEnvVersion(envApp.getVersion());
                        application.setPublishEnvVersionDescription(envApp.getDescription());
                        break;
                    }
                }
            }
            // Filtering runs after DATASTANDARDS is added, so it too is dropped when it has no
            // compiled data.
            this.removeNoCompileDataApp(applications);
            return applications;
        } else {
            this.setApplicationAuth(currentTenantId, applications);
            // The filtered result is a new list, which is then prepended to.
            applications = applications.stream().filter(item -> item.hasPublishAuth()).collect(Collectors.toList());
            if (isDataCenterMgrOrActor && dataStandardsApp != null) {
                applications.add(0, dataStandardsApp);
            }
            for (Application application : applications) {
                for (EnvApp envApp : envApps) {
                    if (application.getCode().equals(envApp.getApplication())) {
                        application.setPublishEnvVersion(envApp.getVersion());
                        application.setPublishEnvVersionDescription(envApp.getDescription());
                        break;
                    }
                }
            }
            this.removeNoCompileDataApp(applications);
            return applications;
        }

    }

    /**
     * Removes applications that have no document in compiledData. existApplications is always a
     * subset of collect because the query used in(collect). Their disjunction is therefore exactly
     * the codes without data. Example: {A,B,C} vs {A,C} gives {B}, so B is removed.
     */
    private void removeNoCompileDataApp(List<Application> applications) {
        Set<String> collect = applications.stream().map(item -> item.getCode()).collect(Collectors.toSet());
        List<JSONObject> list = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("application").in(collect)), JSONObject.class, "compiledData");
        Set<String> existApplications = list.stream().map(item -> item.getString("application")).collect(Collectors.toSet());
        Collection<String> disjunction = CollUtil.disjunction(collect, existApplications);
        applications.removeIf(item -> disjunction.contains(item.getCode()));
    }

    @Override
    public List<Application> queryByCodes(List<String> codes) {
        return mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("code").in(codes)), Application.class,
                "application");
    }

    /**
     * appInfo holds one entry per extended environment, with the current environment's entry
     * appended last. Every later step receives that combined list. Steps run in order: IAM
     * modules, then the commodity, then the commodity module update. A failure stops the remaining
     * steps, and the caller logs it.
     */
    private void createAgileModules(Application application, String teamId, String iamToken) {
        List<Map<String, Object>> appInfo = this.iamCreateApplication4Agile(application, iamToken);
        IamAppInfo appInfoCurrent = iamServiceApiHelper.getAppInfo(application.getCode());
        Map<String, Object> appMap = new HashMap<>();
        // Long.parseLong throws on a non-numeric sid, which aborts this application's setup.
        appMap.put("appSid", Long.parseLong(appInfoCurrent.getSid()));
        appMap.put("moduleConfig", moduleConfig);
        appMap.put("token", iamToken);
        appInfo.add(appMap);

        this.iamCreateModule(application, appInfo);
        this.createCommodity(appInfo, application.getCode(),teamId);
        this.updateCommodityModules(application, application.getCode(), appInfoCurrent.getAppToken(), appInfo);
    }

    /**
     * Builds one entry per extended environment that has both IAM and GMC domains configured. The
     * list is a mutable ArrayList because the caller appends to it.
     */
    private List<Map<String, Object>> iamCreateApplication4Agile(Application application, String iamToken) {

        List<Map<String, Object>> mapList = new ArrayList<>();

        List<ModuleConfig> iamGcmExtend = moduleConfig.getApp_env_extend();
        String tenantId = tenantService.getTenantByToken(iamToken);

        if (!CollectionUtils.isEmpty(iamGcmExtend)) {
            for (ModuleConfig iamGcmExtendMoudle : iamGcmExtend) {
                if (StringUtils.isNoneEmpty(iamGcmExtendMoudle.getIam().getDomain(),
                        iamGcmExtendMoudle.getGmc().getDomain())) {
                    String otherDomain = iamGcmExtendMoudle.getIam().getDomain();
                    String token = IamUtil.login(otherDomain, tenantId, appToken);
                    // An environment whose login returns no token is skipped silently.
                    if (StringUtils.isEmpty(token)) {
                        continue;
                    }

                    IamAppInfo appInfo = iamServiceApiHelper.getAppInfo4Agile(application.getCode(),
                            iamGcmExtendMoudle.getIam(), token);

                    if (Objects.nonNull(appInfo)) {
                        Map<String, Object> appMap = new HashMap<>();
                        appMap.put("appSid", Long.parseLong(appInfo.getSid()));
                        appMap.put("moduleConfig", iamGcmExtendMoudle);
                        appMap.put("token", token);
                        mapList.add(appMap);
                    } else {
                        // An environment with no app info is logged and left out of the list, and
                        // processing continues.
                        log.error("获取appSid失败");
                    }
                }
            }
        }
        return mapList;
    }

    @Override
    public List<ApplicationExperienceOverTimeRes> queryExperienceOverTime(List<String> codes) {
        // Empty or null input returns an empty list before any remote call.
        if(CollUtil.isEmpty(codes)){
            return new ArrayList<>();
        }
        Query queryApp = new Query();
        Criteria criteriaApp = Criteria.where("code").in(codes);
        queryApp.addCriteria(criteriaApp);
        List<Application> applications = mongoPrimaryRepositoryDecorator.find(queryApp, Application.class);
        Map<String,Integer> appTypes = new HashMap<>();
        if(!CollectionUtils.isEmpty(applications)){
            // Collectors.toMap throws IllegalStateException if two fetched applications share a
            // code.
            appTypes = applications.stream().collect(Collectors.toMap(Application::getCode,Application::getAppType));
        }
        Map<String, IamTenantApplicationInfo> applicationInfoMap = iamServiceApiHelper.getTenantApplication(UserHelper.getCurrentIamToken());
        List<ApplicationExperienceOverTimeRes> list = new ArrayList<>();
        // One result is emitted per requested code, in request order, including repeats and codes
        // not found.
        for (String code : codes) {
            ApplicationExperienceOverTimeRes applicationExperienceOverTimeRes = new ApplicationExperienceOverTimeRes();
            applicationExperienceOverTimeRes.setCode(code);
            String appCode = AppTypeEnum.getCodeByType(appTypes.get(code));
            // Effective and expired times stay unset when the app type has no code or the tenant
            // has no record for it.
            if(null!=appCode&&null != applicationInfoMap.get(appCode)){
                applicationExperienceOverTimeRes.setEffectiveTime(applicationInfoMap.get(appCode).getEffectiveTime());
                applicationExperienceOverTimeRes.setExpiredTime(applicationInfoMap.get(appCode).getExpiredTime());
            }
            list.add(applicationExperienceOverTimeRes);
        }
        return list;
    }
}
