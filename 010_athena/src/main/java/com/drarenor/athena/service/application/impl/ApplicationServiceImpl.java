/*
 * Manages the lifecycle of applications for the tenant and user read from the current IAM token:
 * listing, creating, updating, copying, compiling and deleting them. It keeps the MongoDB
 * application document, the MySQL application and branch rows, and the remote IAM, goods (gmc) and
 * deploy services in step. Listing methods first query Mongo for the tenant's apps, then narrow
 * the result by role, search text and individual mode, and attach auth policies, roles, publish
 * flags and compile data. Compiling writes an app's design data into a temporary directory under
 * the clone prefix, turns it into JSON-line and Cypher files, then zips and uploads them; these
 * paths delete their working files in finally blocks. Methods annotated with @GitLabCommit or
 * @OperationRecordCommit add wrappers to CommitLocal and RecordCommitLocal while they run.
 */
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
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.thread.ThreadUtil;
import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.auth.metadata.domain.Authority;
import com.drarenor.athena.auth.metadata.enums.PermissionPolicyEnum;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.http.iam.dto.IamAppInfo;
import com.drarenor.athena.http.iam.dto.IamAppInfosReq;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mysql.domain.archive.AppBranchPO;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import org.springframework.beans.BeanUtils;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;
import cn.hutool.http.HttpRequest;
import com.alibaba.fastjson.JSONArray;
import com.drarenor.athena.agiledata.domain.businessVariables.BusinessVariables;
import com.drarenor.athena.agiledata.domain.metric.BusinessType;
import com.drarenor.athena.agiledata.domain.standardParams.StandardParams;
import com.drarenor.athena.auth.domain.GrantAuthParam;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.application.AssetDefinition;
import com.drarenor.athena.mongodb.domain.modelExample.ModelCopyExample;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import java.util.Date;
import java.util.HashMap;
import org.springframework.http.HttpMethod;
import com.drarenor.athena.agiledata.domain.sceneTemplate.SceneTemplateConfig;
import com.drarenor.athena.constant.ApplicationConstant;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.dto.application.ApplicationVO;
import com.drarenor.athena.dto.archive.ApplicationDto;
import com.drarenor.athena.mongodb.domain.action.ActionFieldRelation;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.action.TransformActionRule;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mysql.domain.archive.MergeRequestPO;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.http.HttpUtil;
import com.drarenor.athena.domain.compile.CompileDetail;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.domain.compile.CompileLogParam;
import com.drarenor.athena.domain.compile.CompileParam;
import com.drarenor.athena.utils.IamUtil;
import java.io.File;
import com.drarenor.athena.dto.application.ApplicationCopyDto;
import com.drarenor.athena.enums.TenantTeamEnum;
import com.drarenor.athena.mongodb.domain.application.ApplicationExample;
import com.drarenor.athena.mongodb.domain.application.ApplicationInstallRecord;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import cn.hutool.core.util.ZipUtil;
import com.drarenor.athena.compile.CompileCodeCache;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.mongodb.domain.CompiledData;
import com.drarenor.athena.mongodb.domain.application.ApplicationCopyCodeMapping;
import com.drarenor.athena.mongodb.domain.application.ApplicationDTDFlow;
import com.drarenor.athena.mongodb.domain.application.ApplicationHomePageData;
import com.drarenor.athena.mongodb.domain.application.ApplicationOverView;
import com.drarenor.athena.mongodb.domain.application.ApplicationParam;
import com.drarenor.athena.mongodb.domain.application.MonitorRuleDTDFlow;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.mechanism.Mechanism;
import com.drarenor.athena.mongodb.domain.mechanism.MechanismGroup;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.paradigm.Paradigm;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.utils.applicationCopy.ApplicationCopyLocal;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.regex.Matcher;
import com.drarenor.athena.domain.compile.CompileResult;
import com.drarenor.athena.domain.compile.FileNum;
import com.drarenor.athena.mongodb.domain.system.SysTableDefinition;
import com.drarenor.athena.mysql.domain.archive.LabelPKPO;
import com.drarenor.athena.neo4j.domain.action.Action;
import com.drarenor.athena.service.application.addApplication.AbstractApplicationService;
import com.drarenor.athena.utils.DeployUtil;
import com.drarenor.athena.utils.SafeFileUtils;
import java.text.DecimalFormat;
import java.util.Collection;
import cn.hutool.core.lang.Assert;
import com.drarenor.athena.auth.domain.AuthBatchQuery;
import com.drarenor.athena.auth.domain.AuthQueryCondition;
import com.drarenor.athena.auth.domain.AuthSingleQuery;
import com.drarenor.athena.auth.domain.QueryAuthParam;
import com.drarenor.athena.auth.metadata.domain.AuthorityPolicy;
import com.drarenor.athena.auth.metadata.enums.CombineTypeEnum;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCode;
import com.drarenor.athena.domain.modeldesign.BackendServicePO;
import com.drarenor.athena.dto.application.ApplicationCompileDataDto;
import com.drarenor.athena.dto.application.ApplicationCompileDataReq;
import com.drarenor.athena.dto.serverSource.ServiceCodeSaveVo;
import com.drarenor.athena.http.iam.dto.IamTenantApplicationInfo;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import com.drarenor.athena.domain.event.Event;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.dto.application.DeleteAppInfo;
import com.drarenor.athena.mongodb.domain.application.AccessRecord;
import com.drarenor.athena.mongodb.domain.application.AgileApplicationOverView;
import com.drarenor.athena.mongodb.domain.application.AgileInquiryApplicationOverView;
import com.drarenor.athena.mongodb.domain.application.ModelApplicationOverView;
import org.bson.Document;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.aggregation.SortOperation;
import com.drarenor.athena.domain.compile.CompileData;
import com.drarenor.athena.domain.publish.pipeline.AppCompileDataResult;
import com.drarenor.athena.domain.publish.pipeline.EnvApp;
import com.drarenor.athena.dto.application.ApplicationExperienceOverTimeRes;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import org.springframework.data.mongodb.core.aggregation.ProjectionOperation;
import com.alibaba.excel.util.DateUtils;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlow;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.agiledatainquiry.domain.datasource.DataSourceListReq;
import com.drarenor.athena.agiledatainquiry.domain.datatable.DataSet;
import com.drarenor.athena.agiledatainquiry.domain.knowledge.KnowledgeBase;
import com.drarenor.athena.agiledatainquiry.vo.DataSourceListResponse;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.ElementsDsl;
import com.drarenor.athena.domain.modeldesign.ServiceDeployRecord;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.dto.application.ApplicationBackServiceDetailVO;
import com.drarenor.athena.dto.serverSource.ApplicationResourceVo;
import com.drarenor.athena.mlops.domain.tenant.ModelTenantAuth;
import com.drarenor.athena.mongodb.domain.application.TenantApplication;
import com.drarenor.athena.mongodb.domain.task.PageView;
import java.time.temporal.ChronoUnit;
import org.apache.commons.collections4.MapUtils;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.dto.individualApp.AppAllJobsResDto;
import com.drarenor.athena.dto.individualApp.AppJobInfo;
import com.drarenor.athena.dto.individualApp.SearchStandardAppInfoReqDto;
import com.drarenor.athena.dto.individualApp.SearchStandardAppInfoResDto;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.mongodb.domain.application.ApplicationConfig;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import com.drarenor.athena.domain.pagedesign.TenantInfo;
import com.drarenor.athena.domain.project.ProjectVersionInfo;
import com.drarenor.athena.domain.publish.ModulePublishParam;
import com.drarenor.athena.dto.application.QueryApplicationParamReqV2Dto;
import com.drarenor.athena.enums.ModulePublishEnum;
import com.drarenor.athena.mongodb.domain.application.ProjectsInfo;
import com.drarenor.athena.mongodb.domain.data.DataGroupHistory;
import com.drarenor.athena.mongodb.domain.process.ProcessHistory;
import com.drarenor.athena.proxy.cac.service.dto.TenantAppDTO;
import com.drarenor.athena.proxy.cac.service.dto.TenantAuthAppDTO;
import com.drarenor.athena.utils.MultiLanguageUtils;
import java.io.InputStream;

/**
 * Application listing and deletion across MongoDB, MySQL and remote services.
 * Application maintenance: it keeps the Mongo application record in step with
 * the goods name in GMC, the IAM app entry, and the per-app preset data created at setup.
 * Application-level operations: overview counts, monitor-rule flows,
 * example-app install and compile-data saving.
 * Application service: home-page overviews, batch deletion and backup of application data,
 * service code binding, and access recording.
 * Base implementation of application queries. It reads tenant and user context from the current
 * IAM token, so it must run within a request that carries one.
 */
@Slf4j
@Service
public class ApplicationServiceImpl implements ApplicationService   {
    /**
     * Used only by getWorkBenchApplication, to read the applications the tenant is authorized for.
     */
    @Resource
    private CacService cacService;
    @Autowired
    private ActivityConfigsService activityConfigsService;
    @Autowired
    private AppBranchMapper appBranchMapper;
    @Autowired
    private MergeRequestMapper mergeRequestMapper;
    /**
     * MySQL application rows: tokens are written here after IAM registration, rows are copied for
     * app copies, and rows are removed on deletion.
     */
    @Autowired
    public ApplicationMapper applicationMapper;
    /**
     * Repository for design-data collections. Its removeByCollection calls take the app's branch
     * rows, so a deletion reaches every branch listed.
     */
    @Autowired
    public MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    /**
     * Repository for the application, resourceRole, compiledData, compileLog, compileVersion and
     * accessRecord documents that this class reads and writes.
     */
    @Autowired
    public MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    private ArchiveService archiveService;
    @Autowired
    private DesignerDataService designerDataService;
    /**
     * Root for temporary work directories. Each compile adds a random UUID directory under it,
     * e.g. <root>/3f2a..., and deletes it when the compile finishes.
     */
    @Value("${git-clone-path}")
    private String gitClonePathPrefix;
    /**
     * Environment passed to the deploy service when asking which apps allow custom publish. The
     * per-code Boolean answer becomes each app's published flag.
     */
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
    /**
     * Branch cache, cleared completely after any branch rows are deleted so that later branch
     * lookups do not return deleted branches.
     */
    @Autowired
    private Cache appBranchCaffeineCache;
    @Autowired
    public IamServiceApiHelper iamServiceApiHelper;
    @Autowired
    private ApplicationRelationService applicationRelationService;

    /**
     * Sent in the digi-middleware-auth-app header on every outbound IAM and gmc call, and used as
     * the login credential for the extended environments.
     */
    @Value("${rest-url.appToken}")
    protected String appToken;

    /**
     * Logo URL sent to IAM as logoImageUrl when an app is created or updated there.
     */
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
    DataGroupMongoDao dataGroupMongoDao;
    private CompiledDataMongoDao compiledDataMongoDao;
    protected SysTableDefinitionService sysTableDefinitionService;

    private ApplicationRelationMongoDao applicationRelationMongoDao;
    private AccessRecordMongoDao accessRecordMongoDao;

    private ExtendConfigCompileDataPersistent extendConfigCompileDataPersistent;
    private DataEntryCompileDataPersistent dataEntryCompileDataPersistent;


    /**
     * Preset-data key. Its JSON value maps cloud and area codes to display names, which
     * getResourceFromBackService uses to label environments.
     */
    private static final String SERVER_SOURCE_CODE_MAP_KEY = "ServerSourceCodeMap";


    @Autowired
    private ApplicationConfigService applicationConfigService;
    /**
     * Defaults to "cloud". deleteByCode uses it to choose between the publish-status check and the
     * deployed-environment check.
     */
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
    /**
     * Comma-separated integer app types that addApplication refuses to create, e.g. "7,8". Each
     * entry goes through Integer.parseInt, so entries must not contain spaces.
     */
    @Value("${forbidCreateAppType}")
    private String forbidCreateAppType;

    @Autowired
    private ProjectMongoDao projectMongoDao;

    @Autowired
    private DataGroupHistoryMongoDao dataGroupHistoryMongoDao;

    /**
     * Setter injection: Spring calls each of these setters once while building the bean, before
     * any service method runs.
     */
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

    /**
     * Returns one page of the tenant's non-abandoned apps that the user may see. A first query
     * collects the tenant's app codes. A second query narrows them by role, search text, tenant
     * usage and individual mode, then counts and pages the result. The page is then given auth
     * policies, roles, a publish flag and compiled-data entries.
     */
    @Override
    public Pagination getApplications(QueryApplicationParamReqDto queryApplicationParamReqDto) {
        String token = CurThreadInfoUtils.getIamToken();
        Integer appType = queryApplicationParamReqDto.getAppType();
        String condition = queryApplicationParamReqDto.getCondition();
        String auth = queryApplicationParamReqDto.getAuth();
        // Every query below is scoped to this tenant id, taken from the current request's IAM
        // token.
        String currentTenantId = tenantService.getTenantByToken(token);

        Query queryApp = new Query();
        // 创建查询条件
        Criteria criteriaApp = Criteria.where("tenantId").in(currentTenantId)
                // 未弃用的
                .and("abandon").is(0);
        // The criteria object is already registered with the query, but the appType conditions
        // chained onto it afterwards still apply, because chained Criteria share one chain that is
        // read when the query runs.
        queryApp.addCriteria(criteriaApp);
        if (appType != null) {
            criteriaApp.and("appType").is(appType);
        } else if (Boolean.TRUE.equals(CurThreadInfoUtils.getIndividualCase())) {
            // 如果是x-individual，只查询appType为1或5的应用
            criteriaApp.and("appType").in(Lists.newArrayList(1, 5));
        }
        // 执行查询
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(queryApp, Application.class);

        // If the tenant has no matching apps, return an empty page at once; every later query
        // depends on this list of codes.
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

        // tenantSuperCount (just above) counts this user's tenant:super role rows for the tenant.
        // A value of 1 or more means tenant super admin, who skips the per-app role filter in the
        // auth branches below.
        Query query1;
        if (StringUtils.isEmpty(condition)) {
            // 如果condition为空，则根据用户信息查询对应的应用信息
            query1 = new Query();
            // A user who is not super admin and asks for a role sees only apps where that role was
            // granted with status PASSED, limited to the tenant's own app codes.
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
            // Pattern.quote makes the search text match literally, so "a.b" matches only "a.b" and
            // not "axb". Each field is matched case-insensitively as a substring.
            String quotedCondition = Pattern.quote(condition);
            Criteria c1 = Criteria.where("code").regex(".*" + quotedCondition + ".*", "i");
            Criteria c2 = Criteria.where("name").regex(".*" + quotedCondition + ".*", "i");
            Criteria c3 = Criteria.where("description").regex(".*" + quotedCondition + ".*", "i");
            // The same role branches as the no-search case, with the code restriction added to the
            // OR of the three text matches, so both must hold.
            if (StrUtil.isNotBlank(auth) && tenantSuperCount < 1) {
                // 获取当前用户拥有该权限的应用
                Criteria c = Criteria.where("userId").is(UserHelper.getCurrentUser().getName()).and("role").is(auth).and("resourceType").is("application").and("status").is(AuthStatusEnum.PASSED.name()).and("resourceId").in(currentApps);
                List<ResourceRole> resourceRoles = mongoPrimaryRepositoryDecorator.find(new Query(c), ResourceRole.class, "resourceRole");
                List<String> appCodeList = resourceRoles.stream().map(item -> item.getResourceId()).collect(Collectors.toList());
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
            // Optional narrowing to apps whose useTenantInfos array holds an entry for the
            // requested tenant id.
            query1.addCriteria(Criteria.where("useTenantInfos.tenantId").is(queryApplicationParamReqDto.getTenantId()));
        }
        // 如果当前是x-individual，只查询个人方案，否则排除个人方案
        if (CurThreadInfoUtils.getIndividualCase()) {
            query1.addCriteria(Criteria.where("individual").is(true));
        } else {
            // ne(true) also matches documents where individual is missing or false, so older
            // documents without the flag count as standard apps.
            query1.addCriteria(Criteria.where("individual").ne(true));
        }

        //执行查询
        Long count = mongoPrimaryRepositoryDecorator.count(query1, Application.class);
        Integer pageNum = queryApplicationParamReqDto.getPageNum();
        Integer pageSize = queryApplicationParamReqDto.getPageSize();
        // 创建分页对象，页码和每页数量
        Pageable pageable;
        // The total is counted before paging so it covers every match. When pageNum or pageSize is
        // missing, or pageSize is -1, nothing is skipped or limited and PageRequest.of(0, 1) is
        // used only to work out totals. Example: pageNum 2, pageSize 10 skips 10 and limits to 10.
        if (pageNum != null && pageSize != null && !Integer.valueOf(-1).equals(pageSize)) {
            pageable = PageRequest.of(pageNum - 1, pageSize);
            query1.with(pageable);
        } else {
            pageable = PageRequest.of(0, 1);
        }
        // 按deleteOrder升序，再按_id升序排序
        query1.with(Sort.by(Sort.Direction.ASC, "deleteOrder")) ;
        // Query.with(Sort) adds to the existing sort instead of replacing it, so results are
        // ordered by deleteOrder first and then by _id.
        query1.with(Sort.by(Sort.Direction.ASC, "_id"));
        List<Application> applications = mongoPrimaryRepositoryDecorator.find(query1, Application.class);
        // A separate list is used for publish and compile enrichment; both lists hold the same
        // Application instances.
        List<Application> applicationList = applications.stream().collect(Collectors.toList());

        // Codes of only this page's apps, so the role, auth, publish and compile lookups cover
        // just what is returned.
        List<String> applicationCodeList = applicationList.stream().map(application -> application.getCode()).collect(Collectors.toList());
        // Both helpers change the Application objects in place, adding deny/allow policies and
        // then role lists.
        setApplicationAuth(currentTenantId,applications);
        setApplicationRole(applicationCodeList,applications,currentTenantId);


        // 查询是否允许自定义发布
        JSONObject allowCustomPublishApplication = deployServiceApiHelper.queryAllowCustomPublishApplication(applicationCodeList, singleModelPublishEnv,token);

        // Compiled data for every app on the page, fetched in one query and sorted by version
        // descending. Each app's list below therefore keeps newest-first order.
        Query queryCompile = new Query(Criteria.where("application").in(applicationCodeList));
        Sort sort = Sort.by(Sort.Order.desc("version"));
        queryCompile.with(sort);
        List<JSONObject> compiledDataList = mongoMultiRepositoryDecorator.find("compiledData",queryCompile, JSONObject.class);


        // 将编译结果与是否允许自定义发布放进应用模型中
        for (Application application : applicationList) {
            // getBoolean returns null for a code missing from the deploy service's reply, so
            // published can be null.
            application.setPublished(allowCustomPublishApplication.getBoolean(application.getCode()));
            for (JSONObject jsonObject : compiledDataList) {
                if (jsonObject.getString("application").equals(application.getCode())){
                    // The Mongo _id and the fileNumList are removed before the document is
                    // attached to the app.
                    jsonObject.fluentRemove("_id")  // mongodb中的主键id
                            .fluentRemove("fileNumList");
                    application.addCompileData(jsonObject);
                }
            }
            // A missing commonApp is stored as false, so callers always get a non-null value.
            Boolean commonApp = application.getCommonApp();
            commonApp = commonApp == null ? false : commonApp;
            application.setCommonApp(commonApp);

        }
        log.error(applicationList.size()+"-----");
        // 封装分页结果后返回
        Page<Application> page = new PageImpl<>(new ArrayList<>(), pageable, count);
        // curPageNum and limit repeat the request values and are null when the caller asked for
        // everything.
        Pagination pagination = Pagination.builder()
                .curPageNum(pageNum)
                .totalPageNum(page.getTotalPages())
                .limit(pageSize)
                .total(page.getTotalElements())
                .data(applicationList)
                .build();
        return pagination;
    }

    /**
     * Like getApplications, but roles arrive as a comma-separated list and the token is passed in.
     * It applies no individual or tenant-usage filter and adds no decoration: the raw Application
     * documents are returned.
     */
    @Override
    public Pagination getAuthsApplications(String condition, String token, Integer appType, Integer pageNum, Integer pageSize, String auths) {
        // Tenant taken from the token that was passed in, not from the current thread.
        String currentTenantId = tenantService.getTenantByToken(token);

        Query queryApp = new Query();
        Criteria criteriaApp = Criteria.where("tenantId").in(currentTenantId)
                .and("abandon").is(0);
        queryApp.addCriteria(criteriaApp);
        if (appType != null) {
            criteriaApp.and("appType").is(appType);
        }

        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(queryApp, Application.class);
        if (CollectionUtils.isEmpty(applicationPOS)) {
            Pagination pagination = Pagination.builder().curPageNum(1).totalPageNum(0).limit(0).total(0L).data(Collections.EMPTY_LIST).build();
            return pagination;
        }
        List<String> currentApps = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());
        // "application:admin,application:actor" becomes two role names. A blank value gives an
        // empty list, which sends the code to the default branch below.
        List<String> authList = StringUtils.isNotBlank(auths) ? Arrays.asList(auths.split(",")) : new ArrayList<>();
        //用于判断是否tenant:super权限
        long tenantSuperCount = mongoPrimaryRepositoryDecorator.count(new Query(Criteria.where("userId").is(UserHelper.getCurrentUser().getName()).and("role").is("tenant:super").and("resourceId").is(currentTenantId)), ResourceRole.class, "resourceRole");
        Query query1;
        if (StringUtils.isEmpty(condition)){
            query1 = new Query();
            // For users who are not super admin, a role row matching any listed role gives access.
            // Status must be PASSED and the resource must be one of the tenant's apps.
            if (StrUtil.isNotBlank(auths) && tenantSuperCount < 1){
                Criteria c = Criteria.where("userId").is(UserHelper.getCurrentUser().getName()).and("role").in(authList).and("resourceType").is("application"). and("status").is(AuthStatusEnum.PASSED.name()).and("resourceId").in(currentApps);
                List<ResourceRole> resourceRoles = mongoPrimaryRepositoryDecorator.find(new Query(c), ResourceRole.class, "resourceRole");
                List<String> appCodeList = resourceRoles.stream().map(item -> item.getResourceId()).collect(Collectors.toList());

                Criteria criteria = Criteria.where("code").in(appCodeList);
                query1.addCriteria(criteria);
            } else if (tenantSuperCount >= 1 && authList.contains("application:actor") && authList.size() == 1) {
                Criteria criteria = Criteria.where("qwer").is("qwer");
                query1.addCriteria(criteria);
            }else {
                // Default: every app of the tenant.
                Criteria criteria = Criteria.where("code").in(currentApps);
                query1.addCriteria(criteria);
            }

        } else {
            query1 = new Query();
            // 搜索词按字面匹配
            String quotedCondition = Pattern.quote(condition);
            Criteria c1 = Criteria.where("code").regex(".*" + quotedCondition + ".*", "i");
            Criteria c2 = Criteria.where("name").regex(".*" + quotedCondition + ".*", "i");
            Criteria c3 = Criteria.where("description").regex(".*" + quotedCondition + ".*", "i");
            if (StrUtil.isNotBlank(auths) && tenantSuperCount < 1){
                Criteria c = Criteria.where("userId").is(UserHelper.getCurrentUser().getName()).and("role").in(authList).and("resourceType").is("application"). and("status").is(AuthStatusEnum.PASSED.name()).and("resourceId").in(currentApps);
                List<ResourceRole> resourceRoles = mongoPrimaryRepositoryDecorator.find(new Query(c), ResourceRole.class, "resourceRole");
                List<String> appCodeList = resourceRoles.stream().map(item -> item.getResourceId()).collect(Collectors.toList());
                Criteria criteria = new Criteria().orOperator(c1, c2, c3). and("code").in(appCodeList);
                query1.addCriteria(criteria);
            }else if (tenantSuperCount >= 1 && authList.contains("application:actor") && authList.size() == 1) {
                Criteria criteria = Criteria.where("qwer").is("qwer");
                query1.addCriteria(criteria);
            }else {
                Criteria criteria = new Criteria().orOperator(c1, c2, c3). and("code").in(currentApps);
                query1.addCriteria(criteria);
            }

        }

        // Counted before paging so the total covers every match.
        Long count = mongoPrimaryRepositoryDecorator.count(query1, Application.class);
        Pageable pageable;
        // Same rule as getApplications: a missing page number or size, or a size of -1, returns
        // everything and uses a 0/1 pageable only to compute totals.
        if (pageNum == null || pageSize == null || Integer.valueOf(-1).equals(pageSize)) {
            pageable = PageRequest.of(0, 1);
        } else {
            pageable = PageRequest.of(pageNum-1, pageSize);
            query1.with(pageable);
        }

        // Both sorts are combined: deleteOrder ascending, then _id ascending.
        query1.with(Sort.by(Sort.Direction.ASC, "deleteOrder"))
                .with(Sort.by(Sort.Direction.ASC, "_id"));
        List<Application> applications = mongoPrimaryRepositoryDecorator.find(query1, Application.class);

        // Empty-content PageImpl used only for total pages and total elements; the data field
        // holds the fetched apps.
        Page<Application> page = new PageImpl<>(new ArrayList<>(), pageable, count);
        Pagination pagination = Pagination.builder().curPageNum(pageNum).totalPageNum(page.getTotalPages()).
                limit(pageSize).total(page.getTotalElements()).data(applications).build();
        return pagination;
    }
    /**
     * Attaches each app's resource roles. Roles still TO_AUDIT are hidden unless the user is
     * tenant super admin or manager of that app. The creator's role is marked, and each list is
     * reordered together with the tenant's super-admin roles.
     */
    private void setApplicationRole(List<String> applicationCodeList, List<Application> applications, String tenantId) {
        // Tenant-level authorities of the current user. Any authority with the TENANT_SA role
        // makes them tenant super admin.
        List<Authority> authorityList = authService.queryAuthority(UserHelper.getCurrentUser().getName(), tenantId);
        boolean isTenantSuper = authorityList.stream().filter(item -> item.getAccreditRole().equals(PermissionPolicyEnum.TENANT_SA.getRole())).findAny().isPresent();

        Criteria criteria = Criteria.where("resourceId").in(applicationCodeList)
                .and("resourceType").is("application");
        // Every application role row for these codes, for all users, not just the current one.
        List<ResourceRole> resourceRoles = mongoPrimaryRepositoryDecorator.find(new Query(criteria), ResourceRole.class, "resourceRole");

        // App-level authorities of the current user for all listed apps, with the codes passed as
        // one comma-joined string.
        List<Authority> appAuthorityList = authService.queryAuthority(UserHelper.getCurrentUser().getName(), String.join(",", applicationCodeList));
        // Iterator.remove lets TO_AUDIT rows be dropped during the loop without a
        // ConcurrentModificationException.
        Iterator<ResourceRole> iterator = resourceRoles.iterator();
        while (iterator.hasNext()) {
            ResourceRole next = iterator.next();
            boolean isAppMgr = appAuthorityList.stream().filter(item -> item.getAccreditRole().equals(PermissionPolicyEnum.APP_MGR.getRole()) && item.getResourceId().equals(next.getResourceId())).findAny().isPresent();
            // resource_role 未审核
            if (!isAppMgr && !isTenantSuper) {
                // Only TO_AUDIT rows are removed; rows in any other status stay visible to every
                // user.
                boolean equals = AuthStatusEnum.TO_AUDIT.name().equals(next.getStatus());
                if (equals) {
                    iterator.remove();
                }
            }

        }

        // Group the remaining rows by app code so each app gets its own role list.
        Map<String, List<ResourceRole>> collect = resourceRoles.stream().collect(Collectors.groupingBy(item -> item.getResourceId()));
        collect.forEach((appCode, roles) -> {
            Optional<Application> optionalApplication = applications.stream()
                .filter(item -> item.getCode().equals(appCode))
                .findFirst();

            // 如果存在应用，则处理逻辑
            if (optionalApplication.isPresent()) {
                Application application = optionalApplication.get();

                // 标记创建者的角色
                for (ResourceRole resourceRole : roles) {
                    // Only the first row whose userId equals the app's createBy is flagged as
                    // creator; the loop stops there.
                    if (resourceRole.getUserId().equals(application.getCreateBy())) {
                        resourceRole.setCreator(true);
                        break; // 找到后跳出循环
                    }
                }

                // 添加角色到应用中
                applications.stream().filter(item -> item.getCode().equals(appCode)).findAny().ifPresent(item -> item.addRoles(roles));
            } else {
                // 应用不存在时记录日志
                log.info("No application found for appCode: " + appCode);
            }
        });


        // 结合租户超管角色对应用角色排序
        List<ResourceRole> tenantRoles = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("resourceId").in(tenantId).and("resourceType").is("tenant").and("role").is(PermissionPolicyEnum.TENANT_SA.getRole())), ResourceRole.class, "resourceRole");
        // Reordering happens only when the tenant has at least one super-admin role row;
        // authService.sortRoles builds each app's new list from those rows and the app's current
        // roles.
        if (CollUtil.isNotEmpty(tenantRoles)) {
            applications.forEach(item -> {
                List<ResourceRole> resourceRoleList = authService.sortRoles(tenantRoles, item.getRoles());
                item.setRoles(resourceRoleList);
            });
        }


    }
    /**
     * Empty or null codes are rejected with IllegalArgumentException. Otherwise the DAO result is
     * returned, which callers such as deleteByCode treat as possibly null.
     */
    @Override
    public Application getApplication(String code) {
        if (StringUtils.isEmpty(code)) {
            throw new IllegalArgumentException("Code cannot be empty");
        } else {
            return applicationMongoDao.selectByCode(code);
        }
    }
    /**
     * Same contract as getApplication, keyed by category and returning a list.
     */
    @Override
    public List<Application> getApplicationByCategory(String category) {
        if (StringUtils.isEmpty(category)) {
            throw new IllegalArgumentException("Category cannot be empty");
        } else {
            return applicationMongoDao.selectByCategory(category);
        }
    }
    /**
     * Fully deletes an app. It refuses when the app is published or the user lacks goods
     * permission. It then removes remote reports, design data in every registered collection on
     * all branches, compiled files and records, MySQL rows, IAM info, custom controls, business
     * directories and service bindings. A missing app returns after the checks without deleting
     * anything.
     */
    @Override
    @Transactional
    @OperationRecordCommit
    public void deleteByCode(String code) {

        // 如果应用已发布，则阻止删除
        if (StringUtils.equals("cloud",deployCloud)){
            // With deployCloud "cloud" a single publish flag decides. Any other value asks for the
            // environments the app is deployed to, and a non-empty list blocks deletion.
            Boolean appPublishStatus = deployServiceApiHelper.getAppPublishStatus(code);
            if (appPublishStatus) {
                throw new BusinessException("The app has been released, deletion failed!");
            }
        } else {
            List<String> envs = deployServiceApiHelper.queryDeployEnvByApp(code);
            if (!CollectionUtils.isEmpty(envs)){
                throw new BusinessException("该应用已经发布，不允许删除");
            }
        }
        // 调用CAC服务验证应用的权限
        UserPO currentUser = UserHelper.getCurrentUser();
        String token = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(token);
        // Goods permission check for this app, user and tenant against the CAC service. false
        // aborts before anything is removed.
        Boolean auth = cacServiceApiHelper.hasGoodAuth(code, currentUser.getName(), token, tenantId, appToken);

        if (!auth) {
            throw new BusinessException("CAC verification: current user does not have current application permission, unable to delete!");
        }

        // 获取应用实例
        Application application = getApplication(code);

        // Reached only after both checks pass; an unknown code deletes nothing and returns
        // quietly.
        if (null == application) {
            return;
        }

        try {
            // 查找应用下的报表活动数据
            List<Neo4jActivity> tbbReportsByNamespaceAllBranch= neo4jActivityService.findByApplicationAndPattern(code, ListUtil.toList("STATEMENT", "MOBI-STATEMENT"));
            // Statement reports in the STATEMENT or MOBI-STATEMENT patterns are removed remotely
            // with one call for the whole app.
            if (!CollectionUtils.isEmpty(tbbReportsByNamespaceAllBranch)) {
                statementServiceApiHelper.deleteAppStatementTbb(code, token);
            }
            // ABI statements are deleted one by one, each with its own resource ids from
            // deleteAppAbiStatement.
            List<Neo4jActivity> abiReportList = neo4jActivityService.findAbiStatementByApplication(code);
            if (!CollectionUtils.isEmpty(abiReportList)) {
                abiReportList.forEach(abi -> {
                    deleteAppAbiStatement(code, abi.getCode(), token, tenantId);
                });
            }

            // MYSQL 查询资料
            List<AppBranchPO> appBranchPOList = appBranchMapper.selectList((Wrapper<AppBranchPO>) new QueryWrapper<AppBranchPO>().eq("application", code));
            // The branch rows (read just above) are fetched before the MySQL delete so
            // removeByCollection can still reach each branch. The registry lists every active
            // collection together with the field that holds the app code.
            List<CollectionPKPO> collectionPKPOS = collectionPKMapper.selectList((Wrapper<CollectionPKPO>) new QueryWrapper<CollectionPKPO>().eq("abandon", 0));

            // 删除各集合中该应用的数据
            if (!CollectionUtils.isEmpty(collectionPKPOS)) {
                collectionPKPOS.forEach(collectionPKPO -> {
                    // The filter uses each collection's own key. A collection whose key is appCode
                    // is matched on appCode = code, another on application = code.
                    Query query = new Query(Criteria.where(collectionPKPO.getApplicationKey()).is(code));
                    mongoMultiRepositoryDecorator.removeByCollection(appBranchPOList, collectionPKPO.getCollection(), query);
                });
            }

            // A snapshot of the whole app document is queued as a "delete" operation record before
            // any data disappears.
            RecordCommitLocal.add(new OperationRecordWrapper(code, "application",
                    JSON.parseObject(JSON.toJSONString(application)), "delete"));

            deleteAppModels(code);

            // 转换为ApplicationPO
            ApplicationPO app = new ApplicationPO();
            // The copy is taken now because the asynchronous deleteAgg below needs an
            // ApplicationPO after the MySQL row is gone.
            BeanUtils.copyProperties(application,app);

            // 调用IamServiceApiHelper方法删除应用相关IAM信息
            iamServiceApiHelper.deleteAppRelaIamInfo(code, token);

            // Mongo删除application管理 编译与运行数据;
            List<JSONObject> compiledData = mongoPrimaryRepositoryDecorator.find(QueryUtils.findByApplication(code), JSONObject.class, "compiledData");

            // 删除数据库中的编译数据引用的DMC资源ID
            compiledData.forEach(cd -> {
                // File ids are read from each compiled-data document and their DMC files deleted
                // first, since removing the documents afterwards loses those ids.
                Object designDataFileId = cd.get("designDataFileId");
                if (!ObjectUtils.isEmpty(designDataFileId)) {
                    dmcService.deleteCompiledData(String.valueOf(designDataFileId));
                }
                Object compiledDataFileId = cd.get("compiledDataFileId");
                if (!ObjectUtils.isEmpty(compiledDataFileId)) {
                    dmcService.deleteCompiledData(String.valueOf(compiledDataFileId));
                }
            });

            // Compiled data, compile logs and access records are removed only after the DMC files
            // they reference.
            mongoPrimaryRepositoryDecorator.remove(QueryUtils.findByApplication(code), "compiledData");
            mongoPrimaryRepositoryDecorator.remove(QueryUtils.findByApplication(code), "compileLog");
            mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("application").is(code)), "accessRecord");


            // MYSQL 删除 application和分支的数据
            applicationMapper.delete((Wrapper<ApplicationPO>) new QueryWrapper<ApplicationPO>().eq("code", code));
            // The MySQL application row is removed just above; here every branch row of the app
            // goes, which is why the branch cache is cleared next.
            appBranchMapper.delete((Wrapper<AppBranchPO>) new QueryWrapper<AppBranchPO>().eq("application", code));

            //caffeine失效所有缓存
            appBranchCaffeineCache.invalidateAll();
            customControlRelationMongoDao.deleteByAdpApplication(code);

            // 异步删除助手agg数据
            final String branchKey = CurThreadInfoUtils.getBranchKey();
            // The branch key is read into a local variable before the lambda, because the pool
            // thread that runs deleteAgg does not have the request thread's value.
            ThreadUtil.execute(() ->{
                CurThreadInfoUtils.setBranchKey(branchKey);
                assistantSceneService.deleteAgg(app,token);
            });
            //删除应用下业务目录信息
            Query queryBusinessDir = new Query(Criteria.where("application").is(code));
            // Business directories are removed on every branch, using the branch list read before
            // the MySQL delete.
            mongoMultiRepositoryDecorator.removeByCollection(appBranchPOList,"businessDir",queryBusinessDir);

            // 删除应用的服务 codes
            applicationServiceCodeMongoDao.deleteByApplication(code);

            // Resets the creator's newbie task for this app type to status 0.
            newbieTaskService.updateTaskStatusByUserId(code,application.getCreateBy().toString(),0,AppTypeEnum.getCodeByType(application.getAppType()));

        } catch (Exception e) {
            // Any failure in the steps above is rethrown with the app code at the front of the
            // message. Steps that already ran stay done.
            throw new BusinessException(code + "Delete application failed! Error message:" + e.toString(), e);
        }

    }
    /**
     * Deletes a high-code app. It is blocked only when IAM reports the app on sale. It then
     * removes the dev-platform project and ops info, design data on all branches, the backend
     * service record and the IAM info. Unlike deleteByCode there is no publish or CAC check and no
     * compiled-data cleanup.
     */
    @Override
    public void deleteHighAppByCode(Application application) {
        String code = application.getCode();
        String token = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(token);
        //查询被删除的高代应用是否有上架的正式区商品或者授权，如果有不允许删除
        IamAppInfosReq req = new IamAppInfosReq();
        // One page of at most 10 results, filtered by a single id, so only the first result is
        // checked.
        req.setPageNum(1);
        req.setPageSize(10);

        // 设置查询参数
        JSONObject param = new JSONObject();
        // 构建包含单个应用code的列表
        List<String> appCodes = Arrays.asList(code);
        param.put("ids", appCodes);

        // 设置请求的查询参数

        req.setParams(param);
        List<IamAppInfo> devOmApplications;
        try{
            // An encoding failure from the IAM helper becomes a BusinessException before anything
            // is deleted.
            devOmApplications = iamServiceApiHelper.getDevOmApplications(req,token);
        }catch (UnsupportedEncodingException e){
            throw new BusinessException("iam 查询应用异常，请稍后重试");
        }
        if (CollectionUtil.isNotEmpty(devOmApplications)){
            IamAppInfo appInfo = devOmApplications.get(0);
            // An app that is on sale stops the deletion before any remote or local data is
            // touched.
            if (Objects.nonNull(appInfo) && appInfo.getOnSale()){
                throw new BusinessException("该应用在正式区商品上架或授权，不允许删除");
            }
        }
        // The remote project is deleted first, so a later local failure leaves the remote side
        // already removed.
        devPlatformApiHelper.deleteProjectAndOpsInfo(code,tenantId);
        // MYSQL 查询资料
        List<AppBranchPO> appBranchPOList = appBranchMapper.selectList((Wrapper<AppBranchPO>) new QueryWrapper<AppBranchPO>().eq("application", code));
        // Same registry-driven, all-branch removal as deleteByCode.
        List<CollectionPKPO> collectionPKPOS = collectionPKMapper.selectList((Wrapper<CollectionPKPO>) new QueryWrapper<CollectionPKPO>().eq("abandon", 0));

        // 删除各集合中该应用的数据
        if (!CollectionUtils.isEmpty(collectionPKPOS)) {
            collectionPKPOS.forEach(collectionPKPO -> {
                Query query = new Query(Criteria.where(collectionPKPO.getApplicationKey()).is(code));
                mongoMultiRepositoryDecorator.removeByCollection(appBranchPOList, collectionPKPO.getCollection(), query);
            });
        }
        //删除高代服务数据
        backendServiceMongoDao.deleteByServiceCodeAndServiceCode(code, AppTypeEnum.TYPE_HIGH.getServiceType());

        // The operation record holds the app object passed in by the caller, serialized as JSON.
        RecordCommitLocal.add(new OperationRecordWrapper(code, "application",
                JSON.parseObject(JSON.toJSONString(application)), "delete"));
        // 调用IamServiceApiHelper方法删除应用相关IAM信息
        iamServiceApiHelper.deleteAppRelaIamInfo(code, token);
    }
    private void deleteAppModels(String code) {
    }

    /**
     * Collects the ABI resource ids for en_US, zh_CN and zh_TW from the activity config, skipping
     * locales that have none, and passes them with the isvCode to the statement service.
     */
    private void deleteAppAbiStatement(String appCode, String code, String token, String tenantId) {
        Map<String,String> residByCode = activityConfigsService.getResidByCode(code,appCode,token);
        List<String> resids = new ArrayList<>();
        if (residByCode.containsKey("STATEMENT__resid_en_US")) {
            resids.add(residByCode.get("STATEMENT__resid_en_US"));
        }
        if (residByCode.containsKey("STATEMENT__resid_zh_CN")) {
            resids.add(residByCode.get("STATEMENT__resid_zh_CN"));
        }
        if (residByCode.containsKey("STATEMENT__resid_zh_TW")) {
            resids.add(residByCode.get("STATEMENT__resid_zh_TW"));
        }

        // isvCode comes from the same map and is null when the map has no entry for it.
        statementServiceApiHelper.deleteStatementAbi(code,token,residByCode.get("isvCode"),resids,appCode,tenantId);
    }
    /**
     * Updates the stored app from the incoming one and saves it. It then renames the goods in gmc
     * and in every extended environment, queues a git commit and an operation record, and updates
     * relation names. gmc rename failures are only logged; the Mongo change stays.
     */
    @GitLabCommit
    @OperationRecordCommit
    @Override
    public void updateApplication(Application application, String token) {
        String code = application.getCode();
        if (StringUtils.isEmpty(code)) {
            throw new IllegalArgumentException("The app code cannot be empty");
        }

        // The stored document is loaded and changed, so fields not copied below keep their stored
        // values; copied fields take the incoming value even when it is null.
        Application app = this.mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(code),Application.class);
        if (null == app) {
            throw new BusinessException("App does not exist！");
        }
        app.setDescription(application.getDescription());
        app.setLang(application.getLang());
        app.setName(application.getName());

        // External apps (externalApp true) have only description, lang and name updated; every
        // other field below applies only to normal apps.
        if(application.getExternalApp() == null || !application.getExternalApp()) {
            // 以下是普通应用才允许修改的字段
            app.setCommonApp(application.getCommonApp());
            app.setBriefDescription(application.getBriefDescription());
            app.setIconName(application.getIconName());
            app.setIconBgcolor(application.getIconBgcolor());
            app.setIconUrl(application.getIconUrl());
            app.setIconType(application.getIconType());
            app.setCategory(application.getCategory());
            app.setAppChannel(application.getAppChannel());
            app.setClientType(application.getClientType());
            app.setPayType(application.getPayType());
            app.setBillingGoodsId(application.getBillingGoodsId());
            app.setPrologue(application.getPrologue());
            app.setIntroduction(application.getIntroduction());
            app.setPrompt(application.getPrompt());
            app.setFunctionModules(application.getFunctionModules());
            app.setModuleInfo(application.getModuleInfo());
            app.setAppSystem(application.getAppSystem());

            //追加应用类型（合并当前应用包含类型）
            List<Integer> appTypes = CollectionUtil.isEmpty(app.getAppTypes()) ? new ArrayList<>() : app.getAppTypes();
            // App types are merged, never removed. Stored [1,5] plus incoming [5,6] gives [1,5,6].
            // An empty or null incoming list leaves them unchanged.
            List<Integer> appTypesParams = application.getAppTypes();

            if (CollectionUtil.isNotEmpty(appTypesParams)){
                List<Integer> toAdds = new ArrayList<>();
                for(Integer type : appTypesParams){
                    if(!appTypes.contains(type)){
                        toAdds.add(type);
                    }
                }
                appTypes.addAll(toAdds);
                app.setAppTypes(appTypes);
            }
        }

        // 更新应用名称，开始 ----------------------
        mongoPrimaryRepositoryDecorator.save(app);

        // Renaming in the main gmc uses the caller's token. A non-success reply or an exception is
        // logged and the update continues.
        String gmcDomain = moduleConfig.getGmc().getDomain();
        JSONObject param = new JSONObject();
        param.put("code",application.getCode());
        param.put("displayName",application.getName());
        try {
            String response = HttpRequest.put(gmcDomain + "/api/cloudgoods/code")
                    .header("digi-middleware-auth-user", token)
                    .header("digi-middleware-auth-app", appToken)
                    .body(JSON.toJSONString(param)).execute().body();

            JSONObject responseObj = JSON.parseObject(response);
            Boolean success = responseObj.getBoolean("success");
            if (!success) {
                log.error("GMC修改商品名称失败，url:{}，参数:{}，返回:{}",gmcDomain + "/api/cloudgoods/code", JSON.toJSONString(param), response);
            }
        } catch (Exception e){
            log.error("修改商品名称失败:"+e.getMessage(),e);
        }

        // Renames the goods in each extended environment; high-code apps are skipped inside.
        updateExtendApplicationName(application, token);
        // 更新应用名称，结束 ----------------------

        //提交git及操作记录
        CommitLocal.add(new CommitWrapper(application, application.getCode(),  "application", DBType.MONGO, ActionType.UPDATE));
        // The git commit wrapper holds the incoming object, while the operation record holds the
        // merged stored document.
        RecordCommitLocal.add(new OperationRecordWrapper(application.getCode(),  "application", JSON.parseObject(JSON.toJSONString(app)), "update"));

        // Keeps the app name stored on relation records in step with the new name.
        applicationRelationService.updateAppName(application.getCode(),  application.getName());
    }
    /**
     * Copies a fixed set of fields with no external-app or app-type handling, saves, then sends
     * the app to IAM with PUT on /api/iam/v2/dev/app. The lang map must have a "name" entry
     * because its three locale values are read.
     */
    @Override
    public void updateAppWithIam(Application application, String token) {
        String code = application.getCode();
        if (StringUtils.isEmpty(code)) {
            throw new IllegalArgumentException("The app code cannot be empty");
        }

        Application app = this.mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(code),Application.class);
        if (null == app) {
            throw new BusinessException("App does not exist！");
        }
        app.setDescription(application.getDescription());
        app.setCommonApp(application.getCommonApp());
        app.setLang(application.getLang());
        app.setName(application.getName());
        app.setBriefDescription(application.getBriefDescription());
        app.setIconName(application.getIconName());
        app.setIconBgcolor(application.getIconBgcolor());
        app.setIconUrl(application.getIconUrl());
        app.setIconType(application.getIconType());
        app.setCategory(application.getCategory());
        app.setAppChannel(application.getAppChannel());
        app.setClientType(application.getClientType());
        app.setPayType(application.getPayType());
        app.setBillingGoodsId(application.getBillingGoodsId());
        app.setPrologue(application.getPrologue());

        // Saved before the IAM call, so the Mongo update stands whatever IAM replies.
        mongoPrimaryRepositoryDecorator.save(app);

        ModuleConfig.Module iamModule = moduleConfig.getIam();
        String domain = iamModule.getDomain();

        String url = domain + "/api/iam/v2/dev/app";

        Map<String, MultiLanguageDTO> lang = application.getLang();
        // The name entry provides the CN, TW and US names sent to IAM.
        MultiLanguageDTO name = lang.get("name");
        JSONObject param = new JSONObject();
        param.put("id", code);
        param.put("nameCN", name.getZh_CN());
        param.put("nameTW", name.getZh_TW());
        param.put("nameUS", name.getEn_US());
        param.put("logoImageUrl", appLogoUrl);
        // Same body as iamCreateApplication: sysType 1 and sysCategory 1, with high-code apps
        // switched to sysCategory 0 and enableAuth false.
        param.put("sysType", 1);
        param.put("remarks", application.getDescription());
        param.put("nonDev", false);
        param.put("common", 0);
        param.put("devPlatform", 0);
        param.put("landingApp", false);
        param.put("sysCategory", 1);

        if (AppTypeEnum.TYPE_HIGH.getAppType().equals(application.getAppType())){
            param.put("sysCategory", 0);
            param.put("enableAuth",false);
        }

        String response = HttpRequest.put(url)
                .body(JSON.toJSONString(param))
                .header("digi-middleware-auth-user", token)
                .header("digi-middleware-auth-app", appToken)
                .execute()
                .body();
        JSONObject responseObj = JSON.parseObject(response);

        // Only a successful reply is logged; a failure reply neither logs nor throws.
        Boolean success = responseObj.getBoolean("success");
        if (success) {
            log.info("IAM{}修改应用:{}成功", url, application.getCode());
        }
    }
    /**
     * Creates an app. Steps: forbidden-type check, duplicate-code check, IAM registration or reuse
     * of an existing IAM app, type-specific seeding, insert, example copy, preset actions, commit
     * and operation records, data group, and an APP_MGR grant for the creator. Returns 1 when the
     * app already exists in IAM and no token was supplied (nothing stored), otherwise 0.
     */
    @GitLabCommit
    @OperationRecordCommit
    @Override
    public Integer addApplication(Application application) {

        if (StrUtil.isNotEmpty(forbidCreateAppType)){
            // "5,7" becomes [5,7]. If the new app's type is in the list, creation stops before any
            // lookup.
            String[] forbidTypes = forbidCreateAppType.split(",");
            List<Integer> forbidTypeList = Arrays.stream(forbidTypes).map(Integer::parseInt).collect(Collectors.toList());
            if (forbidTypeList.contains(application.getAppType())){
                throw new BusinessException("当前应用类型暂不支持创建，如有需要，请联系开发平台！");
            }
        }

        String code = application.getCode();
        if (StringUtils.isEmpty(code)) {
            throw new IllegalArgumentException("The app code cannot be empty");
        }

        // The duplicate check looks only at the primary Mongo store.
        Application app = this.mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(code),Application.class);
        if (null != app) {
            throw new BusinessException("代号已存在，请重新输入");
        }


        String iamToken = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(iamToken);

        // teamId stays "" when the current tenant is missing from the user's tenant list.
        // createCommodity then treats it as not DEV_PARTNERS and uses product code lcdp.
        String teamId = "";
        List<JSONObject> jsonObjects = tenantService.queryUserTenants(iamToken);
        for (JSONObject tenantInfo : jsonObjects) {
            if (tenantId.equals(tenantInfo.getString("id"))) {
                teamId = tenantInfo.getString("teamId");
                break;
            }
        }

        // An app already known to IAM is adopted only when the caller supplies the matching
        // appToken.
        Boolean isExist = iamServiceApiHelper.checkAppExist(code, iamToken);

        if (isExist) {
            if (StringUtils.isEmpty(application.getAppToken())) {
                // Returns 1 with nothing written, so the caller can ask the user for the existing
                // token.
                return 1;
            }
            // The supplied token must equal IAM's token exactly, otherwise creation stops.
            String appTokenInIam = iamServiceApiHelper.getAppToken(code, iamToken);
            if (!application.getAppToken().equals(appTokenInIam)) {
                throw new BusinessException("IAM verification: The appToken is inconsistent. Please modify it and try again!");
            }
            //边界情况：若应用在IAM已存在，在应用库不存在，则初始化一遍应用库相关配置
            archiveService.initAppConfigure(application.getCode(),application.getAppType());

            // Writes the token and tenant onto the single non-abandoned MySQL row for the code,
            // which follows the initAppConfigure call above.
            saveAppTokenToDB(code, appTokenInIam, tenantId);

            application.setAppToken(appTokenInIam);
            application.setTenantId(tenantId);
            application.setAbandon(0);
        } else {
            // A new IAM app is registered, goods are created and the token is stored; tenantId,
            // appToken and abandon are set on this object.
            authAppToUser(application, iamToken, tenantId, application.getAppType(), teamId);
        }

        //应用类型为6时初始化功能集及预设数据
        if (application.getAppType() == 6) {
            //增加默认应用功能集
            JSONObject feature = new JSONObject();
            // Type 6 apps get a feature map with userIntegrityCheck false. Unless appSystem is
            // "dataset" they get target data, and then standard params, business variables and
            // business types are copied for them. getAppType() is unboxed here, so it must be set.
            feature.put("userIntegrityCheck", false);
            application.setFeature(feature);

            //创建目标数据
            if (!StringUtils.equals(application.getAppSystem(),"dataset")) {
                // Dataset-system apps skip target data; the other seeds still run.
                initTargetData(code);
            }

            //保存标准参数数据
            this.initStandardParams(code);

            //保存业务变量
            this.initSysBusinessVariable(code);

            //保存数据类型
            this.initSysBusinessType(code);
        }

        // 初始化资产标记
        if (application.getAppType().equals(5)) {
            // A new Application starts with an empty asset flag map.
            application.getAssetInitFlag().put(AssetDefinition.AssetTypeEnum.DTD.getCode(), true);
            // "all" is marked initialized along with the DTD asset type, for type 5 apps only.
            application.getAssetInitFlag().put("all", true);
        }

        //保存
        this.mongoPrimaryRepositoryDecorator.insert(application);
        // 如果是模型驱动创建的应用，则复制样板库内容
        if (application.getAppType() == 5) {
            // For type 5, the first non-abandoned ModelCopyExample names a source app to copy into
            // the new one. This runs after the insert, so the target document exists. Without an
            // example nothing is copied.
            Query query = new Query(Criteria.where("abandon").is(0));
            ModelCopyExample modelCopyExample = this.mongoPrimaryRepositoryDecorator.findOne(query, ModelCopyExample.class);
            if (modelCopyExample != null) {
                String sourceAppCode = modelCopyExample.getApplication();
                modelDriverExampleService.copyExample(sourceAppCode, code);
            }
        }

        // DTD and TTT apps receive the preset actions, rules and field relations.
        if (application.getAppType().equals(AppTypeEnum.TYPE_DTD.getAppType()) || application.getAppType().equals(AppTypeEnum.TYPE_TTT.getAppType())) {
            this.addPresetAction(application.getCode());
        }

        //提交git及操作记录
        CommitLocal.add(new CommitWrapper(application, application.getCode(),  "application", DBType.MONGO, ActionType.CREATE));
        RecordCommitLocal.add(new OperationRecordWrapper(application.getCode(),  "application", JSON.parseObject(JSON.toJSONString(application)), "create"));

        // Creates the app's data group from the stored application.
        dataService.addDataGroupByApplication(application);

        /**
         * 做应用创建到授权
         */
        GrantAuthParam grantAuthParam = new GrantAuthParam()
                .setUserId(UserHelper.getCurrentUser().getName()).setApplication(application.getCode()).setRole(PermissionPolicyEnum.APP_MGR.getRole());

        // 应用创建时即授予当前用户应用管理员角色
        authService.grantAuth(grantAuthParam);
        // 0 signals a full creation, as opposed to the early return of 1.
        return 0;
    }
    //产品预设业务类型
    private void initSysBusinessType(String code) {
        // Copies the system business types from the operate platform's /system/businessType/all
        // into this app. Each is marked source "system" with admin as creator and editor, and all
        // are inserted in one batch. A null reply or empty rows inserts nothing.
        String currentIamToken = UserHelper.getCurrentIamToken();
        JSONObject invoke = operatePlatformApiServiceHelper.apiInvoke(HttpMethod.GET, "{}", "/system/businessType/all", currentIamToken);
        List<BusinessType> businessTypes = new ArrayList<>();
        if (Objects.nonNull(invoke)) {
            JSONArray data = invoke.getJSONArray("rows");
            if (!CollectionUtils.isEmpty(data)) {
                for (int i = 0; i < data.size(); i++) {
                    JSONObject param = (JSONObject) data.get(i);
                    BusinessType businessType = new BusinessType();
                    businessType.setAppCode(code);
                    businessType.setCode(param.getString("code"));
                    businessType.setName(param.getString("name"));
                    businessType.setShowType(param.getString("showType"));
                    businessType.setDecimal(param.getInteger("decimal"));
                    businessType.setDecimalRule(param.getString("decimalRule"));
                    businessType.setDataUnit(param.getString("dataUnit"));
                    businessType.setDescription(param.getString("description"));
                    // source "system" marks these rows as copied seeds rather than user-created
                    // types.
                    businessType.setSource("system");
                    Date date = new Date();
                    businessType.setCreateBy("admin");
                    businessType.setEditBy("admin");
                    businessType.setCreateDate(date);
                    businessType.setEditDate(date);

                    // lang.name and lang.description become MultiLanguageDTO entries; a row
                    // without lang gets an empty map.
                    JSONObject lang1 = param.getJSONObject("lang");
                    Map<String, MultiLanguageDTO> newLang = new HashMap<>();
                    if (Objects.nonNull(lang1)) {
                        JSONObject nameLang = lang1.getJSONObject("name");
                        MultiLanguageDTO name = JSONObject.parseObject(JSON.toJSONString(nameLang), MultiLanguageDTO.class);

                        JSONObject descLang = lang1.getJSONObject("description");
                        MultiLanguageDTO description = JSONObject.parseObject(JSON.toJSONString(descLang), MultiLanguageDTO.class);
                        newLang.put("name", name);
                        newLang.put("description", description);
                    }
                    businessType.setLang(newLang);

                    businessTypes.add(businessType);
                }
                // One batch insert per app, reached only when rows exist.
                businessTypeDao.insertBatch(businessTypes);
            }
        }

    }
    /**
     * Copies every business variable stored under the template app code "SYSTEM-VARIABLE" into the
     * new app. If there are none, nothing is inserted.
     */
    private void initSysBusinessVariable(String code) {
        List<BusinessVariables> systemVars = businessVariablesDao.find(new Query(Criteria.where("appCode").is("SYSTEM-VARIABLE")));

        if (CollectionUtils.isEmpty(systemVars)) {
            return;
        }

        for (BusinessVariables variable : systemVars) {
            BusinessVariables var = new BusinessVariables();
            BeanUtils.copyProperties(variable, var);
            // The id is cleared so each insert creates a new document instead of overwriting the
            // template.
            var.setId(null);
            var.setAppCode(code);
            // The new code joins the app code and the data name, e.g. app code app1 with data_name
            // price gives app1_price.
            var.setCode(code + "_" + var.getData_name());
            var.setEditBy("admin");
            var.setCreateBy("admin");
            var.setEditDate(new Date());
            var.setCreateDate(new Date());
            var.setSource("system");

            businessVariablesDao.insertBusinessVariables(var);
        }
    }
    /**
     * Copies standard params from /system/standard/list, reading only the first page of up to 1000
     * rows, into the app with the current user as creator and editor.
     */
    private void initStandardParams(String code) {
        String currentIamToken = UserHelper.getCurrentIamToken();

        JSONObject invoke = operatePlatformApiServiceHelper.apiInvoke(HttpMethod.GET, "{}", "/system/standard/list?pageNum=1&pageSize=1000", currentIamToken);
        List<StandardParams> standardParams = new ArrayList<>();
        if (Objects.nonNull(invoke)) {
            JSONArray data = invoke.getJSONArray("rows");
            if (!CollectionUtils.isEmpty(data)) {
                for (int i = 0; i < data.size(); i++) {
                    JSONObject param = (JSONObject) data.get(i);
                    StandardParams standardParam = new StandardParams();
                    standardParam.setApplication(code);
                    standardParam.setData_name(param.getString("data_name"));
                    standardParam.setData_type(param.getString("data_type"));
                    standardParam.setName(param.getString("name"));
                    // The current user is looked up again for each row; all rows get the same
                    // name.
                    String name = UserHelper.getCurrentUser().getName();
                    Date date = new Date();
                    standardParam.setCreateBy(name);
                    standardParam.setEditBy(name);
                    standardParam.setCreateDate(date);
                    standardParam.setEditDate(date);

                    JSONObject lang1 = param.getJSONObject("lang");
                    Map<String, MultiLanguageDTO> newLang = new HashMap<>();
                    if (Objects.nonNull(lang1)) {
                        JSONObject nameLang = lang1.getJSONObject("name");
                        MultiLanguageDTO dto = JSONObject.parseObject(JSON.toJSONString(nameLang), MultiLanguageDTO.class);
                        newLang.put("name", dto);
                    }
                    standardParam.setLang(newLang);
                    standardParams.add(standardParam);
                }

                standardParamsDao.insertBatch(standardParams);
            }
        }
    }

    /**
     * Copies target data rows from /system/target/list (first page of up to 1000) into
     * SceneTemplateConfig records under key "target_data".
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
                    // The fixed key "target_data" and source "system" identify these seeded
                    // configs.
                    config.setKey("target_data");
                    config.setSource("system");
                    String name = UserHelper.getCurrentUser().getName();
                    Date date = new Date();
                    config.setCreateBy(name);
                    config.setEditBy(name);
                    config.setCreateDate(date);
                    config.setEditDate(date);
                    // Only lang.value is carried over, becoming the "value" entry.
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
    /**
     * Token-explicit variant of addApplication. It has no forbidden-type check and no type-6 data
     * seeding beyond the feature flag. It does not set abandon when adopting an existing IAM app
     * and does not grant APP_MGR. Returns 1 or 0 like the other overload.
     */
    @Override
    @GitLabCommit
    @OperationRecordCommit
    public Integer addApplication(Application application, String iamToken) {
        // The code must be non-empty; creation stops before any store or remote lookup.
        String code = application.getCode();
        if (StringUtils.isEmpty(code)) {
            throw new IllegalArgumentException("The app code cannot be empty");
        }

        // Duplicate check on the primary store; an existing code stops creation.
        Application app = mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(code), Application.class);

        if (app != null) {
            throw new BusinessException("代号已存在，请重新输入");
        }
        //iam meta data
        String tenantId = tenantService.getTenantByToken(iamToken);
        String teamId = "";
        List<JSONObject> jsonObjects = tenantService.queryUserTenants(iamToken);
        for (JSONObject tenantInfo : jsonObjects) {
            if (tenantId.equals(tenantInfo.getString("id"))) {
                teamId = tenantInfo.getString("teamId");
                break;
            }
        }

        // Same IAM adoption rules as the other overload: a missing token returns 1, a mismatched
        // token throws.
        Boolean isExist = iamServiceApiHelper.checkAppExist(code, iamToken);
        if (isExist) {
            if (StringUtils.isEmpty(application.getAppToken())) {
                return 1;
            }
            String appTokenInIam = iamServiceApiHelper.getAppToken(code, iamToken);
            if (!application.getAppToken().equals(appTokenInIam)) {
                throw new BusinessException("IAM verification: The appToken is inconsistent. Please modify it and try again!");
            }
            //InitAppConfigure
            archiveService.initAppConfigure(application.getCode(), application.getAppType());
            // When adopting an existing IAM app, only the token and tenant are set on the object;
            // abandon is left as supplied.
            application.setAppToken(appTokenInIam);
            application.setTenantId(tenantId);
            //save app token in DB
            saveAppTokenToDB(code, appTokenInIam, tenantId);
        } else {
            // New IAM apps go through authAppToUser, which also sets abandon to 0.
            authAppToUser(application, iamToken, tenantId, application.getAppType(), teamId);
        }

        // 该类型应用默认不校验数据完整性
        if (application.getAppType().intValue() == 6) {
            // Type 6 only gets the feature flag here; no target data or params are seeded.
            JSONObject feature = new JSONObject();
            feature.put("userIntegrityCheck", false);
            application.setFeature(feature);
        }
        // Inserted before the example copy and preset actions, which both refer to the stored app.
        mongoPrimaryRepositoryDecorator.insert(application);

        // 复制示例
        if (application.getAppType() == 5) {
            // The first non-abandoned ModelCopyExample names the source app copied into a new type
            // 5 app.
            Query query = new Query(Criteria.where("abandon").is(0));
            ModelCopyExample modelCopyExample = mongoPrimaryRepositoryDecorator.findOne(query, ModelCopyExample.class);
            if (modelCopyExample != null) {
                String sourceAppCode = modelCopyExample.getApplication();
                modelDriverExampleService.copyExample(sourceAppCode, code);
            }
        }

        // DTD and TTT apps get the preset actions, as in the other overload.
        if (application.getAppType().equals(AppTypeEnum.TYPE_DTD.getAppType())
                || application.getAppType().equals(AppTypeEnum.TYPE_TTT.getAppType())) {
            //add preset action
            addPresetAction(application.getCode());
        }

        //Save the commit action for this application and write it into the git
        CommitLocal.add(new CommitWrapper(application, application.getCode(), "application", DBType.MONGO, ActionType.CREATE));
        // Operation record of the created app, paired with the git commit wrapper above.
        RecordCommitLocal.add(new OperationRecordWrapper(application.getCode(), "application", JSON.parseObject(JSON.toJSONString(application)),"create"));
        //create the data group for the application
        dataService.addDataGroupByApplication(application);
        return 0;
    }
    /**
     * Copies each preset action bundle (eoc action, transform action, rule and field relations)
     * into the app. Ids get an app-specific prefix so the copies do not clash with other apps'
     * copies.
     */
    private void addPresetAction(String application) {
        // Hyphens become underscores in the prefix: app code "my-app" gives "my_app_".
        String prefix = application.replaceAll("-", "_") + "_";
        //copy the preset actions into the application, prefixing their ids with the app code
        int i = 1;
        // Keys listed in PRESET_ACTION with no PresetData document are skipped.
        for (String code : ApplicationConstant.PRESET_ACTION) {
            Query byKey = QueryUtils.findByKey(code);
            PresetData presetData = mongoPrimaryRepositoryDecorator.findOne(byKey, PresetData.class);
            // i grows only for bundles that exist, so rule ids stay consecutive: my_app_1,
            // my_app_2, and so on.
            if (presetData != null) {
                String value = presetData.getValue();
                // The preset value is a JSON object holding eocAction, transformAction,
                // transformActionRule and actionFieldRelation.
                JSONObject jsonObject = JSONObject.parseObject(value);
                JSONObject eocActionJson = jsonObject.getJSONObject("eocAction");
                JSONObject transformActionJson = jsonObject.getJSONObject("transformAction");
                JSONObject transformActionRuleJson = jsonObject.getJSONObject("transformActionRule");
                JSONArray actionFieldRelationJson = jsonObject.getJSONArray("actionFieldRelation");

                // Each part is turned into its domain type by serializing and re-parsing the JSON.
                ActionMetaData eocAction = JSON.parseObject(JSONObject.toJSONString(eocActionJson), ActionMetaData.class);
                ActionMetaData transformAction = JSON.parseObject(JSONObject.toJSONString(transformActionJson), ActionMetaData.class);
                TransformActionRule transformActionRule = JSON.parseObject(JSONObject.toJSONString(transformActionRuleJson), TransformActionRule.class);
                List<ActionFieldRelation> actionFieldRelations = JSONArray.parseArray(JSONObject.toJSONString(actionFieldRelationJson), ActionFieldRelation.class);

                // The same ruleId goes on the transform action and on its rule so the two stay
                // linked.
                String ruleId = prefix + i;
                i++;
                // Action ids get the prefix, e.g. ACT1 becomes my_app_ACT1.
                eocAction.setActionId(prefix + eocAction.getActionId());
                eocAction.setApplication(application);
                mongoMultiRepositoryDecorator.insert(eocAction);

                // The transform action is prefixed the same way and tied to the bundle's ruleId.
                transformAction.setActionId(prefix + transformAction.getActionId());
                transformAction.setApplication(application);
                transformAction.setRuleId(ruleId);
                mongoMultiRepositoryDecorator.insert(transformAction);

                transformActionRule.setRuleId(ruleId);
                transformActionRule.setApplication(application);
                mongoMultiRepositoryDecorator.insert(transformActionRule);

                // Relation endpoints get the same prefix so they point at the copied actions, not
                // at the originals.
                if (!CollectionUtils.isEmpty(actionFieldRelations)) {
                    actionFieldRelations.forEach(t -> {
                        t.setStartActionId(prefix + t.getStartActionId());
                        t.setEndActionId(prefix + t.getEndActionId());
                        t.setApplication(application);
                    });
                }
                // All relations of the bundle are inserted in one call.
                mongoMultiRepositoryDecorator.insertAll(ActionFieldRelation.class, actionFieldRelations);
            }
        }
    }
    /**
     * Builds a view of one app: code, name, description and the related resources grouped by
     * relation type. Activities are split into basic data (DATA_ENTRY), reports (STATEMENT) and
     * the rest. An unknown code returns an empty view.
     */
    @Override
    public ApplicationVO queryApplication(String code) {

        if (StringUtils.isEmpty(code)) {
            throw new IllegalArgumentException("The app code cannot be empty");
        }

        // Stays empty when no app matches the code.
        ApplicationVO appVO = new ApplicationVO();
        try {
            Query query1 = new Query();
            query1.addCriteria(Criteria.where("code").is(code));
            // Looked up on the primary store by exact code.
            Application app = mongoPrimaryRepositoryDecorator.findOne(query1, Application.class);
            if (app != null) {
                appVO.setCode(app.getCode());
                appVO.setName(app.getName());
                appVO.setDescription(app.getDescription());
                //Query the resources related to the application
                Query query2 = new Query();
                Criteria criteria = Criteria.where("appCode").is(code);
                query2.addCriteria(criteria);
                // Relation documents for the app, matched on their appCode field.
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
                            // Types are compared in lower case, so "MonitorRule" and "monitorrule"
                            // both match.
                            switch (item.getType().toLowerCase(Locale.ROOT)) {
                                case "monitorrule":
                                    Map r = new HashMap();
                                    r.put("code", item.getCode());
                                    // Each entry falls back to its code when it has no name.
                                    r.put("name", StringUtils.isEmpty(item.getName()) ? item.getCode() : item.getName());
                                    rule.add(r);
                                    break;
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
                                    activityMap.put(item.getCode(), f);
                                // The activity case drops into default, which does nothing; other
                                // types are ignored.
                                default:
                            }
                        }

                    }
                    // Each activity that is also a DATA_ENTRY or STATEMENT activity moves out of
                    // activityMap into basicData or report; whatever remains becomes the generic
                    // activity list.
                    List<ActivityDto> basicDataActivities = activityConfigsService.getActivityListByPatternAndApplication("DATA_ENTRY", app.getCode(), false);
                    List<ActivityDto> reportActivities = activityConfigsService.getActivityListByPatternAndApplication("STATEMENT", app.getCode(), false);
                    if (basicDataActivities != null) {
                        for (ActivityDto basicDataActivity : basicDataActivities) {
                            // Removing matched codes means an activity lands in only one list,
                            // with basic data checked before reports.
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
                    // Leftover activities, in HashMap order.
                    activity.addAll(activityMap.values());
                    appVO.setActivity(activity);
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
            // Any failure is rethrown as a BusinessException carrying only the original message.
            throw new BusinessException(e.getLocalizedMessage());
        }
    }
    /**
     * Lists every app of the tenant (no abandon filter) as DTOs, with status haveMergeRequest when
     * an open merge request exists and initial otherwise.
     */
    @Override
    public List<ApplicationDto> getAllApplications() {
        String currentTenantId = tenantService.getTenantByToken(UserHelper.getCurrentIamToken());
        // Tenant from the current IAM token; an empty result returns an empty list straight away.
        List<Application> applications = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("tenantId").in(currentTenantId)), Application.class);
        if(CollectionUtils.isEmpty(applications))
        {
            return Collections.EMPTY_LIST;
        }
        List<String> applicationCodes = applications.stream().map(Application::getCode).collect(Collectors.toList());
        // Open merge requests are MySQL rows with if_merged 0 and abandon 0 for these codes.
        List<MergeRequestPO> mergeRequestPOS = mergeRequestMapper.selectList(new QueryWrapper<MergeRequestPO>().in("application", applicationCodes)
                .eq("if_merged", 0).eq("abandon", 0));
        Set<String> haveMergeRequestApplication = CollectionUtils.isEmpty(mergeRequestPOS) ? Collections.EMPTY_SET : mergeRequestPOS.stream().map(MergeRequestPO::getApplication).collect(Collectors.toSet());
        Set<String> haveInitApplication = CollectionUtils.isEmpty(applications) ? Collections.EMPTY_SET : applications.stream().map(Application::getCode).collect(Collectors.toSet());

        List<ApplicationDto> applicationDtos = new LinkedList<>();
        applications.forEach(item -> {
            ApplicationDto applicationDto = new ApplicationDto();
            BeanUtils.copyProperties(item, applicationDto);
            applicationDto.setAppType(item.getAppType());
            // Merge-request status takes priority over the other statuses.
            applicationDto.setStatus(haveMergeRequestApplication.contains(item.getCode()) ? "haveMergeRequest" : (haveInitApplication.contains(item.getCode()) ? "initial" : "uninitialized"));
            applicationDtos.add(applicationDto);
        });

        return applicationDtos;
    }
    /**
     * Registers a new app remotely. It sets up the app configuration and creates the IAM app in
     * the main and extended environments. It creates goods unless the app is high-code, reads back
     * the app token, and updates goods modules for apps that are not common, not type 7 or 8, and
     * not high-code. Finally it stores token and tenant on the object and on the MySQL row.
     */
    private void authAppToUser(Application application, String iamToken, String tenantId, Integer appType, String tenantTeamId) {
        //InitAppConfigure
        String appCode = application.getCode();
        // Runs before the IAM call so the MySQL row that saveAppTokenToDB updates at the end is in
        // place.
        archiveService.initAppConfigure(appCode, appType);
        String appId = appCode;
        //create app on iam interface
        List<Map<String, Object>> appInfo = iamCreateApplication(application, iamToken, appId);

        if (!isCommonApp(application) && appType.intValue() != 7 && appType.intValue() != 8 && !AppTypeEnum.TYPE_HIGH.getAppType().equals(application.getAppType())) {
        }
        //create commodity
        if (!AppTypeEnum.TYPE_HIGH.getAppType().equals(application.getAppType())) {
            // High-code apps get no goods; every other type gets one per environment in appInfo.
            createCommodity(appInfo, appId, tenantTeamId);
        }
        // The token always comes from the main IAM, even when extended environments were also
        // registered.
        String appTokenInIam = iamServiceApiHelper.getAppToken(appCode, iamToken);
        //update the commodity modules
        if (!isCommonApp(application) && appType.intValue() != 7 && appType.intValue() != 8 && !AppTypeEnum.TYPE_HIGH.getAppType().equals(application.getAppType())) {
            // The module list sent to gmc depends on app type; see updateCommodityModules.
            updateCommodityModules(application, appId, appTokenInIam, appInfo);
        }

        // Set on the caller's object, which the caller inserts or saves afterwards.
        application.setAppToken(appTokenInIam);
        application.setTenantId(tenantId);
        application.setAbandon(0);

        //save app token in DB
        saveAppTokenToDB(appCode, appTokenInIam, tenantId);
    }
    /**
     * A null commonApp counts as not common.
     */
    private boolean isCommonApp(Application application) {
        return application.getCommonApp() != null && application.getCommonApp();
    }

    /**
     * Sends the goods module list to /api/cloudgoods/modules in every environment in appInfo. Type
     * 6 dataset apps get dataset and data-ask. Other type 6 apps get seven agile modules. Type 12
     * gets dataset and data-ask. Every other type gets report, basicDataEntry, datasource,
     * mobilePageDesign and startProject.
     */
    private void updateCommodityModules(Application application, String appId, String curAppToken, List<Map<String,Object>> appInfo) {
        JSONObject param = new JSONObject();
        param.put("code", appId);
        JSONObject reportModule = new JSONObject();
        reportModule.put("id", "report");
        reportModule.put("name", "报表");
        JSONObject basicDataEntryModule = new JSONObject();
        basicDataEntryModule.put("id", "basicDataEntry");
        basicDataEntryModule.put("name", "基础资料录入");
        JSONObject datasourceModule = new JSONObject();
        datasourceModule.put("id", "datasource");
        datasourceModule.put("name", "TBB图表");
        JSONObject mobilePageDesignModule = new JSONObject();
        mobilePageDesignModule.put("id", "mobilePageDesign");
        mobilePageDesignModule.put("name", "移动端设计器");
        JSONObject startProjectModule = new JSONObject();
        startProjectModule.put("id", "startProject");
        startProjectModule.put("name", "发起项目");
        JSONObject bigScreenModule = new JSONObject();
        bigScreenModule.put("id", "bigScreen");
        bigScreenModule.put("name", "大屏");
        JSONObject sceneModule = new JSONObject();
        sceneModule.put("id", "scene");
        sceneModule.put("name", "场景");
        JSONObject metricModule = new JSONObject();
        metricModule.put("id", "metric");
        metricModule.put("name", "指标");
        JSONObject appDataModule = new JSONObject();
        appDataModule.put("id", "appData");
        appDataModule.put("name", "应用数据");
        JSONObject boardModule = new JSONObject();
        boardModule.put("id", "board");
        boardModule.put("name", "收藏夹");
        JSONObject datasetModule = new JSONObject();
        datasetModule.put("id", "dataset");
        datasetModule.put("name", "数据集");
        JSONObject classificationModule = new JSONObject();
        classificationModule.put("id", "classification");
        classificationModule.put("name", "分类");
        JSONObject dataAskModule = new JSONObject();
        dataAskModule.put("id", "data-ask");
        dataAskModule.put("name", "数据问答");
        List<JSONObject> moduleList = new ArrayList<>();
        // getAppType() is unboxed for these comparisons, so the app type must be set.
        if(application.getAppType() == 6){
            if(StringUtils.equals("dataset",application.getAppSystem())){
                moduleList = ListUtil.toList(datasetModule,dataAskModule);
            }else{
                moduleList = ListUtil.toList(bigScreenModule,sceneModule,metricModule,appDataModule,boardModule,classificationModule,dataAskModule);
            }
        }else if(application.getAppType() == 12){
            // Type 12 uses the same two modules as a type 6 dataset app.
            moduleList = ListUtil.toList(datasetModule,dataAskModule);
        }else{
            moduleList = ListUtil.toList(reportModule,basicDataEntryModule,datasourceModule,mobilePageDesignModule,startProjectModule);
        }

        // The app block uses the app code as both categoryId and id.
        JSONObject app = new JSONObject();
        app.put("categoryId", appId);
        app.put("id", appId);
        app.put("name", application.getName());
        app.put("isMultiLogin", 0);
        JSONObject modules = new JSONObject();
        // The module block goes into the body twice: as an object under "modules" and as a JSON
        // string in the zh-CN multi-language resource.
        modules.put("appToken", curAppToken);
        modules.put("app", app);
        modules.put("modules", moduleList);
        modules.put("actions", new ArrayList<>());
        param.put("modules", modules);
        JSONObject zhCnResource = new JSONObject();
        zhCnResource.put("language", "zh-CN");
        JSONObject customUnitField = new JSONObject();
        customUnitField.put("fieldName", "customunit");
        customUnitField.put("content", "次");
        JSONObject goodsNameField = new JSONObject();
        goodsNameField.put("fieldName", "goodsName");
        goodsNameField.put("content", application.getName());
        JSONObject modulesField = new JSONObject();
        modulesField.put("fieldName", "modules");
        modulesField.put("content", JSON.toJSONString(modules));
        zhCnResource.put("data", ListUtil.toList(customUnitField,goodsNameField,modulesField));
        // Only a zh-CN resource is sent, holding the unit, goods name and module JSON.
        param.put("multiLanguageResource", ListUtil.toList(zhCnResource));

        // Each environment uses its own gmc domain and login token. The first failure stops the
        // loop, so environments updated earlier keep their change.
        appInfo.forEach(appMap -> {
            ModuleConfig singleModuleConfig = (ModuleConfig) appMap.get("moduleConfig");
            String token = (String) appMap.get("token");
            String gmcUrl = singleModuleConfig.getGmc().getDomain() + "/api/cloudgoods/modules";
            try {
                String response = HttpUtil.createPost(gmcUrl)
                        .header("digi-middleware-auth-user", token)
                        .header("digi-middleware-auth-app", appToken)
                        .body(JSON.toJSONString(param))
                        .execute().body();
                JSONObject responseObj = JSON.parseObject(response);
                Integer code = responseObj.getInteger("code");
                // Success requires a numeric code of 200 in the reply body; a missing code counts
                // as failure.
                if (code == null || code != 200) {
                    log.error(gmcUrl + "更新商品模组失败,返回数据：" + response);
                    throw new BusinessException("更新商品模组失败!");
                } else {
                    log.info(gmcUrl + "更新商品模组成功,返回数据：" + response);
                }
            }catch (Exception e){
                // The catch also receives the BusinessException thrown in the try, so any failure
                // ends with the same generic message.
                log.error("更新商品模组失败:"+e.getMessage(),e);
                throw new BusinessException("更新商品模组失败!");
            }
        });
    }
    /**
     * Reads the goods sid for an app from the gmc: StrUtil.format fills {} with the app id, e.g.
     * /api/cloudgoods/app1, and the reply's "id" is returned. An unparseable reply or a missing id
     * throws.
     */
    private Long queryCommoditySid(String iamToken,String appId){
        ModuleConfig.Module gcmModule = moduleConfig.getGmc();
        String gcmDomain = gcmModule.getDomain();
        String queryCommodityUrl = "/api/cloudgoods/{}";
        queryCommodityUrl = StrUtil.format(queryCommodityUrl, appId);
        String response = HttpUtil.createGet(gcmDomain  + queryCommodityUrl)
                .header("digi-middleware-auth-user", iamToken)
                .header("digi-middleware-auth-app", this.appToken)
                .execute().body();
        Long commoditySid;
        try {
            JSONObject jsonObject = JSON.parseObject(response);
            commoditySid = jsonObject.getLong("id");
        }catch (Exception e){
            log.error("查询商品sid失败:"+response);
            throw new BusinessException("查询商品sid失败!");
        }
        if(commoditySid == null){
            log.error("查询商品sid失败:"+response);
            throw new BusinessException("查询商品sid为空!");
        }
        return commoditySid;
    }
    /**
     * Returns the tenant's non-abandoned apps, using the codes gathered by
     * getGitPermissionApplication.
     */
    @Override
    public List<Application> getApplicationByGitlab() {
        List<String> applicationCodes = getGitPermissionApplication();
        Query query = new Query();
        Criteria criteria = Criteria.where("code").in(applicationCodes);
        query.addCriteria(criteria);
        return mongoPrimaryRepositoryDecorator.find(query,Application.class);
    }
    @Override
    public void appAuthUser(String appCode) {
    }
    /**
     * Full compile. Collects app data into a fresh directory, zips and uploads design and compiled
     * data as a compiledData record, then writes a compileLog entry. Returns the new compiled-data
     * code; the work directory is deleted whatever the outcome.
     */
    @Override
    public String compile(CompileParam compileParam) {
        // 1. git同步应用到本地
        log.info("开始编译...");
        String appCode = compileParam.getApplication();
        String branch = compileParam.getBranch();
        // A random directory name keeps concurrent compiles apart: <prefix>/<uuid>.
        String gitClonePath = gitClonePathPrefix + File.separator + IdUtil.fastSimpleUUID();
        Application app = applicationMongoDao.selectByCode(appCode);
        // The stored app's type is copied into the DTO that the collection and compile steps read.
        CompileDto compileDto = CompileDto.builder().application(appCode).branch(branch)
                .gitClonePath(gitClonePath).token(compileParam.getToken()).appType(app.getAppType()).build();
        try {
            // Must run first: saveCompileData zips the <clone>/<app> directory this step fills.
            syncData2Local(compileDto);
            // 2. 将编译好的文件保存数据库
            String compileDataCode = saveCompileData(compileDto,compileParam);
            // 3. 把编译记录保存到数据库
            saveCompileLog(compileParam);
            return compileDataCode;
        }catch (Exception e){
            // Any failure is logged and rethrown with its message, after the finally block below
            // removes the directory.
            log.error("ApplicationServiceImpl.compile方法报错，报错信息:"+e.getMessage(),e);
            throw new BusinessException("编译失败! "+e.getMessage(),e);
        }finally {
            // Removes the clone directory, including any part left by a failed step.
            FileUtil.del(gitClonePath);
        }
    }
    /**
     * Collects and compiles like compile, but only uploads the compiled zip with an expiry date
     * and returns the DMC file id. It writes no compiledData or compileLog record.
     */
    @Override
    public String moduleCompile(CompileParam compileParam) {
        String application = compileParam.getApplication();
        String branch = compileParam.getBranch();
        // Random work directory, deleted in the finally block below.
        String gitClonePath = gitClonePathPrefix + File.separator + IdUtil.fastSimpleUUID();
        log.info(application+" moduleCompile begin to syncData2Local "+ DateUtil.now());
        try {
            // The version comes from the request here, while compile sets it later inside
            // saveCompileData.
            CompileDto compileDto = CompileDto.builder().application(application).branch(branch)
                    .gitClonePath(gitClonePath)
                    .version(compileParam.getVersion()).token(compileParam.getToken())
                    .build();
            syncData2Local(compileDto);
            log.info(application+" moduleCompile begin to getCompiledDataDirector "+ DateUtil.now());
            File compiledDataDirector = this.getCompiledDataDirector(compileDto);
            log.info(application+" moduleCompile getCompiledDataDirector end "+ DateUtil.now());
            // The upload carries the expiry date from dmcService.getExpireDate.
            String compiledDataFileId = dmcService.uploadFile2Dmc(compiledDataDirector,dmcService.getExpireDate());
            return compiledDataFileId;
        }catch (Exception e){
            log.error("上传编译包至dmc失败",e);
            throw new BusinessException("上传编译包至dmc失败");
        }finally {
            // Deletes the clone directory. The zip from getCompiledDataDirector sits in the clone
            // prefix's parent directory, not inside this one.
            FileUtil.del(gitClonePath);
        }

    }
    /**
     * Writes one compileLog document per compile with app, branch, time, description, version,
     * user id and nickname. The individual flag is stored so log queries can keep individual and
     * standard compiles apart.
     */
    private void saveCompileLog(CompileParam compileParam) {
        String application = compileParam.getApplication();
        String branch = compileParam.getBranch();
        String description = compileParam.getDescription();
        String version = compileParam.getVersion();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("application",application);
        jsonObject.put("branch",branch);
        jsonObject.put("time",new Date());
        jsonObject.put("description",description);
        jsonObject.put("version",version);
        jsonObject.put("user", UserHelper.getCurrentUser().getName());
        jsonObject.put("branch",compileParam.getBranch());
        // publishMode "new" matches the value saveCompileData puts on the compiledData record.
        jsonObject.put("publishMode","new");
        jsonObject.put("userName",UserHelper.getCurrentUser().getNickName());
        // The thread's individual flag; queryCompileLogByPage filters on it.
        jsonObject.put("individual",CurThreadInfoUtils.getIndividualCase());
        mongoPrimaryRepositoryDecorator.save(jsonObject,"compileLog");
    }
    /**
     * Compile logs, newest first. With an app code, only that app's logs. Otherwise the logs of
     * every app getApplications returns for an empty request, which has no page settings and so
     * covers all visible apps.
     */
    @Override
    public List<JSONObject> queryCompileLog(String application,String token){
        Sort sort = Sort.by(
                Sort.Order.desc("time"));
        // A blank app code falls through to the all-apps query.
        if(StrUtil.isNotBlank(application)){
            Query query = Query.query(Criteria.where("application").is(application));
            query.with(sort);
            return mongoPrimaryRepositoryDecorator.find(query,JSONObject.class,"compileLog");
        }
        // An empty request DTO means no type, search or page filter.
        List<Application> applications = this.getApplications(new QueryApplicationParamReqDto()).getData();
        List<String> collect = applications.stream().map(item -> item.getCode()).collect(Collectors.toList());
        Query query = Query.query(Criteria.where("application").in(collect));
        query.with(sort);
        return mongoPrimaryRepositoryDecorator.find(query,JSONObject.class,"compileLog");
    }
    /**
     * Paged compile logs, newest first, for one app or for every app getAllAppInTenant returns.
     * Optionally limited to a time range and always split by individual mode; each entry gets its
     * app name and lang.
     */
    @Override
    public Pagination queryCompileLogByPage(CompileLogParam compileLogParam) {
        // 分页查询
        String application = compileLogParam.getApplication();
        Date startTime = compileLogParam.getStartTime();
        Date endTime = compileLogParam.getEndTime();
        // Page number and size are unboxed to int, so both must be set; the page number is
        // 1-based.
        int pageNum = compileLogParam.getPageNum();
        int pageSize = compileLogParam.getPageSize();
        Criteria criteria;
        // 创建查询条件
        if (StrUtil.isNotBlank(application)) {
            criteria = Criteria.where("application").is(application);
        }else{
            // This list excludes high-code and permission-excluded types and apps the user cannot
            // compile, so only their logs appear.
            List<Application> applications = this.getAllAppInTenant(CurThreadInfoUtils.getIamToken());
            List<String> currentTenantApps = applications.stream().map(Application::getCode).collect(Collectors.toList());
            criteria = Criteria.where("application").in(currentTenantApps);
        }
        // 按时间范围过滤
        if (startTime != null && endTime != null) {
            // The range applies only when both bounds are given, and both ends are inclusive.
            criteria.and("time").gte(startTime).lte(endTime);
        }
        //如果是个人案例
        if(CurThreadInfoUtils.getIndividualCase()){
            // Matches the individual flag written by saveCompileLog; ne(true) also keeps older
            // logs without the flag.
            criteria.and("individual").is(true);
        }else {
            criteria.and("individual").ne(true);
        }
        Query query = new Query(criteria);
        // _id is left out so the returned JSON has no ObjectId.
        query.fields().exclude("_id");
        // Counted before the pageable is applied, so the total covers every match.
        Long count = mongoPrimaryRepositoryDecorator.count(query, JSONObject.class, "compileLog");
        // 设置分页条件, 按时间倒序
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize,Sort.by(Sort.Direction.DESC,"time"));
        // The pageable carries the time-descending sort; page 3 of size 20 skips 40 logs.
        query.with(pageable);
        List<JSONObject> logList = mongoPrimaryRepositoryDecorator.find(query,JSONObject.class,"compileLog");
        List<String> appCodes = logList.stream().map(item -> item.getString("application")).collect(Collectors.toList());
        // One $in query loads the names for the whole page; logs whose app is missing get no name.
        List<Application> applications = this.queryByCodes(appCodes);
        for(JSONObject jsonObject : logList){
            for(Application app : applications){
                // Apps are matched by code; the inner loop stops at the first hit.
                if(jsonObject.getString("application").equals(app.getCode())){
                    jsonObject.put("applicationName",app.getName());
                    jsonObject.put("applicationNameLang",app.getLang());
                    break;
                }
            }
        }
        // The PageImpl works out total pages from the count; the data is the enriched log list.
        Page<JSONObject> page  = new PageImpl<>(logList,pageable,count);
        Pagination pagination = Pagination.builder()
                .curPageNum(pageNum)
                .totalPageNum(page.getTotalPages())
                .limit(pageSize)
                .total(page.getTotalElements())
                .data(logList).build();
        return pagination;
    }
    /**
     * Compile details stored under a compile code, read from the compileDetail collection.
     */
    @Override
    public List<CompileDetail> queryCompileDetail(String compileCode){
        return mongoMultiRepositoryDecorator.find("compileDetail",new Query(Criteria.where("compileCode").is(compileCode)), CompileDetail.class);
    }
    /**
     * Creates the app in the main IAM with POST. On success it returns one map per environment
     * with appSid, moduleConfig and token: first the main environment with the caller's token,
     * then each extended environment that has both IAM and gmc domains and a successful login. The
     * main IAM's sid is reused for all of them. Failure throws with IAM's error message.
     */
    @Override
    public List<Map<String,Object>> iamCreateApplication(Application application, String iamToken, String appId){
        List<Map<String,Object>> mapList = new ArrayList();
        ModuleConfig.Module iamModule = moduleConfig.getIam();
        String domain = iamModule.getDomain();
        // The same endpoint that updateAppWithIam calls with PUT.
        String url = domain + "/api/iam/v2/dev/app";
        Map<String, MultiLanguageDTO> lang = application.getLang();
        MultiLanguageDTO name = lang.get("name");
        JSONObject param = new JSONObject();
        param.put("id", appId);
        param.put("nameCN", name.getZh_CN());
        param.put("nameTW", name.getZh_TW());
        param.put("nameUS", name.getEn_US());
        param.put("logoImageUrl", appLogoUrl);//应用logo
        param.put("sysType", 1);
        param.put("remarks", application.getDescription());
        param.put("nonDev", false);//是否无代码应用
        param.put("common", 0);//公共
        param.put("devPlatform",0);
        param.put("landingApp",false);//落地应用
        param.put("sysCategory",1);
        // High-code apps are registered with sysCategory 0 and enableAuth false instead of
        // sysCategory 1.
        if (AppTypeEnum.TYPE_HIGH.getAppType().equals(application.getAppType())) {
            param.put("sysCategory", 0);
            param.put("enableAuth", false);//这个参数在sysCategory=0,启用
        }
        String response = HttpUtil.createPost(url).body(JSON.toJSONString(param))
                .header("digi-middleware-auth-user", iamToken)
                .header("digi-middleware-auth-app", this.appToken)
                .execute().body();
        // Success is decided by the reply's "success" flag.
        JSONObject responseObj = JSON.parseObject(response);
        Boolean success = responseObj.getBoolean("success");
        if (success) {
            //创建成功,返回iam_app_sid
            log.info("IAM{}创建应用:{}成功", url, application.getCode());
            // The first map describes the main environment; the module and goods steps iterate
            // over the whole list.
            Map<String,Object> appMap = new HashMap<>();
            Long appSid = responseObj.getLong("data");
            appMap.put("appSid",appSid);
            appMap.put("moduleConfig",moduleConfig);
            appMap.put("token",iamToken);
            mapList.add(appMap);
            // 推送到其他高代码环境
            List<ModuleConfig> iamGcmExtend = moduleConfig.getApp_env_extend();
            String tenantId = tenantService.getTenantByToken(iamToken);
            if (!CollectionUtils.isEmpty(iamGcmExtend)) {
                for (ModuleConfig iamGcmExtendMoudle : iamGcmExtend) {
                    // An extended environment is used only when both its IAM and gmc domains are
                    // non-empty.
                    if (StringUtils.isNoneEmpty(iamGcmExtendMoudle.getIam().getDomain(), iamGcmExtendMoudle.getGmc().getDomain())) {
                        String otherDomain = iamGcmExtendMoudle.getIam().getDomain();
                        // Logs into the extended IAM for this tenant with the app token; an empty
                        // token skips that environment quietly.
                        String token = IamUtil.login(otherDomain, tenantId, appToken);
                        if (StringUtils.isEmpty(token)) {
                            continue;
                        }
                        Map<String,Object> appMap1 = new HashMap<>();
                        appMap1.put("appSid",appSid);
                        appMap1.put("moduleConfig",iamGcmExtendMoudle);
                        appMap1.put("token",token);
                        mapList.add(appMap1);

                    }
                }
            }

            // The list always has at least the main environment entry.
            return mapList;
        }
        // A failed creation is logged with URL, body and reply before throwing.
        log.error("创建应用失败，iamUrl:{}，参数:{}，返回:{}", url, JSON.toJSONString(param), response);
        throw new BusinessException("IAM failed to create the app, error message:" + responseObj.getString("errorMessage"));

    }
    /**
     * Writes the IAM token and tenant onto the MySQL row. selectOne expects at most one
     * non-abandoned row for the code.
     */
    private void saveAppTokenToDB(String appCode, String appTokenInIam,String tenantId) {
        // Only rows with abandon 0 are considered.
        ApplicationPO applicationPO = applicationMapper.selectOne(new QueryWrapper<ApplicationPO>()
                .eq("code", appCode).eq("abandon", 0));
        applicationPO.setAppToken(appTokenInIam);
        applicationPO.setTenantId(tenantId);
        applicationMapper.updateById(applicationPO);
    }

	/**
	 * Registers IAM modules. Types 6 and 12 first get data-ask. Type 12 then gets dataset and
	 * stops. A type 6 dataset-system app gets dataset. Other type 6 apps get bigScreen, scene,
	 * metric, appData, board and classification. Agile modules only log failures. All other types
	 * get basicDataEntry, datasource, report and mobilePageDesign in each environment, and a
	 * failure throws.
	 */
	@Override
	public void iamCreateModule(Application application, List<Map<String, Object>> appInfo) {
		String createModuleUrl = "/api/iam/v2/dev/app/module";
		// One param object is reused: each module overwrites id and names, and appSid is set for
		// each environment before posting.
		JSONObject param = new JSONObject();
		param.put("remarks", "");
		// getAppType() is unboxed here; the app type must be set.
		if (application.getAppType() == 12 || application.getAppType() == 6) {
			param.put("id", "data-ask");
			param.put("nameCN", "数据问答");
			param.put("nameTW", "數據問答");
			param.put("nameUS", "data-ask");
			createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "data-ask");
		}
		// Type 12 returns after dataset, so it never reaches the type 6 or default branches.
		if (application.getAppType() == 12) {
			param.put("id", "dataset");
			param.put("nameCN", "数据集");
			param.put("nameTW", "數據集");
			param.put("nameUS", "dataset");
			createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "dataset");
			return;
		} else if (application.getAppType() == 6) {
			// Dataset-system type 6 apps get only dataset in addition to data-ask.
			if (StringUtils.equals("dataset", application.getAppSystem())) {
				param.put("id", "dataset");
				param.put("nameCN", "数据集");
				param.put("nameTW", "數據集");
				param.put("nameUS", "dataset");
				createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "dataset");
				return;
			}
			// Each createAgileModule call covers every environment in appInfo before the next
			// module starts.
			param.put("id", "bigScreen");
			param.put("nameCN", "大屏");
			param.put("nameTW", "大屏");
			param.put("nameUS", "bigScreen");
			createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "bigScreen");

			param.put("id", "scene");
			param.put("nameCN", "场景");
			param.put("nameTW", "场景");
			param.put("nameUS", "scene");
			createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "scene");

			param.put("id", "metric");
			param.put("nameCN","指标");
			param.put("nameTW","指標");
			param.put("nameUS","metric");
			createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "metric");

			param.put("id", "appData");
			param.put("nameCN","应用数据");
			param.put("nameTW","應用數據");
			param.put("nameUS","appData");
			createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "appData");

			param.put("id", "board");
			param.put("nameCN", "收藏夹");
			param.put("nameTW", "收藏夾");
			param.put("nameUS", "board");
			createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "board");

			param.put("id", "classification");
			param.put("nameCN","分类");
			param.put("nameTW","分類");
			param.put("nameUS","classification");
			createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "classification");
			return;
		}
		// The loop is per environment: all four modules are created in one environment before
		// moving to the next.
		for (Map<String, Object> appMap : appInfo) {
			param.put("id", "basicDataEntry");
			param.put("nameCN","基础资料录入");
			param.put("nameTW","基礎資料錄入");
			param.put("nameUS","basicDataEntry");
			// appSid must be a Long, as put into the maps by iamCreateApplication and
			// createAgileModules.
			Long appSid = (Long) appMap.get("appSid");
			ModuleConfig singleModuleConfig = (ModuleConfig) appMap.get("moduleConfig");
			String token = (String) appMap.get("token");
			param.put("appSid", appSid);
			String iamDomain = singleModuleConfig.getIam().getDomain();
			String response = HttpUtil.createPost(iamDomain + createModuleUrl)
				.body(JSON.toJSONString(param))
				.header("digi-middleware-auth-user", token)
				.header("digi-middleware-auth-app", appToken).execute().body();
			JSONObject responseObj = JSON.parseObject(response);
			Boolean success = responseObj.getBoolean("success");
			// The first failed module throws; modules already created stay.
			if (!success) {
				log.error("创建模组失败，参数:{}，返回:{}", JSON.toJSONString(param), response);
				throw new BusinessException("IAM failed to create the application module 'basicDataEntry', error message:" + responseObj.getString("errorMessage"));
			}
			log.info("IAM创建应用:{} 模组basicDataEntry成功", application.getCode());

			// The datasource module uses the same appSid and token as the module before it.
			param.put("id", "datasource");
			param.put("nameCN","TBB图表");
			param.put("nameTW","TBB圖表");
			param.put("nameUS","datasource");
			response = HttpUtil.createPost(iamDomain + createModuleUrl)
				.body(JSON.toJSONString(param))
				.header("digi-middleware-auth-user", token)
				.header("digi-middleware-auth-app", appToken).execute().body();
			responseObj = JSON.parseObject(response);
			success = responseObj.getBoolean("success");
			if (!success) {
				log.error("创建模组失败，参数:{}，返回:{}", JSON.toJSONString(param), response);
				throw new BusinessException("IAM failed to create the application module 'datasource', error message:" + responseObj.getString("errorMessage"));
			}
			log.info("IAM创建应用:{} 模组datasource成功", application.getCode());

			param.put("id", "report");
			param.put("nameCN","报表");
			param.put("nameTW","報表");
			param.put("nameUS","report");
			response = HttpUtil.createPost(iamDomain + createModuleUrl)
				.body(JSON.toJSONString(param))
				.header("digi-middleware-auth-user", token)
				.header("digi-middleware-auth-app", appToken).execute().body();
			responseObj = JSON.parseObject(response);
			success = responseObj.getBoolean("success");
			if (!success) {
				log.error("创建模组失败，参数:{}，返回:{}", JSON.toJSONString(param), response);
				throw new BusinessException("IAM failed to create the application module 'report', error message:" + responseObj.getString("errorMessage"));
			}
			log.info("IAM创建应用:{} 模组report成功", application.getCode());

			param.put("id", "mobilePageDesign");
			param.put("nameCN","移动端设计器");
			param.put("nameTW","移動端設計器");
			param.put("nameUS","mobilePageDesign");
			response = HttpUtil.createPost(iamDomain + createModuleUrl)
				.body(JSON.toJSONString(param))
				.header("digi-middleware-auth-user", token)
				.header("digi-middleware-auth-app", appToken).execute().body();
			responseObj = JSON.parseObject(response);
			success = responseObj.getBoolean("success");
			if (!success) {
				log.error("创建模组失败，参数:{}，返回:{}", JSON.toJSONString(param), response);
				throw new BusinessException("IAM failed to create the application module 'mobilePageDesign', error message:" + responseObj.getString("errorMessage"));
			}
			log.info("IAM创建应用:{} 模组mobilePageDesign成功", application.getCode());
		}
	}
	/**
	 * Posts one agile module to every environment in appInfo. A failure reply or exception in one
	 * environment is logged and the loop moves on to the next.
	 */
	private void createAgileModule(JSONObject param, List<Map<String, Object>> appInfo, String createModuleUrl, String code, String moduleId) {
		// appSid is rewritten into the shared param for each environment.
		for (Map<String, Object> appMap : appInfo) {
			try {
				Long appSid = (Long) appMap.get("appSid");
				ModuleConfig singleModuleConfig = (ModuleConfig) appMap.get("moduleConfig");
				String token = (String) appMap.get("token");
				param.put("appSid", appSid);
				String iamDomain = singleModuleConfig.getIam().getDomain();
				String response = HttpUtil.createPost(iamDomain + createModuleUrl)
					.body(JSON.toJSONString(param))
					.header("digi-middleware-auth-user", token)
					.header("digi-middleware-auth-app", appToken).execute().body();
				JSONObject responseObj = JSON.parseObject(response);
				Boolean success = responseObj.getBoolean("success");
				// A failure reply only logs, so the caller never sees it.
				if (!success) {
					log.error("创建{}模组失败，参数:{}，返回:{}", moduleId, JSON.toJSONString(param), response);
				}
				log.info("IAM创建应用:{} 模组{}成功", code, moduleId);
			} catch (Exception e) {
				// Exceptions such as connection errors are logged with the module id and the
				// request body.
				log.error("创建{}模组失败! 参数:{}，返回:{}", moduleId, JSON.toJSONString(param), e.getMessage());
			}
		}
	}
	/**
	 * Posts the appData module to every environment; unlike createAgileModule, the first failure
	 * throws.
	 */
	private void createAppData(JSONObject param, List<Map<String, Object>> appInfo, String createModuleUrl, String code) {
		for (Map<String, Object> appMap : appInfo) {
			param.put("id", "appData");
			param.put("nameCN","应用数据");
			param.put("nameTW","應用數據");
			param.put("nameUS","appData");
			Long appSid = (Long) appMap.get("appSid");
			ModuleConfig singleModuleConfig = (ModuleConfig) appMap.get("moduleConfig");
			String token = (String) appMap.get("token");
			param.put("appSid", appSid);
			String iamDomain = singleModuleConfig.getIam().getDomain();
			String response = HttpUtil.createPost(iamDomain + createModuleUrl)
				.body(JSON.toJSONString(param))
				.header("digi-middleware-auth-user", token)
				.header("digi-middleware-auth-app", appToken).execute().body();
			JSONObject responseObj = JSON.parseObject(response);
			Boolean success = responseObj.getBoolean("success");
			if (!success) {
				log.error("创建模组失败，参数:{}，返回:{}", JSON.toJSONString(param), response);
				throw new BusinessException("IAM failed to create the application module 'appData', error message:" + responseObj.getString("errorMessage"));
			}
			log.info("IAM创建应用:{} 模组appData成功", code);
		}
	}
	private void createScene(JSONObject param, List<Map<String, Object>> appInfo, String createModuleUrl, String code) {
	}
	/**
	 * Posts the bigScreen module to every environment; the first failure throws.
	 */
	private void createScreen(JSONObject param, List<Map<String, Object>> appInfo, String createModuleUrl, String code) {
		for (Map<String, Object> appMap : appInfo) {
			param.put("id", "bigScreen");
			param.put("nameCN","大屏");
			param.put("nameTW","大屏");
			param.put("nameUS","bigScreen");
			Long appSid = (Long) appMap.get("appSid");
			ModuleConfig singleModuleConfig = (ModuleConfig) appMap.get("moduleConfig");
			String token = (String) appMap.get("token");
			param.put("appSid", appSid);
			String iamDomain = singleModuleConfig.getIam().getDomain();
			String response = HttpUtil.createPost(iamDomain + createModuleUrl)
				.body(JSON.toJSONString(param))
				.header("digi-middleware-auth-user", token)
				.header("digi-middleware-auth-app", appToken)
				.execute().body();
			JSONObject responseObj = JSON.parseObject(response);
			Boolean success = responseObj.getBoolean("success");
			if (!success) {
				log.error("创建模组失败，参数:{}，返回:{}", JSON.toJSONString(param), response);
				throw new BusinessException("IAM failed to create the application module 'bigScreen', error message:" + responseObj.getString("errorMessage"));
			}
			log.info("IAM创建应用:{} 模组bigScreen成功", code);
		}
	}
	/**
	 * Creates the goods for the app in every environment's gmc with fixed terms (12 tenancy
	 * periods, 50 users). The current user's name goes in as pmEmails. The first failure throws.
	 */
	@Override
	public void createCommodity(List<Map<String, Object>> appInfo, String appId, String tenantTeamId) {
		String productCode;
		// Team DEV_PARTNERS gets product code ODM; any other team, including an empty team id,
		// gets lcdp.
		if (TenantTeamEnum.DEV_PARTNERS.getType().equals(tenantTeamId)) {
			productCode = "ODM";
		} else {
			productCode = "lcdp";
		}
		// One goods creation per environment, each with that environment's token.
		for (Map<String, Object> appMap : appInfo) {
			ModuleConfig singleModuleConfig = (ModuleConfig) appMap.get("moduleConfig");
			String iamToken = (String) appMap.get("token");
			//在 GMC 创建商品
			ModuleConfig.Module gcmModule  = singleModuleConfig.getGmc();
			String gcmDomain = gcmModule.getDomain();
			String createCommodityUrl = "/api/cloudgoods/auto/deploy";
			JSONObject param = new JSONObject();
			param.put("sysId", appId);
			param.put("platformCode", "Athena");
			param.put("paymentType ", "人/月");
			// Terms are sent as strings: tenancyPeriod "12", usersNumber "50", userNumberCode "0".
			param.put("tenancyPeriod", "12");
			param.put("productCode", productCode);
			param.put("usersNumber", "50");
			param.put("userNumberCode", "0");
			param.put("showConsole", false);
			// pmEmails carries the current user's name.
			param.put("pmEmails", UserHelper.getCurrentUser().getName());

			String response = HttpUtil.createPost(gcmDomain + createCommodityUrl)
				.body(JSON.toJSONString(param))
				.header("digi-middleware-auth-user", iamToken)
				.header("digi-middleware-auth-app", appToken)
				.execute().body();
			JSONObject responseObj = JSON.parseObject(response);
			Boolean success = responseObj.getBoolean("success");
			// Success comes from the reply's success flag; failure includes the gmc error message.
			if (!success) {
				log.error("GMC创建商品失败，url:{}，参数:{}，返回:{}", gcmDomain + createCommodityUrl,JSON.toJSONString(param), response);
				throw new BusinessException("GMC failed to create the product, error message:" + responseObj.getString("errorMessage"));
			}
		}
	}
	/**
	 * Codes of all non-abandoned apps of the current tenant.
	 */
	private List<String> getGitPermissionApplication() {
		UserHelper.getCurrentUser();
		String tenantId = tenantService.getTenantByToken(UserHelper.getCurrentIamToken());
		// Only apps with abandon 0 in the current tenant.
		List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("abandon").is(0).and("tenantId").is(tenantId)), Application.class);
		List<String> applicationCodeList = new ArrayList<>();
		for (Application applicationPO : applicationPOS) {
			applicationCodeList.add(applicationPO.getCode());
		}
		return applicationCodeList;
	}
	private boolean isMemberInProject(UserPO userPO, String projectId) {
		return true;
	}
	@Override
	public boolean isMemberInApp(String appCode) {
		ApplicationPO applicationPO = applicationMapper.selectOne(new QueryWrapper<ApplicationPO>().eq("abandon", 0).eq("code", appCode));
		UserPO userPO = UserHelper.getCurrentUser();
		return isMemberInProject(userPO, applicationPO.getGitProjectId());
	}
	/**
	 * Delegates the copy; the NoSuchAlgorithmException the delegate may throw becomes a
	 * BusinessException.
	 */
	@Override
	public void copyApplication(ApplicationCopyDto applicationCopyDto) {
		try {
			// The delegate does the whole copy; only the checked exception is translated here.
			applicationDataManageService.copyApplication(applicationCopyDto);
		} catch (NoSuchAlgorithmException e) {
			throw new BusinessException("Failed to generate 8-bit application code, error message:" + e.getMessage(), e);
		}
	}
	/**
	 * Removes an app's data on a single branch: refuses if the branch is locked, removes the app's
	 * documents from every registered collection on that branch, deletes the branch row, then
	 * clears the branch cache.
	 */
	@Override
	public void deleteAppByCodeAndBranch(String code, String branch) {
		// A locked branch means a merge request is still open; nothing is removed.
		if (archiveService.judgeIfBranchLocked(code, branch)) {
			throw new BusinessException("The current branch is locked. Please confirm that the 'merge' request submitted by the application has been closed correctly!");
		}
		// The same collection registry deleteByCode uses, limited here to one branch.
		List<CollectionPKPO> collectionPKPOS = collectionPKMapper.selectList(new QueryWrapper<CollectionPKPO>().eq("abandon", 0));
		if (!CollectionUtils.isEmpty(collectionPKPOS)) {
			collectionPKPOS.forEach(collectionPKPO -> {
				Query query  = new Query(Criteria.where(collectionPKPO.getApplicationKey()).is(code));
				// removeByBranch targets only the given branch, unlike removeByCollection's branch
				// list.
				mongoMultiRepositoryDecorator.removeByBranch(branch , collectionPKPO.getCollection(), query);
			});
		}
		// Only the row matching both app and branch name goes.
		appBranchMapper.delete(new QueryWrapper<AppBranchPO>().eq("application", code).eq("name", branch));
		appBranchCaffeineCache.invalidateAll();
	}
	/**
	 * Example apps are MySQL rows with tenant_id SYSTEM, optionally of one type. Their
	 * ApplicationExample documents are returned with name, description and lang copied from the
	 * matching Mongo app.
	 */
	@Override
	public List<ApplicationExample> getExampleApplications(Integer appType) {
		QueryWrapper<ApplicationPO> queryWrapper = new QueryWrapper<>();
		// SYSTEM is the tenant that owns example apps.
		queryWrapper.eq("tenant_id", "SYSTEM");
		if (null != appType) {
			queryWrapper.eq("app_type", appType);
		}
		List<ApplicationPO> exampleApp = applicationMapper.selectList(queryWrapper);
		// With no example rows the set is empty and the $in queries below match nothing.
		Set<String> exampleAppCode = CollectionUtils.isEmpty(exampleApp) ? Collections.EMPTY_SET : exampleApp.stream().map(ApplicationPO::getCode).collect(Collectors.toSet());
		// Mongo app documents for the example codes.
		List<Application> applications = mongoPrimaryRepositoryDecorator.find(QueryUtils.findInCode(exampleAppCode), Application.class);

		// Example metadata documents, fetched before the empty check.
		List<ApplicationExample> applicationExamples = mongoPrimaryRepositoryDecorator.find(QueryUtils.findInApplication(exampleAppCode), ApplicationExample.class);
		if (CollectionUtils.isEmpty(applications)) {
			return Collections.EMPTY_LIST;
		}
		// Collectors.toMap throws IllegalStateException if two documents share a code.
		Map<String, Application> applicationMaps = applications.stream().collect(Collectors.toMap(Application::getCode, Application -> Application));
		// Each example takes its display name, description and lang from its app.
		applicationExamples.forEach(item->{
			Application application = applicationMaps.get(item.getApplication());
			item.setName(application.getName());
			item.setDescription(application.getDescription());
			item.setLang(application.getLang());
		});
		return applicationExamples;
	}
	/**
	 * Installs an example app as a copy. An install record with status 0 and a random uuid is
	 * saved first, so handleAppCopyMapping can find it after the copy. Returns the uuid and the
	 * result string from the private overload.
	 */
	@Override
	public JSONObject installExampleApp(String code, String sourceCode, String token, String name, String description, Object lang, Boolean isFromNewbieTask) {
		// The uuid is both the record code and the id the caller uses to follow the install.
		String uuid = UUID.randomUUID().toString();
		ApplicationInstallRecord applicationInstallRecord = new ApplicationInstallRecord();
		applicationInstallRecord.setApplication(code);
		applicationInstallRecord.setSourceApplication(sourceCode);
		applicationInstallRecord.setCode(uuid);
		applicationInstallRecord.setStatus(0);
		// Saved before copying, because handleAppCopyMapping looks the record up by this code.
		mongoPrimaryRepositoryDecorator.save(applicationInstallRecord,"applicationInstallRecord");
		// Returns "SUCCESS" when the copy finishes; failures propagate as exceptions.
		String deployUuid = installExampleApp(code, sourceCode, token, uuid, name, description, lang, isFromNewbieTask);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("uuid",uuid);
		jsonObject.put("deployUuid",deployUuid);
		return jsonObject;
	}

    /**
     * Turns the loaded source app into the new app in memory, copies it, then records the code
     * mapping and, when requested, the newbie task status.
     */
    private String installExampleApp(String code, String sourceCode, String token,String uuid,String name,String description, Object lang,Boolean isFromNewbieTask) {
        // The source document itself becomes the new app's template: its code, name, description,
        // lang and tenant are replaced.
        Application application = getApplication(sourceCode);
        // The new code replaces the source code before copying.
        application.setCode(code);
        if (StringUtils.isNotBlank(name)) {
            application.setName(name);
        }
        if (StringUtils.isNotBlank(description)) {
            application.setDescription(description);
        }
        // lang can be any object, such as a LinkedHashMap from JSON; Gson serializes it and reads
        // it back as Map<String, MultiLanguageDTO>.
        if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(lang)) {
            // A TypeToken keeps the generic map type for Gson.
            Gson gson = new Gson();
            String json = gson.toJson(lang);
            Type mapType = new TypeToken<Map<String, MultiLanguageDTO>>() {
            }.getType();
            application.setLang(gson.fromJson(json, mapType));
        }
        // targetApplication holds the source code, while application holds the renamed copy to
        // create.
        ApplicationCopyDto applicationCopyDto = new ApplicationCopyDto();
        applicationCopyDto.setTargetApplication(sourceCode);
        applicationCopyDto.setApplication(application);
        // Must run before copyApplication so the code mappings made during the copy are collected
        // on this thread.
        ApplicationCopyLocal.init();
        // Tenant from the token passed in, set on the app before copying.
        JSONObject tenantInfo = tenantService.getTenantInfoByToken(token);
        String tenantId = tenantInfo.getString("tenantId");
        application.setTenantId(tenantId);
        // Performs the copy through the data-manage service.
        copyApplication(applicationCopyDto);
        // Reads the mappings collected during the copy and stores them on the install record.
        handleAppCopyMapping(uuid,tenantId);
        //若從新手任務上點選試用或新手任務，記錄狀態
        if(null != isFromNewbieTask && isFromNewbieTask){
            // Marks the newbie task for the source app as status 1, tied to the new code and the
            // app type's code.
            newbieTaskService.updateTaskStatusByApplication(sourceCode, 1,
                    code, AppTypeEnum.getCodeByType(application.getAppType()));
        }
        // Fixed result string returned as deployUuid.
        return "SUCCESS";
    }
    /**
     * Groups the copy mappings collected on this thread into {collection: {sourceCode: newCode}},
     * adds a "system" entry with user and tenant, and saves the result on the install record.
     * Example: mappings a1→b1 and a2→b2 in "activity" give {"activity":{"a1":"b1","a2":"b2"}}.
     */
    private void handleAppCopyMapping(String uuid,String tenantId) {
        // Returns quietly when the record or the mappings are missing.
        ApplicationInstallRecord applicationInstallRecord = mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(uuid), ApplicationInstallRecord.class,"applicationInstallRecord");
        if(applicationInstallRecord==null){
            return;
        }
        // Mappings collected since ApplicationCopyLocal.init().
        List<ApplicationCopyCodeMapping> applicationCopyCodeMappings = ApplicationCopyLocal.get();
        if(CollectionUtils.isEmpty(applicationCopyCodeMappings)){
            return;
        }
        // Later mappings with the same source code in a collection overwrite earlier ones.
        Map<String,Map<String,String>> map = new HashMap<>();
        for(ApplicationCopyCodeMapping applicationCopyCodeMapping:applicationCopyCodeMappings){
            String collectionName = applicationCopyCodeMapping.getCollectionName();
            if(map.containsKey(collectionName)){
                Map<String, String> mappingMap = map.get(collectionName);
                mappingMap.put(applicationCopyCodeMapping.getSourceCode(),applicationCopyCodeMapping.getCode());
            }else {
                Map<String, String> mappingMap = new HashMap<>();
                mappingMap.put(applicationCopyCodeMapping.getSourceCode(),applicationCopyCodeMapping.getCode());
                map.put(collectionName,mappingMap);
            }
        }
        // The system entry lets consumers know who installed the app and for which tenant.
        Map<String, String> systemMap = new HashMap<>();
        systemMap.put("userId",String.valueOf(UserHelper.getCurrentUser().getName()));
        systemMap.put("tenantId",tenantId);
        map.put("system",systemMap);
        // Saving with the same document overwrites the earlier status-0 record.
        applicationInstallRecord.setCodeMapping(map);
        mongoPrimaryRepositoryDecorator.save(applicationInstallRecord,"applicationInstallRecord");
    }
    /**
     * Home page for a standard app: the overview counts, the monitor-rule flows, and the
     * DATA_ENTRY and STATEMENT activity lists.
     */
    @Override
    public ApplicationHomePageData<ApplicationOverView> appHomePage(String appCode) {
        ApplicationHomePageData<ApplicationOverView> applicationHomePageData = new ApplicationHomePageData<>(appOverview(appCode));
        applicationHomePageData.setApplicationDTDFlow(appDTDFlow(appCode));
        List<ActivityDto> dataEntryList = activityConfigsService.getActivityListByPatternAndApplication("DATA_ENTRY", appCode, false);
        applicationHomePageData.setDataEntryList(dataEntryList);
        List<ActivityDto> reportList = activityConfigsService.getActivityListByPatternAndApplication("STATEMENT", appCode, false);
        applicationHomePageData.setReportList(reportList);
        return applicationHomePageData;
    }
    /**
     * Counts the app's resources for its overview: data-entry pages and activities, statement and
     * report activities, data descriptions, projects, tasks, actions, monitor rules, templates,
     * paradigms, mechanisms and params.
     */
    @Override
    public ApplicationOverView appOverview(String appCode) {
        // Shared application = code filter, reused for several counts below.
        Query query = QueryUtils.findByApplication(appCode);
        // Low-code pages are page designs whose sourceType is not MODEL_DRIVEN.
        Query queryLcdp = new Query(Criteria.where("application").is(appCode).and("sourceType").ne("MODEL_DRIVEN"));
        Long lcdpCount = this.mongoMultiRepositoryDecorator.count(queryLcdp, PageDesign.class);

        // Counts DATA_ENTRY activities in the app's namespace that also have an activity relation
        // document.
        List<Neo4jActivity> uibotList = mongoMultiRepositoryDecorator.find(QueryUtils.findByNameSpace(appCode).addCriteria(Criteria.where("pattern").is("DATA_ENTRY")), Neo4jActivity.class);
        List<String> uibotCodes = uibotList.stream().map(uibot -> uibot.getCode()).collect(Collectors.toList());
        // The count is over relation documents of type activity whose code is in the list.
        Long uibotCount = this.mongoMultiRepositoryDecorator.count(Query.query(Criteria.where("type").is("activity").and("code").in(uibotCodes)), ApplicationRelation.class);

        // Statement-category activities with pattern STATEMENT or MOBI-STATEMENT are counted as
        // tbb.
        List<Neo4jActivity> tbbList = mongoMultiRepositoryDecorator.find(QueryUtils.findByNameSpace(appCode).addCriteria(Criteria.where("pattern").in(Arrays.asList("STATEMENT", "MOBI-STATEMENT")).and("category").is("STATEMENT")), Neo4jActivity.class);
        List<String> tbbCodes = tbbList.stream().map(tbb -> tbb.getCode()).collect(Collectors.toList());
        Long tbbCount = this.mongoMultiRepositoryDecorator.count(Query.query(Criteria.where("type").is("activity").and("code").in(tbbCodes)), ApplicationRelation.class);

        // STATEMENT-pattern activities with another category are counted as reports.
        List<Neo4jActivity> reportList = mongoMultiRepositoryDecorator.find(QueryUtils.findByNameSpace(appCode).addCriteria(Criteria.where("pattern").is("STATEMENT").and("category").ne("STATEMENT")), Neo4jActivity.class);
        List<String> reportCodes = reportList.stream().map(report -> report.getCode()).collect(Collectors.toList());
        Long reportCount = this.mongoMultiRepositoryDecorator.count(Query.query(Criteria.where("type").is("activity").and("code").in(reportCodes)), ApplicationRelation.class);

        // Data descriptions are counted per data group and summed; groups with 3 and 5
        // descriptions give 8.
        Long dataCount = 0L;
        List<DataGroup> dataGroupList = this.mongoMultiRepositoryDecorator.find(query, DataGroup.class);
        if (!CollectionUtils.isEmpty(dataGroupList)) {
            for (DataGroup dataGroup : dataGroupList) {
                String code = dataGroup.getCode();
                Long dataGroupCount = this.mongoMultiRepositoryDecorator.count(QueryUtils.findByApplication(appCode).addCriteria(Criteria.where("groupCode").is(code)), DataDescription.class);
                dataCount += dataGroupCount;
            }
        }
        // Project, task, action, monitor-rule, template and paradigm counts are plain per-app
        // counts.
        Long projectCount = this.mongoMultiRepositoryDecorator.count(query, Project.class);
        Long taskCount = this.mongoMultiRepositoryDecorator.count(query, Task.class);
        // Actions labelled EspAction are left out of the count.
        Long actionCount = this.mongoMultiRepositoryDecorator.count(QueryUtils.findByApplication(appCode).addCriteria(Criteria.where("label").ne("EspAction")), ActionMetaData.class);
        Long monitorRulesCount = this.mongoMultiRepositoryDecorator.count(query, com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule.class);
        // Templates link to the app through applicationCode, not application.
        Long templateCount = this.mongoMultiRepositoryDecorator.count(new Query(Criteria.where("applicationCode").is(appCode)), AdTemplate.class);
        Long paradigmCount = this.mongoMultiRepositoryDecorator.count(query, Paradigm.class);
        // Mechanisms are counted per mechanism group and summed, as with data descriptions.
        Long mgCount = 0L;
        List<MechanismGroup> mgList = this.mongoMultiRepositoryDecorator.find(query, MechanismGroup.class);
        if (!CollectionUtils.isEmpty(mgList)) {
            for (MechanismGroup mechanismGroup : mgList) {
                String code = mechanismGroup.getCode();
                Long mCount = this.mongoMultiRepositoryDecorator.count(QueryUtils.findByApplication(appCode).addCriteria(Criteria.where("mechanismGroupCode").is(code)), Mechanism.class);
                mgCount += mCount;
            }
        }
        // Params link to the app through appCode.
        Long paramCount = this.mongoMultiRepositoryDecorator.count(QueryUtils.findByAppCode(appCode), ApplicationParam.class);

        ApplicationOverView applicationOverView = new ApplicationOverView();
        // Data entry combines low-code pages and DATA_ENTRY activities.
        applicationOverView.setDataEnterCount(lcdpCount + uibotCount)
                .setTbbCount(tbbCount).setReportCount(reportCount)
                .setDataCount(dataCount).setProjectCount(projectCount)
                .setTaskCount(taskCount).setActionCount(actionCount)
                .setMonitorRulesCount(monitorRulesCount).setTemplateCount(templateCount)
                .setParadigmCount(paradigmCount).setMgCount(mgCount)
                .setParamCount(paramCount);
        return applicationOverView;
    }
    /**
     * Builds one flow chain per monitor rule with handleDTDFlow, and lists the projects that can
     * be started by hand.
     */
    @Override
    public ApplicationDTDFlow appDTDFlow(String appCode) {
        ApplicationDTDFlow applicationDTDFlow = new ApplicationDTDFlow();
        List<List<MonitorRuleDTDFlow>> list = new ArrayList<>();
        Query query = QueryUtils.findByApplication(appCode);
        // Each rule gets its own list, so chains never mix.
        List<MonitorRule> monitorRules = mongoMultiRepositoryDecorator.find(query, MonitorRule.class);
        if (!CollectionUtils.isEmpty(monitorRules)) {
            for (MonitorRule monitorRule : monitorRules) {
                List<MonitorRuleDTDFlow> monitorRuleDTDFlows = new ArrayList<>();
                handleDTDFlow(monitorRule, "monitorRule", monitorRuleDTDFlows);
                list.add(monitorRuleDTDFlows);
            }
        }
        // A null manualAble counts as false.
        List<Project> projects = mongoMultiRepositoryDecorator.find(query, Project.class);
        List<Project> manualAbleProject = new ArrayList<>();
        // Only projects with manualAble true are kept.
        projects.forEach(project -> {
            if (project.getManualAble() != null && project.getManualAble()) {
                manualAbleProject.add(project);
            }
        });
        applicationDTDFlow.setMonitorRuleDTDFlows(list);
        applicationDTDFlow.setProjects(manualAbleProject);
        return applicationDTDFlow;
    }
    /**
     * Recursively appends one node per object and follows its link: a monitor rule leads to a
     * project, template or action; an action to a project or template; a template to a project; a
     * project ends the chain. A node is appended before its successor, so the list runs in flow
     * order, and a link whose target is missing ends the chain there.
     */
    private void handleDTDFlow(Object object, String type, List<MonitorRuleDTDFlow> monitorRuleDTDFlows) {
        MonitorRuleDTDFlow monitorRuleDTDFlow = new MonitorRuleDTDFlow();
        // Chains are at most four nodes long: monitor rule, action, template, project.
        switch (type) {
            case "monitorRule":
                MonitorRule monitorRule = (MonitorRule) object;
                String actionType = monitorRule.getActionType();
                monitorRuleDTDFlow.setCode(monitorRule.getCode()).setName(monitorRule.getName()).setType("monitorRule");
                // An empty actionType or "action" follows triggerAction. "task" and
                // "serviceComposer" use actionCommonId. With any other actionType the rule adds no
                // node.
                if (!StringUtils.isEmpty(actionType) && !"action".equals(actionType)) {
                    // Example: rule R1 with actionType task and actionCommonId P1 gives [R1 (next
                    // project P1), P1].
                    if ("task".equals(actionType)) {
                        String projectCode = monitorRule.getActionCommonId();
                        Project project = this.mongoMultiRepositoryDecorator.findOne(QueryUtils.findByApplicationAndCode(monitorRule.getApplication(), projectCode), Project.class);
                        if (project != null) {
                            monitorRuleDTDFlow.setNextType("project").setNextCode(project.getCode());
                            monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                            handleDTDFlow(project, "project", monitorRuleDTDFlows);
                        } else {
                            monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                        }
                    } else if ("serviceComposer".equals(actionType)) {
                        // For serviceComposer, actionCommonId is the template id, looked up within
                        // the rule's application code.
                        String templateId = monitorRule.getActionCommonId();
                        AdTemplate adTemplate = this.mongoMultiRepositoryDecorator.findOne(QueryUtils.findByApplicationCodeAndId(monitorRule.getApplication(), templateId), AdTemplate.class);
                        if (adTemplate != null) {
                            monitorRuleDTDFlow.setNextType("template").setNextCode(adTemplate.getId());
                            monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                            handleDTDFlow(adTemplate, "template", monitorRuleDTDFlows);
                        } else {
                            monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                        }
                    }
                } else {
                    // The trigger action is looked up by actionId within the rule's application.
                    String actionId = monitorRule.getTriggerAction();
                    ActionMetaData actionMetaData = this.mongoMultiRepositoryDecorator.findOne(QueryUtils.findByApplication(monitorRule.getApplication()).addCriteria(Criteria.where("actionId").is(actionId)), ActionMetaData.class);
                    if (actionMetaData != null) {
                        monitorRuleDTDFlow.setNextType("action").setNextCode(actionMetaData.getActionId());
                        monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                        handleDTDFlow(actionMetaData, "action", monitorRuleDTDFlows);
                    } else {
                        monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                    }
                }
                break;
            case "action":
                ActionMetaData actionMetaData = (ActionMetaData) object;
                String label = actionMetaData.getLabel();
                monitorRuleDTDFlow.setCode(actionMetaData.getActionId()).setName(actionMetaData.getActionName()).setType("action");
                // StartDataEventAction links to its project code and StartServiceComposerAction to
                // its template. Other labels end the chain at the action.
                if ("StartDataEventAction".equals(label)) {
                    String projectCode = actionMetaData.getProjectCode();
                    Project project = this.mongoMultiRepositoryDecorator.findOne(QueryUtils.findByApplicationAndCode(actionMetaData.getApplication(), projectCode), Project.class);
                    if (project != null) {
                        monitorRuleDTDFlow.setNextType("project").setNextCode(project.getCode());
                        monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                        handleDTDFlow(project, "project", monitorRuleDTDFlows);
                    } else {
                        monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                    }
                } else if ("StartServiceComposerAction".equals(label)) {
                    // The template id comes from the action's serviceComposerId.
                    String templateId = actionMetaData.getServiceComposerId();
                    AdTemplate adTemplate = this.mongoMultiRepositoryDecorator.findOne(QueryUtils.findByApplicationCodeAndId(actionMetaData.getApplication(), templateId), AdTemplate.class);
                    if (adTemplate != null) {
                        monitorRuleDTDFlow.setNextType("template").setNextCode(adTemplate.getId());
                        monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                        handleDTDFlow(adTemplate, "template", monitorRuleDTDFlows);
                    } else {
                        monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                    }
                } else {
                    monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                }
                break;
            // A project node has no successor.
            case "project":
                Project project = (Project) object;
                monitorRuleDTDFlow.setCode(project.getCode()).setName(project.getName()).setType("project");
                monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                break;
            case "template":
                AdTemplate adTemplate = (AdTemplate) object;
                monitorRuleDTDFlow.setCode(adTemplate.getId()).setName(adTemplate.getName()).setType("template");
                // The template's project code is found by a regex over its JSON; an empty result
                // ends the chain.
                String projectCode = getProjectByTemplate(adTemplate);
                if (StringUtils.isEmpty(projectCode)) {
                    monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                } else {
                    // The project is looked up within the template's application code.
                    Project temp2Project = this.mongoMultiRepositoryDecorator.findOne(QueryUtils.findByApplicationAndCode(adTemplate.getApplicationCode(), projectCode), Project.class);
                    if (temp2Project != null) {
                        monitorRuleDTDFlow.setNextType("project").setNextCode(projectCode);
                        monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                        handleDTDFlow(temp2Project, "project", monitorRuleDTDFlows);
                    } else {
                        monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                    }
                }
                break;
        }
    }
    /**
     * Finds the first projectCode value in the template's JSON text, in either projectCode: 'X' or
     * 'projectCode': 'X' form. Text with projectCode: 'P001' gives P001; no match gives "".
     */
    private String getProjectByTemplate(AdTemplate adTemplate) {
        // The lookbehind requires exactly one whitespace character after the colon and a
        // single-quoted value.
        String regex1 = "(?<=projectCode:\\s')[^']+(?=')";
        String regex2 = "(?<='projectCode':\\s')[^']+(?=')";
        // The whole template is serialized, so the code can sit at any depth.
        String adTemplateStr = JSONObject.toJSONString(adTemplate);
        Pattern pattern1 = Pattern.compile(regex1);
        Matcher matcher1 = pattern1.matcher(adTemplateStr);
        if (matcher1.find()) {
            return matcher1.group();
        }
        Pattern pattern2 = Pattern.compile(regex2);
        Matcher matcher2 = pattern2.matcher(adTemplateStr);
        if (matcher2.find()) {
            return matcher2.group();
        }
        // Empty string means no project link was found.
        return "";
    }
    /**
     * Zips the collected design directory and uploads it, builds and uploads the compiled zip, and
     * inserts a CompiledData record with both file ids and version info. Returns the new record
     * code. All local files are deleted whatever the outcome.
     */
    public String saveCompileData(CompileDto compileDto,CompileParam compileParam) {
        String description = compileParam.getDescription();
        String version = compileParam.getVersion();
        List<String> versionNum = compileParam.getVersionNum();
        String versionLetter = compileParam.getVersionLetter();
        String application = compileDto.getApplication();
        String gitClonePath = compileDto.getGitClonePath();
        // The record code is a fresh UUID without dashes.
        String code = IdUtil.fastSimpleUUID();
        // The code is stored in CompileCodeCache before compiling, so it is set while
        // getCompiledDataDirector runs.
        CompileCodeCache.set(code);
        File designDataFileZip = null;
        File compiledDataFileZip = null;
        try {
            //git原始檔壓縮檔名
            designDataFileZip = ZipUtil.zip(gitClonePath + File.separator + application, IdUtil.fastSimpleUUID() + ".zip", false);
            // The design zip holds the raw collected data under <clone>/<app>.
            String designDataFilId = dmcService.uploadFile2Dmc(designDataFileZip);
            //設置編譯資料的版本
            compileDto.setVersion(version);
            //編譯 解壓檔名
            compiledDataFileZip = getCompiledDataDirector(compileDto);
            // The compiled zip's upload id becomes compiledDataFileId.
            String compiledDataFileId = dmcService.uploadFile2Dmc(compiledDataFileZip);
            CompiledData compiledData = new CompiledData();
            compiledData.setCompiledDataFileId(compiledDataFileId);
            compiledData.setDesignDataFileId(designDataFilId);
            compiledData.setVersion(version);
            compiledData.setVersionNum(versionNum);
            compiledData.setVersionLetter(versionLetter);
            compiledData.setApplication(application);
            compiledData.setCode(code);
            compiledData.setTime(new Date());
            compiledData.setDescription(description);
            // Every newly compiled package allows custom publish.
            compiledData.setAllowCustomPublish(true);
            compiledData.setAppType(compileDto.getAppType());
            // The branch comes from the thread's branch key, not from the request's branch field.
            compiledData.setBranch(CurThreadInfoUtils.getBranchKey());
            compiledData.setPublishMode("new");
            UserHelper.fillCreateInfo(compiledData);
            UserHelper.fillEditInfo(compiledData);
            // The record is inserted only after both uploads succeed.
            compiledDataMongoDao.insert(compiledData);
        } finally {
            // Both zips and the clone directory are removed even after a failure; compile's own
            // finally then finds the directory already gone.
            if (compiledDataFileZip != null) {
                FileUtil.del(compiledDataFileZip);
            }
            if (designDataFileZip != null) {
                FileUtil.del(designDataFileZip);
            }
            FileUtil.del(gitClonePath);
        }
        // The record code, which compile returns to its caller.
        return code;
    }

    /**
     * Produces the compiled zip for an app. App types with a configured bean run its compile
     * actions. Otherwise the legacy path compiles designer data and converts the collected mongo
     * and neo4j directories into JSON-line and Cypher files. The compiled directory is then
     * zipped.
     */
    @Override
    public File getCompiledDataDirector(CompileDto compileDto) {
        //mongo & cypher file to an archive with the ZIP compression algorithm.
        String gitClonePath = compileDto.getGitClonePath();
        String application = compileDto.getApplication();
        String version = compileDto.getVersion();
        String compiledFilePath = gitClonePath + File.separator + "compiled";
        String appCode = compileDto.getApplication();
        // Loads the stored app; a missing app throws before any compile work.
        Application applicationData = applicationMongoDao.getApplication(appCode);
        if (null == applicationData) {
            throw new BusinessException("应用不存在！");
        }
        // The DTO's appType and commonApp are replaced by the stored values.
        compileDto.setAppType(applicationData.getAppType());
        compileDto.setCommonApp(applicationData.getCommonApp());
        //根据聚合开发平台应用类型获取不同的处理操作
        AbstractApplicationService abstractApplicationService = applicationConfigService.getAppCreateExtraActionBean(applicationData.getAppType());
        // A configured bean handles the whole compile for its app type.
        if (null != abstractApplicationService) {
            log.info(applicationData.getCode()+ "应用数据编译走配置化逻辑");
            //走配置化数据编译逻辑
            abstractApplicationService.appDataCompileExtraActions(compileDto);
        } else {
            log.info(applicationData.getCode()+ "应用数据编译走历史逻辑");
            //先走旧设计器逻辑，再走新设计器逻辑
            designerDataService.compileDesignerData(compileDto);
            //Compressed mongo file
            CompileResult mongoCompileResult = mongoCompileResult2File(version, application, compiledFilePath);
            // Mongo files are written under <clone>/compiled/<db>/<collection>/<version>.json.
            List<File> mongoDataFiles = mongoCompileResult.getFiles();
            // Cypher goes into <clone>/compiled/cypher/<version>.json.
            CompileResult neo4jCompileResult = cypherList2File(version, application, compiledFilePath);
            List<File> cypherFiles = neo4jCompileResult.getFiles();
            mongoDataFiles.addAll(cypherFiles);
        }
        //分割目录得到路径和uuid
        String sub = StrUtil.sub(gitClonePath, 0, gitClonePath.lastIndexOf(File.separator));
        // Path example: clone /data/clone/abc gives parent /data/clone, uuid abc, its parent
        // /data, and zip /data/abc.zip. The parent is split at "/" while the rest uses
        // File.separator.
        String uuid = StrUtil.sub(gitClonePath, gitClonePath.lastIndexOf(File.separator) + 1, gitClonePath.length());
        String gitClonePathPrefix = StrUtil.sub(sub, 0, sub.lastIndexOf("/"));
        String compiledDataZipPath = StrUtil.format(gitClonePathPrefix + File.separator + uuid + ".zip", version) ;
        // Zips the compiled directory's contents without the directory itself.
        return ZipUtil.zip(compiledFilePath, compiledDataZipPath, false);

    }
    /**
     * Writes an app's data into <clone>/<app>. App types with a configured bean use its collect
     * actions and return. All others use the archive service's DB-to-folder sync. The stored app
     * type is copied into the DTO.
     */
    @Override
    public void syncData2Local(CompileDto compileDto) {
        try{
            String application = compileDto.getApplication();
            String branch = compileDto.getBranch();
            String gitClonePath = compileDto.getGitClonePath();
            String token = compileDto.getToken();
            // Every collector writes under this per-app subdirectory.
            String localPath = gitClonePath + File.separator + application;
            //判断历史应用还是新建应用，要走不同的同步本地逻辑
            Application applicationData = applicationMongoDao.getApplication(application);
            // An unknown app fails here, though the catch below replaces the message with a
            // generic one.
            if (null == applicationData) {
                throw new BusinessException("应用不存在！");
            }
            Integer appType = applicationData.getAppType();
            compileDto.setAppType(appType);
            // A null app type skips the configured-bean lookup and takes the legacy path.
            if (null != applicationData.getAppType()) {
                // Same bean lookup as in getCompiledDataDirector, so collection and compilation
                // use the same strategy.
                AbstractApplicationService abstractApplicationService = applicationConfigService.getAppCreateExtraActionBean(appType);
                if (null != abstractApplicationService) {
                    log.info(applicationData.getCode()+ "应用数据收集走配置化逻辑");
                    //走配置化数据收集逻辑
                    abstractApplicationService.appDataCollectExtraActions(application, localPath, branch, appType);
                    return;
                }
            }

            // Legacy collection uses the request token.
            log.info(applicationData.getCode()+ "应用数据收集走历史逻辑");
            archiveService.compileSyncDBToFolder(application, localPath, branch,token);
        }catch (Exception e){
            log.error("应用数据写入本地文件失败",e);
            // Every failure, including an unknown app, surfaces as this one message.
            throw new BusinessException("应用数据写入本地文件失败！");
        }
    }
    @Override
    public void syncData2LocalV1(String application, String branch, String gitClonePath, Object pkValue, String collectionName, String serviceCode) {

    }
    /**
     * Compress the mongo data into a file.
     *
     * @param version
     * @param application
     * @param compiledFilePath
     * @return
     */
    private CompileResult mongoCompileResult2File(String version, String application, String compiledFilePath) {
        CompileResult compileResult = new CompileResult();
        Application app = applicationMongoDao.getApplication(application);
        // Table definitions, keyed by collection name, give the field that holds the app code for
        // individual apps.
        List<SysTableDefinition> allTableDefinitions = sysTableDefinitionService.getAllTableDefinitions();
        Map<String, SysTableDefinition> collectionMap = new HashMap<>();
        allTableDefinitions.forEach(s -> collectionMap.put(s.getCollection(), s));
        List<FileNum> fileNumList = new ArrayList<>();
        List<File> files = new ArrayList<>();
        // Creates the mongo directory if it does not exist, so listFiles below only returns null
        // for a non-directory.
        File applicationFile = SafeFileUtils.createFile(compiledFilePath + File.separator + "mongo");
        //first-level directory, the names inside are db.
        File[] mongoDbsFile = applicationFile.listFiles();
        // Nothing to convert: an empty file list is returned.
        if (null == mongoDbsFile) {
            return new CompileResult().setFiles(files);
        }
        // First level: one directory per database, each counted as a FileNum with that name.
        for (File mongoDbFile : mongoDbsFile) {
            String directorName = mongoDbFile.getName();
            FileNum fileNum = new FileNum();
            fileNum.setLabel(directorName);
            //second-level directory, the names inside are collections.
            File[] mongoCollectionsFile = mongoDbFile.listFiles();
            // Second level: one directory per collection.
            for (File mongoCollectionFile : mongoCollectionsFile) {
                String fileName = mongoCollectionFile.getName();
                // The output is outside the mongo subtree, e.g.
                // compiled/designer/activity/1.0.json, so deleting the mongo directory keeps it.
                String filePath = compiledFilePath + File.separator + directorName + File.separator + fileName + File.separator + version + ".json";
                String str;
                JSONObject jsonObject;
                List<JSONObject> dataList = new ArrayList<>();
                //third-level directory, the names inside are documents.
                File[] mongoDocumentsFile = mongoCollectionFile.listFiles();
                // A non-directory entry at the collection level is logged and skipped.
                if (mongoDocumentsFile == null) {
                    log.info("mongo file :{}" , mongoDbFile.getAbsolutePath() + "/" + mongoDbFile.getName());
                    log.info("mongo collection file :{}" , mongoCollectionFile.getAbsolutePath() + "/" + mongoCollectionFile.getName());
                } else {
                    // Documents are sorted by file name, ignoring case, so the output order is the
                    // same on every run.
                    Arrays.sort(mongoDocumentsFile, (file11, file2) -> file11.getName().compareToIgnoreCase(file2.getName()));
                    FileNum childFileNum = new FileNum();
                    childFileNum.setLabel(fileName).setNum(mongoDocumentsFile.length);
                    fileNum.addChild(childFileNum);
                    for (File mongoDocumentFile : mongoDocumentsFile) {
                        try {
                            str = FileUtil.readString(mongoDocumentFile, "utf-8");
                        } catch (Exception e) {
                            log.error("读取文件数据失败:" + e.getMessage(), e);
                            throw new BusinessException("读取文件数据失败:" + mongoDocumentFile.getPath());
                        }
                        try {
                            jsonObject = JSON.parseObject(str);
                        } catch (Exception e) {
                            log.error("不符合json格式:" + e.getMessage(), e);
                            throw new BusinessException("不符合json格式:" + str + ",路径:" + mongoDocumentFile.getPath());
                        }

                        //Delete the _id primary key in mongo, because this ID is the mongo primary key and should not be exported.
                        jsonObject.remove("_id");
                        // _id and objectId are removed so the published documents get fresh ids.
                        jsonObject.remove("objectId");
                        //Add a namespace to mongo.
                        jsonObject.put("athena_namespace", application);
                        // Each document is tagged with the namespace (set just above), the compile
                        // version, the literal {athena_version} placeholder and the app's
                        // commonApp flag.
                        jsonObject.put("compileVersion",version);
                        jsonObject.put("version", "{athena_version}");
                        jsonObject.put("commonApp", app.getCommonApp());
                        //多租户下-应用兼容
                        if (app.isIndividual()) {
                            //当前collection是否在定义表中，获取该表的私有属性
                            if(collectionMap.containsKey(fileName)){
                                // Individual apps write the source app code into the collection's
                                // configured field, or into "application" for collections without
                                // a definition.
                                jsonObject.put(collectionMap.get(fileName).getApplicationKey(),app.getSourceApplicationCode());
                            } else {
                                //表没在定义表里，取默认的application 字段
                                jsonObject.put("application",app.getSourceApplicationCode());
                            }
                        }else{
                        //非多租户版本下，领域应用代码可能不一样，需要置换为当前应用
                            if(jsonObject.containsKey("application")){
                                // Standard apps replace an existing "application" value with the
                                // current code; documents without the field stay as they are.
                                jsonObject.put("application",app.getCode());
                            }
                        }
                        // Documents keep their sorted order in the output.
                        dataList.add(jsonObject);
                    }
                    File file = SafeFileUtils.createFile(filePath);
                    // writeLines puts one JSON document on each line.
                    FileUtil.writeLines(dataList, file, "utf-8");
                    files.add(file);
                }
            }
            fileNumList.add(fileNum);
        }
        compileResult.setFiles(files).setFileNumList(fileNumList);
        // The mongo source directory is deleted once all files are written.
        FileUtil.del(applicationFile);
        return compileResult;
    }
    /**
     * Next version from the latest compileVersion record: majorVersion + 1, padded to four digits
     * and appended to minorVersion. Stored major 7 and minor 1.0.0 give 1.0.0.0008; with no record
     * the default major 1 gives 1.0.0.0002.
     */
    private String calculateVersion(String application) {
        JSONObject compileVersion = queryCompileVersion(application);
        // The stored majorVersion must be present, since it is unboxed for the increment.
        Integer versionMajorNum = compileVersion.getInteger("majorVersion") + 1;
        String versionMinorNum = compileVersion.getString("minorVersion");
        //Version number minorVersion.0001
        DecimalFormat decimalFormat = new DecimalFormat("0000");
        // DecimalFormat "0000" pads 8 to 0008; values above 9999 print in full.
        String version = versionMinorNum + "." + decimalFormat.format(versionMajorNum);
        return version;
    }
    /**
     * The compileVersion record with the highest majorVersion for the app, or a default with major
     * 1 and minor 1.0.0.
     */
    private JSONObject queryCompileVersion(String application) {
        Query query = new Query();
        Criteria criteria = Criteria.where("application").is(application);
        query.addCriteria(criteria);
        query.limit(1);
        // Sorting by majorVersion descending with limit 1 picks the latest.
        query.with(Sort.by(Sort.Order.desc("majorVersion")));
        query.fields().include("majorVersion").include("minorVersion").include("application");
        // Only major, minor and application are read.
        JSONObject compileVersion = mongoPrimaryRepositoryDecorator.findOne(query, JSONObject.class, "compileVersion");
        if (compileVersion != null) {
            return compileVersion;
        }
        // The default is built in memory and never saved.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("majorVersion", 1);
        jsonObject.put("minorVersion", "1.0.0");
        jsonObject.put("application", application);
        return jsonObject;

    }
    /**
     * Write the exported cypher statements to a file.
     * Make formal corrections to the problematic Cypher.
     *
     * @param version
     * @param application
     * @param compiledFilePath
     * @return
     */
    private CompileResult cypherList2File(String version, String application, String compiledFilePath) {
        // Converts compiled/neo4j/<label>/<node files> into Cypher CREATE statements. Every label
        // must have a primary key in the MySQL label table. All node statements are written before
        // the relation statements, to compiled/cypher/<version>.json. Without labels an empty
        // result is returned.
        Application app = applicationMongoDao.getApplication(application);
        CompileResult compileResult = new CompileResult();
        List<FileNum> fileNumList = new ArrayList<>();
        // A single neo4j FileNum holds one child per label with its node count.
        FileNum fileNum = new FileNum();
        fileNum.setLabel("neo4j");
        Map<JSONObject, JSONArray> relationTableMap = new HashMap<>();//记录需要构建关联关系的节点及其relationTable
        //Read the node and relationship base table in mysql. Key is a label. Value is pk. Generate unique primary key for each node.
        List<LabelPKPO> labelPKPOS = labelPKMapper.selectList(new QueryWrapper<>());
        // Label name to primary-key field, read from the MySQL label table.
        JSONObject neo4jNodeKeyJson = new JSONObject();
        for (LabelPKPO labelPKPO : labelPKPOS) {
            neo4jNodeKeyJson.put(labelPKPO.getLabel(), labelPKPO.getPrimaryKey());
        }
        //Read compiled file exported at the compileFilePath location and write the information into a file.
        File applicationFile = SafeFileUtils.createFile(compiledFilePath + File.separator + "neo4j");
        //The first level directory is the name of the labels.
        File[] labelsFile = applicationFile.listFiles();
        // A missing or empty neo4j directory returns empty files and counts.
        if (labelsFile != null && labelsFile.length > 0) {
            /**
             * First write out all information of the node in the form of cypher.
             */
            List<String> nodeCypherList = new ArrayList<>();
            // Every node statement is collected before any relation statement is generated.
            List<FileNum> childFileNumList = new ArrayList<>();
            for (File labelFile : labelsFile) {
                String labelName = labelFile.getName();
                // A label without a configured key stops the compile with a message naming it.
                String labelPK = neo4jNodeKeyJson.getString(labelName);
                if (org.springframework.util.StringUtils.isEmpty(labelPK))
                    throw new BusinessException("Please add corresponding pk of " + labelName);
                //The second level directory is the names of the sublabels or nodes.
                File[] subLabelsOrNodesFile = labelFile.listFiles();
                FileNum childFileNum = new FileNum();
                // The node count per label is the number of entries in that label's directory.
                childFileNum.setLabel(labelName).setNum(subLabelsOrNodesFile.length);
                childFileNumList.add(childFileNum);
                for (File subLabelOrNodeFile : subLabelsOrNodesFile) {
                    // singlePublishHelper builds the statement and records nodes that have
                    // relation tables in relationTableMap for the relation step.
                    String nodeCypher = singlePublishHelper.getNodeCypher(subLabelOrNodeFile, application, version, labelPK, relationTableMap);
                    nodeCypherList.add(nodeCypher);
                }
            }
            fileNum.setChildren(childFileNumList);
            fileNumList.add(fileNum);
            //Then generate all relationship files into a file in the form of cypher.
            List<String> relationCypherList = DeployUtil.getRelationCypherList(neo4jNodeKeyJson, relationTableMap, app);
            // Nodes first, then relations, so relations are created only after the nodes they
            // join.
            List<String> cypherList = new ArrayList<>();
            //控制顺序先点再关系
            cypherList.addAll(nodeCypherList);
            // Relation statements come from the relation tables gathered while building the nodes.
            cypherList.addAll(relationCypherList);
            // One line per statement in the version-named file.
            File file = SafeFileUtils.createFile(compiledFilePath + File.separator + "cypher" + File.separator + version + ".json");
            FileUtil.writeLines(cypherList, file, "utf-8");
            compileResult.setFiles(Lists.newArrayList(file)).setFileNumList(fileNumList);
            // The neo4j source directory is removed after the file is written.
            FileUtil.del(applicationFile);
            return compileResult;
        } else {
            // Returned when there are no label directories.
            compileResult.setFiles(new ArrayList<>()).setFileNumList(new ArrayList<>());
            return compileResult;
        }
    }
    /**
     * Builds one Cypher CREATE from a node's JSON file. Labels are joined, properties other than
     * application, version, nameSpace, labels and relationTable are written inline, and namespace
     * and version fields are appended. Labels ["Activity"] with {code:"A1",n:3} in app1 give
     * create
     * (node:Activity{code:'A1',n:3,nameSpace:'app1',athena_namespace:'app1',version:'{athena_version}',compileVersion:'<version>'}).
     */
    @Override
    public String getNodeCypher(File nodeFile, String application, String version, String labelPK, Map<JSONObject, JSONArray> relationTableMap) {
        //The end node of the file. Each file represents a node.
        String str = FileUtil.readString(new File(nodeFile.getPath()), "utf-8");
        JSONObject nodeJson = JSON.parseObject(str);
        // labels must be present; each label is added as :Label.
        JSONArray labels = nodeJson.getJSONArray("labels");
        // relationTable is kept for the relation step, not written as a property.
        JSONArray relationTables = nodeJson.getJSONArray("relationTable");
        // StringBuffer is appended to from the lambdas below.
        StringBuffer nodeCypher = new StringBuffer("create (node");
        labels.forEach(label -> {
            nodeCypher.append(String.format(":%s", label));
        });
        // The property map opens after the labels.
        nodeCypher.append("{");
        // relationTable and some need to be replaced attributes need to be replaced in other places.
        Set<Map.Entry<String, Object>> nodeProperties = nodeJson.entrySet();
        // These five keys are left out; namespace and version values are appended at the end
        // instead.
        nodeProperties.stream().filter(nodeProperty -> !"application".equals(nodeProperty.getKey())
                && !"version".equals(nodeProperty.getKey()) && !"nameSpace".equals(nodeProperty.getKey())
                && !"labels".equals(nodeProperty.getKey()) && !"relationTable".equals(nodeProperty.getKey())
        ).forEach(nodeProperty -> {
            //多语言导出优化
            if(nodeProperty.getKey().equals("lang") && !labels.contains("ReportScene")){
                /*
                "lang":{"zh-TW":{"description":"寫入","name":"寫入SQL數據"},"en":{"description":"write data to SQL database","name":"Write to SQL database"},"zh-CN":{"description":"写入","name":"写入SQL数据"}}}
                 */
                JSONObject lang = (JSONObject) nodeProperty.getValue();
                // lang is flattened into back-quoted keys, e.g. `lang.zh-CN.name`:'写入SQL数据'.
                // ReportScene nodes skip this and store lang as a JSON string through the Map
                // branch.
                Set<Map.Entry<String, Object>> langProperties = lang.entrySet();
                langProperties.forEach(langProperty -> {
                    String langKey = langProperty.getKey();
                    JSONObject langValue = (JSONObject) langProperty.getValue();
                    Set<Map.Entry<String, Object>> langValueProperties = langValue.entrySet();
                    langValueProperties.forEach(langValueProperty -> {
                        String langValueKey = langValueProperty.getKey();
                        String langValueValue = (String) langValueProperty.getValue();
                        // Single quotes become double quotes so the value fits in a single-quoted
                        // Cypher string.
                        langValueValue = langValueValue.replace("'", "\"");
                        // Each language value must be a string.
                        nodeCypher.append(String.format("`lang.%s.%s`:'%s',", langKey, langValueKey, langValueValue));
                    });
                });
            } else if (labels.get(0).equals("MonitorRule") && nodeProperty.getKey().equals("product")) {
                //MonitorRule节点下的product属性不导出
            } else {
                // Keys containing a dot are back-quoted, e.g. `a.b`:, so Cypher reads them as one
                // name.
                if (nodeProperty.getKey().contains(".")) {
                    nodeCypher.append(String.format("`%s`:", nodeProperty.getKey()));
                } else {
                    nodeCypher.append(String.format("%s:", nodeProperty.getKey()));
                }
                // Strings become single-quoted values.
                if (nodeProperty.getValue() instanceof String) {
                    String propertyValue = (String) nodeProperty.getValue();
                    // querySchema keeps its quotes as backslash escapes; other strings have quotes
                    // swapped for double quotes.
                    if (nodeProperty.getKey().equals("querySchema")) {
                        propertyValue = propertyValue.replace("'", "\\'");
                    } else {
                        propertyValue = propertyValue.replace("'", "\"");
                    }
                    nodeCypher.append(String.format("'%s',", propertyValue));
                } else if (nodeProperty.getValue() instanceof Collection) {
                    // The value is treated as a List.
                    List propertyValueList = (List) nodeProperty.getValue();
                    // A list whose first element is a Map is stored as one JSON string. Any other
                    // list becomes a Cypher list, with String elements quoted and their apostrophes
                    // swapped for double quotes.
                    if (!propertyValueList.isEmpty() && propertyValueList.get(0) instanceof Map) {
                        // ["x","y"] becomes ['x','y'], while [{"k":1}] becomes '[{"k":1}]'.
                        String propertyValue = JSON.toJSONString(nodeProperty.getValue());
                        propertyValue = propertyValue.replace("'","\"");
                        nodeCypher.append(String.format("'%s',", propertyValue));
                    } else {
                        // Non-map lists are written as Cypher lists with strings quoted.
                        nodeCypher.append("[");
                        propertyValueList.forEach(propertyValue -> {
                            if(propertyValue instanceof String) {
                                nodeCypher.append(String.format("'%s'", ((String) propertyValue).replace("'", "\""))).append(",");
                            }else {
                                nodeCypher.append(propertyValue).append(",");
                            }
                        });
                        if (!propertyValueList.isEmpty()) {
                            // Removes the trailing comma; an empty list becomes [].
                            nodeCypher.deleteCharAt(nodeCypher.length() - 1);
                        }
                        nodeCypher.append("],");
                    }
                } else if (nodeProperty.getValue() instanceof Map) {
                    // Maps are stored as one JSON string with quotes swapped.
                    String propertyValue = JSON.toJSONString(nodeProperty.getValue());
                    propertyValue = propertyValue.replace("'","\"");
                    nodeCypher.append(String.format("'%s',", propertyValue));
                } else {
                    // Numbers and booleans are written as they are; a null value is written as
                    // null.
                    nodeCypher.append(nodeProperty.getValue()).append(",");
                }
            }
        });
        // Closes the map with namespace, literal version placeholder and compile version.
        nodeCypher.append(String.format("nameSpace:'%s',athena_namespace:'%s',version:'{athena_version}',compileVersion:'%s'})", application, application, version));
        //Put the dot-labeled primary key pk and namespace and labelPK value of the current node into a json,
        JSONObject nodeKey = new JSONObject();
        // nodeKey identifies the node for relation building: first label, the node's primary-key
        // value, app, compile version and version placeholder.
        nodeKey.put("label", labels.get(0));
        // The value of the label's primary-key field, e.g. an activity code.
        nodeKey.put("labelPK", nodeJson.get(labelPK));//This is the attribute value of the pk
        nodeKey.put("application", application);
        nodeKey.put("compileVersion", version);
        nodeKey.put("version", "{athena_version}");
        // Only nodes that carry a relationTable are registered for relation generation.
        if (relationTables != null) {
            //The commonVersionPlaceholder configuration is passed in for the Action node relationship table
            modifyVersionPlaceholder(nodeKey, relationTables);
            //The currently handled relationship and node information
            relationTableMap.put(nodeKey, relationTables);
        }
        //Removal of cypher carriage return
        if (labels.contains("FormulacAction")) {
            // FormulacAction statements have their line breaks removed so each takes one line in
            // the output file.
            return nodeCypher.toString().replaceAll("\n", "").replaceAll("\r", "");
        }
        return nodeCypher.toString();
    }
    /**
     * For each relation entry pointing at an action or DataField, marks entries whose target
     * action belongs to a common app. Entries missing targetId or targetLabel are logged and
     * skipped.
     */
    private void modifyVersionPlaceholder(JSONObject nodeKey, JSONArray relationTables) {
        String applicationCode = nodeKey.getString("application");
        // Each entry must be a JSON object.
        for (Object relationTable : relationTables) {
            JSONObject rt = (JSONObject) relationTable;
            String targetLabel = rt.getString("targetLabel");
            Object targetId = rt.get("targetId");
            // Entries without targetId or targetLabel are logged and skipped.
            if (targetId == null || StringUtils.isEmpty(targetLabel)) {
                log.error(String.format("modifyVersionPlaceholder targetId:%s,targetLabel:%s", targetId, targetLabel));
                continue;
            }
            // Targets that are actions are checked directly.
            if (Action.actionLabels.contains(targetLabel)) {
                actionModifyPlaceholder((String) targetId, applicationCode, rt);
            } else if ("DataField".equals(targetLabel)) {
                //Processing DataField nodes, the node ID contains an action ID
                String actionId = ((String) targetId).split("__")[0];
                // A DataField id starts with its action id before "__": act1__qty gives act1.
                actionModifyPlaceholder(actionId, applicationCode, rt);
            }
        }
    }
    /**
     * When the action belongs to another app that is espCommon or a common app, sets
     * commonVersionPlaceholder to {common_version} on the relation entry. Actions of the same app,
     * or unknown actions, leave it unchanged.
     */
    private void actionModifyPlaceholder(String actionId, String applicationCode, JSONObject relationTable) {
        //Check the actionMeta table in MongoDB for this action
        ActionMetaData actionMetaData = actionMetadataMongoDao.findByActionId(actionId);
        // An action of the app being compiled keeps no common placeholder.
        if (actionMetaData != null && !applicationCode.equals(actionMetaData.getApplication())) {
            //The action belongs to another application
            if ("espCommon".equals(actionMetaData.getApplication())) {
                // espCommon actions always get the placeholder.
                relationTable.put("commonVersionPlaceholder", "{common_version}");
            } else {
                // Other apps get it only when commonApp is true.
                Application application = applicationMongoDao.getApplication(actionMetaData.getApplication());
                if (application.getCommonApp() != null && application.getCommonApp()) {
                    relationTable.put("commonVersionPlaceholder", "{common_version}");
                }
            }
        }
    }

    /**
     * Loads an app for the current tenant. Apps of other tenants are refused, except the code
     * "common". The publish flag, main data group code and name, and the IAM sid are filled in
     * before the experience-period check runs.
     */
    @Override
    public Application getApplicationInAuth(String code) {
        if (StringUtils.isEmpty(code)) {
            throw new IllegalArgumentException("Code cannot be empty");
        }

        // The token is read once and reused for the tenant and the experience check.
        String iamToken = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(iamToken);



        // Missing apps throw instead of returning null.
        Application application = mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(code), Application.class);
        if (null == application) {
            log.error("mysql查询应用信息失败，应用code：" + code);
            throw new BusinessException("Failed to query application configuration information!");
        }
        // Only the "common" app may be read across tenants.
        if (!"common".equals(code) && !tenantId.equals(application.getTenantId())) {
            log.error("请求查询的租户没有应用的查询权限，当前查询租户：{}；应用所在租户：{}", tenantId, application.getTenantId());
            throw new BusinessException("Requesting tenant does not have application permissions!");
        }

        // Read now for the experience check at the end.
        Integer appType = application.getAppType();
        // 准出发布信息
        JSONObject allowCustomPublishApplication = deployServiceApiHelper.queryAllowCustomPublishApplication(ListUtil.toList(code), singleModelPublishEnv, UserHelper.getCurrentIamToken());
        // Null when the deploy service does not list the code.
        application.setPublished(allowCustomPublishApplication.getBoolean(code));

        // 查询数据资料主版本信息
        DataGroup dataGroup = mongoMultiRepositoryDecorator.findOne(QueryUtils.findByApplication(code), DataGroup.class);
        // The first data group found for the app supplies the code and name.
        if (dataGroup != null) {
            application.setGroupCode(dataGroup.getCode());
            application.setGroupName(dataGroup.getName());
        }
        // IAM sid lookup failures are logged and appSid becomes "".
        try {
            IamAppInfo appInfo = iamServiceApiHelper.getAppInfo(code);
            application.setAppSid(appInfo.getSid());
        } catch (Exception e) {
            log.error("getAppInfo exception:" + e.getMessage(), e);
            application.setAppSid("");
        }

        // Runs after every field is filled but can still throw, so callers get either the full app
        // or an exception.
        verifyApplication(appType, iamToken);
        return application;
    }
    /**
     * Only for experience tenants: finds the tenant's IAM product matching the app type's code and
     * throws if it has expired or is not yet effective. Times use yyyy-MM-dd HH:mm:ss.
     */
    private void verifyApplication(Integer appType, String iamToken) {
        try {
            // Tenants without the experience flag skip every check.
            boolean experience = false;
            JSONObject tenantSimple = iamServiceApiHelper.getTenantCreator();
            if (null != tenantSimple && null != tenantSimple.getBoolean("experience")) {
                experience = tenantSimple.getBoolean("experience");
            }

            // Tenants marked experience are held to the product's validity window.
            if (experience) {
                Map<String, IamTenantApplicationInfo> applicationInfoMap = iamServiceApiHelper.getTenantApplication(iamToken);
                String appCode = AppTypeEnum.getCodeByType(appType);
                // No product entry for the type means no restriction.
                IamTenantApplicationInfo iamTenantApplicationInfo = applicationInfoMap.get(appCode);
                if (null != iamTenantApplicationInfo) {
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    // Expired when expiredTime is before now.
                    if (null != iamTenantApplicationInfo.getExpiredTime()) {
                        LocalDateTime expiredTime = LocalDateTime.parse(iamTenantApplicationInfo.getExpiredTime(), formatter);
                        if (expiredTime.isBefore(LocalDateTime.now())) {
                            throw new BusinessException("Requesting tenant's authorized application has expired!");
                        }
                    }
                    // Not yet effective when effectiveTime is after now.
                    if (null != iamTenantApplicationInfo.getEffectiveTime()) {
                        LocalDateTime effectiveTime = LocalDateTime.parse(iamTenantApplicationInfo.getEffectiveTime(), formatter);
                        if (effectiveTime.isAfter(LocalDateTime.now())) {
                            throw new BusinessException("Requesting tenant's authorized application is not effective!");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a parse error, is rethrown as a BusinessException with the
            // same message.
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
        // Single-record variant: syncData2LocalV1 writes the record given by pkValue into the
        // clone path, and the result is compiled, uploaded without expiry and returned as a DMC
        // id. The zip is deleted whatever the outcome.
        String application = compileParam.getApplication();
        String branch = compileParam.getBranch();
        String gitClonePath = gitClonePathPrefix + File.separator + IdUtil.fastSimpleUUID();
        log.info(application + " modelSinglePublish begin to syncData2LocalV1 " + DateUtil.now());
        // Writes into gitClonePath before the DTO below is built.
        syncData2LocalV1(application, branch, gitClonePath, pkValue, collectionName, serviceCode);
        CompileDto compileDto = CompileDto.builder()
                .application(application)
                .branch(branch)
                .gitClonePath(gitClonePath)
                .version(compileParam.getVersion())
                .token(compileParam.getToken())
                .build();
        log.info(application + " modelSinglePublish begin to getCompiledDataDirector " + DateUtil.now());
        // Builds the compiled zip outside the try, so its failures propagate as they are.
        File compiledDataDirector = getCompiledDataDirector(compileDto);
        log.info(application + " modelSinglePublish getCompiledDataDirector end " + DateUtil.now());
        try {
            // The upload id is the return value.
            return dmcService.uploadFile2Dmc(compiledDataDirector);
        } catch (Exception e) {
            log.error("上传编译包至dmc失败");
            throw new BusinessException("上传编译包至dmc失败");
        } finally {
            // Only the zip is deleted here.
            FileUtil.del(compiledDataDirector);
        }


    }
    /**
     * Lists the tenant's apps for compile and publish screens. High-code and permission-excluded
     * types and apps being deleted are left out, and individual and standard apps are split.
     * Tenant super admins get every app plus DATASTANDARDS, all compile-enabled; others go through
     * setApplicationAuthV2. Latest compile info is added in both cases.
     */
    @Override
    public List<Application> getAllAppInTenant(String token) {
        String currentTenantId = tenantService.getTenantByToken(token);
        List<Application> applications = new ArrayList<>();
        // Apps marked deleting or deleteFailed are left out.
        List<String> deleteStatusList = Arrays.asList("deleting", "deleteFailed");
        List<Integer> noInAppTypeList = new ArrayList<>();
        // High-code apps are always excluded.
        noInAppTypeList.add(AppTypeEnum.TYPE_HIGH.getAppType());
        // App types the tenant's solution permission check rules out are excluded too.
        List<Integer> appTypes = solutionPermissionVerificationService.getSolutionPermissionVerificationAppType(token, currentTenantId);
        if (!CollectionUtils.isEmpty(appTypes)) {
            noInAppTypeList.addAll(appTypes);
        }

        // The thread's individual flag chooses which DAO query runs.
        if (CurThreadInfoUtils.getIndividualCase()) {
            applications = this.applicationMongoDao.selectIndividualByTenantIdAndAppTypeAndDeleteStatus(currentTenantId, noInAppTypeList, deleteStatusList);
        } else {
            applications = this.applicationMongoDao.selectStandardByTenantIdAndAppTypeAndDeleteStatus(currentTenantId, noInAppTypeList, deleteStatusList);
        }

        //是否有工作区资料发布权限
        AuthQueryCondition authQueryConditionPublish = new AuthQueryCondition().setAuthSingleQueryList(Arrays.asList(
                new AuthSingleQuery().setResourceType("publish").setResourceId(currentTenantId).setRequiredActions(new String[]{":*"})
        ));
        // ":*" asks for any action on the tenant's publish resource.
        Boolean isPublishMgrOrActor = authApiService.funcAuthVerifySingle(authQueryConditionPublish);
        //是否有租户管理权限
        AuthQueryCondition authQueryConditionTenant = new AuthQueryCondition().setAuthSingleQueryList(Arrays.asList(
                new AuthSingleQuery().setResourceType("tenant").setResourceId(currentTenantId).setRequiredActions(new String[]{":*"})
        ));
        // Any action on the tenant resource counts as tenant super admin here.
        Boolean isTenantSuper = authApiService.funcAuthVerifySingle(authQueryConditionTenant);
        //ADP公版资料编译应用
        Application dataStandardsApp = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is("DATASTANDARDS")), Application.class);
        // Super admins see every app with compile enabled, and DATASTANDARDS first when it exists.
        if (isTenantSuper) {
            if (dataStandardsApp != null) {
                // Inserted at index 0 so it leads the list.
                applications.add(0, dataStandardsApp);
            }
            // DATASTANDARDS is in the list by now, so it is enabled too.
            applications.forEach(app -> app.setEnableCompile(true));
            //补充应用的编译信息
            setCompileInfo(applications);
            return applications;
        }
        // Filters or flags apps by per-app permission and may add DATASTANDARDS.
        setApplicationAuthV2(isPublishMgrOrActor, currentTenantId, applications, dataStandardsApp);
        //补充应用的编译信息
        setCompileInfo(applications);
        return applications;
    }
    /**
     * Attaches the user's application policies: deny policies first, then allow policies. A policy
     * whose resource is the tenant id applies to every app; any other applies to the app with that
     * code.
     */
    private void setApplicationAuth(String tenantId, List<Application> applications) {
        List<String> appCodes = applications.stream().map(item -> item.getCode()).collect(Collectors.toList());
        // App codes are joined with ";" for the policy query.
        QueryAuthParam queryAuthParam = new QueryAuthParam().setResourceType("application").setUserId(UserHelper.getCurrentUser().getName())
                .setResourceId(String.join(";", appCodes));

        List<AuthorityPolicy> policyList = this.authService.queryFuncAuthPolicy(queryAuthParam);

        // Deny policies are added before allow policies in each app's list.
        List<AuthorityPolicy> denyPolicyList = policyList.stream().filter(item -> "deny".equals(item.getEffect())).collect(Collectors.toList());
        for (AuthorityPolicy denyPolicy : denyPolicyList) {
            String resourceId = denyPolicy.getResourceId();
            // Tenant-wide policy: added to every app.
            if (tenantId.equals(resourceId)) {
                applications.forEach(item -> item.addAuthPolicy(denyPolicy));
            } else {
                applications.stream().filter(item -> item.getCode().equals(resourceId)).forEach(item -> item.addAuthPolicy(denyPolicy));
            }
        }

        // Allow policies follow the same tenant-wide or per-app rule.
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
     * Checks ":*" on each app in one batch. Users with publish permission keep every app, with
     * enableCompile set to their result. Users without it lose the apps they have no access to,
     * and the rest are enabled. DATASTANDARDS is added first when the user has publish or
     * data-standard permission, and can be compiled only with the latter.
     */
    private void setApplicationAuthV2(Boolean isPublishMgrOrActor, String tenantId, List<Application> applications, Application dataStandardsApp) {
        List<String> appCodes = applications.stream().map(Application::getCode).collect(Collectors.toList());
        // Batch query over all app codes for any action.
        AuthBatchQuery authBatchQuery = new AuthBatchQuery().setResourceIds(appCodes)
                .setRequiredActions(new String[]{":*"}).setResourceType("application");
        // Maps each app code to whether the user has access.
        Map<String, Boolean> appAuth = authApiService.funcAuthVerifyBatch(authBatchQuery);
        //无工作区资料发布权限时，过滤掉没有相关应用权限的应用
        if (isPublishMgrOrActor) {
            // A code missing from the map leaves enableCompile null.
            applications.forEach(app -> app.setEnableCompile(appAuth.get(app.getCode())));
        } else {
            // Iterator.remove drops apps during the loop without a
            // ConcurrentModificationException.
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
            // Compile is enabled on DATASTANDARDS only with data-standard permission, even when it
            // is shown for publish permission.
            dataStandardsApp.setEnableCompile(dataStandardAuth);
            applications.add(0, dataStandardsApp);
        }
    }
    private Boolean queryDataCenterAuth(String tenantId) {
        // Any action on the tenant's dataStandard resource; AND over a single check.
        AuthQueryCondition authQueryCondition = new AuthQueryCondition().setCombineType(CombineTypeEnum.AND).setAuthSingleQueryList(
                Arrays.asList(
                        new AuthSingleQuery().setResourceType("dataStandard").setResourceId(tenantId).setRequiredActions(new String[]{":*"}
                        )));
        return authApiService.funcAuthVerifySingle(authQueryCondition);
    }
    /**
     * Returns each app's compiled packages whose version also appears in that app's compile logs.
     * Apps with no such package are left out. With justHasOrNot only a has-data flag is returned,
     * which is true for every app listed.
     */
    @Override
    public List<ApplicationCompileDataDto> getAppCompileData(ApplicationCompileDataReq applicationCompileDataReq) {

        List<ApplicationCompileDataDto> applicationCompileDataDtos = new ArrayList<>();
        List<String> appList = applicationCompileDataReq.getAppList();
        Boolean justHasOrNot = applicationCompileDataReq.getJustHasOrNot();
        //查询应用的编译包集合
        Query query1 = new Query(Criteria.where("application").in(appList));
        // Packages sorted by version descending, so each app's filtered list stays newest first.
        Sort sort = Sort.by(Sort.Order.desc("version"));
        query1.with(sort);
        // _id left out of the returned JSON.
        query1.fields().exclude("_id");
        // Compiled packages for every requested app, fetched in one query.
        List<JSONObject> compiledDataList = mongoPrimaryRepositoryDecorator.find(query1, JSONObject.class, "compiledData");
        //无编译包信息时返回空列表
        if (CollUtil.isEmpty(compiledDataList)) {
            // No packages means an empty result, before the logs are queried.
            return new ArrayList<>();
        }
        //编译包按照应用分组
        Map<String, List<JSONObject>> groupData = compiledDataList.stream().collect(Collectors.groupingBy(json -> json.getString("application")));
        //获取各应用的编译日志
        Query query2 = new Query(Criteria.where("application").in(appList));
        // Logs use the same version-descending sort.
        query2.with(sort);
        query2.fields().exclude("_id");
        // Compile logs for the same apps.
        List<JSONObject> compileLogs = mongoPrimaryRepositoryDecorator.find(query2, JSONObject.class, "compileLog");
        //编译日志按照应用分组
        Map<String, List<JSONObject>> groupLog = compileLogs.stream().collect(Collectors.groupingBy(json -> json.getString("application")));
        //各应用的编译日志按照版本收集
        Map<String, List<String>> appCompileVersiionMap = new HashMap<>();
        // Collects each app's logged versions.
        for (Map.Entry<String, List<JSONObject>> entry : groupLog.entrySet()) {
            List<JSONObject> value = entry.getValue();
            if (CollUtil.isNotEmpty(value)) {
                List<String> versionList = value.stream().map(json -> json.getString("version")).collect(Collectors.toList());
                appCompileVersiionMap.put(entry.getKey(), versionList);
            }
        }
        //依据版本，区分出有编译日志的应用所属编译信息
        Map<String, List<JSONObject>> appCompileData = new HashMap<>();
        // Only apps that have both packages and logs are considered.
        for (Map.Entry<String, List<JSONObject>> entry : groupData.entrySet()) {
            List<String> versionList = appCompileVersiionMap.get(entry.getKey());
            if (CollUtil.isNotEmpty(versionList) && CollUtil.isNotEmpty(entry.getValue())) {
                // A package is kept when its version equals a logged version string. Logs 1.2 and
                // 1.1 with packages 1.3 and 1.2 keep 1.2.
                List<JSONObject> dataList = entry.getValue().stream().filter(value -> versionList.contains(value.get("version"))).collect(Collectors.toList());
                if (CollUtil.isNotEmpty(dataList)) {
                    appCompileData.put(entry.getKey(), dataList);
                }
            }
        }
        if (justHasOrNot) {
            //只返回是否有编译信息
            appCompileData.forEach((key, value) -> {
                // Apps with no matching package were left out above, so the flag is true for each
                // entry.
                applicationCompileDataDtos.add(new ApplicationCompileDataDto().setApplication(key).setHasCompileData(CollUtil.isNotEmpty(value)));
            });
        } else {
            //返回完整的编译信息
            appCompileData.forEach((key, value) -> {
                // Full lists, newest first.
                applicationCompileDataDtos.add(new ApplicationCompileDataDto().setApplication(key).setCompiledDataList(value));
            });
        }
        return applicationCompileDataDtos;
    }
    /**
     * Same lookup as getApplication, on the primary store, with no empty-code check.
     */
    @Override
    public Application selectApplicationFromDevBranch(String code) {
        Query query = new Query();
        Criteria criteria = Criteria.where("code").is(code);
        query.addCriteria(criteria);
        return mongoPrimaryRepositoryDecorator.findOne(query, Application.class);

    }
    /**
     * Returns the stored app token. hutool Assert throws IllegalArgumentException when the app is
     * missing or its token is blank.
     */
    @Override
    public String getAppToken(String code) {
        Application applicationPO = this.getApplication(code);
        // The app must exist before its token is read.
        Assert.notNull(applicationPO, code + " 未查询到应用");
        Assert.isTrue(StringUtils.isNotBlank(applicationPO.getAppToken()), code + " 未查询到appToken");
        return applicationPO.getAppToken();
    }
    /**
     * Makes sure each service code has a backend service record for the tenant, then binds every
     * distinct code to the app. An empty list is rejected. The caller's list is changed in place.
     */
    @Override
    public void addApplicationServiceCode(List<String> serviceCode, Application application) {
        // Empty input is rejected before any lookup.
        if (serviceCode.isEmpty()) {
            throw new BusinessException("后端服务不能为空");
        }
        try {
            // Duplicates collapse: [a,a,b] becomes {a,b}.
            Set<String> serviceCodeSet = new HashSet<>(serviceCode);
            String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
            // Codes that already have an active backend service in this tenant.
            List<String> activeCode = this.backendServiceMongoDao.checkServiceCodeIsActive(serviceCodeSet, tenantId);


            // The size check uses the original list with duplicates: for [a,a] with a active, 1 <
            // 2 holds, removeAll clears both, and nothing is inserted.
            if (activeCode.size() < serviceCode.size()) {
                // removeAll changes the caller's list, leaving only the inactive codes.
                serviceCode.removeAll(activeCode);
                for (String code : serviceCode) {
                    ServiceCodeSaveVo serviceCodeSaveVo = new ServiceCodeSaveVo();
                    serviceCodeSaveVo.setServiceCode(code);
                    BackendServicePO backendServicePO = serviceCodeSaveVo.convertBackendServicePO();
                    backendServicePO.setAdpTenantId(tenantId);

                    // A record that exists but is not active is left as it is; only missing ones
                    // are created.
                    BackendServicePO oldBackendServicePO = this.backendServiceMongoDao.selectByAdpTenantIdAndServiceCode(backendServicePO);
                    if (Objects.isNull(oldBackendServicePO)) {
                        UserHelper.fillCreateInfo(backendServicePO);
                        UserHelper.fillEditInfo(backendServicePO);
                        this.backendServiceMongoDao.insert(backendServicePO);
                    }
                }
            }

            // Bindings are made for every distinct code, active or not.
            List<ApplicationServiceCode> applicationServiceCodeList = serviceCodeSet.stream().map(s -> {
                ApplicationServiceCode applicationServiceCode = new ApplicationServiceCode(null, application.getCode(), s, tenantId);
                UserHelper.fillCreateInfo(applicationServiceCode);
                UserHelper.fillEditInfo(applicationServiceCode);
                return applicationServiceCode;
            }).collect(Collectors.toList());

            // The bindings are inserted together in one call.
            this.applicationServiceCodeMongoDao.insertAll(applicationServiceCodeList);
        } catch (Exception e) {
            // Any failure is logged and rethrown with its message.
            log.error("addApplicationServiceCode exception:" + e.getMessage(), e);
            throw new BusinessException("添加后端服务绑定异常:" + e.getMessage());
        }


    }

    /**
     * Creates missing backend service records for the tenant, using the same rules as
     * addApplicationServiceCode but without binding them to an app.
     */
    @Override
    public void addBackendServiceCode(List<String> serviceCode) {
        if (serviceCode.isEmpty()) {
            throw new BusinessException("后端服务不能为空");
        }
        try {
            Set<String> serviceCodeSet = new HashSet<>(serviceCode);
            String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());

            List<String> activeCode = backendServiceMongoDao.checkServiceCodeIsActive(serviceCodeSet, tenantId);
            // Same size check and in-place removeAll as addApplicationServiceCode.
            if (activeCode.size() < serviceCode.size()) {
                serviceCode.removeAll(activeCode);
                for (String code : serviceCode) {
                    ServiceCodeSaveVo serviceCodeSaveVo= new ServiceCodeSaveVo();
                    serviceCodeSaveVo.setServiceCode(code);
                    BackendServicePO backendServicePO=serviceCodeSaveVo.convertBackendServicePO();
                    backendServicePO.setAdpTenantId(tenantId);
                    BackendServicePO oldBackendServicePO=backendServiceMongoDao.selectByAdpTenantIdAndServiceCode(backendServicePO);
                    if(Objects.isNull(oldBackendServicePO)){
                        UserHelper.fillCreateInfo(backendServicePO);
                        UserHelper.fillEditInfo(backendServicePO);
                        backendServiceMongoDao.insert(backendServicePO);
                    }
                }
            }
        }catch (Exception e){
            log.error("addBackendServiceCode exception:"+e.getMessage(),e);
            throw new BusinessException("添加后端服务绑定异常:"+e.getMessage());
        }

    }
    /**
     * Replaces the app's bindings: all are deleted, then one is inserted per code. An empty
     * collection leaves the app with no bindings. Codes are not checked against backend services.
     */
    @Override
    public void editApplicationServiceCode(Collection<String> serviceCode, Application application) {
        // Old bindings go before the new ones are built.
        applicationServiceCodeMongoDao.deleteByApplication(application.getCode());
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());

        List<ApplicationServiceCode> applicationServiceCodeList = serviceCode.stream().map(s -> {
            ApplicationServiceCode applicationServiceCode = new ApplicationServiceCode(null, application.getCode(), s, tenantId);
            UserHelper.fillCreateInfo(applicationServiceCode);
            UserHelper.fillEditInfo(applicationServiceCode);
            return applicationServiceCode;
        }).collect(Collectors.toList());
        // insertAll is skipped for an empty list.
        if (CollectionUtil.isNotEmpty(applicationServiceCodeList)) {
            applicationServiceCodeMongoDao.insertAll(applicationServiceCodeList);
        }
    }
    /**
     * Returns the distinct codes when every one is active in the tenant; otherwise throws with the
     * inactive codes, e.g. [a,b,c] with only a active gives "b,c 无效". The caller's list is changed
     * in place.
     */
    @Override
    public Set<String> validServiceCodesActive(List<String> serviceCode) {

        if (serviceCode.isEmpty()) {
            throw new BusinessException("应用后端不能为空");
        }
        Set<String> serviceCodeSet = new HashSet<>(serviceCode);

        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        List<String> activeCode = backendServiceMongoDao.checkServiceCodeIsActive(serviceCodeSet, tenantId);
        {
            // Same size test as the add methods; the list is reduced before the message is built.
            if (activeCode.size() < serviceCode.size()) {
                serviceCode.removeAll(activeCode);
                throw new BusinessException(String.join(",", serviceCode) + " 无效");
            }
        }
        return serviceCodeSet;
    }
    /**
     * Home page for a model-driven app: its overview counts plus the DATA_ENTRY activity list.
     */
    @Override
    public ApplicationHomePageData<ModelApplicationOverView> modelAppHomePage(String appCode) {

        ApplicationHomePageData<ModelApplicationOverView> applicationHomePageData = new ApplicationHomePageData<>(getModelApplicationOverView(appCode));

        List<ActivityDto> dataEntryList = activityConfigsService.getActivityListByPatternAndApplication("DATA_ENTRY", appCode,false);
        applicationHomePageData.setDataEntryList(dataEntryList);

        return applicationHomePageData;
    }
    /**
     * Counts model-driven pages, data views, page models, templates, STATEMENT dashboards in the
     * app's namespace, processes (in total and by trigger type) and events.
     */
    private ModelApplicationOverView getModelApplicationOverView(String appCode) {

        Query query = QueryUtils.findByApplication(appCode);
        // Only MODEL_DRIVEN page designs count as data entry here, the opposite of appOverview's
        // low-code count.
        Query queryDataEntry = new Query(Criteria.where("application").is(appCode).and("sourceType").is("MODEL_DRIVEN"));

        // Views, models and templates are plain per-app counts.
        Long dataEnterCount = mongoMultiRepositoryDecorator.count(queryDataEntry, PageDesign.class);
        Long viewCount = mongoMultiRepositoryDecorator.count(query, DataView.class);
        Long modelCount = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode)), PageDesignModel.class);
        Long serviceCount = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("applicationCode").is(appCode)), AdTemplate.class);
        // Dashboards are STATEMENT activities matched on nameSpace.
        Query queryDashboard = new Query(Criteria.where("pattern").is("STATEMENT").and("nameSpace").is(appCode));
        Long dashboardCount = mongoMultiRepositoryDecorator.count(queryDashboard, Neo4jActivity.class);
        // Total processes of the app.
        Long processCount = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode)), com.drarenor.athena.mongodb.domain.process.Process.class);
        // triggerType page, monitorRule and event give the three trigger counts; processes with
        // any other type appear only in the total.
        Long interfaceTriggeredCount = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("triggerType").is("page")), com.drarenor.athena.mongodb.domain.process.Process.class); // 请求接口触发
        Long timeTriggeredCount = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("triggerType").is("monitorRule")), com.drarenor.athena.mongodb.domain.process.Process.class); // 时间触发
        Long eventTriggerCount = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("triggerType").is("event")), com.drarenor.athena.mongodb.domain.process.Process.class); // 事件触发
        Long event = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode)), Event.class);
        // The builder takes every count computed above.
        ModelApplicationOverView modelApplicationOverView = ModelApplicationOverView.builder().dataEnterCount(dataEnterCount).viewCount(viewCount).modelCount(modelCount)
                .dashboardCount(dashboardCount)
                .serviceCount(serviceCount)
                .processCount(processCount)
                .interfaceTriggeredCount(interfaceTriggeredCount)
                .timeTriggeredCount(timeTriggeredCount)
                .eventTriggerCount(eventTriggerCount)
                .event(event)
                .build();
        return modelApplicationOverView;
    }
    /**
     * Sets each app's latest compile version and description from the newest compiledData document
     * by time. Apps without compiled data are left unchanged.
     */
    private void setCompileInfo(List<Application> applications) {

        List<String> collect = applications.stream().map(item -> item.getCode()).collect(Collectors.toList());

        // Aggregation: match these apps, sort by time descending, then group by application taking
        // the first document, which is the newest.
        MatchOperation matchOperation = Aggregation.match(Criteria.where("application").in(collect));
        SortOperation sortOperation = Aggregation.sort(Sort.by(Sort.Order.desc("time")));
        // $$ROOT keeps the whole first document of each group as latestDocument.
        GroupOperation groupOperation = Aggregation.group("application")
                .first("$$ROOT").as("latestDocument");
        // Stage order matters: sorting before grouping makes "first" the newest.
        Aggregation aggregation = Aggregation.newAggregation(new AggregationOperation[]{matchOperation, sortOperation, groupOperation});

        // Runs on the compiledData collection through MongoTemplate directly.
        AggregationResults<Document> results = mongoTemplate.aggregate(aggregation, "compiledData", Document.class);
        List<Document> mappedResults = results.getMappedResults();

        // Results are matched to apps by the group _id, which holds the app code.
        for (Application application : applications) {
            for (Document mappedResult : mappedResults) {
                if (application.getCode().equals(mappedResult.getString("_id"))) {
                    Document document = mappedResult.get("latestDocument", Document.class);
                    if (document != null) {
                        application.setLatestCompileVersion(document.getString("version"));
                        application.setLatestCompileDescription(document.getString("description"));
                    }
                    break;
                }
            }
        }
    }
    /**
     * Deletes every non-abandoned app of the given tenant except the listed codes, via
     * tempDeleteAppData. The first failure stops the loop; apps deleted before it stay deleted.
     */
    @Override
    public void deleteAllAppInfoExcludeSpecify(DeleteAppInfo deleteAppInfo) {
        List<String> excludeAppCode = deleteAppInfo.getExcludeAppCode();
        String tenantId = deleteAppInfo.getTenantId();
        // The tenant comes from the request body, not from the token.
        Query query = new Query(Criteria.where("abandon").is(0).and("tenantId").is(tenantId));
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        try {
            // Apps are handled one by one, in query order.
            applicationPOS.forEach(app -> {
                if (!excludeAppCode.contains(app.getCode())) {
                    tempDeleteAppData(app.getCode());
                    log.info("成功删除租户:{}下的应用:{}", tenantId, app.getCode());
                } else {
                    log.info("跳过删除租户:{}下的应用:{}", tenantId, app.getCode());
                }
            });
            log.info("除指定应用外其他应用数据删除成功！");
        } catch (Exception e) {
            // Wraps the first failure with its message.
            throw new BusinessException("除指定应用外其他应用数据删除失败：" + "错误信息" + e.getMessage(), e);
        }
    }
    /**
     * Deletes an app's data on its develop branch, recording every document it can load as a
     * delete operation first. It then removes compiled data, compile logs and the MySQL rows and
     * clears the branch cache. No IAM, report or DMC cleanup happens here.
     */
    private void tempDeleteAppData(String code) {
        try {
            // Only the develop branch row is loaded, so removals reach that branch only.
            List<AppBranchPO> appBranchPOList = appBranchMapper.selectList(
                    (Wrapper) new QueryWrapper<AppBranchPO>().eq("application", code).eq("name", "develop"));

            // Same collection registry as the other delete paths.
            List<CollectionPKPO> collectionPKPOS = collectionPKMapper.selectList((Wrapper) new QueryWrapper().eq("abandon", 0));

            if (!CollectionUtils.isEmpty(collectionPKPOS)) {
                //按集合进行删除mongo数据
                collectionPKPOS.forEach(collectionPKPO -> {

                    //查询需要删除的数据，保存到快照中
                    Query query = new Query(Criteria.where(collectionPKPO.getApplicationKey()).is(code));
                    // Snapshots are taken where possible; a load failure is logged and the removal
                    // still runs.
                    try {
                        // The class comes from the registry's classPackage by reflection;
                        // collections without one get no snapshot.
                        if (StringUtils.isNotEmpty(collectionPKPO.getClassPackage())) {

                            // Each loaded document becomes one delete operation record.
                            List find = mongoMultiRepositoryDecorator.find(query, Class.forName(collectionPKPO.getClassPackage()));
                            if (!CollectionUtils.isEmpty(find)) {
                                find.forEach(t -> {
                                            RecordCommitLocal.add(new OperationRecordWrapper(code, collectionPKPO.getCollection(),
                                                    JSON.parseObject(JSON.toJSONString(t)), "delete"));
                                        }
                                );
                            }
                        }
                    } catch (Exception e) {
                        // A snapshot failure does not stop the deletion.
                        log.error("删除记录查询" + collectionPKPO.getCollection() + "失败" + e.getMessage(), e);
                    }
                    // Removal runs for each collection whatever the snapshot result.
                    mongoMultiRepositoryDecorator.removeByCollection(appBranchPOList, collectionPKPO.getCollection(), query);

                });
            }

            deleteAppModels(code);
            // Compiled data and compile logs are removed without deleting their DMC files.
            mongoPrimaryRepositoryDecorator.remove(QueryUtils.findByApplication(code), "compiledData");
            mongoPrimaryRepositoryDecorator.remove(QueryUtils.findByApplication(code), "compileLog");
            // Every MySQL application row with the code and every branch row of the app are
            // removed.
            applicationMapper.delete((Wrapper) new QueryWrapper().eq("code", code));
            appBranchMapper.delete((Wrapper) new QueryWrapper().eq("application", code));
            //删除后，清除缓存，以免再次调用getlis中的数据还是缓存中的数据
            appBranchCaffeineCache.invalidateAll();
        } catch (Exception e) {
            // The failure message starts with the app code.
            throw new BusinessException(code + "应用删除失败，报错信息:" + e.toString(), e);
        }
    }
    /**
     * Backs up the develop branch of every non-abandoned tenant app except the listed codes into a
     * fixed log directory. The first failure stops the loop.
     */
    @Override
    public void backupAllAppInfoExcludeSpecify(DeleteAppInfo deleteAppInfo) {
        List<String> excludeAppCode = deleteAppInfo.getExcludeAppCode();
        String tenantId = deleteAppInfo.getTenantId();
        Query query = new Query(Criteria.where("abandon").is(0).and("tenantId").is(tenantId));
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        try {
            applicationPOS.forEach(app -> {
                String code = app.getCode();
                if (!excludeAppCode.contains(code)) {
                    // Path layout: tenant t1 and app a1 give
                    // /usr/local/athenadesigner/.logs/tenantId_t1/a1.
                    String localPath = "/usr/local/athenadesigner/.logs" + File.separator + "tenantId_" + tenantId + File.separator + code;
                    try {
                        // Only the develop branch is synced.
                        archiveService.syncDBToFolder(code, localPath, "develop");
                    } catch (Exception e) {
                        // A backup failure is wrapped with the app code.
                        throw new BusinessException(code + "应用备份失败，报错信息:" + e.toString(), e);
                    }
                    log.info("成功备份租户:{}下的应用:{}", tenantId, code);
                } else {
                    log.info("跳过备份租户:{}下的应用:{}", tenantId, code);
                }
            });
            log.info("除指定应用外其他应用数据备份成功！");
        } catch (Exception e) {
            throw new BusinessException("除指定应用外其他应用数据备份失败：" + "错误信息" + e.getMessage(), e);
        }
    }
    /**
     * Agile app home page: only the overview counts.
     */
    @Override
    public ApplicationHomePageData<AgileApplicationOverView> agileAppHomePage(String appCode) {
        ApplicationHomePageData<AgileApplicationOverView> applicationHomePageData = new ApplicationHomePageData<>(getAgileApplicationOverView(appCode));
        return applicationHomePageData;
    }
    /**
     * Agile inquiry home page: only the overview counts.
     */
    @Override
    public ApplicationHomePageData<AgileInquiryApplicationOverView> agileInquiryAppHomePage(String appCode) {
        ApplicationHomePageData<AgileInquiryApplicationOverView> applicationHomePageData = new ApplicationHomePageData<>(getAgileInquiryApplicationOverView(appCode));
        return applicationHomePageData;
    }
    /**
     * An empty code collection returns an empty list without a query.
     */
    @Override
    public List<Application> getApplications(Collection<String> applicationCode) {
        // Returns early on empty input.
        if (applicationCode.isEmpty()) return Collections.emptyList();

        return applicationMongoDao.selectByCodes(applicationCode);
    }
    @Override
    public void findApplicationCreator() {

    }
    /**
     * Upserts the user's access record for an app in their tenant: one record per user, tenant and
     * app, holding the latest time and the app's individual flag. Codes not found in the tenant
     * are ignored.
     */
    @Override
    public void accessRecord(String applicationCode) {
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        // The app must belong to the current tenant; otherwise nothing is recorded.
        Application application=applicationMongoDao.selectByCodeAndTenantId(applicationCode,tenantId);
        if(application==null) return ;
        // Existing record for this user, tenant and app.
        AccessRecord accessRecord = accessRecordMongoDao.selectOneByUserIdAndTenantIdAndApplication(UserHelper.getCurrentUser().getName(),tenantId,application.getCode());
        // First visit inserts a record, later visits update its time and individual flag.
        if(accessRecord==null) {
            accessRecord=new AccessRecord()
                    .setApplication(application.getCode())
                    .setIndividual(application.getIndividual())
                    .setTime(new Date())
                    .setTenantId(tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken()))
                    .setUserId(UserHelper.getCurrentUser().getName());
             accessRecordMongoDao.insert(accessRecord);
        }else {
            // Refreshes the flag in case the app's individual status changed.
            accessRecord.setIndividual(application.getIndividual());
            accessRecord.setTime(new Date());
            accessRecordMongoDao.save(accessRecord);
        }
    }

    /**
     * The current user's recently visited apps, newest first. Access records are grouped per app
     * by latest time and limited to 20. The matching apps are then loaded, filtered by type and
     * search text, given publish flags and roles, and put back in visit order.
     */
    @Override
    public List<Application> queryRecentVisit(String condition, int num, Integer appType) {
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        // Records are matched on user and tenant; the individual split follows below.
        Criteria criteria = Criteria.where("userId").is(UserHelper.getCurrentUser().getName()).and("tenantId")
                .is(tenantId);
        // Individual mode sees only individual records; otherwise records not marked individual.
        if (CurThreadInfoUtils.getIndividualCase()) {
            criteria.and("individual").is(true);
        } else {
            criteria.and("individual").ne(true);
        }
        // Aggregation: match, group, sort, project, limit.
        MatchOperation matchStage = Aggregation.match(criteria);
        SortOperation sortByTimeDesc = Aggregation.sort(Sort.by(Sort.Direction.DESC, "maxTime"));
        // Group comes before sort because maxTime exists only after grouping.
        GroupOperation groupByApplication = Aggregation.group("application").max("time").as("maxTime");
        // Renames _id to application and maxTime to time so results map onto AccessRecord.
        ProjectionOperation projectionOperation = Aggregation.project("_id").and("_id").as("application").and("maxTime")
                .as("time");
        // At most 20 apps, most recent first.
        Aggregation aggregation = Aggregation.newAggregation(matchStage, groupByApplication, sortByTimeDesc,
                projectionOperation, Aggregation.limit(20));
        AggregationResults<AccessRecord> accessRecord = mongoPrimaryRepositoryDecorator.aggregate(aggregation,
                "accessRecord", AccessRecord.class);
        List<AccessRecord> accessRecords = accessRecord.getMappedResults();
        // No visits return an empty list.
        if (CollUtil.isEmpty(accessRecords)) {
            return new ArrayList<>();
        }
        List<String> applicationCodeList = accessRecords.stream().map(AccessRecord::getApplication)
                .collect(Collectors.toList());
        // The visited codes, optionally limited to one app type.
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
            // The text OR is added to the code and type conditions, so both must hold.
            criteria2.orOperator(criteria3, criteria4, criteria5);
        }

        // Searches the application collection for the visited codes.
        Query query = new Query(criteria2);
        // Apps filtered out by type or search text are dropped here.
        List<Application> applications = mongoPrimaryRepositoryDecorator.find(query, Application.class, "application");
        setPublished(applicationCodeList, applications);
        setApplicationRole(applicationCodeList, applications, tenantId);
        // 按访问时间顺序排列应用
        List<Application> result = new ArrayList<>();
        // Puts the apps in visit order. Visits [b,a,c] with only a and c found give [a,c].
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
    /**
     * Sets each app's published flag from the deploy service and turns a null commonApp into
     * false.
     */
    private void setPublished(List<String> applicationCodeList, List<Application> applications) {
        // One call covers all apps; codes the service leaves out get a null flag.
        JSONObject allowCustomPublishApplication = deployServiceApiHelper.queryAllowCustomPublishApplication(applicationCodeList, singleModelPublishEnv, CurThreadInfoUtils.getIamToken());
        for (Application application : applications) {
            application.setPublished(allowCustomPublishApplication.getBoolean(application.getCode()));
            // The same commonApp rule as in getApplications.
            Boolean commonApp = application.getCommonApp();
            commonApp = commonApp == null ? false : commonApp;
            application.setCommonApp(commonApp);
        }
    }
    /**
     * Apps the current user created in this tenant, split by individual mode and filtered by type
     * and search text in the DAO, with publish flags and roles added.
     */
    @Override
    public List<Application> queryRecentCreate(String condition, Integer appType) {
        String currentTenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        String userId = UserHelper.getCurrentUser().getName();
        List<Application> applications = null;
        // The thread's individual flag picks the DAO query.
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
    /**
     * An app with its latest compile version and description.
     */
    @Override
    public Application queryApplicationLatestCompileInfo(String application) {
        Application app = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is(application)), "application", Application.class);
        // setCompileInfo expects a list, so the single app is wrapped.
        setCompileInfo(ListUtil.toList(app));
        return app;
    }
    /**
     * For each app in an environment, returns compiled data newer than a fixed cut-off, newest
     * first. When the deploy service returns only "all", every package of the app is returned;
     * otherwise just the listed codes, with the first listed code moved to the front.
     */
    @Override
    public List<AppCompileDataResult> queryCompileDataByEnv(List<String> applicationList, String envServiceId) {
        // 到部署服务查询对应环境下应用的编译代码列表
        List<AppCompileDataResult> appCompileDataResults = deployServiceApiHelper.queryTestEnvCompileCodeList(applicationList, envServiceId);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = "2025-06-01 00:00:00";
        Date startDate = null;
        try {
            startDate = simpleDateFormat.parse(dateStr);
        } catch (ParseException e) {
            throw new RuntimeException("时间格式化异常");
        }
        // Each result is filled in place and returned.
        for (AppCompileDataResult appCompileDataResult : appCompileDataResults) {
            List<String> compileCodeList = appCompileDataResult.getCompileCodeList();
            // 部署服务查询结果存在编译代码为all，正常编译代码
            if (CollUtil.isNotEmpty(compileCodeList) && compileCodeList.size() == 1 && "all".equals(compileCodeList.get(0))) {
                // A single "all" entry means every compiled package of the app is eligible.
                Criteria criteria = Criteria.where("application").in(appCompileDataResult.getApplication())
                        .and("createDate").gte(startDate);
                Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC, "time"));
                List<CompileData> compileDataList = mongoPrimaryRepositoryDecorator.find(query, CompileData.class, "compiledData");
                appCompileDataResult.setCompileDataList(compileDataList);
            } else {
                // Otherwise only the packages the deploy service lists.
                Criteria criteria = Criteria.where("code").in(compileCodeList).and("createDate").gte(startDate);
                Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC, "time"));
                List<CompileData> compileDataList = mongoPrimaryRepositoryDecorator.find(query, CompileData.class, "compiledData");
                // The first listed code is the one currently in the environment and is moved to
                // index 0.
                this.moveProdEnvLatestCompileDataToFirst(compileDataList, compileCodeList);
                appCompileDataResult.setCompileDataList(compileDataList);
            }

        }
        return appCompileDataResults;
    }
    //调整发布环境的最新发布的编译数据在第一个
    private void moveProdEnvLatestCompileDataToFirst(List<CompileData> compileDataList, List<String> compileCodeList) {
        // Moves the package whose code equals compileCodeList's first entry to the front. Data
        // [c3,c2,c1] with codes [c1,…] gives [c1,c3,c2]. Without a match the order is unchanged.
        if(CollUtil.isNotEmpty(compileDataList)){
            int index = -1;
            for (int i = 0; i < compileDataList.size(); i++) {
                // Stops at the first matching code.
                if (compileDataList.get(i).getCode().equals(compileCodeList.get(0))){
                    index = i;
                    break;
                }
            }
            // index stays -1 when no package matches.
            if(index>=0){
                CompileData compileData = compileDataList.get(index);
                compileDataList.remove(index);
                compileDataList.add(0,compileData);
            }
        }

    }
    /**
     * Re-registers IAM modules, goods and goods modules for agile (type 6) apps: either the listed
     * codes, or up to 1000 type-6 apps from getApplications. Each app's failure is logged and the
     * loop goes on.
     */
    @Override
    public void createModule(JSONObject request) {
        String iamToken = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(iamToken);

        // 获取团队id
        String teamId = "";
        // The team id from the user's tenant list chooses the goods product code.
        List<JSONObject> jsonObjects = tenantService.queryUserTenants(iamToken);
        for(JSONObject tenantInfo : jsonObjects){
            if(tenantId.equals(tenantInfo.getString("id"))){
                teamId = tenantInfo.getString("teamId");
                break;
            }
        }

        // Without appCodes, every visible type-6 app is processed.
        JSONArray appCodes = request.getJSONArray("appCodes");
        if (CollectionUtils.isEmpty(appCodes)) {
            // Page 1 of size 1000, so at most 1000 apps are processed.
            QueryApplicationParamReqDto queryApplicationParamReqDto = new QueryApplicationParamReqDto();
            queryApplicationParamReqDto.setAppType(6);
            queryApplicationParamReqDto.setPageNum(1);
            queryApplicationParamReqDto.setPageSize(1000);
            Pagination applications1 = this.getApplications(queryApplicationParamReqDto);
            List<Application> applications = (List<Application>)applications1.getData();
            if (CollectionUtils.isEmpty(applications)) {
                return;
            }
            // Apps are handled one by one.
            for (Application application : applications) {
                // These fields are cleared on the in-memory objects only; nothing is saved.
                application.setCompiledDataList(null);
                application.setFeature(null);
                application.setAuthorityPolicyList(null);
                application.setRoles(null);

                try {
                    createAgileModules(application, teamId, iamToken);
                } catch (Exception e) {
                    log.info("敏捷应用创建模组失败：{},失败信息:{}", application, e.getMessage());
                }
            }
        } else {
            for (int i = 0; i < appCodes.size(); i++) {
                Application application = this.getApplication(appCodes.getString(i));
                // Listed codes of other types are skipped.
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
    /**
     * Apps for an environment's publish screen. The deploy service lists the apps for the
     * environment and operation, and a single "all" means every tenant app. Publish permission or
     * tenant super admin decides whether per-app filtering applies. Apps without compiled data are
     * removed.
     */
    @Override
    public List<Application> queryByEnv(String envServiceId, String operate) {
        // Apps currently in the environment for this operation.
        List<EnvApp> envApps = deployServiceApiHelper.queryAppListByEnvServiceId(envServiceId, operate);
        // findAll when the list is exactly one "all" entry.
        boolean findAll = (CollUtil.isNotEmpty(envApps) && envApps.size() == 1 && "all".equals(envApps.get(0).getApplication()));
        // Whether DATASTANDARDS is among the environment's apps.
        boolean standardPublished = envApps.stream().filter(item -> "DATASTANDARDS".equals(item.getApplication())).findAny().isPresent();

        String currentTenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        Query queryApp = new Query();
        // Same type exclusions as getAllAppInTenant.
        List<Integer> noInAppTypeList = new ArrayList<>();
        noInAppTypeList.add(AppTypeEnum.TYPE_HIGH.getAppType());
        List<Integer> appTypes = solutionPermissionVerificationService.getSolutionPermissionVerificationAppType(CurThreadInfoUtils.getIamToken(), currentTenantId);
        if(!CollectionUtils.isEmpty(appTypes)){
            noInAppTypeList.addAll(appTypes);
        }
        // Non-abandoned tenant apps not of an excluded type.
        Criteria criteriaApp = Criteria.where("tenantId").in(currentTenantId).and("abandon").is(0).and("appType").nin(noInAppTypeList);
        queryApp.addCriteria(criteriaApp);
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(queryApp, Application.class);

        if(CollectionUtils.isEmpty(applicationPOS)){
            return new ArrayList<>();
        }

        // 查询出当前租户下所有应用
        List<String> currentTenantApps = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());

        // Unless findAll, keep only tenant apps the environment lists.
        if (!findAll) {
            List<String> appCodeList = envApps.stream().map(item -> item.getApplication()).collect(Collectors.toList());
            // retainAll keeps only the codes that are also in the environment list.
            currentTenantApps.retainAll(appCodeList);
        }

        // Apps being deleted are left out, split by individual mode.
        List<String> deleteStatusList = Arrays.asList("deleting", "deleteFailed");
        List<Application> applications = null;
        if(CurThreadInfoUtils.getIndividualCase()){
            applications = applicationMongoDao.selectIndividualByCodeAndDeleteStatus(currentTenantApps,deleteStatusList);
        }else{
            applications = applicationMongoDao.selectByCodeAndDeleteStatus(currentTenantApps,deleteStatusList);
        }

        // The same three permission checks as getAllAppInTenant: publish, tenant and data
        // standard.
        AuthQueryCondition authQueryConditionPublish = new AuthQueryCondition()
                .setAuthSingleQueryList(Arrays.asList(new AuthSingleQuery().setResourceType("publish").setResourceId(currentTenantId).setRequiredActions(new String[]{":*"})));
        Boolean isPublishMgrOrActor = authApiService.funcAuthVerifySingle(authQueryConditionPublish);

        AuthQueryCondition authQueryConditionTenant = new AuthQueryCondition()
                .setAuthSingleQueryList(Arrays.asList(new AuthSingleQuery().setResourceType("tenant").setResourceId(currentTenantId).setRequiredActions(new String[]{":*"})));
        Boolean isTenantSuper = authApiService.funcAuthVerifySingle(authQueryConditionTenant);

        Boolean isDataCenterMgrOrActor = queryDataCenterAuth(currentTenantId);

        // DATASTANDARDS is looked up once and may be added below.
        Application dataStandardsApp = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is("DATASTANDARDS")), Application.class);

        // Publishers and super admins skip per-app filtering when the environment covers
        // everything or includes DATASTANDARDS, and DATASTANDARDS is put first.
        if ((isPublishMgrOrActor || isTenantSuper) &&(findAll || standardPublished)) {
            if (dataStandardsApp != null) {
                applications.add(0, dataStandardsApp);
            }
            // The environment version and description are copied from the matching EnvApp.
            for (Application application : applications) {
                for (EnvApp envApp : envApps) {
                    if (application.getCode().equals(envApp.getApplication())) {
                        application.setPublishEnvVersion(envApp.getVersion());
                        application.setPublishEnvVersionDescription(envApp.getDescription());
                        break;
                    }
                }
            }
            // Apps with no compiled data are dropped before returning.
            this.removeNoCompileDataApp(applications);
            return applications;
        } else {
            // Otherwise apps are filtered by the user's publish policies.
            this.setApplicationAuth(currentTenantId, applications);
            // hasPublishAuth decides from the policies attached just above.
            applications = applications.stream().filter(item -> item.hasPublishAuth()).collect(Collectors.toList());
            // DATASTANDARDS is shown here only with data-standard permission.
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
     * Removes apps that have no compiledData document.
     */
    private void removeNoCompileDataApp(List<Application> applications) {
        // Codes of the apps in the list.
        Set<String> collect = applications.stream().map(item -> item.getCode()).collect(Collectors.toSet());
        List<JSONObject> list = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("application").in(collect)), JSONObject.class, "compiledData");
        Set<String> existApplications = list.stream().map(item -> item.getString("application")).collect(Collectors.toSet());
        // existApplications is a subset of collect, so the disjunction is the codes without data.
        // Apps {a,b,c} with data for a remove b and c.
        Collection<String> disjunction = CollUtil.disjunction(collect, existApplications);
        applications.removeIf(item -> disjunction.contains(item.getCode()));
    }
    /**
     * Apps by code from the application collection, with no tenant or abandon filter.
     */
    @Override
    public List<Application> queryByCodes(List<String> codes) {
        return mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("code").in(codes)), Application.class,
                "application");
    }
    /**
     * Registers modules, goods and goods modules for an existing agile app. The extended
     * environments found by iamCreateApplication4Agile come first, then the main environment built
     * from its current IAM info.
     */
    private void createAgileModules(Application application, String teamId, String iamToken) {
        // Looks up the app in each extended environment; it is not created again.
        List<Map<String, Object>> appInfo = this.iamCreateApplication4Agile(application, iamToken);
        // The main IAM info supplies the sid and the token used for the goods modules.
        IamAppInfo appInfoCurrent = iamServiceApiHelper.getAppInfo(application.getCode());
        Map<String, Object> appMap = new HashMap<>();
        appMap.put("appSid", Long.parseLong(appInfoCurrent.getSid()));
        appMap.put("moduleConfig", moduleConfig);
        appMap.put("token", iamToken);
        appInfo.add(appMap);

        // Module, goods and goods-module steps each run over the same environment list.
        this.iamCreateModule(application, appInfo);
        // The goods use the team id found by createModule.
        this.createCommodity(appInfo, application.getCode(),teamId);
        // The main environment's app token goes into the goods module body.
        this.updateCommodityModules(application, application.getCode(), appInfoCurrent.getAppToken(), appInfo);
    }
    /**
     * For each extended environment with both domains and a successful login, looks up the
     * existing app and returns its sid with the environment's config and token. Environments where
     * login or lookup fails are skipped.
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
                    // Logs into the extended IAM with tenant and app token.
                    String token = IamUtil.login(otherDomain, tenantId, appToken);
                    if (StringUtils.isEmpty(token)) {
                        continue;
                    }

                    // The app must already exist there; its sid is parsed as a long.
                    IamAppInfo appInfo = iamServiceApiHelper.getAppInfo4Agile(application.getCode(),
                            iamGcmExtendMoudle.getIam(), token);

                    // A missing app is logged and skipped.
                    if (Objects.nonNull(appInfo)) {
                        Map<String, Object> appMap = new HashMap<>();
                        appMap.put("appSid", Long.parseLong(appInfo.getSid()));
                        appMap.put("moduleConfig", iamGcmExtendMoudle);
                        appMap.put("token", token);
                        mapList.add(appMap);
                    } else {
                        log.error("获取appSid失败");
                    }
                }
            }
        }
        return mapList;
    }
    /**
     * For each requested code, in input order, returns the effective and expiry times of the
     * tenant's IAM product matching the app's type. Codes with no app or product carry only the
     * code.
     */
    @Override
    public List<ApplicationExperienceOverTimeRes> queryExperienceOverTime(List<String> codes) {
        if(CollUtil.isEmpty(codes)){
            return new ArrayList<>();
        }
        Query queryApp = new Query();
        Criteria criteriaApp = Criteria.where("code").in(codes);
        queryApp.addCriteria(criteriaApp);
        List<Application> applications = mongoPrimaryRepositoryDecorator.find(queryApp, Application.class);
        Map<String,Integer> appTypes = new HashMap<>();
        if(!CollectionUtils.isEmpty(applications)){
            // Collectors.toMap throws IllegalStateException if two apps share a code.
            appTypes = applications.stream().collect(Collectors.toMap(Application::getCode,Application::getAppType));
        }
        // The tenant's products from IAM, keyed by product code.
        Map<String, IamTenantApplicationInfo> applicationInfoMap = iamServiceApiHelper.getTenantApplication(UserHelper.getCurrentIamToken());
        List<ApplicationExperienceOverTimeRes> list = new ArrayList<>();
        for (String code : codes) {
            ApplicationExperienceOverTimeRes applicationExperienceOverTimeRes = new ApplicationExperienceOverTimeRes();
            applicationExperienceOverTimeRes.setCode(code);
            // The app type maps to the product code used as key in IAM's map.
            String appCode = AppTypeEnum.getCodeByType(appTypes.get(code));
            if(null!=appCode&&null != applicationInfoMap.get(appCode)){
                applicationExperienceOverTimeRes.setEffectiveTime(applicationInfoMap.get(appCode).getEffectiveTime());
                applicationExperienceOverTimeRes.setExpiredTime(applicationInfoMap.get(appCode).getExpiredTime());
            }
            list.add(applicationExperienceOverTimeRes);
        }
        return list;
    }

    /**
     * For experience tenants, builds a reminder for each product type whose IAM expiry is more
     * than 0 and at most 72 hours away, then translates them. Other tenants, or nothing due, get
     * an empty map.
     */
    @Override
    public Map<String, MultiLanguageDTO> queryModuleExperienceOverTime() {
        // Only tenants flagged experience get reminders.
        boolean experience = false;
        JSONObject tenantSimple = iamServiceApiHelper.getTenantCreator();
        if (null != tenantSimple && null != tenantSimple.getBoolean("experience")) {
            experience = tenantSimple.getBoolean("experience");
        }
        if (experience) {
            Map<String, IamTenantApplicationInfo> applicationInfoMap = iamServiceApiHelper.getTenantApplication(UserHelper.getCurrentIamToken());
            // The message takes the product name and the time left from compareDate.
            String content = "感谢您选择体验\"星河平台-%s\"产品，\n您的体验期即将于%s后结束。";
            Map<String, String> stringStringMap = new HashMap<>();
            // Every known app type is checked against the tenant's products.
            for (AppTypeEnum appTypeEnum : AppTypeEnum.values()) {
                IamTenantApplicationInfo info = applicationInfoMap.get(appTypeEnum.getAppCode());
                if (null != info && StringUtils.isNotBlank(info.getExpiredTime())) {
                    LocalDateTime startTime = LocalDateTime.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    LocalDateTime endTime = LocalDateTime.parse(info.getExpiredTime(), formatter);
                    // Whole hours, truncated: 71 hours 59 minutes counts as 71.
                    long hours = ChronoUnit.HOURS.between(startTime, endTime);
                    // The window excludes expired products and those more than three days away.
                    if (hours > 0 && hours <= 72) {
                        String value = String.format(content, appTypeEnum.getAppName(), compareDate(startTime, endTime));
                        stringStringMap.put(appTypeEnum.getAppCode(), value);
                    }
                }
            }

            // Translation runs only when there is something to remind about.
            if (MapUtils.isNotEmpty(stringStringMap)) {
                return translateService.getTranslateMultiLanguageDTO(stringStringMap);
            }
        }
        return new HashMap<>();
    }
    /**
     * Formats the time between two instants in days, hours, minutes and seconds, skipping zero
     * parts. 90061 seconds gives 1天1小时1分1秒, 3600 gives 1小时, and zero or negative gives "".
     */
    private String compareDate(LocalDateTime startTime, LocalDateTime endTime) {
        StringBuilder stringBuilder = new StringBuilder();
        // Whole seconds between the two times.
        long between = ChronoUnit.SECONDS.between(startTime, endTime);
        // Each step takes the largest whole unit and carries the remainder to the next.
        if (between / (60 * 60 * 24) > 0) {
            stringBuilder.append(between / (60 * 60 * 24)).append("天");
            between = between % (60 * 60 * 24);
        }
        if (between / (60 * 60) > 0) {
            stringBuilder.append(between / (60 * 60)).append("小时");
            between = between % (60 * 60);
        }
        if (between / 60 > 0) {
            stringBuilder.append(between / 60).append("分");
            between = between % 60;
        }
        // Seconds are added only when some remain.
        if (between > 0) {
            stringBuilder.append(between).append("秒");
        }
        return stringBuilder.toString();
    }
    /**
     * Dataset-system apps count only dataset scene triggers. Other agile apps count scene, screen
     * and metric triggers plus scene and screen data flows.
     */
    private AgileApplicationOverView getAgileApplicationOverView(String appCode) {
        Application application = applicationMongoDao.getApplication(appCode);
        // appSystem "dataset" selects the dataset-only overview.
        if (StringUtils.equals("dataset", application.getAppSystem())) {
            long datasets = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("viewType").is("dataset")), SceneTrigger.class);
            return AgileApplicationOverView.builder().datasetCount(datasets).build();
        } else {
            // Scene triggers are counted by viewType; data flows by belonging.
            long scenes = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("viewType").is("scene")), SceneTrigger.class);
            long screens = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("viewType").is("screen")), SceneTrigger.class);
            long metrics = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("viewType").is("metric")), SceneTrigger.class);
            long sceneFlows = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("belonging").is("scene")), DataFlow.class);
            long screenFlows = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("belonging").is("screen")), DataFlow.class);
            return AgileApplicationOverView.builder().sceneTriggeredCount(scenes).sceneFlowCount(sceneFlows).screenFlowCount(screenFlows).screenCount(screens).metricCount(metrics).build();
        }
    }
    /**
     * Counts the app's data sets and its habit and noun knowledge entries. The data source total
     * comes from a list call that takes no app filter in this method.
     */
    private AgileInquiryApplicationOverView getAgileInquiryApplicationOverView(String appCode) {
        long dataSets = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode)), DataSet.class);
        long habit = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("type").is("habit")), KnowledgeBase.class);
        long noun = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("type").is("noun")), KnowledgeBase.class);
        // Page 1 of size 999; only the total from the reply is used.
        DataSourceListReq req = new DataSourceListReq();
        req.setPageSize(999);
        req.setPageNum(1);
        DataSourceListResponse response = dataSourceService.getList(req);
        int dataSource = response.getTotal();
        return AgileInquiryApplicationOverView.builder().dataSetCount(dataSets).dataSourceCount(dataSource).habitCount(habit).nounCount(noun).build();
    }
    /**
     * Collects every hook of an app's page designs and page views into three arrays, with a total
     * count.
     */
    @Override
    public JSONObject queryApplicationHooks(String applicationCode) {
        //返回hooks的结果
        JSONObject respones = new JSONObject();
        JSONArray pageDesignArray = new JSONArray();
        JSONArray pageUIElementArray = new JSONArray();
        JSONArray pageViewArray = new JSONArray();
        // The same application filter serves page designs and page views.
        Query query = new Query();
        query.addCriteria(Criteria.where("application").is(applicationCode));
        List<PageDesign> pageDesigns = pageDesignDao.find(query);
        //统计hooks的数量
        for (PageDesign pageDesign : pageDesigns) {
            //UIElement统计hooks数量
            List<PageUIElement> pageUIElement = pageDesign.getPageUIElement();
            // A page with UI elements contributes only its elements' hooks; its page and detail
            // DSL hooks count only when it has no UI elements.
            if (CollUtil.isNotEmpty(pageUIElement)) {
                for (PageUIElement pageUIElementTemp : pageUIElement) {
                    ElementsDsl elements = pageUIElementTemp.getElements();
                    List<Map<String, Object>> hooks = elements.getHooks();
                    if (CollUtil.isNotEmpty(hooks)) {
                        JSONArray objects = JSONArray.parseArray(JSON.toJSONString(hooks));
                        pageUIElementArray.addAll(objects);
                    }
                }
            } else {
                //pageDsl统计hooks数量
                Dsl pageDsl = pageDesign.getPageDsl();
                // Page DSL and detail DSL hooks are both added to the page-design array.
                if (pageDsl != null && CollUtil.isNotEmpty(pageDsl.getHooks())) {
                    JSONArray objects = JSONArray.parseArray(JSON.toJSONString(pageDsl.getHooks()));
                    pageDesignArray.addAll(objects);
                }
                Dsl detailDsl = pageDesign.getDetailDsl();
                if (detailDsl != null && CollUtil.isNotEmpty(detailDsl.getHooks())) {
                    JSONArray objects = JSONArray.parseArray(JSON.toJSONString(detailDsl.getHooks()));
                    pageDesignArray.addAll(objects);
                }
            }
        }
        // Page views are matched on the same application field.
        List<PageView> pageViews = mongoMultiRepositoryDecorator.find(query, PageView.class);
        //pageView统计hooks数量
        for (PageView pageView : pageViews) {
            // Pages without a pages map contribute nothing.
            Map<String, Object> pages = pageView.getPages();
            if (MapUtils.isNotEmpty(pages)) {
                // In project-detail and task-detail pages, the top-level hooks and the hooks of
                // each dataState are collected.
                Object projectDetailObject = pages.get("project-detail");
                if (Objects.nonNull(projectDetailObject)) {
                    JSONObject projectJson = JSONObject.parseObject(JSONObject.toJSONString(projectDetailObject));
                    if (Objects.nonNull(projectJson)) {
                        JSONArray Yahoos = projectJson.getJSONArray("hooks");
                        if (Objects.nonNull(Yahoos) && !Yahoos.isEmpty()) {
                            pageViewArray.addAll(Yahoos);
                        }
                        JSONArray dataStates = projectJson.getJSONArray("dataStates");
                        if (Objects.nonNull(dataStates) && !dataStates.isEmpty()) {
                            for (Object dataState : dataStates) {
                                JSONObject dataStateH = JSONObject.parseObject(JSON.toJSONString(dataState));
                                JSONArray hooks = dataStateH.getJSONArray("hooks");
                                if (Objects.nonNull(hooks) && !hooks.isEmpty()) {
                                    pageViewArray.addAll(hooks);
                                }
                            }
                        }
                    }
                }
                // The same scan for the task-detail page.
                Object taskDetailObject = pages.get("task-detail");
                if (Objects.nonNull(taskDetailObject)) {
                    JSONObject taskJson = JSONObject.parseObject(JSONObject.toJSONString(taskDetailObject));
                    if (Objects.nonNull(taskJson)) {
                        JSONArray hooks = taskJson.getJSONArray("hooks");
                        if (Objects.nonNull(hooks) && !hooks.isEmpty()) {
                            pageViewArray.addAll(hooks);
                        }
                        JSONArray dataStates = taskJson.getJSONArray("dataStates");
                        if (Objects.nonNull(dataStates) && !dataStates.isEmpty()) {
                            for (Object dataState : dataStates) {
                                JSONObject dataStateH = JSONObject.parseObject(JSON.toJSONString(dataState));
                                JSONArray dtaStateHooks = dataStateH.getJSONArray("hooks");
                                if (Objects.nonNull(dtaStateHooks) && !dtaStateHooks.isEmpty()) {
                                    pageViewArray.addAll(dtaStateHooks);
                                }
                            }
                        }
                    }
                }
            }
        }
        respones.put("pageDesign", pageDesignArray);
        respones.put("pageUIElement", pageUIElementArray);
        respones.put("pageView", pageViewArray);
        // Total of all three arrays.
        respones.put("hooksCount", pageDesignArray.size() + pageUIElementArray.size() + pageViewArray.size());
        return respones;
    }
    /**
     * Shows an app's backend setup. createType is 1 when service codes are bound (and they are
     * listed), 2 when backend resources exist under the app code, and 3 otherwise. Resources are
     * attached in every case.
     */
    @Override
    public ApplicationBackServiceDetailVO queryApplicationBackServiceDetail(String applicationCode) {
        ApplicationBackServiceDetailVO detailVO = new ApplicationBackServiceDetailVO();
        Application application = getApplication(applicationCode);
        detailVO.setApplication(application);
        // Bound service codes take priority when deciding createType.
        List<ApplicationServiceCode> serviceCodeList = modelDrivenTargetService.serviceCodeQueryList(applicationCode);
        // Resources are keyed by service code, and the app code is used as that key.
        Map<String, List<ApplicationResourceVo>> resourceFromBackServiceMap = getResourceFromBackService(applicationCode);
        List<ApplicationResourceVo> serverResources = resourceFromBackServiceMap.get(applicationCode);
        // Bound codes mean type 1.
        if (CollectionUtil.isNotEmpty(serviceCodeList)) {
            List<String> serviceCodes = serviceCodeList.stream().map(ApplicationServiceCode::getServiceCode).collect(Collectors.toList());
            detailVO.setServiceCode(serviceCodes);
            detailVO.setCreateType(1);
        } else if (CollectionUtil.isNotEmpty(serverResources)) {
            detailVO.setCreateType(2);
        } else {
            detailVO.setCreateType(3);
        }
        detailVO.setServerResources(serverResources);
        return detailVO;
    }
    /**
     * Builds resource views for the backend service stored under the app code in this tenant.
     * There is one view per cloud area, named through the preset code-to-name map and carrying its
     * deploy status and host and database ids. The map has that one key, or is empty.
     */
    @Override
    public Map<String, List<ApplicationResourceVo>> getResourceFromBackService(String applicationCode) {
        Map<String, List<ApplicationResourceVo>> respMap = new HashMap<>();
        List<ApplicationResourceVo> serverResources = new ArrayList<>();
        // The preset must exist; its JSON maps cloud and area codes to names.
        PresetData presetData = presetDataService.getPresetDataObject(SERVER_SOURCE_CODE_MAP_KEY);
        // Parsed into a plain Map for name lookups.
        Map serverSourceCodeMap = JSONObject.parseObject(presetData.getValue(), Map.class);

        String iamToken = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(iamToken);
        // The app code is used as the service code.
        BackendServicePO backendServicePO = backendServiceMongoDao.selectByServiceCodeAndTenantId(applicationCode, tenantId);
        if (Objects.nonNull(backendServicePO)) {
            // Each region is one cloud with several areas.
            List<BackendServicePO.Region> regions = backendServicePO.getRegions();
            for (BackendServicePO.Region region : regions) {
                String cloud = region.getCloud();
                String cloudName = (String) serverSourceCodeMap.get(cloud);

                List<BackendServicePO.Area> areas = region.getAreas();
                for (BackendServicePO.Area area : areas) {
                    String areaCode = area.getArea();
                    String areaName = (String) serverSourceCodeMap.get(areaCode);
                    List<BackendServicePO.Resource> areaResources = area.getResources();
                    // One view per area. Each resource updates that same view, so a later ECS or
                    // RDS entry overwrites an earlier one of the same type.
                    ApplicationResourceVo applicationResourceVo = new ApplicationResourceVo();
                    serverResources.add(applicationResourceVo);
                    // The loop sets the environment and status again for each resource.
                    for (BackendServicePO.Resource resource : areaResources) {
                        // Environment code joins cloud and area codes, e.g. c1_a1; the name joins
                        // their display names the same way.
                        applicationResourceVo.setEnvCode(cloud + "_" + areaCode);
                        applicationResourceVo.setEnvName(cloudName + "_" + areaName);
                        // Deploy status for this app and environment, looked up again for each
                        // resource.
                        ServiceDeployRecord serviceDeployRecord = serviceDeployRecordMongoDao.selectOneByApplicationAndEnvCode(applicationCode, applicationResourceVo.getEnvCode());
                        if (Objects.nonNull(serviceDeployRecord)) {
                            applicationResourceVo.setStatus(serviceDeployRecord.getTaskStatus());
                        }
                        // ECS resources fill the host fields.
                        if ("ECS".equals(resource.getType())) {
                            applicationResourceVo.setHostId(resource.getSid());
                            applicationResourceVo.setHostName(resource.getName());
                            // A missing host name becomes cloud name + area name + 服务器 + sid.
                            if (Objects.isNull(resource.getName())) {
                                applicationResourceVo.setHostName(cloudName + areaName + "服务器" + resource.getSid());
                            }
                        }
                        if ("RDS".equals(resource.getType())) {
                            applicationResourceVo.setDbId(resource.getSid());
                            applicationResourceVo.setDbName(resource.getName());
                            if (Objects.isNull(resource.getName())) {
                                applicationResourceVo.setDbName(cloudName + areaName + "数据库" + resource.getSid());
                            }
                        }
                    }
                }
            }
            // The map is keyed by the stored service code.
            respMap.put(backendServicePO.getServiceCode(), serverResources);
        }
        return respMap;
    }
    /**
     * Platform models the tenant can use. Unexpired CAC tenant apps that are stored type 5 apps
     * are combined with type 8 apps granted through model tenant auth. Both are filtered by a
     * case-sensitive substring of name, code or description.
     */
    @Override
    public List<TenantApplication> queryTenantApplications(String condition) {
        // The tenant's apps from CAC, read with the user's token and the app token.
        List<TenantApplication> tenantApplications = cacServiceApiHelper.queryTenantApplications(UserHelper.getCurrentIamToken(), appToken);
        List<TenantApplication> tenantApplicationOuts = new ArrayList<>();
        if (CollUtil.isNotEmpty(tenantApplications)) {
            //未过期
            tenantApplications = tenantApplications.stream().filter(x ->
            {
                // A blank expiry means no expiry; an unparseable date drops the entry.
                try {
                    return StringUtils.isBlank(x.getExpiredTime()) || DateUtils.parseDate(x.getExpiredTime()).after(new Date());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return false;
            }).collect(Collectors.toList());
            //获取所有平台模型
            List<String> codes = tenantApplications.stream().map(TenantApplication::getId).collect(Collectors.toList());
            // Stored apps for the CAC ids, used for type and display fields.
            List<Application> applications = applicationMongoDao.selectByCodes(codes);
            // Collectors.toMap throws IllegalStateException on duplicate codes.
            Map<String, Application> map = applications.stream().collect(Collectors.toMap(Application::getCode, data -> data));
            for (TenantApplication tenantApplication : tenantApplications) {
                Application application = map.get(tenantApplication.getId());
                // Only type 5 apps are taken from the CAC list.
                if (null != application && 5 == application.getAppType()) {
                    // A blank condition keeps everything; otherwise the match is case-sensitive.
                    if (StringUtils.isBlank(condition) || application.getName().contains(condition) || application.getCode().contains(condition) || application.getDescription().contains(condition)) {
                        tenantApplication.setAppType(application.getAppType());
                        tenantApplication.setDescription(application.getDescription());
                        tenantApplication.setLang(application.getLang());
                        tenantApplication.setIconBgcolor(application.getIconBgcolor());
                        tenantApplication.setIconName(application.getIconName());
                        tenantApplication.setCode(application.getCode());
                        tenantApplicationOuts.add(tenantApplication);
                    }
                }
            }
        }

        //tenant_model_auth 授权数据的平台模型
        List<ModelTenantAuth> modelTenantAuths = sysModelTenantAuthDao.findByAuthTenantId(tenantService.getTenantByToken(UserHelper.getCurrentIamToken()));
        // Type 8 apps granted to this tenant through model tenant auth.
        if (CollUtil.isNotEmpty(modelTenantAuths)) {
            List<String> codes = modelTenantAuths.stream().map(ModelTenantAuth::getApplication).collect(Collectors.toList());
            // Distinct type 8 apps among the granted codes.
            List<Application> aiApplications = applicationMongoDao.selectDistinctByType(8, codes);
            if (CollUtil.isNotEmpty(aiApplications)) {
                for (Application app : aiApplications) {
                    // The same search rule; these entries are built from the app alone.
                    if (null != app && (StringUtils.isBlank(condition) || app.getName().contains(condition) || app.getCode().contains(condition) || app.getDescription().contains(condition))) {
                        TenantApplication tenantApplication = new TenantApplication();
                        tenantApplication.setId(app.getCode());
                        tenantApplication.setCode(app.getCode());
                        tenantApplication.setName(app.getName());
                        tenantApplication.setDescription(app.getDescription());
                        tenantApplication.setIconBgcolor(app.getIconBgcolor());
                        tenantApplication.setIconName(app.getIconName());
                        tenantApplication.setLang(app.getLang());
                        tenantApplication.setAppType(app.getAppType());
                        tenantApplicationOuts.add(tenantApplication);
                    }
                }
            }
        }
        return tenantApplicationOuts;
    }

    /**
     * Pages through the tenant's standard apps that allow custom publish, filtered by name and
     * type. Individual mode with no type limits results to types 1 and 5.
     */
    @Override
    public Pagination<SearchStandardAppInfoResDto> searchStandardAppInfo(SearchStandardAppInfoReqDto searchStandardAppInfoReqDto) {
        // The request page number is 1-based.
        Pageable pageable = PageRequest.of(searchStandardAppInfoReqDto.getPageNumber().intValue() - 1, searchStandardAppInfoReqDto.getPageSize().intValue());
        // Tenant from IAM's tenant info.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        // All app codes of the tenant.
        List<String> allCodes = applicationMongoDao.selectAppCodeByTenantId(iamTenantInfo.getTenantId());
        if (!allCodes.isEmpty()) {
            // Only codes the deploy service marks TRUE are kept; null or false drops them.
            JSONObject jo = deployServiceApiHelper.queryAllowCustomPublishApplication(allCodes, singleModelPublishEnv, CurThreadInfoUtils.getIamToken());
            allCodes = allCodes.stream().filter(c -> Boolean.TRUE.equals(jo.getBoolean(c)))
                    .collect(Collectors.toList());
        }
        Page<SearchStandardAppInfoResDto> page;
        // No publishable codes gives an empty page with total 0.
        if (allCodes.isEmpty()) {
            page = new PageImpl(new ArrayList<>(), pageable, 0);
        } else {
            // An explicit type overrides the individual-mode default.
            Integer type = searchStandardAppInfoReqDto.getType();
            List<Integer> types = null;
            if (null != type) {
                types = Lists.newArrayList(type);
            } else {
                if (Boolean.TRUE.equals(CurThreadInfoUtils.getIndividualCase())) {
                    // 独立环境只支持查询type 为 1、5的标品
                    types = Lists.newArrayList(1, 5);
                }
            }

            // Counted and paged with the same filters, so the total matches the pages.
            Long count = applicationMongoDao.countStandardByTypeAndNameAndTenantIdAndCodes(searchStandardAppInfoReqDto.getName(), types, iamTenantInfo.getTenantId(), allCodes);
            List<Application> applications = applicationMongoDao.selectStandardByTypeAndNameAndTenantIdAndCodePageable(searchStandardAppInfoReqDto.getName(), types, iamTenantInfo.getTenantId(), allCodes, pageable);
            List<SearchStandardAppInfoResDto> appInfoList = applications.stream().map(SearchStandardAppInfoResDto::create).collect(Collectors.toList());
            page = new PageImpl(appInfoList, pageable, count);
        }
        // The limit comes from the pageable's size.
        Pagination pagination = Pagination.builder()
                .curPageNum(searchStandardAppInfoReqDto.getPageNumber())
                .totalPageNum(page.getTotalPages())
                .total(page.getTotalElements())
                .limit(page.getSize())
                .data(page.getContent())
                .build();
        return pagination;
    }
    /**
     * An app's report and data-entry jobs. Only activities that have an activity relation and no
     * tenant, or the SYSTEM tenant, are included, oldest first.
     */
    @Override
    public AppAllJobsResDto getAllJobs(String applicationCode) {
        AppAllJobsResDto appAllJobsResDto = new AppAllJobsResDto();
        // All activities of the app.
        List<Neo4jActivity> neo4jActivityList = neo4jActivityService.getByApplication(applicationCode);
        // No activities returns the empty result.
        if (neo4jActivityList.isEmpty()) {
            return appAllJobsResDto;
        }
        List<String> codes = neo4jActivityList.stream().map(Neo4jActivity::getCode).collect(Collectors.toList());
        // Relations of type activity for these codes in this app.
        List<ApplicationRelation> applicationRelations = applicationRelationMongoDao.selectByCodeAndTypeAndApplication(
                codes, applicationCode, "activity");
        // An activity without a relation is skipped below.
        Set<String> arCodeSet = applicationRelations.stream().map(ApplicationRelation::getCode).collect(Collectors.toSet());
        //按照时间排序
        Collections.sort(neo4jActivityList, Comparator.comparing(n -> (null==n.getCreateDate() ? Date.from(Instant.EPOCH) : n.getCreateDate())));
        // Sorted by creation time; a missing time counts as the epoch and sorts first.
        for (Neo4jActivity neo4jActivity : neo4jActivityList) {
            if (!arCodeSet.contains(neo4jActivity.getCode())) {
                continue;
            }
            String tenantId = neo4jActivity.getTenantId();
            // Tenant-specific activities are left out.
            if (StringUtils.isEmpty(tenantId) || "SYSTEM".equals(tenantId)) {
                AppJobInfo jobInfo = AppJobInfo.create(neo4jActivity);
                // STATEMENT activities go to reports and DATA_ENTRY to data entries.
                if ("STATEMENT".equals(neo4jActivity.getPattern())) {
                    appAllJobsResDto.getReports().add(jobInfo);
                }
                if ("DATA_ENTRY".equals(neo4jActivity.getPattern())) {
                    appAllJobsResDto.getDataEntries().add(jobInfo);
                }
            }
        }
        return appAllJobsResDto;
    }
    /**
     * Checks a solution card's preconditions. Each names a class and a method taking a Map; the
     * class is created with its no-argument constructor (not taken from Spring), the method is
     * called with user, tokens, CAC URL and goods codes, and its result parsed as a boolean. The
     * last precondition's result decides. No preconditions means allowed.
     */
    private boolean querySolutionCardAuth(ApplicationConfig applicationConfig) {
        boolean auth = false;
        // An empty precondition list allows access.
        if (!CollectionUtils.isEmpty(applicationConfig.getPrecondition())) {
            for (ApplicationConfig.Precondition precondition : applicationConfig.getPrecondition()) {
                String beanName = precondition.getBeanName();
                String methodName = precondition.getMethod();
                List<String> params = precondition.getParams();
                try {
                    // The context map passed to every precondition method.
                    Map<String, String> map = new HashMap<>();
                    map.put("userId", null != UserHelper.getCurrentUser() ? UserHelper.getCurrentUser().getName() : null);
                    map.put("iamToken", CurThreadInfoUtils.getIamToken());
                    map.put("cacUrl", moduleConfig.getCac().getDomain());
                    map.put("goodsCode", String.join(",", params));
                    map.put("appToken", appToken);
                    // Reflection: Class.forName plus getMethod(name, Map.class).
                    Class<?> clazz = Class.forName(beanName);
                    Method method = clazz.getMethod(methodName, Map.class);
                    Object instance = clazz.getDeclaredConstructor().newInstance();
                    Object response = method.invoke(instance, map);
                    // Each precondition overwrites auth, so results true then false give false.
                    auth = Boolean.parseBoolean(response.toString());
                } catch (Exception e) {
                    log.error("卡片鉴权失败" + e.getMessage(), e);
                    throw new BusinessException("卡片鉴权失败失败");
                }
            }
        } else {
            // No preconditions: allowed.
            auth = true;
        }
        return auth;
    }
    /**
     * Copies an app record set to a new code: the Mongo app, its MySQL branch and application
     * rows, service bindings, data groups and mechanism groups. It then grants APP_MGR, registers
     * the copy remotely, and saves the app again with the token, tenant and abandon fields set
     * during registration.
     */
    @Override
    public void copyApplication(ApplicationCopyMappingDto applicationCopyMappingDto) {
        // application
        Application sourceApp = applicationCopyMappingDto.getApplication();
        // The source app object becomes the copy: its code is replaced and its id, audit and
        // publish fields are cleared so the insert creates a new document.
        sourceApp.setCode(applicationCopyMappingDto.getTargetAppCode());
        sourceApp.setObjectId(null);
        sourceApp.setCreateBy(null);
        sourceApp.setCreateDate(null);
        sourceApp.setEditBy(null);
        sourceApp.setEditDate(null);
        sourceApp.setPublishStatus(null);
        sourceApp.setPublishTime(null);
        // Inserted before the remote registration, which adds the token and tenant.
        mongoPrimaryRepositoryDecorator.insert(sourceApp);

        // appBranch (mysql)
        AppBranchPO appBranchPO = appBranchMapper.selectOne(new QueryWrapper<AppBranchPO>().eq("application", applicationCopyMappingDto.getSourceAppCode()));
        // selectOne expects at most one branch row for the source app; it is copied with a new id
        // and times.
        if (null != appBranchPO) {
            appBranchPO.setId(null);
            appBranchPO.setCreateTime(LocalDateTime.now());
            appBranchPO.setModifyTime(LocalDateTime.now());
            appBranchPO.setApplication(applicationCopyMappingDto.getTargetAppCode());
            appBranchMapper.insert(appBranchPO);
        }
        //数据表
        ApplicationPO applicationPO = applicationMapper.selectByCode(applicationCopyMappingDto.getSourceAppCode());
        // The MySQL row is copied under the target code and tenant with a new id.
        if (null != applicationPO) {
            applicationPO.setId(null);
            applicationPO.setCode(applicationCopyMappingDto.getTargetAppCode());
            applicationPO.setTenantId(applicationCopyMappingDto.getTenantId());
            applicationMapper.insert(applicationPO);
        }
        // applicationServiceCode
        List<ApplicationServiceCode> applicationServiceCodes = applicationServiceCodeMongoDao.find(applicationCopyMappingDto.getSourceAppCode());
        // Bindings are copied with cleared ids and audit fields, moved to the target app and
        // tenant.
        if (CollUtil.isNotEmpty(applicationServiceCodes)) {
            applicationServiceCodes.forEach(x -> {
                // The source tenant recorded on the DTO is the one from the last binding.
                applicationCopyMappingDto.setSourceTenantId(x.getAdpTenantId());
                x.setObjectId(null);
                x.setCreateBy(null);
                x.setCreateDate(null);
                x.setEditBy(null);
                x.setEditDate(null);
                x.setApplication(applicationCopyMappingDto.getTargetAppCode());
                x.setAdpTenantId(applicationCopyMappingDto.getTenantId());
                applicationServiceCodeMongoDao.insert(x);
            });
        }

        //数据组
        List<DataGroup> dataGroups = dataService.findAllDataGroupByApplication(applicationCopyMappingDto.getSourceAppCode());
        if (CollUtil.isNotEmpty(dataGroups)) {
            // Each data group's code and application become the target app code, so several groups
            // share one code.
            dataGroups.forEach(x -> {
                x.setObjectId(null);
                x.setCreateBy(null);
                x.setCreateDate(null);
                x.setEditBy(null);
                x.setEditDate(null);
                x.setCode(applicationCopyMappingDto.getTargetAppCode());
                x.setApplication(applicationCopyMappingDto.getTargetAppCode());
                mongoMultiRepositoryDecorator.save(x);
            });
        }

        //机制组
        List<MechanismGroup> mechanismGroups = mechanismGroupService.findMechanismGroupByApplication(applicationCopyMappingDto.getSourceAppCode());
        if (CollUtil.isNotEmpty(mechanismGroups)) {
            // Mechanism groups are likewise renamed, and their dataGroupCode points at the target
            // code.
            mechanismGroups.forEach(x -> {
                x.setObjectId(null);
                x.setCreateBy(null);
                x.setCreateDate(null);
                x.setEditBy(null);
                x.setEditDate(null);
                x.setCode(applicationCopyMappingDto.getTargetAppCode());
                x.setApplication(applicationCopyMappingDto.getTargetAppCode());
                x.setDataGroupCode(applicationCopyMappingDto.getTargetAppCode());
                mechanismGroupService.insertMechanismGroup(x);
            });
        }

        //赋权
        GrantAuthParam grantAuthParam = new GrantAuthParam()
                .setUserId(UserHelper.getCurrentUser().getName())
                .setApplication(applicationCopyMappingDto.getTargetAppCode())
                .setRole(PermissionPolicyEnum.APP_MGR.getRole());
        // The current user gets APP_MGR on the copy.
        authService.grantAuth(grantAuthParam);
        //解决方案赋权
        authAppToUser(applicationCopyMappingDto.getApplication(), applicationCopyMappingDto.getToken(), applicationCopyMappingDto.getTenantId(), applicationCopyMappingDto.getApplication().getAppType(), applicationCopyMappingDto.getTeamId());
        // authAppToUser set appToken, tenantId and abandon on the same object inserted earlier, so
        // this save stores them.
        mongoPrimaryRepositoryDecorator.save(sourceApp);
    }
    /**
     * Downloads a collected-data zip from DMC, unzips it into a temporary directory and syncs the
     * files into the database for the app. The temporary directory is deleted whatever the
     * outcome.
     */
    @Override
    public void publishDataSync(String collectDataFieldId, String application) {
        // Random temporary directory under the clone prefix.
        String collectDataZipPath = gitClonePathPrefix + File.separator + IdUtil.fastSimpleUUID() ;
        try{
            // The top-level entries of the unzipped data.
            File[] collectDataFiles = getCollectDataFiles(collectDataFieldId, collectDataZipPath);
            // Writes the files into the app's stored data.
            archiveService.syncFolderToDB(collectDataFiles, application);
        } catch (Exception e){
            log.error(String.format("同步开发平台应用%s数据异常", application) + e.getMessage());
            throw new BusinessException(String.format("同步开发平台应用%s数据异常", application), e);
        } finally {
            // Removes the zip and the extracted files.
            FileUtil.del(collectDataZipPath);
        }
    }
    /**
     * Counts base information for DTD and TTT apps whose names contain neither 测试 nor test. The
     * counts are driven by the preset "applicationBaseInfo" and run in batches of 200, each on its
     * own thread. Returns the rows, or null after an interruption or any other exception.
     */
    @Override
    public List<JSONObject> getApplicationBaseInfo() {
        try{
            // A synchronized list lets the batch threads add rows at the same time; row order is
            // not fixed.
            List<JSONObject> jsonObjects = Collections.synchronizedList(new ArrayList());
            // Only DTD and TTT apps.
            List<Application> applications = applicationMongoDao.selectByAppType(Arrays.asList(AppTypeEnum.TYPE_DTD.getAppType(), AppTypeEnum.TYPE_TTT.getAppType()));
            //去掉名称包含"测试"和test的应用
            applications = applications.stream().filter(x->!x.getName().contains("测试") && !x.getName().contains("test")).collect(Collectors.toList());
            if(CollUtil.isNotEmpty(applications)){
                // Without the preset, the empty list is returned.
                PresetData presetData = presetDataService.getPresetDataObject("applicationBaseInfo");
                if(null != presetData){
                    JSONObject verifyObject = JSONObject.parseObject(presetData.getValue());
                    JSONArray jsonArray = verifyObject.getJSONArray("applicationBaseData");
                    int tSize = applications.size();
                    // Batch count rounds up: 450 apps give 3 batches of 200, 200 and 50, and a
                    // latch of 3.
                    int sum = (int)Math.ceil((1.0*tSize)/200);
                    CountDownLatch latch = new CountDownLatch(sum);
                    log.info("开始" + latch.getCount());
                    for(int i=0; i<sum; i++){
                        log.info("应用基础查询" + i);
                        // subList views the batch's range of the filtered list.
                        List<Application> data = applications.subList(i*200, Math.min(i*200+200, tSize));
                        // Each batch runs on a new thread and counts the latch down when done.
                        new Thread(()-> setData(data, jsonArray, jsonObjects, latch)).start();
                    }
                    // Blocks until all batches finish.
                    latch.await();
                    log.info("等待" + latch.getCount());
                    return jsonObjects;
                }
            }
            return jsonObjects;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("线程中断异常" + e.getMessage());
        } catch (Exception e){
            log.error("异常" + e.getMessage());
        }
        // Null is returned after an interruption (with the flag restored) or any other failure.
        return null;
    }
    /**
     * Adds one row per app in a batch: tenant, code and name (blank ones replaced with the fixed
     * string "zzzz"), plus one count per preset table definition, keyed by the definition's name.
     */
    private void setData(List<Application> data, JSONArray jsonArray, List<JSONObject> jsonObjects, CountDownLatch latch){
        try {
        for(Application application : data){
            JSONObject jsonObject = new JSONObject();
            // Blank fields are replaced with the same filler string.
            jsonObject.put("tenantId",StringUtils.isNotBlank(application.getTenantId()) ? application.getTenantId() : "zzzz");
            jsonObject.put("applicationCode", StringUtils.isNotBlank(application.getCode()) ? application.getCode() : "zzzz");
            jsonObject.put("applicationName", StringUtils.isNotBlank(application.getName()) ? application.getName() : "zzzz");
            for(Object baseInfo : jsonArray){
                JSONObject jsonBaseInfo = (JSONObject)baseInfo;
                String table = jsonBaseInfo.getString("table");
                String key = jsonBaseInfo.getString("key");
                String name = jsonBaseInfo.getString("name");
                // Every count starts with the definition's key equal to the app code.
                Criteria criteria = Criteria.where(key).is(application.getCode());
                JSONArray conditions = jsonBaseInfo.getJSONArray("condition");
                // Extra conditions are optional.
                if(null != conditions && conditions.size()>0){
                    boolean isOrder = true;
                    List<Criteria> criteriaList = new ArrayList<>();
                    for(Object condition : conditions){
                        JSONObject jsonObject1 = (JSONObject)condition;
                        String conditionKey = jsonObject1.getString("key");
                        String operation = jsonObject1.getString("operation");
                        String conditionValue = jsonObject1.getString("value");
                        String order = jsonObject1.getString("order");
                        Criteria criteria2 = new Criteria();
                        // Supported operations are !=, == and noExist; any other leaves that
                        // condition empty.
                        if("!=".equals(operation)){
                            criteria2.and(conditionKey).ne(conditionValue);
                        } else if("==".equals(operation)){
                            criteria2.and(conditionKey).is(conditionValue);
                        } else if("noExist".equals(operation)){
                            criteria2.and(conditionKey).exists(false);
                        }
                        // One condition with order "or" makes the whole list an OR; otherwise all
                        // are ANDed. Example: status != x plus deleted noExist marked "or" gives
                        // key = code AND (status ≠ x OR deleted missing).
                        if("or".equals(order)){
                            isOrder = false;
                        }
                        criteriaList.add(criteria2);
                    }
                    if(isOrder){
                        criteria.andOperator(criteriaList);
                    } else {
                        criteria.orOperator(criteriaList);
                    }
                }
                Query query = new Query(criteria);
                // The count runs on the table named in the definition.
                long count = mongoPrimaryRepositoryDecorator.count(query, JSONObject.class, table);
                jsonObject.put(name, count);
            }
            jsonObjects.add(jsonObject);
        }
        } finally {
        // countDown runs once per batch, after the whole sublist is processed or has failed,
        // matching the one count per thread set in getApplicationBaseInfo.
        latch.countDown();
        log.info("latch"+latch.getCount());
        }
    }
    /**
     * Passes the deploy plan to the deploy service and returns its result.
     */
    @Override
    public String addDeployPlan(JSONObject jsonObject, String token) {
        return deployServiceApiHelper.deployApplication(jsonObject, token);
    }
    /**
     * Passes the switch plan to the deploy service and returns its reply.
     */
    @Override
    public JSONObject addSwitchPlan(JSONObject jsonObject, String token) {
        return deployServiceApiHelper.switchApplication(jsonObject, token);
    }
    /**
     * Runs the solution permission check for the solutions in the preset whose solutionType equals
     * the app type. A missing preset or empty solution list does nothing.
     */
    @Override
    public void getSolutionPermissionVerification(Integer appType, String token) {
        // The preset holds the list of solutions to check.
        PresetData presetData = presetDataMongoDao.selectOneByKey("SolutionPermissionVerification");
        if(null == presetData || null == presetData.getValue()){
            return;
        }
        JSONObject verifyObject = JSONObject.parseObject(presetData.getValue());
        JSONArray solutionArray = verifyObject.getJSONArray("solution");
        // An empty solution list returns without checking.
        if(solutionArray.size()<=0){
            return;
        }
        List<JSONObject> solutionCodes = new ArrayList<>();
        for(Object card : solutionArray){
            JSONObject jsonObject = (JSONObject)card;
            // Integer.equals compares values, so 6 matches 6 without relying on boxed identity.
            if(jsonObject.getInteger("solutionType").equals(appType)){
                solutionCodes.add(jsonObject);
            }
        }
        // The service performs the check itself.
        solutionPermissionVerificationService.getSolutionPermissionVerification(solutionCodes, token);
    }

    /**
     * Builds expiry reminders for preset solutions the user may use whose tenant authorization
     * ends within 30 days (720 hours), then translates them. A missing preset, an empty list, or
     * nothing due gives an empty map.
     */
    @Override
    public Map<String, MultiLanguageDTO> querySolutionAuthorizeTimeoutReminder(String token) {
        // 1.从预置数据查询需要校验授权的产品
        PresetData presetData = presetDataMongoDao.selectOneByKey("SolutionPermissionVerification");
        // Without the preset there is nothing to check.
        if (null == presetData || null == presetData.getValue()) {
            return new HashMap<>();
        }
        JSONObject verifyObject = JSONObject.parseObject(presetData.getValue());
        JSONArray solutionArray = verifyObject.getJSONArray("solution");
        if (solutionArray.size() <= 0) {
            return new HashMap<>();
        }
        // A missing user stops the request with an error.
        UserPO currentUser = UserHelper.getCurrentUser();
        if (null == currentUser) {
            throw new BusinessException("获取用户信息异常");
        }
        String userId = currentUser.getName();
        // Tenant from the token passed in.
        String tenantId = tenantService.getTenantByToken(token);
        // 按 {solutionCode:提示语} 收集待翻译的提示
        Map<String, String> stringStringMap = new HashMap<>();
        for (Object card : solutionArray) {
            JSONObject solution = (JSONObject) card;
            String solutionCode = solution.getString("solutionCode");
            String solutionName = solution.getString("solutionName");
            String content = "感谢您选择\"示例云平台-%s\"产品，\n您的授权将于%s后结束";

            // 2.用产品code查询租户下产品的授权到期时间(expiredTime)
            JSONObject jsonObject = cacServiceApiHelper.judgeGoodCodeByTenant(token, appToken, tenantId, solutionCode);
            //是否有权限
            Boolean userHasAuth = cacServiceApiHelper.hasApplicationAuth(solutionCode, userId, token, tenantId);
            // 3. 根据到期时间计算剩余小时数，剩余30天(720小时)以内才提醒
            if (null != jsonObject && userHasAuth) {
                String expiredDateTime = jsonObject.getString("expiredTime");
                if (StringUtils.isNotBlank(expiredDateTime)) {
                    LocalDateTime now = LocalDateTime.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    LocalDateTime expiredTime = LocalDateTime.parse(expiredDateTime, formatter);
                    // Whole hours, truncated; already expired or more than 720 hours away gives no
                    // reminder.
                    long hours = ChronoUnit.HOURS.between(now, expiredTime);
                    if (hours > 0 && hours <= 720) {
                        //4. 格式化提示语句
                        String value = String.format(content, solutionName, compareDate(now, expiredTime));
                        stringStringMap.put(solutionCode, value);
                    }
                }
            }
        }
        // 多语言翻译
        if (MapUtils.isNotEmpty(stringStringMap)) {
            return translateService.getTranslateMultiLanguageDTO(stringStringMap);
        }
        return new HashMap<>();
    }
    /**
     * Downloads the zip to <dir>/<id>.zip, unzips it to <dir>/<id> and returns that directory's
     * top-level entries.
     */
    private File[] getCollectDataFiles(String collectDataFieldId, String collectDataZipPath) {
        // 将zip文件下载下来并解压
        String collectDataZip = String.format(collectDataZipPath + File.separator + "%s.zip", collectDataFieldId);
        // The extraction directory sits beside the zip inside the temporary directory.
        String collectDataPath = collectDataZipPath + File.separator + collectDataFieldId;
        // Stream from DMC, written out as the zip file.
        InputStream inputStream = dmcService.download(collectDataFieldId);
        FileUtil.writeFromStream(inputStream, collectDataZip);
        ZipUtil.unzip(collectDataZip, collectDataPath);
        File compileDataDirector = SafeFileUtils.createFile(collectDataPath);
        // null when the extracted path is not a directory.
        return compileDataDirector.listFiles();
    }
    /**
     * Renames the goods in each extended environment that has both domains and a successful login.
     * Failures are logged and the loop continues; high-code apps and setups with no extended
     * environments return at once.
     */
    private void updateExtendApplicationName(Application application, String iamToken) {
        //高代码应用不更新地端租户/扩充组件
        if (AppTypeEnum.TYPE_HIGH.getAppType().equals(application.getAppType())) {
            return;
        }

        //地端租户利用扩充组件配置动态配置的iam/gmc域名，处理更新名称
        List<ModuleConfig> iamGcmExtend = moduleConfig.getApp_env_extend();
        // No extended environments means nothing to rename.
        if (CollectionUtils.isEmpty(iamGcmExtend)) {
            return;
        }

        // Tenant from the caller's token, used for each environment's login.
        String tenantId = tenantService.getTenantByToken(iamToken);
        for (ModuleConfig config : iamGcmExtend) {
            // Both the IAM and gmc domains must be set.
            if (StringUtils.isNoneEmpty(config.getIam().getDomain(), config.getGmc().getDomain())) {
                String iamDomain = config.getIam().getDomain();
                // An empty login token skips that environment.
                String token = IamUtil.login(iamDomain, tenantId, appToken);
                if (StringUtils.isEmpty(token)) {
                    continue;
                }
                String gmcDomain = config.getGmc().getDomain();
                String api = "/api/cloudgoods/code";
                JSONObject param = new JSONObject();
                param.put("code", application.getCode());
                param.put("displayName", application.getName());
                try {
                    // Same rename request as the main gmc call in updateApplication.
                    String response = HttpRequest.put(gmcDomain + api).header("digi-middleware-auth-user", token).header("digi-middleware-auth-app", appToken).body(JSON.toJSONString(param)).execute().body();
                    //成功不提示
                    JSONObject responseObj = JSON.parseObject(response);
                    Boolean success = responseObj.getBoolean("success");
                    // A failure reply is logged only.
                    if (!success) {
                        log.error("GMC修改商品名称失败，url:{}，参数:{}，返回:{}", gmcDomain + api, JSON.toJSONString(param), response);
                    }
                } catch (Exception e) {
                    log.error("修改商品名称失败:" + e.getMessage(), e);
                }
            }


        }
    }
    /**
     * Marks a stored app as coming from the BC source component. The code must be non-blank and
     * the app must exist.
     */
    @Override
    public void toTagApplication(String application) {
        log.info("业务中台推送的应用code:{}", application);
        if (StrUtil.isBlank(application)) {
            throw new BusinessException("当前应用 code 不能为空");
        }

        // The app must already exist; it is not created here.
        Application app = this.applicationMongoDao.getApplication(application);
        if (app == null) {
            throw new BusinessException("当前应用不存在,请先去开发平台创建");
        }

        // update
        app.setTag(Collections.singletonMap("sourceComponent", "BC"));
        // The tag map is replaced with a one-entry, immutable map, so any earlier tags are gone.
        this.applicationMongoDao.save(app);
    }
    /**
     * Rebuilds name and description translations, marks the app external, then updates it. Because
     * it is external, updateApplication changes only description, lang and name.
     */
    @Override
    public void updateForExternalComponents(Application application) {
        // Translations replace the lang name and description entries.
        application.setLang(addLang(application.getLang(),application.getName(),application.getDescription()));
        application.setExternalApp(true);
        // Uses the current thread's token for the goods rename.
        this.updateApplication(application, CurThreadInfoUtils.getIamToken());
    }
    /**
     * Translates name and description into MultiLanguageDTOs and puts them in the given map, which
     * is changed and returned. A null map gets a new one.
     */
    @Override
    public Map<String,MultiLanguageDTO> addLang(Map<String,MultiLanguageDTO> lang,String name,String description){
        // Translation results are keyed by the field name, "name" or "description".
        Map<String, Map<String, String>> nameLang = translateService.getTranslateLang(name, "name");
        Map<String, Map<String, String>> descriptionLang = translateService.getTranslateLang(description, "description");
        // fromMap builds the DTO from the per-language map.
        MultiLanguageDTO nameMult = new MultiLanguageDTO<>().fromMap(nameLang.get("name"));
        MultiLanguageDTO descriptionMult = new MultiLanguageDTO<>().fromMap(descriptionLang.get("description"));
        // A null map is replaced, so callers always get a map back.
        if (lang == null) {
            Map<String, MultiLanguageDTO> languageDTOMap = new HashMap<>();
            languageDTOMap.put("name", nameMult);
            languageDTOMap.put("description", descriptionMult);
            return languageDTOMap;
        } else {
            // Existing entries other than name and description are kept.
            lang.put("name", nameMult);
            lang.put("description", descriptionMult);
            return lang;
        }
    }
    /**
     * Test tenants using the app in an environment: entries whose serviceId is a prefix of env and
     * that are not customer tenants. env svc1-test with serviceId svc1 is kept.
     */
    @Override
    public List<TenantInfo> getTestUseTenantInfo(String appCode, String env) {
        Application application = applicationMongoDao.selectByCode(appCode);
        List<TenantInfo> useTenantInfos = application.getUseTenantInfos();
        if(CollectionUtils.isEmpty(useTenantInfos)){
            return new ArrayList<>();
        }
        // A startsWith match, so several services sharing a prefix all match.
        return useTenantInfos.stream().filter(t->(env.startsWith(t.getServiceId()) && !t.judgeCustomerTenant())).collect(Collectors.toList());
    }
    /**
     * Individual apps among the codes; an empty list is rejected by hutool Assert.
     */
    @Override
    public List<Application> queryIndividualAppStatus(List<String> appCodes) {
        // An empty code list throws IllegalArgumentException.
        Assert.isTrue(!CollectionUtils.isEmpty(appCodes), "应用code不能为空");
        return applicationMongoDao.selectByCodesAndIndividual(appCodes, true);
    }
    /**
     * Compiles one module for publishing. Data-entry modules collect the extended config and one
     * data-entry record into a temporary directory, compile, upload and return the DMC id. Other
     * modules go through moduleCompile. Temporary files are deleted whatever the outcome.
     */
    @Override
    public String singleModelCompile(CompileParam compileParam, ModulePublishParam modulePublishParam) {
        //编译数据目录
        String path = gitClonePathPrefix + File.separator + IdUtil.fastSimpleUUID();
        // The collectors write into <path>/<app>, passed to them as localPath in the param map.
        String localPath = path + File.separator + compileParam.getApplication();
        Map<String, Object> param = new HashMap<>();
        // The param map carries only localPath.
        param.put("localPath", localPath);
        //应用信息
        Application app = applicationMongoDao.selectByCode(compileParam.getApplication());
        // The stored app's type goes into the compile DTO.
        CompileDto compileDto = CompileDto.builder().application(compileParam.getApplication())
                .branch(compileParam.getBranch()).gitClonePath(path).token(compileParam.getToken())
                .appType(app.getAppType()).version(compileParam.getVersion()).build();
        //获取对应文件到编译数据文件夹
        File compiledDataFileZip = null;
        // For DATA_ENTRY modules, extended-config data is written page by page, then the record
        // given by pkValue, before compiling and uploading the zip. Other modules use
        // moduleCompile with its own work directory.
        try {
            //资料录入模块单独收集编译数据
            if (ModulePublishEnum.DATA_ENTRY.getModule().equals(compileParam.getModule())) {
                // 采集数据
                extendConfigCompileDataPersistent.paginateProcessDataNoReturn(compileParam.getApplication(), param);
                // 资料录入数据
                dataEntryCompileDataPersistent.processOneDataNoReturn(modulePublishParam.getPkValue(), compileParam.getApplication(), param);
                // 生成打包文件
                compiledDataFileZip = getCompiledDataDirector(compileDto);
                // 上传数据
                return dmcService.uploadFile2Dmc(compiledDataFileZip);
            }
            // 其他模块走通用模块编译
            return moduleCompile(compileParam);
        } finally {
            //删除临时数据
            FileUtil.del(path);
            // The data-entry zip lives outside the temporary directory and is deleted on its own.
            if (compiledDataFileZip != null) {
                FileUtil.del(compiledDataFileZip);
            }
        }
    }
    /**
     * Adds ProjectsInfo to each app: single and combination projects, each with its version and
     * the version remark from data group or process history.
     */
    @Override
    public void addProjectsInfo(List<Application> applicationList) {
        if(CollectionUtils.isEmpty(applicationList)){
            return;
        }
        List<String> appCodes = applicationList.stream().map(Application::getCode).collect(Collectors.toList());
        // Projects, data group histories and process histories for all apps, fetched once each and
        // grouped by app.
        List<Project> projectList = projectMongoDao.selectProjectByApplications(appCodes);
        // An empty result becomes an empty map so lookups give null instead of failing.
        Map<String, List<Project>> appProjectsMap = CollectionUtils.isEmpty(projectList) ? new HashMap<>() : projectList.stream().collect(Collectors.groupingBy(Project::getApplication));
        List<DataGroupHistory> dataGroupHistoryList = dataGroupHistoryMongoDao.selectByApplications(appCodes);
        Map<String, List<DataGroupHistory>> appDataGroupHistoriesMap = CollectionUtils.isEmpty(dataGroupHistoryList) ? new HashMap<>() : dataGroupHistoryList.stream().collect(Collectors.groupingBy(DataGroupHistory::getApplication));
        List<ProcessHistory> processHistories = processHistoryMongoDao.findByApplicationCodes(appCodes);
        Map<String, List<ProcessHistory>> appProcessHistoriesMap = CollectionUtils.isEmpty(processHistories) ? new HashMap<>() : processHistories.stream().collect(Collectors.groupingBy(ProcessHistory::getApplication));
        // Every app gets a ProjectsInfo, empty when it has no projects.
        for(Application app : applicationList){
            ProjectsInfo projectsInfo = new ProjectsInfo();
            app.setProjectsInfo(projectsInfo);
            String appCode = app.getCode();
            List<Project> projectsOfCurrApp = appProjectsMap.get(appCode);
            List<DataGroupHistory> dataGroupHistoriesOfCurrApp = appDataGroupHistoriesMap.get(appCode);
            List<ProcessHistory> processHistoriesOfCurrApp = appProcessHistoriesMap.get(appCode);

            // projectFrom "single" and "combination" are compared ignoring case; projects with
            // another value are left out.
            if(!CollectionUtils.isEmpty(projectsOfCurrApp)){
                List<Project> singleProjects = projectsOfCurrApp.stream().filter(p -> "single".equalsIgnoreCase(p.getProjectFrom())).collect(Collectors.toList());
                projectsInfo.setSingle(packageSingleProjectEffectiveVersionInfos(singleProjects,processHistoriesOfCurrApp));
                List<Project> combinationProjects = projectsOfCurrApp.stream().filter(p -> "combination".equalsIgnoreCase(p.getProjectFrom())).collect(Collectors.toList());
                projectsInfo.setCombination(packageCombinProjectEffectiveVersionInfos(combinationProjects,dataGroupHistoriesOfCurrApp));
            }
        }
    }
    /**
     * One version entry per combination project. The remark comes from the first data group
     * history with the same adpVersion, without matching the project code.
     */
    private List<ProjectVersionInfo> packageCombinProjectEffectiveVersionInfos(List<Project> projectList,List<DataGroupHistory> dataGroupHistoryList){
        List<ProjectVersionInfo> result = new ArrayList<>();
        if(CollectionUtils.isEmpty(projectList)){
            return result;
        }
        result = projectList.stream().map(p->{
            ProjectVersionInfo pvInfo = new ProjectVersionInfo();
            pvInfo.setProjectCode(p.getCode());
            pvInfo.setProjectName(MultiLanguageUtils.getValueBylocale(p.getLang(), "name"));
            String adpVersion = p.getAdpVersion();
            pvInfo.setVersion(adpVersion);
            // A remark is looked up only when the version is set and history exists.
            if(StringUtils.isNotBlank(adpVersion) && !CollectionUtils.isEmpty(dataGroupHistoryList)){
                // The first history with an equal adpVersion supplies the remark, or null.
                String adpRemark = dataGroupHistoryList.stream().filter(d -> adpVersion.equals(d.getAdpVersion())).findFirst().map(DataGroup::getAdpRemark).orElse(null);
                pvInfo.setVersionRemark(adpRemark);
            }
            return pvInfo;
        }).collect(Collectors.toList());
        return result;
    }
    /**
     * One version entry per single project. The remark comes from the first process history
     * matching both the project code and the adpVersion.
     */
    private List<ProjectVersionInfo> packageSingleProjectEffectiveVersionInfos(List<Project> projectList,List<ProcessHistory> processHistoryList){
        List<ProjectVersionInfo> result = new ArrayList<>();
        if(CollectionUtils.isEmpty(projectList)){
            return result;
        }
        result = projectList.stream().map(p->{
            ProjectVersionInfo pvInfo = new ProjectVersionInfo();
            pvInfo.setProjectCode(p.getCode());
            pvInfo.setProjectName(MultiLanguageUtils.getValueBylocale(p.getLang(), "name"));
            String adpVersion = p.getAdpVersion();
            pvInfo.setVersion(adpVersion);
            if(StringUtils.isNotBlank(adpVersion) && !CollectionUtils.isEmpty(processHistoryList)){
                // Both the code and the version must match for a remark.
                String adpRemark = processHistoryList.stream().filter(h -> StringUtils.equals(p.getCode(), h.getCode()) && adpVersion.equals(h.getAdpVersion())).findFirst().map(com.drarenor.athena.mongodb.domain.process.Process::getAdpRemark).orElse(null);
                pvInfo.setVersionRemark(adpRemark);
            }
            return pvInfo;
        }).collect(Collectors.toList());

        return result;
    }
    @Override
    public List<Application> getApplicationsV2(QueryApplicationParamReqV2Dto queryAppReq) {
        return null;
    }
    /**
     * Non-abandoned apps among the given codes.
     */
    @Override
    public List<Application> getApplications(List<String> relatedAppCodes) {
        Criteria criteriaApp = Criteria.where("abandon").is(0).and("code").in(relatedAppCodes);
        Query queryApp = new Query(criteriaApp);
        return mongoPrimaryRepositoryDecorator.find(queryApp, Application.class);
    }
    /**
     * Apps the tenant is authorized for, from the CAC service with argument 0; empty when none are
     * returned.
     */
    @Override
    public List<TenantAppDTO> getWorkBenchApplication() {
        // 查询租户已授权的应用
        TenantAuthAppDTO tenantAuthApp = cacService.queryTenantApp(0);
        // A null reply or empty authorization list gives an empty list.
        if (null != tenantAuthApp && !CollectionUtils.isEmpty(tenantAuthApp.getAuthorizations())) {
            List<TenantAppDTO> authorizations = tenantAuthApp.getAuthorizations();
            return authorizations;
        }
        return new ArrayList<>();
    }
}
