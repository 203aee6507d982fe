package com.drarenor.athena.service.individualApp.impl;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.auth.domain.GrantAuthParam;
import com.drarenor.athena.auth.metadata.enums.PermissionPolicyEnum;
import com.drarenor.athena.auth.service.AuthService;
import com.drarenor.athena.config.mongodb.MongodbConfig;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.dao.mongodao.Neo4jActivityMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.SysAppBranchLogMongoDao;
import com.drarenor.athena.dao.mongodao.dataGroup.DataGroupMongoDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.dao.mongodao.event.EventSubscribeMongoDao;
import com.drarenor.athena.dao.mongodao.monitorRule.MonitorRuleMongoDao;
import com.drarenor.athena.dao.mongodao.process.ProcessHistoryMongoDao;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoDao;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoHistoryDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.domain.pagedesign.TenantInfo;
import com.drarenor.athena.dto.individualApp.CreateIndividualAppReqDto;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.service.application.AppBranchService;
import com.drarenor.athena.service.application.ApplicationLogService;
import com.drarenor.athena.service.asset.AssetService;
import com.drarenor.athena.service.businessData.businessDir.AdTemplateDealBusinessDirHandle;
import com.drarenor.athena.service.businessData.businessDir.DataViewDealBusinessDirHandle;
import com.drarenor.athena.service.businessData.businessDir.EventDealBusinessDirHandle;
import com.drarenor.athena.service.businessData.businessDir.MonitorDealBusinessDirHandle;
import com.drarenor.athena.service.businessData.businessDir.PageDesignDealBusinessDirHandle;
import com.drarenor.athena.service.businessData.businessDir.PageDesignModelDealBusinessDirHandle;
import com.drarenor.athena.service.businessData.businessDir.ProcessDealBusinessDirHandle;
import com.drarenor.athena.service.businessData.businessDir.ProjectDealBusinessDirHandle;
import com.drarenor.athena.service.businessData.individualApp.ActionApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ActivityVisibleConfigApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.AdTemplateApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ApplicationParamApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.BusinessDirApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.BusinessObjectDataReplace;
import com.drarenor.athena.service.businessData.individualApp.DataDescriptionApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.DataEntryApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.DataGroupApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.EventApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ExtendConfigApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.MonitorRuleApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.OpenWindowDefinitionApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.PageDesignModelApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ProcessApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ProjectApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ReportApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.TaskApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.individualRefToCopy.AssetRefToCopy;
import com.drarenor.athena.service.dataGroupHistory.DataGroupHistoryService;
import com.drarenor.athena.service.dataView.BusinessAssignService;
import com.drarenor.athena.service.individualApp.IndividualAppService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Creates individual (per-tenant) apps from a standard app. The document is written synchronously
 * and the remaining setup runs on businessTaskProcessPool.
 */
@Slf4j
@Service
public class IndividualAppServiceImpl implements IndividualAppService {

    private ApplicationMongoDao applicationMongoDao;
    private DataEntryApplicationReplace dataEntryApplicationReplace;
    private ReportApplicationReplace reportApplicationReplace;
    private ProjectApplicationReplace projectApplicationReplace;
    private TaskApplicationReplace taskApplicationReplace;
    private DataGroupApplicationReplace dataGroupApplicationReplace;
    private ActionApplicationReplace actionApplicationReplace;
    private ExtendConfigApplicationReplace extendConfigApplicationReplace;
    private ApplicationParamApplicationReplace applicationParamApplicationReplace;
    private BusinessObjectDataReplace businessObjectDataReplace;

    public IamServiceApiHelper iamServiceApiHelper;
    private AuthService authService;
    private DeployServiceApiHelper deployServiceApiHelper;
    private ActivityVisibleConfigApplicationReplace activityVisibleConfigApplicationReplace;
    private OpenWindowDefinitionApplicationReplace openWindowDefinitionApplicationReplace;
    private MongodbConfig mongodbConfig;
    private AppBranchService appBranchService;
    private Neo4jActivityMongoDao neo4jActivityMongoDao;
    private MonitorRuleApplicationReplace monitorRuleApplicationReplace;
    private MonitorRuleMongoDao monitorRuleMongoDao;
    private ProjectMongoDao projectMongoDao;
    private TaskMongoDao taskMongoDao;
    private DataDescriptionApplicationReplace dataDescriptionApplicationReplace;
    private AdTemplateApplicationReplace adTemplateApplicationReplace;
    private DataGroupMongoDao dataGroupMongoDao;
    /**
     * Runs the asynchronous part of individual app creation.
     */
    private ThreadPoolExecutor businessTaskProcessPool;
    private ApplicationLogService applicationLogService;
    private PresetDataService presetDataService;
    private AssetService assetService;
    private EventApplicationReplace eventApplicationReplace;

    private ProjectMongoHistoryDao projectMongoHistoryDao;

    private DataGroupHistoryService dataGroupHistoryService;

    private BusinessMongoDao businessMongoDao;

    private ProcessHistoryMongoDao processHistoryMongoDao;

    private BusinessDirApplicationReplace businessDirApplicationReplace;

    private PageDesignDao pageDesignDao;

    private PageDesignModelApplicationReplace pageDesignModelApplicationReplace;

    private ProcessApplicationReplace processApplicationReplace;

    private PageDesignModelDao pageDesignModelDao;

    private DataViewMongoDao dataViewMongoDao;

    private PageDesignModelDealBusinessDirHandle pageDesignModelDealBusinessDirHandle;

    private PageDesignDealBusinessDirHandle pageDesignDealBusinessDirHandle;

    private DataViewDealBusinessDirHandle dataViewDealBusinessDirHandle;

    private EventDealBusinessDirHandle eventDealBusinessDirHandle;

    private MonitorDealBusinessDirHandle monitorDealBusinessDirHandle;

    private AdTemplateDealBusinessDirHandle adTemplateDealBusinessDirHandle;

    private ProcessDealBusinessDirHandle processDealBusinessDirHandle;

    private AssetRefToCopy assetRefToCopy;

    private ProjectDealBusinessDirHandle projectDealBusinessDirHandle;
    private EventSubscribeMongoDao eventSubscribeMongoDao;

    private BusinessAssignService businessAssignService;

    private SysAppBranchLogMongoDao sysAppBranchLogMongoDao;

    @Autowired
    public void setProjectDealBusinessDirHandle(ProjectDealBusinessDirHandle projectDealBusinessDirHandle) {
        this.projectDealBusinessDirHandle = projectDealBusinessDirHandle;
    }

    @Autowired
    public void setAssetRefToCopy(AssetRefToCopy assetRefToCopy) {
        this.assetRefToCopy = assetRefToCopy;
    }

    @Autowired
    public void setProcessDealBusinessDirHandle(ProcessDealBusinessDirHandle processDealBusinessDirHandle) {
        this.processDealBusinessDirHandle = processDealBusinessDirHandle;
    }

    @Autowired
    public void setPageDesignModelDealBusinessDirHandle(PageDesignModelDealBusinessDirHandle pageDesignModelDealBusinessDirHandle) {
        this.pageDesignModelDealBusinessDirHandle = pageDesignModelDealBusinessDirHandle;
    }

    @Autowired
    public void setPageDesignDealBusinessDirHandle(PageDesignDealBusinessDirHandle pageDesignDealBusinessDirHandle) {
        this.pageDesignDealBusinessDirHandle = pageDesignDealBusinessDirHandle;
    }

    @Autowired
    public void setDataViewDealBusinessDirHandle(DataViewDealBusinessDirHandle dataViewDealBusinessDirHandle) {
        this.dataViewDealBusinessDirHandle = dataViewDealBusinessDirHandle;
    }

    @Autowired
    public void setEventDealBusinessDirHandle(EventDealBusinessDirHandle eventDealBusinessDirHandle) {
        this.eventDealBusinessDirHandle = eventDealBusinessDirHandle;
    }

    @Autowired
    public void setMonitorDealBusinessDirHandle(MonitorDealBusinessDirHandle monitorDealBusinessDirHandle) {
        this.monitorDealBusinessDirHandle = monitorDealBusinessDirHandle;
    }

    @Autowired
    public void setAdTemplateDealBusinessDirHandle(AdTemplateDealBusinessDirHandle adTemplateDealBusinessDirHandle) {
        this.adTemplateDealBusinessDirHandle = adTemplateDealBusinessDirHandle;
    }

    @Autowired
    public void setProcessApplicationReplace(ProcessApplicationReplace processApplicationReplace) {
        this.processApplicationReplace = processApplicationReplace;
    }

    @Autowired
    public void setPageDesignModelApplicationReplace(PageDesignModelApplicationReplace pageDesignModelApplicationReplace) {
        this.pageDesignModelApplicationReplace = pageDesignModelApplicationReplace;
    }

    @Autowired
    public void setBusinessDirApplicationReplace(BusinessDirApplicationReplace businessDirApplicationReplace) {
        this.businessDirApplicationReplace = businessDirApplicationReplace;
    }

    @Autowired
    public void setEventApplicationReplace(EventApplicationReplace eventApplicationReplace) {
        this.eventApplicationReplace = eventApplicationReplace;
    }

    @Autowired
    public void setAssetService(AssetService assetService) {
        this.assetService = assetService;
    }

    @Autowired
    public void setPresetDataService(PresetDataService presetDataService) {
        this.presetDataService = presetDataService;
    }

    @Autowired
    public void setApplicationLogService(ApplicationLogService applicationLogService) {
        this.applicationLogService = applicationLogService;
    }

    /**
     * The qualifier selects the pool bean named businessTaskProcessPool when more than one
     * ThreadPoolExecutor bean exists.
     */
    @Autowired
    public void setBusinessTaskProcessPool(@Qualifier("businessTaskProcessPool") ThreadPoolExecutor businessTaskProcessPool) {
        this.businessTaskProcessPool = businessTaskProcessPool;
    }

    @Autowired
    public void setDataGroupMongoDao(DataGroupMongoDao dataGroupMongoDao) {
        this.dataGroupMongoDao = dataGroupMongoDao;
    }

    @Autowired
    public void setAdTemplateApplicationReplace(AdTemplateApplicationReplace adTemplateApplicationReplace) {
        this.adTemplateApplicationReplace = adTemplateApplicationReplace;
    }

    @Autowired
    public void setDataDescriptionApplicationReplace(DataDescriptionApplicationReplace dataDescriptionApplicationReplace) {
        this.dataDescriptionApplicationReplace = dataDescriptionApplicationReplace;
    }

    @Autowired
    public void setTaskMongoDao(TaskMongoDao taskMongoDao) {
        this.taskMongoDao = taskMongoDao;
    }

    @Autowired
    public void setProjectMongoDao(ProjectMongoDao projectMongoDao) {
        this.projectMongoDao = projectMongoDao;
    }

    @Autowired
    public void setMonitorRuleMongoDao(MonitorRuleMongoDao monitorRuleMongoDao) {
        this.monitorRuleMongoDao = monitorRuleMongoDao;
    }

    @Autowired
    public void setMonitorRuleApplicationReplace(MonitorRuleApplicationReplace monitorRuleApplicationReplace) {
        this.monitorRuleApplicationReplace = monitorRuleApplicationReplace;
    }

    @Autowired
    public void setNeo4jActivityMongoDao(Neo4jActivityMongoDao neo4jActivityMongoDao) {
        this.neo4jActivityMongoDao = neo4jActivityMongoDao;
    }

    @Autowired
    public void setAppBranchService(AppBranchService appBranchService) {
        this.appBranchService = appBranchService;
    }

    @Autowired
    public void setMongodbConfig(MongodbConfig mongodbConfig) {
        this.mongodbConfig = mongodbConfig;
    }

    @Autowired
    public void setOpenWindowDefinitionApplicationReplace(OpenWindowDefinitionApplicationReplace openWindowDefinitionApplicationReplace) {
        this.openWindowDefinitionApplicationReplace = openWindowDefinitionApplicationReplace;
    }

    @Autowired
    public void setActivityVisibleConfigApplicationReplace(ActivityVisibleConfigApplicationReplace activityVisibleConfigApplicationReplace) {
        this.activityVisibleConfigApplicationReplace = activityVisibleConfigApplicationReplace;
    }

    @Autowired
    public void setDeployServiceApiHelper(DeployServiceApiHelper deployServiceApiHelper) {
        this.deployServiceApiHelper = deployServiceApiHelper;
    }

    @Autowired
    public void setAuthService(AuthService authService) {
        this.authService = authService;
    }

    @Autowired
    public void setIamServiceApiHelper(IamServiceApiHelper iamServiceApiHelper) {
        this.iamServiceApiHelper = iamServiceApiHelper;
    }

    @Autowired
    public void setApplicationParamApplicationReplace(ApplicationParamApplicationReplace applicationParamApplicationReplace) {
        this.applicationParamApplicationReplace = applicationParamApplicationReplace;
    }

    @Autowired
    public void setBusinessObjectDataReplace(BusinessObjectDataReplace businessObjectDataReplace) {
        this.businessObjectDataReplace = businessObjectDataReplace;
    }

    @Autowired
    public void setExtendConfigApplicationReplace(ExtendConfigApplicationReplace extendConfigApplicationReplace) {
        this.extendConfigApplicationReplace = extendConfigApplicationReplace;
    }

    @Autowired
    public void setActionApplicationReplace(ActionApplicationReplace actionApplicationReplace) {
        this.actionApplicationReplace = actionApplicationReplace;
    }

    @Autowired
    public void setDataGroupApplicationReplace(DataGroupApplicationReplace dataGroupApplicationReplace) {
        this.dataGroupApplicationReplace = dataGroupApplicationReplace;
    }

    @Autowired
    public void setProjectApplicationReplace(ProjectApplicationReplace projectApplicationReplace) {
        this.projectApplicationReplace = projectApplicationReplace;
    }

    @Autowired
    public void setTaskApplicationReplace(TaskApplicationReplace taskApplicationReplace) {
        this.taskApplicationReplace = taskApplicationReplace;
    }

    @Autowired
    public void setReportApplicationReplace(ReportApplicationReplace reportApplicationReplace) {
        this.reportApplicationReplace = reportApplicationReplace;
    }

    @Autowired
    public void setDataEntryApplicationReplace(DataEntryApplicationReplace dataEntryApplicationReplace) {
        this.dataEntryApplicationReplace = dataEntryApplicationReplace;
    }

    @Autowired
    public void setApplicationMongoDao(ApplicationMongoDao applicationMongoDao) {
        this.applicationMongoDao = applicationMongoDao;
    }

    @Autowired
    public void setProjectMongoHistoryDao(ProjectMongoHistoryDao projectMongoHistoryDao) {
        this.projectMongoHistoryDao = projectMongoHistoryDao;
    }

    @Autowired
    public void setDataGroupHistoryService(DataGroupHistoryService dataGroupHistoryService) {
        this.dataGroupHistoryService = dataGroupHistoryService;
    }

    @Autowired
    public void setBusinessMongoDao(BusinessMongoDao businessMongoDao) {
        this.businessMongoDao = businessMongoDao;
    }

    @Autowired
    public void setProcessHistoryMongoDao(ProcessHistoryMongoDao processHistoryMongoDao) {
        this.processHistoryMongoDao = processHistoryMongoDao;
    }

    @Autowired
    public void setPageDesignDao(PageDesignDao pageDesignDao) {
        this.pageDesignDao = pageDesignDao;
    }

    @Autowired
    public void setPageDesignModelDao(PageDesignModelDao pageDesignModelDao) {
        this.pageDesignModelDao = pageDesignModelDao;
    }

    @Autowired
    public void setDataViewMongoDao(DataViewMongoDao dataViewMongoDao) {
        this.dataViewMongoDao = dataViewMongoDao;
    }


    @Autowired
    public void setEventSubscribeMongoDao(EventSubscribeMongoDao eventSubscribeMongoDao) {
        this.eventSubscribeMongoDao = eventSubscribeMongoDao;
    }

    @Autowired
    public void setBusinessAssignService(BusinessAssignService businessAssignService){
        this.businessAssignService = businessAssignService;
    }

    @Autowired
    public void setSysAppBranchLogMongoDao(SysAppBranchLogMongoDao sysAppBranchLogMongoDao) {
        this.sysAppBranchLogMongoDao = sysAppBranchLogMongoDao;
    }

    @Override
    public Application createIndividualCaseApp(CreateIndividualAppReqDto createIndividualAppReqDto) {
        // Logs the full request as JSON.
        log.info("个案-创建个案入参：{}", JSONObject.toJSONString(createIndividualAppReqDto));
        // Loads the standard app that the individual app is built from. A missing code fails here
        // with "<code>不存在" before anything is written.
        Application application = applicationMongoDao.getApplication(createIndividualAppReqDto.getStandardAppCode());
        Assert.notNull(application, createIndividualAppReqDto.getStandardAppCode() + "不存在");
        // belongTenantInfo must be present, because its tenantId is read for the uniqueness check
        // and stored on the new app.
        TenantInfo belongTenantInfo = createIndividualAppReqDto.getBelongTenantInfo();

        //检测tenantId唯一
        Long onlyOne = applicationMongoDao.selectOnlyOneByIndividualAndSourceApplicationCodeAndTenantId(createIndividualAppReqDto.getStandardAppCode(), belongTenantInfo.getTenantId());
        // A tenant may belong to only one individual app per standard app, so the count must be 0.
        // Otherwise this throws IllegalArgumentException before anything is written.
        Assert.isTrue(onlyOne <= 0, (belongTenantInfo.getTenantId() + "已经存在于其他个案下"));

        // The id is cleared so the insert below creates a new document instead of reusing the
        // standard app's id.
        application.setObjectId(null);
        application.setIndividual(true);
        application.setAppStatus("creating");
        // The source code is taken from the loaded application before its code is overwritten on
        // the next line. Swapping these two lines would store the new code as its own source.
        application.setSourceApplicationCode(application.getCode());
        // The new code is the standard code plus the first 6 hex characters of a dash-free UUID.
        // For example, "APP01" with UUID "3f9a1c20-..." gives "APP013f9a1c".
        application.setCode(createIndividualAppReqDto.getStandardAppCode() + IdUtil.fastUUID().replaceAll("-", "").substring(0, 6));
        application.setDescription(createIndividualAppReqDto.getDescription());
        application.setIndividualAll(createIndividualAppReqDto.getIndividualAll());
        application.setBelongTenantInfo(createIndividualAppReqDto.getBelongTenantInfo());
        // Arrays.asList returns a fixed-size list holding only the owning tenant. Adding to it
        // later throws UnsupportedOperationException.
        application.setUseTenantInfos(Arrays.asList(createIndividualAppReqDto.getBelongTenantInfo()));
        // Request entries overwrite matching language keys copied from the standard app. Keys the
        // request omits keep the standard values.
        application.getLang().putAll(createIndividualAppReqDto.getLang());
        application.setIndividualComeFromBranch(createIndividualAppReqDto.getBranch());
        // The insert must come before the branch and the permission grant, since both refer to the
        // new code.
        applicationMongoDao.insert(application);

        // Creates the branch record for the new code.
        appBranchService.addNewAppBranch(application.getCode());

        // The current user is granted APP_MGR on the new app, so the creator can manage it
        // straight away.
        GrantAuthParam grantAuthParam = new GrantAuthParam()
                .setUserId(UserHelper.getCurrentUser().getName())
                .setApplication(application.getCode())
                .setRole(PermissionPolicyEnum.APP_MGR.getRole());
        authService.grantAuth(grantAuthParam);
        
        //操作记录需要
        RecordCommitLocal.add(new OperationRecordWrapper(application.getCode(), "application", JSON.parseObject(JSON.toJSONString(application)), "create"));

        //异步执行其余创建逻辑
        //获取当前线程里面的变量信息
        String individualCaseAppCode = CurThreadInfoUtils.getIndividualCaseAppCode();
        Boolean individualCase = CurThreadInfoUtils.getIndividualCase();
        String iamToken = CurThreadInfoUtils.getIamToken();
        // The same SecurityContext instance is handed to the pool thread, not a copy, so both
        // threads refer to one authentication object.
        SecurityContext context = SecurityContextHolder.getContext();
        // The document, branch, grant and operation record already exist before this submit. Async
        // work builds on an application that is already persisted.
        businessTaskProcessPool.execute(() -> {
            try {
                //异步线程获取主线程设置的变量
                CurThreadInfoUtils.setIndividualCase(individualCase);
                CurThreadInfoUtils.setIndividualCaseAppCode(individualCaseAppCode);
                CurThreadInfoUtils.setIamToken(iamToken);
                SecurityContextHolder.setContext(context);
                // The application object passed here is the same instance returned to the caller
                // below. It is shared between the request thread and the pool thread.
                createIndividualAppSync(createIndividualAppReqDto, application);
            } finally {
                CurThreadInfoUtils.removeIndividualCaseAppCode();
                CurThreadInfoUtils.removeIndividualCase();
                CurThreadInfoUtils.removeIamToken();
                SecurityContextHolder.clearContext();
            }
        });
        // Returns as soon as the task is queued, with appStatus still "creating". The rest of the
        // setup finishes later on the pool, and any exception thrown there does not reach this
        // caller.
        return application;
    }

}
