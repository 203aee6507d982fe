package com.drarenor.athena.service.application.impl;
import cn.hutool.core.util.StrUtil;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.dao.BusinessTypeDao;
import com.drarenor.athena.agiledata.dao.BusinessVariablesDao;
import com.drarenor.athena.agiledata.dao.SceneTemplateConfigDao;
import com.drarenor.athena.agiledata.dao.StandardParamsDao;
import com.drarenor.athena.agiledata.http.OperatePlatformApiServiceHelper;
import com.drarenor.athena.agiledatainquiry.service.DataSourceService;
import com.drarenor.athena.asa.service.scene.AssistantSceneService;
import com.drarenor.athena.auth.metadata.domain.ResourceRole;
import com.drarenor.athena.auth.metadata.enums.AuthStatusEnum;
import com.drarenor.athena.auth.service.AuthApiService;
import com.drarenor.athena.auth.service.AuthService;
import com.drarenor.athena.compile.DesignerDataService;
import com.drarenor.athena.config.DMCConfig;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.config.mongodb.MongodbConfig;
import com.drarenor.athena.dao.mongodao.AccessRecordMongoDao;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationRelationMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationServiceCodeMongoDao;
import com.drarenor.athena.dao.mongodao.CompiledDataMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.dao.mongodao.appCustomConfig.CustomControlRelationMongoDao;
import com.drarenor.athena.dao.mongodao.dataGroup.DataGroupHistoryMongoDao;
import com.drarenor.athena.dao.mongodao.dataGroup.DataGroupMongoDao;
import com.drarenor.athena.dao.mongodao.presetData.PresetDataMongoDao;
import com.drarenor.athena.dao.mongodao.process.ProcessHistoryMongoDao;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoDao;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.application.QueryApplicationParamReqDto;
import com.drarenor.athena.http.CacServiceApiHelper;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.StatementServiceApiHelper;
import com.drarenor.athena.http.deploymentDevPlatform.DeploymentDevPlatformApiHelper;
import com.drarenor.athena.mlops.dao.tenant.SysModelTenantAuthDao;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.serverSource.BackendServiceMongoDao;
import com.drarenor.athena.mongodb.repository.serverSource.ServiceDeployRecordMongoDao;
import com.drarenor.athena.mysql.repository.AppBranchMapper;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.mysql.repository.CollectionPKMapper;
import com.drarenor.athena.mysql.repository.LabelPKMapper;
import com.drarenor.athena.mysql.repository.MergeRequestMapper;
import com.drarenor.athena.proxy.cac.service.CacService;
import com.drarenor.athena.service.activity.ActivityConfigsService;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.application.ApplicationConfigService;
import com.drarenor.athena.service.application.ApplicationDataManageService;
import com.drarenor.athena.service.application.ApplicationRelationService;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.application.SolutionPermissionVerificationService;
import com.drarenor.athena.service.archive.ArchiveService;
import com.drarenor.athena.service.businessData.compileDataCollect.DataEntryCompileDataPersistent;
import com.drarenor.athena.service.businessData.compileDataCollect.ExtendConfigCompileDataPersistent;
import com.drarenor.athena.service.data.DataService;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.mechanism.MechanismGroupService;
import com.drarenor.athena.service.modelDesign.ModelDrivenTargetService;
import com.drarenor.athena.service.modelDesign.ModelDriverExampleService;
import com.drarenor.athena.service.newbieTask.NewbieTaskService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.system.SysTableDefinitionService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.SinglePublishHelper;
import com.drarenor.athena.utils.user.UserHelper;
import com.github.benmanes.caffeine.cache.Cache;
import com.google.common.collect.Lists;

import jakarta.annotation.Resource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

@Slf4j
public abstract class ApplicationServiceImpl implements ApplicationService   {
    @Resource
    private CacService cacService;
    @Autowired
    private ActivityConfigsService activityConfigsService;
    @Autowired
    private AppBranchMapper appBranchMapper;
    @Autowired
    private MergeRequestMapper mergeRequestMapper;
    @Autowired
    public ApplicationMapper applicationMapper;
    @Autowired
    public MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    @Autowired
    public MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    private ArchiveService archiveService;
    @Autowired
    private DesignerDataService designerDataService;
    @Value("${git-clone-path}")
    private String gitClonePathPrefix;
    @Value("${singleModelPublishEnv}")
    public String singleModelPublishEnv;
    @Autowired
    private LabelPKMapper labelPKMapper;
    @Autowired
    private DmcService dmcService;
    @Autowired
    protected TenantService tenantService;

    @Autowired
    protected ModuleConfig moduleConfig;

    @Autowired
    private DataService dataService;
    @Autowired
    private ApplicationDataManageService applicationDataManageService;

    @Autowired
    public DeployServiceApiHelper deployServiceApiHelper;
    @Autowired
    private CacServiceApiHelper cacServiceApiHelper;
    @Autowired
    private Neo4jActivityService neo4jActivityService;
    @Autowired
    private StatementServiceApiHelper statementServiceApiHelper;
    @Autowired
    private CollectionPKMapper collectionPKMapper;
    @Autowired
    private Cache appBranchCaffeineCache;
    @Autowired
    public IamServiceApiHelper iamServiceApiHelper;
    @Autowired
    private ApplicationRelationService applicationRelationService;

    @Value("${rest-url.appToken}")
    protected String appToken;

    @Value("${module.iam.app-logo}")
    private String appLogoUrl;
    @Autowired
    private ModelDriverExampleService modelDriverExampleService;
    @Autowired
    private ApplicationServiceCodeMongoDao applicationServiceCodeMongoDao;
    @Autowired
    private BackendServiceMongoDao backendServiceMongoDao;
    @Autowired
    protected ApplicationMongoDao applicationMongoDao;
    @Autowired
    private CustomControlRelationMongoDao customControlRelationMongoDao;
    @Autowired
    private AuthService authService;
    @Autowired
    private SceneTemplateConfigDao sceneTemplateConfigDao;
    @Autowired
    private StandardParamsDao standardParamsDao;
    @Autowired
    private OperatePlatformApiServiceHelper operatePlatformApiServiceHelper;
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private AssistantSceneService assistantSceneService;
    @Autowired
    private PageDesignDao pageDesignDao;
    @Autowired
    private MechanismGroupService mechanismGroupService;
    @Autowired
    private ModelDrivenTargetService modelDrivenTargetService;
    @Resource
    private PresetDataService presetDataService;
    @Resource
    private ServiceDeployRecordMongoDao serviceDeployRecordMongoDao;
    @Autowired
    private SinglePublishHelper singlePublishHelper;
    @Resource
    private BusinessVariablesDao businessVariablesDao;
    @Resource
    private BusinessTypeDao businessTypeDao;

    @Autowired
    private AuthApiService authApiService;
    @Resource
    private DeploymentDevPlatformApiHelper devPlatformApiHelper;

    @Autowired
    private MongodbConfig mongodbConfig;

    @Autowired
    private ProcessHistoryMongoDao processHistoryMongoDao;

    @Autowired
    private DataSourceService dataSourceService;
    /**
     * This field is package-private and unannotated. It is filled by setDataGroupMongoDao.
     */
    DataGroupMongoDao dataGroupMongoDao;
    private CompiledDataMongoDao compiledDataMongoDao;
    protected SysTableDefinitionService sysTableDefinitionService;

    private ApplicationRelationMongoDao applicationRelationMongoDao;
    private AccessRecordMongoDao accessRecordMongoDao;

    private ExtendConfigCompileDataPersistent extendConfigCompileDataPersistent;
    private DataEntryCompileDataPersistent dataEntryCompileDataPersistent;


    private static final String SERVER_SOURCE_CODE_MAP_KEY = "ServerSourceCodeMap";


    @Autowired
    private ApplicationConfigService applicationConfigService;
    @Value("${deploy-cloud:cloud}")
    private String deployCloud;

    @Autowired
    private TranslateService translateService;
    @Autowired
    private NewbieTaskService newbieTaskService;

    @Autowired
    private ActionMetadataMongoDao actionMetadataMongoDao;

    @Autowired
    private SolutionPermissionVerificationService solutionPermissionVerificationService;
    @Autowired
    private PresetDataMongoDao presetDataMongoDao;
    @Autowired
    private DMCConfig dmcConfig;

    @Autowired
    private SysModelTenantAuthDao sysModelTenantAuthDao;
    @Value("${forbidCreateAppType}")
    private String forbidCreateAppType;

    @Autowired
    private ProjectMongoDao projectMongoDao;

    @Autowired
    private DataGroupHistoryMongoDao dataGroupHistoryMongoDao;

    @Autowired
    public void setExtendConfigCompileDataPersistent(ExtendConfigCompileDataPersistent extendConfigCompileDataPersistent) {
        this.extendConfigCompileDataPersistent = extendConfigCompileDataPersistent;
    }

    @Autowired
    public void setDataEntryCompileDataPersistent(DataEntryCompileDataPersistent dataEntryCompileDataPersistent) {
        this.dataEntryCompileDataPersistent = dataEntryCompileDataPersistent;
    }


    @Autowired
    public void setAccessRecordMongoDao(AccessRecordMongoDao accessRecordMongoDao) {
        this.accessRecordMongoDao = accessRecordMongoDao;
    }

    @Autowired
    public void setApplicationRelationMongoDao(ApplicationRelationMongoDao applicationRelationMongoDao) {
        this.applicationRelationMongoDao = applicationRelationMongoDao;
    }

    @Autowired
    public void setSysTableDefinitionService(SysTableDefinitionService sysTableDefinitionService) {
        this.sysTableDefinitionService = sysTableDefinitionService;
    }

    @Autowired
    public void setDataGroupMongoDao(DataGroupMongoDao dataGroupMongoDao) {
        this.dataGroupMongoDao = dataGroupMongoDao;
    }

    @Autowired
    public void setCompiledDataMongoDao(CompiledDataMongoDao compiledDataMongoDao) {
        this.compiledDataMongoDao = compiledDataMongoDao;
    }

    @Override
    public Pagination getApplications(QueryApplicationParamReqDto queryApplicationParamReqDto) {
        // The tenant is resolved from the IAM token of the current thread. Only that tenant's
        // non-abandoned applications seed the later filters.
        String token = CurThreadInfoUtils.getIamToken();
        Integer appType = queryApplicationParamReqDto.getAppType();
        String condition = queryApplicationParamReqDto.getCondition();
        String auth = queryApplicationParamReqDto.getAuth();
        String currentTenantId = tenantService.getTenantByToken(token);

        Query queryApp = new Query();
        // 创建查询条件
        Criteria criteriaApp = Criteria.where("tenantId").in(currentTenantId)
                // 未弃用的
                .and("abandon").is(0);
        // The criteria object is added before the appType condition is chained on. The condition
        // still applies because later and() calls extend the same chain the query already holds.
        queryApp.addCriteria(criteriaApp);
        // An explicit appType takes precedence over the individual-case restriction to types 1 and
        // 5.
        if (appType != null) {
            criteriaApp.and("appType").is(appType);
        } else if (Boolean.TRUE.equals(CurThreadInfoUtils.getIndividualCase())) {
            // 如果是x-individual，只查询appType为1或5的应用
            criteriaApp.and("appType").in(Lists.newArrayList(1, 5));
        }
        // 执行查询
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(queryApp, Application.class);

        // With no applications in the tenant the result is page 1 with zero totals, whatever page
        // was asked for.
        if (CollectionUtils.isEmpty(applicationPOS)) {
            Pagination pagination = Pagination.builder()
                    .curPageNum(1)
                    .totalPageNum(0)
                    .limit(0)
                    .total(0L)
                    .data((List<Application>) Collections.EMPTY_LIST)
                    .build();
            return pagination;
        }
        // 当前租户下应用的code
        List<String> currentApps = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());

        // 查询租户超管角色
        long tenantSuperCount = mongoPrimaryRepositoryDecorator.count(new Query(Criteria.where("userId").is(UserHelper.getCurrentUser().getName()).and("role").is("tenant:super").and("resourceId").is(currentTenantId)), ResourceRole.class, "resourceRole");

        Query query1;
        if (StringUtils.isEmpty(condition)) {
            // 如果condition为空，则根据用户信息查询对应的应用信息
            query1 = new Query();
            // A non-super user asking for a role sees only current-tenant apps where that role is
            // held with PASSED status. If the user holds it on none, the in-list is empty and no
            // application matches.
            if (StrUtil.isNotBlank(auth) && tenantSuperCount < 1) {
                // 获取当前用户拥有该权限的应用
                Criteria c = Criteria.where("userId").is(UserHelper.getCurrentUser().getName()).and("role").is(auth).and("resourceType").is("application").and("status").is(AuthStatusEnum.PASSED.name()).and("resourceId").in(currentApps);
                List<ResourceRole> resourceRoles = mongoPrimaryRepositoryDecorator.find(new Query(c), ResourceRole.class, "resourceRole");
                List<String> appCodeList = resourceRoles.stream().map(item -> item.getResourceId()).collect(Collectors.toList());
                Criteria criteria = Criteria.where("code").in(appCodeList);
                query1.addCriteria(criteria);
            } else if (tenantSuperCount >= 1 && "application:actor".equals(auth)) {
                Criteria criteria = Criteria.where("qwer").is("qwer");
                query1.addCriteria(criteria);
            } else {
                // 默认查询
                Criteria criteria = Criteria.where("code").in(currentApps);
                query1.addCriteria(criteria);
            }
        } else {
            // 如果有条件，则分别判断code,name,description匹配是否包含condition
            query1 = new Query();
            // Quoting makes regex metacharacters in the search text literal, so "a.b" matches only
            // "a.b". The "i" flag makes the match case-insensitive.
            String quotedCondition = Pattern.quote(condition);
            Criteria c1 = Criteria.where("code").regex(".*" + quotedCondition + ".*", "i");
            Criteria c2 = Criteria.where("name").regex(".*" + quotedCondition + ".*", "i");
            Criteria c3 = Criteria.where("description").regex(".*" + quotedCondition + ".*", "i");
            if (StrUtil.isNotBlank(auth) && tenantSuperCount < 1) {
                // 获取当前用户拥有该权限的应用
                Criteria c = Criteria.where("userId").is(UserHelper.getCurrentUser().getName()).and("role").is(auth).and("resourceType").is("application").and("status").is(AuthStatusEnum.PASSED.name()).and("resourceId").in(currentApps);
                List<ResourceRole> resourceRoles = mongoPrimaryRepositoryDecorator.find(new Query(c), ResourceRole.class, "resourceRole");
                List<String> appCodeList = resourceRoles.stream().map(item -> item.getResourceId()).collect(Collectors.toList());
                // A hit in any of code, name or description qualifies, but the code must still be
                // among the apps granted to the user through the role.
                Criteria criteria = new Criteria().orOperator(c1, c2, c3).and("code").in(appCodeList);
                query1.addCriteria(criteria);
            } else if (tenantSuperCount >= 1 && "application:actor".equals(auth)) {
                Criteria criteria = Criteria.where("qwer").is("qwer");
                query1.addCriteria(criteria);
            } else {
                // 默认查询
                Criteria criteria = new Criteria().orOperator(c1, c2, c3).and("code").in(currentApps);
                query1.addCriteria(criteria);
            }
        }
        // 根据租户ID过滤
        if (!StringUtils.isEmpty(queryApplicationParamReqDto.getTenantId())) {
            // This matches applications where any element of useTenantInfos carries the requested
            // tenant id.
            query1.addCriteria(Criteria.where("useTenantInfos.tenantId").is(queryApplicationParamReqDto.getTenantId()));
        }
        // 如果当前是x-individual，只查询个人方案，否则排除个人方案
        if (CurThreadInfoUtils.getIndividualCase()) {
            query1.addCriteria(Criteria.where("individual").is(true));
        } else {
            // ne(true) also matches documents where individual is missing or false.
            query1.addCriteria(Criteria.where("individual").ne(true));
        }

        //执行查询
        Long count = mongoPrimaryRepositoryDecorator.count(query1, Application.class);
        Integer pageNum = queryApplicationParamReqDto.getPageNum();
        Integer pageSize = queryApplicationParamReqDto.getPageSize();
        // 创建分页对象，页码和每页数量
        Pageable pageable;
        // Paging applies only when both pageNum and pageSize are set and pageSize is not -1.
        // Otherwise every match is returned. pageNum is 1-based, so pageNum 1 with pageSize 10
        // skips 0 rows. pageNum 0 makes PageRequest throw because the page index would be
        // negative.
        if (pageNum != null && pageSize != null && !Integer.valueOf(-1).equals(pageSize)) {
            pageable = PageRequest.of(pageNum - 1, pageSize);
            query1.with(pageable);
        } else {
            // This pageable is never attached to the query. It only gives PageImpl a page size of
            // 1, so totalPageNum then equals the match count: 7 matches give 7 pages.
            pageable = PageRequest.of(0, 1);
        }
        // 按deleteOrder升序，再按_id升序排序
        query1.with(Sort.by(Sort.Direction.ASC, "deleteOrder")) ;
        // with(Sort) adds to the existing sort rather than replacing it, so _id only breaks ties
        // in deleteOrder and keeps page order stable.
        query1.with(Sort.by(Sort.Direction.ASC, "_id"));
        List<Application> applications = mongoPrimaryRepositoryDecorator.find(query1, Application.class);
        // This list holds the same Application objects as applications, so changes made through
        // either list show in the returned data.
        List<Application> applicationList = applications.stream().collect(Collectors.toList());

        List<String> applicationCodeList = applicationList.stream().map(application -> application.getCode()).collect(Collectors.toList());
        setApplicationAuth(currentTenantId,applications);
        setApplicationRole(applicationCodeList,applications,currentTenantId);


        // 查询是否允许自定义发布
        JSONObject allowCustomPublishApplication = deployServiceApiHelper.queryAllowCustomPublishApplication(applicationCodeList, singleModelPublishEnv,token);

        Query queryCompile = new Query(Criteria.where("application").in(applicationCodeList));
        // Newest version comes first, so each application receives its compiled data in descending
        // version order.
        Sort sort = Sort.by(Sort.Order.desc("version"));
        queryCompile.with(sort);
        List<JSONObject> compiledDataList = mongoMultiRepositoryDecorator.find("compiledData",queryCompile, JSONObject.class);


        // 将编译结果与是否允许自定义发布放进应用模型中
        for (Application application : applicationList) {
            // getBoolean yields null when the code is absent from the response, so published can
            // be null.
            application.setPublished(allowCustomPublishApplication.getBoolean(application.getCode()));
            for (JSONObject jsonObject : compiledDataList) {
                if (jsonObject.getString("application").equals(application.getCode())){
                    // These keys are removed from the fetched record itself before it is attached
                    // to the application.
                    jsonObject.fluentRemove("_id")  // mongodb中的主键id
                            .fluentRemove("fileNumList");
                    application.addCompileData(jsonObject);
                }
            }
            Boolean commonApp = application.getCommonApp();
            // A missing commonApp is stored as false so callers always see a boolean.
            commonApp = commonApp == null ? false : commonApp;
            application.setCommonApp(commonApp);

        }
        log.error(applicationList.size()+"-----");
        // 封装分页结果后返回
        Page<Application> page = new PageImpl<>(new ArrayList<>(), pageable, count);
        Pagination pagination = Pagination.builder()
                .curPageNum(pageNum)
                .totalPageNum(page.getTotalPages())
                .limit(pageSize)
                .total(page.getTotalElements())
                .data(applicationList)
                .build();
        return pagination;
    }

}
