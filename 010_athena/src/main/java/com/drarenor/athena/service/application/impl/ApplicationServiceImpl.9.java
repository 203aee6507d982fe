package com.drarenor.athena.service.application.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.IdUtil;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.auth.domain.AuthBatchQuery;
import com.drarenor.athena.auth.domain.AuthQueryCondition;
import com.drarenor.athena.auth.domain.AuthSingleQuery;
import com.drarenor.athena.auth.domain.QueryAuthParam;
import com.drarenor.athena.auth.metadata.domain.AuthorityPolicy;
import com.drarenor.athena.auth.metadata.enums.CombineTypeEnum;
import com.drarenor.athena.auth.service.AuthApiService;
import com.drarenor.athena.auth.service.AuthService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationServiceCodeMongoDao;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.domain.compile.CompileParam;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCode;
import com.drarenor.athena.domain.modeldesign.BackendServicePO;
import com.drarenor.athena.dto.application.ApplicationCompileDataDto;
import com.drarenor.athena.dto.application.ApplicationCompileDataReq;
import com.drarenor.athena.dto.serverSource.ServiceCodeSaveVo;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.iam.dto.IamAppInfo;
import com.drarenor.athena.http.iam.dto.IamTenantApplicationInfo;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.serverSource.BackendServiceMongoDao;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.application.SolutionPermissionVerificationService;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.user.UserHelper;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

@Slf4j
public abstract class ApplicationServiceImpl implements ApplicationService {

    @Autowired
    public MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    @Autowired
    public MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Value(value = "${git-clone-path}")
    private String gitClonePathPrefix;

    @Value(value = "${singleModelPublishEnv}")
    public String singleModelPublishEnv;

    @Autowired
    private DmcService dmcService;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    public DeployServiceApiHelper deployServiceApiHelper;

    @Autowired
    public IamServiceApiHelper iamServiceApiHelper;

    @Autowired
    private ApplicationServiceCodeMongoDao applicationServiceCodeMongoDao;

    @Autowired
    private BackendServiceMongoDao backendServiceMongoDao;

    @Autowired
    protected ApplicationMongoDao applicationMongoDao;

    @Autowired
    private AuthService authService;

    @Autowired
    private AuthApiService authApiService;

    @Autowired
    private SolutionPermissionVerificationService solutionPermissionVerificationService;



    @Override
    public Application getApplicationInAuth(String code) {
        if (StringUtils.isEmpty(code)) {
            throw new IllegalArgumentException("Code cannot be empty");
        }

        String iamToken = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(iamToken);



        Application application = mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(code), Application.class);
        if (null == application) {
            log.error("mysql查询应用信息失败，应用code：" + code);
            throw new BusinessException("Failed to query application configuration information!");
        }
        // The "common" application may be read from any tenant. Every other application must
        // belong to the tenant resolved from the caller's IAM token.
        if (!"common".equals(code) && !tenantId.equals(application.getTenantId())) {
            log.error("请求查询的租户没有应用的查询权限，当前查询租户：{}；应用所在租户：{}", tenantId, application.getTenantId());
            throw new BusinessException("Requesting tenant does not have application permissions!");
        }

        Integer appType = application.getAppType();
        // 准出发布信息
        JSONObject allowCustomPublishApplication = deployServiceApiHelper.queryAllowCustomPublishApplication(ListUtil.toList(code), singleModelPublishEnv, UserHelper.getCurrentIamToken());
        application.setPublished(allowCustomPublishApplication.getBoolean(code));

        // 查询数据资料主版本信息
        DataGroup dataGroup = mongoMultiRepositoryDecorator.findOne(QueryUtils.findByApplication(code), DataGroup.class);
        if (dataGroup != null) {
            application.setGroupCode(dataGroup.getCode());
            application.setGroupName(dataGroup.getName());
        }
        // Failure to read the IAM app info does not fail the lookup; the sid is set to an empty
        // string instead.
        try {
            IamAppInfo appInfo = iamServiceApiHelper.getAppInfo(code);
            application.setAppSid(appInfo.getSid());
        } catch (Exception e) {
            log.error("getAppInfo exception:" + e.getMessage(), e);
            application.setAppSid("");
        }

        // The app type is read before the fields above are filled in. A failed verification still
        // throws, so the populated application is never returned.
        verifyApplication(appType, iamToken);
        return application;
    }

    /**
     * Expiry is checked only for experience tenants, and only for an app type that has an entry in
     * the tenant's IAM application map. Times must parse as "yyyy-MM-dd HH:mm:ss"; a parse error
     * also ends in a BusinessException.
     */
    private void verifyApplication(Integer appType, String iamToken) {
        try {
            boolean experience = false;
            JSONObject tenantSimple = iamServiceApiHelper.getTenantCreator();
            // A missing tenant record or a missing flag counts as a non-experience tenant, so no
            // expiry check is made.
            if (null != tenantSimple && null != tenantSimple.getBoolean("experience")) {
                experience = tenantSimple.getBoolean("experience");
            }

            if (experience) {
                Map<String, IamTenantApplicationInfo> applicationInfoMap = iamServiceApiHelper.getTenantApplication(iamToken);
                String appCode = AppTypeEnum.getCodeByType(appType);
                IamTenantApplicationInfo iamTenantApplicationInfo = applicationInfoMap.get(appCode);
                if (null != iamTenantApplicationInfo) {
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    if (null != iamTenantApplicationInfo.getExpiredTime()) {
                        LocalDateTime expiredTime = LocalDateTime.parse(iamTenantApplicationInfo.getExpiredTime(), formatter);
                        // The application is expired once its expiry time is earlier than now, and
                        // not yet effective while its effective time is later than now.
                        if (expiredTime.isBefore(LocalDateTime.now())) {
                            throw new BusinessException("Requesting tenant's authorized application has expired!");
                        }
                    }
                    if (null != iamTenantApplicationInfo.getEffectiveTime()) {
                        LocalDateTime effectiveTime = LocalDateTime.parse(iamTenantApplicationInfo.getEffectiveTime(), formatter);
                        if (effectiveTime.isAfter(LocalDateTime.now())) {
                            throw new BusinessException("Requesting tenant's authorized application is not effective!");
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("verifyApplication exception:" + e.getMessage(), e);
            throw new BusinessException(e.getMessage(), e);
        }

    }


    /**
     * 本地编译
     *
     * @param compileParam 编译参数
     * @return dmc filekey
     */
    @Override
    public String moduleCompileV1(CompileParam compileParam, Object pkValue, String serviceCode, String collectionName) {
        String application = compileParam.getApplication();
        String branch = compileParam.getBranch();
        // Each compile gets its own clone directory named by a fresh UUID, so concurrent compiles
        // of the same application never share files.
        String gitClonePath = gitClonePathPrefix + File.separator + IdUtil.fastSimpleUUID();
        log.info(application + " modelSinglePublish begin to syncData2LocalV1 " + DateUtil.now());
        syncData2LocalV1(application, branch, gitClonePath, pkValue, collectionName, serviceCode);
        CompileDto compileDto = CompileDto.builder()
                .application(application)
                .branch(branch)
                .gitClonePath(gitClonePath)
                .version(compileParam.getVersion())
                .token(compileParam.getToken())
                .build();
        log.info(application + " modelSinglePublish begin to getCompiledDataDirector " + DateUtil.now());
        File compiledDataDirector = getCompiledDataDirector(compileDto);
        log.info(application + " modelSinglePublish getCompiledDataDirector end " + DateUtil.now());
        try {
            return dmcService.uploadFile2Dmc(compiledDataDirector);
        } catch (Exception e) {
            log.error("上传编译包至dmc失败");
            throw new BusinessException("上传编译包至dmc失败");
        } finally {
            // The compiled directory is deleted whether or not the upload succeeded.
            FileUtil.del(compiledDataDirector);
        }


    }

    @Override
    public List<Application> getAllAppInTenant(String token) {
        String currentTenantId = tenantService.getTenantByToken(token);
        List<Application> applications = new ArrayList<>();
        // Applications in either delete status are filtered by the DAO query. TYPE_HIGH is always
        // passed in the app-type list, followed by any types returned by the solution permission
        // check.
        List<String> deleteStatusList = Arrays.asList("deleting", "deleteFailed");
        List<Integer> noInAppTypeList = new ArrayList<>();
        noInAppTypeList.add(AppTypeEnum.TYPE_HIGH.getAppType());
        List<Integer> appTypes = solutionPermissionVerificationService.getSolutionPermissionVerificationAppType(token, currentTenantId);
        if (!CollectionUtils.isEmpty(appTypes)) {
            noInAppTypeList.addAll(appTypes);
        }

        // The individual-case flag on the current thread selects the individual or the standard
        // application query.
        if (CurThreadInfoUtils.getIndividualCase()) {
            applications = this.applicationMongoDao.selectIndividualByTenantIdAndAppTypeAndDeleteStatus(currentTenantId, noInAppTypeList, deleteStatusList);
        } else {
            applications = this.applicationMongoDao.selectStandardByTenantIdAndAppTypeAndDeleteStatus(currentTenantId, noInAppTypeList, deleteStatusList);
        }

        //是否有工作区资料发布权限
        AuthQueryCondition authQueryConditionPublish = new AuthQueryCondition().setAuthSingleQueryList(Arrays.asList(
                new AuthSingleQuery().setResourceType("publish").setResourceId(currentTenantId).setRequiredActions(new String[]{":*"})
        ));
        Boolean isPublishMgrOrActor = authApiService.funcAuthVerifySingle(authQueryConditionPublish);
        //是否有租户管理权限
        AuthQueryCondition authQueryConditionTenant = new AuthQueryCondition().setAuthSingleQueryList(Arrays.asList(
                new AuthSingleQuery().setResourceType("tenant").setResourceId(currentTenantId).setRequiredActions(new String[]{":*"})
        ));
        Boolean isTenantSuper = authApiService.funcAuthVerifySingle(authQueryConditionTenant);
        //ADP公版资料编译应用
        Application dataStandardsApp = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is("DATASTANDARDS")), Application.class);
        // A tenant administrator skips the per-application checks. Every application, including
        // DATASTANDARDS at the front, is made compilable.
        if (isTenantSuper) {
            if (dataStandardsApp != null) {
                applications.add(0, dataStandardsApp);
            }
            applications.forEach(app -> app.setEnableCompile(true));
            //补充应用的编译信息
            setCompileInfo(applications);
            return applications;
        }
        setApplicationAuthV2(isPublishMgrOrActor, currentTenantId, applications, dataStandardsApp);
        //补充应用的编译信息
        setCompileInfo(applications);
        return applications;
    }


    /**
     * The resource id is the application codes joined by ";". For example, codes A and B give
     * "A;B". A policy whose resource id equals the tenant id applies to every application. Deny
     * policies are attached before allow policies.
     */
    private void setApplicationAuth(String tenantId, List<Application> applications) {
        List<String> appCodes = applications.stream().map(item -> item.getCode()).collect(Collectors.toList());
        QueryAuthParam queryAuthParam = new QueryAuthParam().setResourceType("application").setUserId(UserHelper.getCurrentUser().getName())
                .setResourceId(String.join(";", appCodes));

        List<AuthorityPolicy> policyList = this.authService.queryFuncAuthPolicy(queryAuthParam);

        List<AuthorityPolicy> denyPolicyList = policyList.stream().filter(item -> "deny".equals(item.getEffect())).collect(Collectors.toList());
        for (AuthorityPolicy denyPolicy : denyPolicyList) {
            String resourceId = denyPolicy.getResourceId();
            if (tenantId.equals(resourceId)) {
                applications.forEach(item -> item.addAuthPolicy(denyPolicy));
            } else {
                applications.stream().filter(item -> item.getCode().equals(resourceId)).forEach(item -> item.addAuthPolicy(denyPolicy));
            }
        }

        List<AuthorityPolicy> allowPolicyList = policyList.stream().filter(item -> "allow".equals(item.getEffect())).collect(Collectors.toList());
        for (AuthorityPolicy allowPolicy : allowPolicyList) {
            String resourceId = allowPolicy.getResourceId();
            if (tenantId.equals(resourceId)) {
                applications.forEach(item -> item.addAuthPolicy(allowPolicy));
            } else {
                applications.stream().filter(item -> item.getCode().equals(resourceId)).forEach(item -> item.addAuthPolicy(allowPolicy));
            }
        }
    }

    /**
     * Without publish permission, applications the caller has no per-application right to are
     * removed, and the rest are marked compilable. With publish permission, every application
     * stays listed and its compile flag mirrors the batch result. The codes are collected before
     * the DATASTANDARDS application is added, so it is never part of the batch query.
     */
    private void setApplicationAuthV2(Boolean isPublishMgrOrActor, String tenantId, List<Application> applications, Application dataStandardsApp) {
        List<String> appCodes = applications.stream().map(Application::getCode).collect(Collectors.toList());
        AuthBatchQuery authBatchQuery = new AuthBatchQuery().setResourceIds(appCodes)
                .setRequiredActions(new String[]{":*"}).setResourceType("application");
        Map<String, Boolean> appAuth = authApiService.funcAuthVerifyBatch(authBatchQuery);
        //无工作区资料发布权限时，过滤掉没有相关应用权限的应用
        if (isPublishMgrOrActor) {
            applications.forEach(app -> app.setEnableCompile(appAuth.get(app.getCode())));
        } else {
            // Removal goes through the iterator because removing from the list inside a for-each
            // loop would throw ConcurrentModificationException.
            Iterator<Application> iterator = applications.iterator();
            while (iterator.hasNext()) {
                Application app = iterator.next();
                boolean hasAuth = appAuth.get(app.getCode());
                if (!hasAuth) {
                    iterator.remove();
                    continue;
                }
                app.setEnableCompile(true);
            }
        }
        //查询租户是否有数据标准查迁中心权限
        Boolean dataStandardAuth = queryDataCenterAuth(tenantId);
        //有工作区资料发布权限或相关权限，往applications第一个位置添加dataStandardsApp
        if ((isPublishMgrOrActor || dataStandardAuth) && dataStandardsApp != null) {
            dataStandardsApp.setEnableCompile(dataStandardAuth);
            applications.add(0, dataStandardsApp);
        }
    }

    private Boolean queryDataCenterAuth(String tenantId) {
        // There is a single query, so AND combination means the one data-standard right decides
        // the result.
        AuthQueryCondition authQueryCondition = new AuthQueryCondition().setCombineType(CombineTypeEnum.AND).setAuthSingleQueryList(
                Arrays.asList(
                        new AuthSingleQuery().setResourceType("dataStandard").setResourceId(tenantId).setRequiredActions(new String[]{":*"}
                        )));
        return authApiService.funcAuthVerifySingle(authQueryCondition);
    }

    /**
     * Compiled packages are returned only for versions that also have a compile log for the same
     * application. For example, packages 3, 2 and 1 with logs for 3 and 1 yield 3 and 1, newest
     * first. Applications with no matching version are left out entirely, so in the has-or-not
     * mode every returned entry reports true.
     */
    @Override
    public List<ApplicationCompileDataDto> getAppCompileData(ApplicationCompileDataReq applicationCompileDataReq) {

        List<ApplicationCompileDataDto> applicationCompileDataDtos = new ArrayList<>();
        List<String> appList = applicationCompileDataReq.getAppList();
        Boolean justHasOrNot = applicationCompileDataReq.getJustHasOrNot();
        //查询应用的编译包集合
        Query query1 = new Query(Criteria.where("application").in(appList));
        // The same descending sort is used for both queries, and groupingBy keeps encounter order,
        // so every per-application list stays newest version first.
        Sort sort = Sort.by(Sort.Order.desc("version"));
        query1.with(sort);
        query1.fields().exclude("_id");
        List<JSONObject> compiledDataList = mongoPrimaryRepositoryDecorator.find(query1, JSONObject.class, "compiledData");
        //无编译包信息时返回空列表
        if (CollUtil.isEmpty(compiledDataList)) {
            // Returns early so the compile log query is skipped when nothing has been compiled.
            return new ArrayList<>();
        }
        //编译包按照应用分组
        Map<String, List<JSONObject>> groupData = compiledDataList.stream().collect(Collectors.groupingBy(json -> json.getString("application")));
        //获取各应用的编译日志
        Query query2 = new Query(Criteria.where("application").in(appList));
        query2.with(sort);
        query2.fields().exclude("_id");
        List<JSONObject> compileLogs = mongoPrimaryRepositoryDecorator.find(query2, JSONObject.class, "compileLog");
        //编译日志按照应用分组
        Map<String, List<JSONObject>> groupLog = compileLogs.stream().collect(Collectors.groupingBy(json -> json.getString("application")));
        //各应用的编译日志按照版本收集
        Map<String, List<String>> appCompileVersiionMap = new HashMap<>();
        for (Map.Entry<String, List<JSONObject>> entry : groupLog.entrySet()) {
            List<JSONObject> value = entry.getValue();
            if (CollUtil.isNotEmpty(value)) {
                List<String> versionList = value.stream().map(json -> json.getString("version")).collect(Collectors.toList());
                appCompileVersiionMap.put(entry.getKey(), versionList);
            }
        }
        //依据版本，区分出有编译日志的应用所属编译信息
        Map<String, List<JSONObject>> appCompileData = new HashMap<>();
        for (Map.Entry<String, List<JSONObject>> entry : groupData.entrySet()) {
            List<String> versionList = appCompileVersiionMap.get(entry.getKey());
            if (CollUtil.isNotEmpty(versionList) && CollUtil.isNotEmpty(entry.getValue())) {
                List<JSONObject> dataList = entry.getValue().stream().filter(value -> versionList.contains(value.get("version"))).collect(Collectors.toList());
                if (CollUtil.isNotEmpty(dataList)) {
                    appCompileData.put(entry.getKey(), dataList);
                }
            }
        }
        if (justHasOrNot) {
            //只返回是否有编译信息
            appCompileData.forEach((key, value) -> {
                applicationCompileDataDtos.add(new ApplicationCompileDataDto().setApplication(key).setHasCompileData(CollUtil.isNotEmpty(value)));
            });
        } else {
            //返回完整的编译信息
            appCompileData.forEach((key, value) -> {
                applicationCompileDataDtos.add(new ApplicationCompileDataDto().setApplication(key).setCompiledDataList(value));
            });
        }
        return applicationCompileDataDtos;
    }


    @Override
    public Application selectApplicationFromDevBranch(String code) {
        Query query = new Query();
        Criteria criteria = Criteria.where("code").is(code);
        query.addCriteria(criteria);
        return mongoPrimaryRepositoryDecorator.findOne(query, Application.class);

    }

    @Override
    public String getAppToken(String code) {
        Application applicationPO = this.getApplication(code);
        // A missing application or a blank appToken fails with IllegalArgumentException from the
        // Hutool assertions.
        Assert.notNull(applicationPO, code + " 未查询到应用");
        Assert.isTrue(StringUtils.isNotBlank(applicationPO.getAppToken()), code + " 未查询到appToken");
        return applicationPO.getAppToken();
    }

    /**
     * The caller's list is changed: codes that are already active are removed from it. Bindings
     * are still written for every distinct code in the set. Duplicates count toward the size
     * check. For example, ["a","a"] with "a" active gives 1 < 2, removeAll drops both entries, and
     * nothing is inserted.
     */
    @Override
    public void addApplicationServiceCode(List<String> serviceCode, Application application) {
        // An empty list is rejected before any tenant lookup or database access.
        if (serviceCode.isEmpty()) {
            throw new BusinessException("后端服务不能为空");
        }
        try {
            Set<String> serviceCodeSet = new HashSet<>(serviceCode);
            String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
            List<String> activeCode = this.backendServiceMongoDao.checkServiceCodeIsActive(serviceCodeSet, tenantId);


            // When every code is already active for the tenant, no backend service records are
            // created.
            if (activeCode.size() < serviceCode.size()) {
                serviceCode.removeAll(activeCode);
                for (String code : serviceCode) {
                    ServiceCodeSaveVo serviceCodeSaveVo = new ServiceCodeSaveVo();
                    serviceCodeSaveVo.setServiceCode(code);
                    BackendServicePO backendServicePO = serviceCodeSaveVo.convertBackendServicePO();
                    backendServicePO.setAdpTenantId(tenantId);

                    // A record that exists for this tenant but is not active is left as it is, so
                    // only codes with no record get a new one.
                    BackendServicePO oldBackendServicePO = this.backendServiceMongoDao.selectByAdpTenantIdAndServiceCode(backendServicePO);
                    if (Objects.isNull(oldBackendServicePO)) {
                        UserHelper.fillCreateInfo(backendServicePO);
                        UserHelper.fillEditInfo(backendServicePO);
                        this.backendServiceMongoDao.insert(backendServicePO);
                    }
                }
            }

            List<ApplicationServiceCode> applicationServiceCodeList = serviceCodeSet.stream().map(s -> {
                ApplicationServiceCode applicationServiceCode = new ApplicationServiceCode(null, application.getCode(), s, tenantId);
                UserHelper.fillCreateInfo(applicationServiceCode);
                UserHelper.fillEditInfo(applicationServiceCode);
                return applicationServiceCode;
            }).collect(Collectors.toList());

            this.applicationServiceCodeMongoDao.insertAll(applicationServiceCodeList);
        } catch (Exception e) {
            log.error("addApplicationServiceCode exception:" + e.getMessage(), e);
            throw new BusinessException("添加后端服务绑定异常:" + e.getMessage());
        }


    }
}
