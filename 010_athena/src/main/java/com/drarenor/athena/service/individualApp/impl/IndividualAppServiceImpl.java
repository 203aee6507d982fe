/*
 * Manages individual applications copied from a standard application: creating them, switching
 * project and task customization on, off or refreshing it, refreshing data entries and reports,
 * adding, updating, backing up and rolling back business objects, and answering tenant and code
 * lookups. Long jobs first save a "creating" or "updating" status, then run on
 * businessTaskProcessPool after the caller's thread-local flags, IAM token and security context
 * are copied into the worker, which clears them when done. Copying reads each kind of business
 * data through a replace helper inside SwitchDatabaseUtils' branch and standard switches, then
 * inserts it outside them, logging progress in an ApplicationLog. Business object backups live in
 * the branch named after the current one plus "_bak".
 */
package com.drarenor.athena.service.individualApp.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.auth.domain.GrantAuthParam;
import com.drarenor.athena.auth.metadata.enums.PermissionPolicyEnum;
import com.drarenor.athena.auth.service.AuthService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ValidateException;
import com.drarenor.athena.config.mongodb.MongodbConfig;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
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
import com.drarenor.athena.domain.event.EventSubscribe;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.TenantInfo;
import com.drarenor.athena.domain.project.ProjectBasicInfo;
import com.drarenor.athena.domain.project.ProjectInfo;
import com.drarenor.athena.domain.project.ProjectVersionInfo;
import com.drarenor.athena.domain.project.VersionInfo;
import com.drarenor.athena.domain.publish.pipeline.Group;
import com.drarenor.athena.domain.publish.pipeline.Node;
import com.drarenor.athena.domain.publish.pipeline.TenantPipeLine;
import com.drarenor.athena.dto.businessData.ActionMetaDataBusinessDataDto;
import com.drarenor.athena.dto.businessData.ActivityVisibleConfigBusinessDataDto;
import com.drarenor.athena.dto.businessData.AdTemplateBusinessDataDto;
import com.drarenor.athena.dto.businessData.ApplicationParamBusinessDataDto;
import com.drarenor.athena.dto.businessData.BusinessDataDto;
import com.drarenor.athena.dto.businessData.BusinessDirBusinessDataDto;
import com.drarenor.athena.dto.businessData.BusinessObjectDataDto;
import com.drarenor.athena.dto.businessData.DataDescriptionBusinessDataDto;
import com.drarenor.athena.dto.businessData.DataEntryBusinessDataDto;
import com.drarenor.athena.dto.businessData.DataGroupBusinessDataDto;
import com.drarenor.athena.dto.businessData.EventBusinessDataDto;
import com.drarenor.athena.dto.businessData.ExtendConfigBusinessDataDto;
import com.drarenor.athena.dto.businessData.MonitorRuleBusinessDataDto;
import com.drarenor.athena.dto.businessData.OpenWindowDefinitionBusinessDataDto;
import com.drarenor.athena.dto.businessData.PageDesignModelBusinessDataDto;
import com.drarenor.athena.dto.businessData.ProcessDataBusinessDataDto;
import com.drarenor.athena.dto.businessData.ProjectBusinessDataDto;
import com.drarenor.athena.dto.businessData.ReportBusinessDataDto;
import com.drarenor.athena.dto.businessData.TaskBusinessDataDto;
import com.drarenor.athena.dto.individualApp.AddBusinessReqDto;
import com.drarenor.athena.dto.individualApp.AddBusinessResDto;
import com.drarenor.athena.dto.individualApp.AllUseTenantInfoResDto;
import com.drarenor.athena.dto.individualApp.AppJobInfo;
import com.drarenor.athena.dto.individualApp.ApplicationBusinessDto;
import com.drarenor.athena.dto.individualApp.BusinessInfoDto;
import com.drarenor.athena.dto.individualApp.BusinessObjectRollBackFailedInfo;
import com.drarenor.athena.dto.individualApp.BusinessObjectRollBackRespDto;
import com.drarenor.athena.dto.individualApp.BusinessProjectsDto;
import com.drarenor.athena.dto.individualApp.CombinationProjectInfoDto;
import com.drarenor.athena.dto.individualApp.CreateIndividualAppReqDto;
import com.drarenor.athena.dto.individualApp.ModifyBasicInfoReqDto;
import com.drarenor.athena.dto.individualApp.ModifyProjectTaskCustomReqDto;
import com.drarenor.athena.dto.individualApp.QueryEnvParamResDto;
import com.drarenor.athena.dto.individualApp.SearchTenantInfoReqDto;
import com.drarenor.athena.dto.individualApp.StandardProjectsInfoDto;
import com.drarenor.athena.dto.individualApp.UpdateBusinessReqDto;
import com.drarenor.athena.dto.individualApp.UpdateIndividualReqDto;
import com.drarenor.athena.dto.individualApp.ValidTenantOnlyReqDto;
import com.drarenor.athena.dto.individualApp.ValidTenantOnlyResDto;
import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.iam.dto.BuyApplicationReqDto;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.http.iam.dto.TenantInfoDto;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationLog;
import com.drarenor.athena.mongodb.domain.application.Asset;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.data.DataGroupHistory;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.process.ProcessHistory;
import com.drarenor.athena.mongodb.domain.system.SysAppBranchLog;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.ProjectHistory;
import com.drarenor.athena.mongodb.domain.task.Task;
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
import com.drarenor.athena.utils.MultiLanguageUtils;
import com.drarenor.athena.utils.SwitchAdpVersionUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;
import com.google.common.base.Throwables;

import cn.hutool.core.util.IdUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

import static com.drarenor.athena.utils.SwitchDatabaseUtils.switchBranchDatabase;
import static com.drarenor.athena.utils.SwitchDatabaseUtils.switchStandardDatabase;


/**
 * Creates individual (per-tenant) apps from a standard app. The document is written synchronously
 * and the remaining setup runs on businessTaskProcessPool.
 * * Copies an application's business data into its individual counterpart. Each item gets a success
 * or fail entry in the application log.
 
 */
@Slf4j
@Service
public class IndividualAppServiceImpl implements IndividualAppService {

    /**
     * Loads and saves Application documents; each asynchronous job persists its final appStatus
     * through this DAO in a finally block, so the status reflects how the job ended.
     */
    private ApplicationMongoDao applicationMongoDao;
    private DataEntryApplicationReplace dataEntryApplicationReplace;
    private ReportApplicationReplace reportApplicationReplace;
    private ProjectApplicationReplace projectApplicationReplace;
    private TaskApplicationReplace taskApplicationReplace;
    private DataGroupApplicationReplace dataGroupApplicationReplace;
    private ActionApplicationReplace actionApplicationReplace;
    private ExtendConfigApplicationReplace extendConfigApplicationReplace;
    private ApplicationParamApplicationReplace applicationParamApplicationReplace;
    /**
     * Reads, deletes and inserts the data of a single business object; the update, backup and
     * rollback flows rely on this helper alone for that data.
     */
    private BusinessObjectDataReplace businessObjectDataReplace;

    public IamServiceApiHelper iamServiceApiHelper;
    private AuthService authService;
    private DeployServiceApiHelper deployServiceApiHelper;
    private ActivityVisibleConfigApplicationReplace activityVisibleConfigApplicationReplace;
    private OpenWindowDefinitionApplicationReplace openWindowDefinitionApplicationReplace;
    /**
     * Supplies the branch-to-database-name map; its keys are the branches that cancel and open
     * customization clean one after another.
     */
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
     * Runs the background halves of creation, customization and update jobs and the per-code
     * rollback tasks; each task re-installs the caller's thread-local values itself before doing
     * any work and removes them afterwards.
     */
    private ThreadPoolExecutor businessTaskProcessPool;
    private ApplicationLogService applicationLogService;
    private PresetDataService presetDataService;
    private AssetService assetService;
    private EventApplicationReplace eventApplicationReplace;

    /**
     * Supplies the combination project histories that getStandardProjectsInfo groups by adp
     * version.
     */
    private ProjectMongoHistoryDao projectMongoHistoryDao;

    /**
     * Supplies data group histories; the first remark seen for each version becomes that
     * combination version's label.
     */
    private DataGroupHistoryService dataGroupHistoryService;

    private BusinessMongoDao businessMongoDao;

    /**
     * Supplies process histories, which are grouped by process id or business code and turned into
     * project version lists.
     */
    private ProcessHistoryMongoDao processHistoryMongoDao;

    private BusinessDirApplicationReplace businessDirApplicationReplace;

    private PageDesignDao pageDesignDao;

    private PageDesignModelApplicationReplace pageDesignModelApplicationReplace;

    private ProcessApplicationReplace processApplicationReplace;

    private PageDesignModelDao pageDesignModelDao;

    private DataViewMongoDao dataViewMongoDao;

    /**
     * One of the handlers that createIndividualBusinessDirSync calls for each business code,
     * passing the code, the target application, the shared params, the source application and the
     * source branch.
     */
    private PageDesignModelDealBusinessDirHandle pageDesignModelDealBusinessDirHandle;

    private PageDesignDealBusinessDirHandle pageDesignDealBusinessDirHandle;

    private DataViewDealBusinessDirHandle dataViewDealBusinessDirHandle;

    private EventDealBusinessDirHandle eventDealBusinessDirHandle;

    private MonitorDealBusinessDirHandle monitorDealBusinessDirHandle;

    private AdTemplateDealBusinessDirHandle adTemplateDealBusinessDirHandle;

    private ProcessDealBusinessDirHandle processDealBusinessDirHandle;

    /**
     * Produces, from the first referenced asset of a source version, a map whose keys are later
     * replaced by its values in the target's canvas and combination project JSON.
     */
    private AssetRefToCopy assetRefToCopy;

    private ProjectDealBusinessDirHandle projectDealBusinessDirHandle;
    /**
     * Lets openCustomV2 remove the target application's existing subscriptions to an event before
     * that event is inserted again.
     */
    private EventSubscribeMongoDao eventSubscribeMongoDao;

    /**
     * Decides which business directories count as empty so that getStandardAppBusinessInfo can
     * leave them out of its result.
     */
    private BusinessAssignService businessAssignService;

    /**
     * Finds the latest successful branch log of an application; getSourceBranch uses its source
     * branch when the current branch is "bak".
     */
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
     * The qualifier selects the executor bean named businessTaskProcessPool, so the background
     * jobs run on that pool rather than on another ThreadPoolExecutor bean.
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

    /**
     * Builds the individual application from a copy of the standard one and returns it before any
     * business data is copied. The tenant check, insert, branch setup, APP_MGR grant and operation
     * record happen on the caller's thread; createIndividualAppSync then runs on the pool against
     * this same Application instance, so callers see appStatus "creating" until the worker saves
     * "success" or "creationFailed".
     */
    @Override
    public Application createIndividualCaseApp(CreateIndividualAppReqDto createIndividualAppReqDto) {
        log.info("个案-创建个案入参：{}", JSONObject.toJSONString(createIndividualAppReqDto));
        // The standard application document is loaded and then changed in place to become the new
        // individual one; an unknown code fails the Assert with an IllegalArgumentException before
        // anything is written.
        Application application = applicationMongoDao.getApplication(createIndividualAppReqDto.getStandardAppCode());
        Assert.notNull(application, createIndividualAppReqDto.getStandardAppCode() + "不存在");
        TenantInfo belongTenantInfo = createIndividualAppReqDto.getBelongTenantInfo();

        //检测tenantId唯一
        Long onlyOne = applicationMongoDao.selectOnlyOneByIndividualAndSourceApplicationCodeAndTenantId(createIndividualAppReqDto.getStandardAppCode(), belongTenantInfo.getTenantId());
        // The count is keyed on the standard code and the owning tenant id; any value above zero
        // rejects the request before the copy is built.
        Assert.isTrue(onlyOne <= 0, (belongTenantInfo.getTenantId() + "已经存在于其他个案下"));

        // Clearing the id lets the insert below create a new document instead of reusing the
        // standard document's id.
        application.setObjectId(null);
        application.setIndividual(true);
        application.setAppStatus("creating");
        // The old code must be stored as sourceApplicationCode before the next line overwrites it;
        // every later copy step reads source data by this value.
        application.setSourceApplicationCode(application.getCode());
        // The new code is the standard code plus the first six hex characters of a random UUID
        // with its dashes removed; for standard code "app01" and UUID "3f2a9c1e-..." the code
        // becomes "app013f2a9c".
        application.setCode(createIndividualAppReqDto.getStandardAppCode() + IdUtil.fastUUID().replaceAll("-", "").substring(0, 6));
        application.setDescription(createIndividualAppReqDto.getDescription());
        application.setIndividualAll(createIndividualAppReqDto.getIndividualAll());
        application.setBelongTenantInfo(createIndividualAppReqDto.getBelongTenantInfo());
        // The owning tenant starts as the only using tenant; modifyBasicInfo can replace this list
        // later.
        application.setUseTenantInfos(Arrays.asList(createIndividualAppReqDto.getBelongTenantInfo()));
        // Request lang entries are merged into the lang copied from the standard application, so
        // keys present in both take the request's value and other standard keys are kept.
        application.getLang().putAll(createIndividualAppReqDto.getLang());
        // The branch is stored so later updates and the code validators read standard data from
        // the branch the app was created from.
        application.setIndividualComeFromBranch(createIndividualAppReqDto.getBranch());
        // Inserted before the background work starts, so the worker's final save updates this
        // document.
        applicationMongoDao.insert(application);

        appBranchService.addNewAppBranch(application.getCode());

        // The creating user, identified by the current principal's name, receives the application
        // manager role on the new code.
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
        // The flags, IAM token and security context are read here because the pool thread does not
        // carry the caller's thread-local state; the task installs them before running the copy.
        Boolean individualCase = CurThreadInfoUtils.getIndividualCase();
        String iamToken = CurThreadInfoUtils.getIamToken();
        SecurityContext context = SecurityContextHolder.getContext();
        businessTaskProcessPool.execute(() -> {
            try {
                //异步线程获取主线程设置的变量
                CurThreadInfoUtils.setIndividualCase(individualCase);
                CurThreadInfoUtils.setIndividualCaseAppCode(individualCaseAppCode);
                CurThreadInfoUtils.setIamToken(iamToken);
                SecurityContextHolder.setContext(context);
                createIndividualAppSync(createIndividualAppReqDto, application);
            } finally {
                // Clearing in finally keeps these values from leaking into the next task that
                // reuses the pooled thread, even when the copy throws.
                CurThreadInfoUtils.removeIndividualCaseAppCode();
                CurThreadInfoUtils.removeIndividualCase();
                CurThreadInfoUtils.removeIamToken();
                SecurityContextHolder.clearContext();
            }
        });
        // The returned object is shared with the worker, which keeps changing its appStatus after
        // this method has returned.
        return application;
    }


    /**
     * 创建个案应用时同步报表、基础资料、扩展配置，按需同步项目任务
     * 结束时保存应用状态
     *
     * @param createIndividualAppReqDto 创建入参
     * @param application               应用信息
     */
    private void createIndividualAppSync(CreateIndividualAppReqDto createIndividualAppReqDto, Application application) {
        // Every replace helper called in this job receives the new code under "targetApplication"
        // in params.
        String targetApplication = application.getCode();
        Map<String, Object> params = new HashMap<>();
        params.put("targetApplication", targetApplication);
        try {
            //创建日志对象
            ApplicationLog applicationLog = applicationLogService.addNewApplicationLogInfo(application, "individual", "创建个案应用:");
            // Progress fractions are step divided by allStep: with individualAll true the steps
            // end at 0.25, 0.5, 0.75 and 1.0; without it at about 0.33, 0.67 and 1.0.
            // getIndividualAll is unboxed here, so it must not be null.
            double allStep = createIndividualAppReqDto.getIndividualAll() ? 4 : 3;
            applicationLogService.saveApplicationLog(applicationLog, "begin", "报表同步");
            //1. 报表同步
            if (!CollectionUtils.isEmpty(createIndividualAppReqDto.getReports())) {
                // Report codes go into a set, so a code listed twice is copied once.
                Set<String> codes = createIndividualAppReqDto.getReports().stream().map(AppJobInfo::getCode).collect(Collectors.toSet());
                for (String c : codes) {
                    try {
                        // The read runs inside both switches, against the standard database of the
                        // request branch and with the source application code; the insert below
                        // runs after both switch calls return, in the thread's current database.
                        ReportBusinessDataDto reportBusinessDataDto = SwitchDatabaseUtils.switchBranchDatabase(createIndividualAppReqDto.getBranch(), () -> {
                            return SwitchDatabaseUtils.switchStandardDatabase(() -> reportApplicationReplace.dealOneBusinessData(c, application.getSourceApplicationCode(), params));
                        });
                        // A null result inserts nothing but is still logged as completed.
                        if (reportBusinessDataDto != null) {
                            reportApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(reportBusinessDataDto);
                        }
                        applicationLogService.saveApplicationLog(applicationLog, "success", c + "报表同步完成");
                    } catch (Exception e) {
                        log.error(String.format("%s报表同步异常", c), e);
                        // The first failing report stops the whole job: status creationFailed, a
                        // fail entry with progress 1.0, and a return that skips every later report
                        // and step; the finally block still saves the status.
                        application.setAppStatus("creationFailed");
                        applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s报表同步异常：%s", c, e.getMessage()), 1.0);
                        return;
                    }
                }
            }
            applicationLogService.saveApplicationLog(applicationLog, "end", "报表同步", 1 / allStep);

            //2. 基础资料同步
            applicationLogService.saveApplicationLog(applicationLog, "begin", "基础资料同步");
            if (!CollectionUtils.isEmpty(createIndividualAppReqDto.getDataEntries())) {
                // Data entry codes stay in a list, so a code requested twice is fetched and
                // inserted twice.
                List<String> codes = createIndividualAppReqDto.getDataEntries().stream().map(AppJobInfo::getCode).collect(Collectors.toList());
                // Business codes from the page designs of copied data entries; the set removes
                // repeats so each directory is copied once for TTT apps.
                Set<String> businessCodes = new HashSet<>();
                Set<String> modelCodes = new HashSet<>();
                // Maps each service code to the simple model codes of pages using it; pages
                // lacking either code add nothing. Two pages with service "S1" and models "M1" and
                // "M2" give S1 mapped to {M1, M2}.
                Map<String, Set<String>> map = new HashMap<>();
                for (String c : codes) {
                    try {
                        DataEntryBusinessDataDto dataEntryBusinessDataDto = SwitchDatabaseUtils.switchBranchDatabase(createIndividualAppReqDto.getBranch(), () -> {
                            return SwitchDatabaseUtils.switchStandardDatabase(() -> dataEntryApplicationReplace.dealOneBusinessData(c, application.getSourceApplicationCode(), params));
                        });
                        if (dataEntryBusinessDataDto != null) {
                            dataEntryApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(dataEntryBusinessDataDto);
                            PageDesign pageDesign = dataEntryBusinessDataDto.getPageDesign();
                            if (pageDesign != null) {
                                String businessCode = pageDesign.getBusinessCode();
                                if (businessCode != null) {
                                    businessCodes.add(businessCode);
                                }
                                String simpleModelCode = pageDesign.getSimpleModelCode();
                                if (simpleModelCode != null) {
                                    modelCodes.add(simpleModelCode);
                                }
                                String serviceCode = pageDesign.getServiceCode();
                                if (serviceCode != null && simpleModelCode != null) {
                                    map.computeIfAbsent(serviceCode, k -> new HashSet<>()).add(simpleModelCode);
                                }
                            }
                        }
                        applicationLogService.saveApplicationLog(applicationLog, "success", c + "基础资料同步完成");
                    } catch (Exception e) {
                        log.error(String.format("%s基础资料同步异常", c), e);
                        application.setAppStatus("creationFailed");
                        applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s基础资料同步异常：%s", c, e.getMessage()), 1.0);
                        return;
                    }
                }
                // Business dirs and model data are only synced for the TTT app type. They use the
                // codes gathered from the page designs of data entries that synced successfully.
                // These loops have no per-item catch, so an exception goes to the catch at the
                // end of the method, which marks the app creationFailed.
                if (Objects.equals(application.getAppType(), AppTypeEnum.TYPE_TTT.getAppType())) {
                    // Each collected business code is read from the source application and
                    // inserted once; a null result is skipped silently.
                    for (String businessCode : businessCodes) {
                        BusinessDirBusinessDataDto businessDirBusinessDataDto = SwitchDatabaseUtils.switchBranchDatabase(createIndividualAppReqDto.getBranch(), () -> {
                            return SwitchDatabaseUtils.switchStandardDatabase(() -> businessDirApplicationReplace.dealOneBusinessData(businessCode, application.getSourceApplicationCode(), params));
                        });
                        if (businessDirBusinessDataDto != null) {
                            businessDirApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(businessDirBusinessDataDto);
                        }
                    }
                    //构件基础资料同步
                    if (!CollectionUtils.isEmpty(map)) {
                        // Here the second argument to dealOneBusinessData is the service code, not
                        // the source application code that the other reads pass.
                        map.forEach((k, listCodes) -> {
                            for (String modelCode : listCodes) {
                                PageDesignModelBusinessDataDto pageDesignModelBusinessDataDto = SwitchDatabaseUtils.switchBranchDatabase(createIndividualAppReqDto.getBranch(), () -> {
                                    return SwitchDatabaseUtils.switchStandardDatabase(() -> pageDesignModelApplicationReplace.dealOneBusinessData(modelCode, k, params));
                                });
                                if (pageDesignModelBusinessDataDto != null) {
                                    pageDesignModelApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(pageDesignModelBusinessDataDto);
                                }
                            }
                        });
                    }
                }
            }
            // This end entry is written even when no data entries were requested.
            applicationLogService.saveApplicationLog(applicationLog, "end", "基础资料同步", 2 / allStep);
            //3. 扩展配置同步
            applicationLogService.saveApplicationLog(applicationLog, "begin", "扩展配置同步");
            // Extend configs are not chosen by the request: all of the source application's
            // configs are read in one call and then inserted one by one.
            List<ExtendConfigBusinessDataDto> extendConfigBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(createIndividualAppReqDto.getBranch(), () -> {
                return SwitchDatabaseUtils.switchStandardDatabase(() -> extendConfigApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(), params));
            });
            for (ExtendConfigBusinessDataDto extendConfigBusinessDataDto : extendConfigBusinessDataDtoList) {
                String code = extendConfigBusinessDataDto.getExtendConfig().getCode();
                try {
                    extendConfigApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(extendConfigBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success", code + "扩展配置同步完成");
                } catch (Exception e) {
                    log.error(String.format("%s扩展信息同步异常", code), e);
                    application.setAppStatus("creationFailed");
                    applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s扩展信息同步异常：%s", code, e.getMessage()), 1.0);
                    return;
                }
            }
            applicationLogService.saveApplicationLog(applicationLog, "end", "扩展配置同步", 3 / allStep);
            //4.项目任务同步
            if (createIndividualAppReqDto.getIndividualAll()) {
                // Only DTD and TTT apps copy project data; other app types go straight to the end
                // entry. DTD uses openCustom with all source data, TTT uses openCustomV2 with the
                // requested single projects and the combination version.
                try {
                    applicationLogService.saveApplicationLog(applicationLog, "begin", "项目任务同步");
                    if (Objects.equals(application.getAppType(),AppTypeEnum.TYPE_DTD.getAppType())) {
                        openCustom(application, applicationLog, params, createIndividualAppReqDto.getBranch());
                    }else if(Objects.equals(application.getAppType(),AppTypeEnum.TYPE_TTT.getAppType())){
                        // Each map is expected to carry "code" and "adpVersion" keys, which
                        // openCustomV2 reads for every single project.
                        List<Map<String, String>> singeProjects = createIndividualAppReqDto.getSingleProjects();
                        openCustomV2(application, applicationLog, params, createIndividualAppReqDto.getBranch(),singeProjects,createIndividualAppReqDto.getCombinationAdpVersion());
                    }
                    applicationLogService.saveApplicationLog(applicationLog, "end", "项目任务同步", 4 / allStep);
                } catch (Exception e) {
                    log.error("项目任务同步异常", e);
                    application.setAppStatus("creationFailed");
                    applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("项目任务同步异常：%s", e.getMessage()), 1.0);
                    return;
                }
            }
            // Reached only when no step returned early or threw.
            application.setAppStatus("success");
        } catch (Exception e) {
            log.error("createIndividualAppSync exception:" + e.getMessage(), e);
            application.setAppStatus("creationFailed");
        } finally {
            // This runs on every exit, including the early returns after a failure, so the
            // creationFailed status set just before each return is what gets persisted. An
            // exception that is not caught inside the steps (for example from the business dir,
            // model or extend config fetch) is caught above and saved as creationFailed.
            applicationMongoDao.save(application);
        }
    }

    /**
     * 处理引用转复制
     * 1. 引用转复制处理
     *
     * @param application   应用code
     * @param adpVersion    版本号
     * @param branch        分支
     * @param targetCode    目标应用code
     * @return 处理结果
     */
    private Map<String, String> refToCopy(String application, String adpVersion, String branch, String targetCode) {
        //获取引用资产的接口
        List<Asset> assets = assetService.getRefAssetIds(application, adpVersion, branch);
        // Null rather than an empty map means there is nothing to rewrite; openCustomV2 then skips
        // the canvas rewrite and refToCopyDealProject ignores the null.
        if (CollectionUtils.isEmpty(assets)) {
            log.info("当前项目任务版本没有引用的资产，应用:{} 版本：{}", application, adpVersion);
            return null;
        }
        //只处理第一个引用资产
        for(Asset asset : assets){
            // The loop never reaches a second asset: either the map from refToDtdAsset is returned
            // or its exception is wrapped and thrown.
            try {
                return assetRefToCopy.refToDtdAsset(asset, targetCode, adpVersion);
            } catch (Exception e) {
                log.error("资产复制异常:资产：{} 应用code:{}, 异常原因：{}", asset.getAssetId(), application, e.getMessage(), e);
                // The BusinessException carries the asset's business data in its message and makes
                // the caller's whole project task step fail.
                throw new BusinessException("引用转复制异常 "+"当前资产："+asset.getBusinessData(), e);
            }
        }

        return null;
    }

    /**
     * 处理画布数据
     * 1. 如果有更新则更新存储
     *
     * @param needReplaceMap  需要替换的信息
     * @param targetApplication  目标应用code
     */
    private void dealDtdCanvas(Map<String, String> needReplaceMap, String targetApplication) {
        // Rewrites the target application's canvas relationship data in the current database with
        // the refToCopy map; it does nothing when there is no data group, no relationship data or
        // an empty map.
        try {
            log.info("开始处理画布数据");
            DataGroup dataGroup = dataGroupMongoDao.selectByApplication(targetApplication);
            if (Objects.nonNull(dataGroup)) {
                Object relationshipData = dataGroup.getRelationshipData();
                if (Objects.nonNull(relationshipData)) {
                    if (!needReplaceMap.isEmpty()) {
                        //如果需要替换的有信息
                        String relationshipDataString = JSONObject.toJSONString(relationshipData);
                        for (Map.Entry<String, String> entry : needReplaceMap.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            // 替换 所有 key 为 value
                            relationshipDataString = relationshipDataString.replaceAll("\"" + key + "\"", "\"" + value + "\"");
                        }
                        // 更新"bcReference": false
                        relationshipDataString = relationshipDataString.replace("\"bcReference\":true", "\"bcReference\":false");
                        // The bcReference edit relies on fastjson writing "bcReference":true
                        // without spaces; the parsed JSONObject then replaces the original
                        // relationship object before the save.
                        relationshipData = JSONObject.parseObject(relationshipDataString);

                        dataGroup.setRelationshipData(relationshipData);
                        dataGroupMongoDao.save(dataGroup);
                        log.info("处理画布数据结束");
                    }

                }
            }
        } catch (Exception e) {
            log.error("引用转复制处理画布异常:{}", e.getMessage(), e);
            // Any failure, including the save, becomes a BusinessException, so openCustomV2 and
            // its caller treat the step as failed.
            throw new BusinessException("引用转复制处理画布异常：" + e);
        }

    }

    /**
     * 根据同步失败的信息进行信息搜集，有失败信息时抛出异常
     *
     * @param errorReportCode 同步失败的报表code
     * @param errorDataEntries 同步失败的作业code
     * @param errorExtendConfigs 同步失败的扩展信息code
     * @param errorOpenCustom 项目任务定制是否同步成功，false 表示失败
     */
    private static void syncFailMsgCollect(List<String> errorReportCode, List<String> errorDataEntries, List<String> errorExtendConfigs,Boolean errorOpenCustom) {
        // 创建一个 StringBuilder 对象
        StringBuilder builder = new StringBuilder();

        // 检查 errorReportCode 是否为空
        if (!CollectionUtils.isEmpty(errorReportCode)) {
            // 使用 String.format 模板拼接 errorReportCode，并将其用逗号分隔
            builder.append(String.format("同步失败报表code:%s;", String.join(",", errorReportCode)));
        }

        // 检查 errorDataEntries 是否为空
        if (!CollectionUtils.isEmpty(errorDataEntries)) {
            // 使用 String.format 模板拼接 errorDataEntries，并将其用逗号分隔
            builder.append(String.format("同步失败作业code:%s;", String.join(",", errorDataEntries)));
        }

        // 检查 errorExtendConfigs 是否为空
        if (!CollectionUtils.isEmpty(errorExtendConfigs)) {
            // 使用 String.format 模板拼接 errorExtendConfigs，并将其用逗号分隔
            builder.append(String.format("同步失败扩展信息code:%s;", String.join(",", errorExtendConfigs)));
        }
        // 检查 errorOpenCustom 是否为false
        if (errorOpenCustom != null && !errorOpenCustom) {
            builder.append(String.format("项目任务定制同步失败;"));
        }

        // 将 StringBuilder 的内容转换为字符串
        String msg = builder.toString();

        // 如果 msg 不为空，则抛出异常
        if (StringUtils.isNotEmpty(msg)) {
            throw new BusinessException(1, msg);
        }
    }

    /**
     * Reads each kind of business data of the source application from the standard database of the branch
     * and inserts it, logging every item; individual actions already present are deleted before the actions are inserted.
     */
    private void openCustom(Application application, ApplicationLog applicationLog, Map<String, Object> params, String branch) {
        // The previous individual-case flag is kept and restored in finally, so forcing it to true
        // for the copy leaves the caller's thread state as it was.
        Boolean individualCaseFlag = CurThreadInfoUtils.getIndividualCase();
        try {
            CurThreadInfoUtils.setIndividualCase(true);

            // Monitor rules are copied first. Each kind below follows the same pattern: read all
            // items of the source application from the branch's standard database, insert them one
            // by one, log each success, and on the first failure log it and rethrow, which skips
            // all later items and kinds.
            List<MonitorRuleBusinessDataDto> monitorRuleBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch, () -> SwitchDatabaseUtils.switchStandardDatabase(() -> monitorRuleApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(), params)));
            for(MonitorRuleBusinessDataDto monitorRuleBusinessDataDto : monitorRuleBusinessDataDtoList) {
                String code = monitorRuleBusinessDataDto.getMonitorRule().getCode();
                try {
                    monitorRuleApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(monitorRuleBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success", code + "\u4fa6\u6d4b\u540c\u6b65\u5b8c\u6210");
                } catch(Exception e) {
                    log.error(String.format("%s\u4fa6\u6d4b\u540c\u6b65\u5f02\u5e38", code), e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s\u4fa6\u6d4b\u540c\u6b65\u5f02\u5e38\uff1a%s", code, e.getMessage()), 1.0);
                    // 转交上级去track异常代码
                    throw e;
                }
            }

            // Projects are read and inserted with no adp version switch, unlike openCustomV2,
            // which selects versions.
            List<ProjectBusinessDataDto> projectBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch, () -> SwitchDatabaseUtils.switchStandardDatabase(() -> projectApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(), params)));
            for(ProjectBusinessDataDto projectBusinessDataDto : projectBusinessDataDtoList) {
                String code = projectBusinessDataDto.getProject().getCode();
                try {
                    projectApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(projectBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success", code + "\u9879\u76ee\u540c\u6b65\u5b8c\u6210");
                } catch(Exception e) {
                    log.error(String.format("%s\u9879\u76ee\u540c\u6b65\u5f02\u5e38", code), e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s\u9879\u76ee\u540c\u6b65\u5f02\u5e38\uff1a%s", code, e.getMessage()), 1.0);
                    // 转交上级去track异常代码
                    throw e;
                }
            }

            // Tasks follow projects, again without any version handling.
            List<TaskBusinessDataDto> taskBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch, () -> SwitchDatabaseUtils.switchStandardDatabase(() -> taskApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(), params)));
            for(TaskBusinessDataDto taskBusinessDataDto : taskBusinessDataDtoList) {
                String code = taskBusinessDataDto.getTask().getCode();
                try {
                    taskApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(taskBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success", code + "\u4efb\u52a1\u540c\u6b65\u5b8c\u6210");
                } catch(Exception e) {
                    log.error(String.format("%s\u4efb\u52a1\u540c\u6b65\u5f02\u5e38", code), e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s\u4efb\u52a1\u540c\u6b65\u5f02\u5e38\uff1a%s", code, e.getMessage()), 1.0);
                    // 转交上级去track异常代码
                    throw e;
                }
            }

            // Data groups are copied as they are; this method has no reference-to-copy rewrite.
            List<DataGroupBusinessDataDto> dataGroupBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch, () -> SwitchDatabaseUtils.switchStandardDatabase(() -> dataGroupApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(), params)));
            for(DataGroupBusinessDataDto dataGroupBusinessDataDto : dataGroupBusinessDataDtoList) {
                String code = dataGroupBusinessDataDto.getDataGroup().getCode();
                try {
                    dataGroupApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(dataGroupBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success", code + "\u753b\u5e03\u540c\u6b65\u5b8c\u6210");
                } catch(Exception e) {
                    log.error(String.format("%s\u753b\u5e03\u540c\u6b65\u5f02\u5e38", code), e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s\u753b\u5e03\u540c\u6b65\u5f02\u5e38\uff1a%s", code, e.getMessage()), 1.0);
                    // 转交上级去track异常代码
                    throw e;
                }
            }

            // Application parameters are identified in the log by their param code.
            List<ApplicationParamBusinessDataDto> applicationParamBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch, () -> SwitchDatabaseUtils.switchStandardDatabase(() -> applicationParamApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(), params)));
            for(ApplicationParamBusinessDataDto applicationParamBusinessDataDto : applicationParamBusinessDataDtoList) {
                String code = applicationParamBusinessDataDto.getApplicationParam().getParamCode();
                try {
                    applicationParamApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(applicationParamBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success", code + "\u5e94\u7528\u53c2\u6570\u540c\u6b65\u5b8c\u6210");
                } catch(Exception e) {
                    log.error(String.format("%s\u5e94\u7528\u53c2\u6570\u540c\u6b65\u5f02\u5e38", code), e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s\u5e94\u7528\u53c2\u6570\u540c\u6b65\u5f02\u5e38\uff1a%s", code, e.getMessage()), 1.0);
                    // 转交上级去track异常代码
                    throw e;
                }
            }

            // Open-window definitions, and the visibility configs after them, are identified in
            // the log by their key rather than a code.
            List<OpenWindowDefinitionBusinessDataDto> openWindowDefinitionBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch, () -> SwitchDatabaseUtils.switchStandardDatabase(() -> openWindowDefinitionApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(), params)));
            for(OpenWindowDefinitionBusinessDataDto openWindowDefinitionBusinessDataDto : openWindowDefinitionBusinessDataDtoList) {
                String code = openWindowDefinitionBusinessDataDto.getOpenWindowDefinition().getKey();
                try {
                    openWindowDefinitionApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(openWindowDefinitionBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success", code + "\u5f00\u7a97\u53c2\u6570\u540c\u6b65\u5b8c\u6210");
                } catch(Exception e) {
                    log.error(String.format("%s\u5f00\u7a97\u53c2\u6570\u540c\u6b65\u5f02\u5e38", code), e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s\u5f00\u7a97\u53c2\u6570\u540c\u6b65\u5f02\u5e38\uff1a%s", code, e.getMessage()), 1.0);
                    // 转交上级去track异常代码
                    throw e;
                }
            }

            List<ActivityVisibleConfigBusinessDataDto> activityVisibleConfigBusinessDataList = SwitchDatabaseUtils.switchBranchDatabase(branch, () -> SwitchDatabaseUtils.switchStandardDatabase(() -> activityVisibleConfigApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(), params)));
            for (ActivityVisibleConfigBusinessDataDto activityVisibleConfigBusinessDataDto : activityVisibleConfigBusinessDataList) {
                String code = activityVisibleConfigBusinessDataDto.getActivityVisibleConfig().getKey();
                try {
                    activityVisibleConfigApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(activityVisibleConfigBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success", code + "\u63a7\u5236\u4efb\u52a1\u663e\u9690\u53c2\u6570\u540c\u6b65\u5b8c\u6210");
                } catch(Exception e) {
                    log.error(String.format("%s\u63a7\u5236\u4efb\u52a1\u663e\u9690\u53c2\u6570\u540c\u6b65\u5f02\u5e38", code), e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s\u63a7\u5236\u4efb\u52a1\u663e\u9690\u53c2\u6570\u540c\u6b65\u5f02\u5e38\uff1a%s", code, e.getMessage()), 1.0);
                    // 转交上级去track异常代码
                    throw e;
                }
            }

            List<DataDescriptionBusinessDataDto> dataDescriptionBusinessDataList = SwitchDatabaseUtils.switchBranchDatabase(branch, () -> SwitchDatabaseUtils.switchStandardDatabase(() -> dataDescriptionApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(), params)));
            for (DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto : dataDescriptionBusinessDataList) {
                String code = dataDescriptionBusinessDataDto.getDataDescription().getCode();
                try {
                    dataDescriptionApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(dataDescriptionBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success", code + "\u6570\u636e\u63cf\u8ff0\u540c\u6b65\u5b8c\u6210");
                } catch(Exception e) {
                    log.error(String.format("%s\u6570\u636e\u63cf\u8ff0\u540c\u6b65\u5f02\u5e38", code), e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s\u6570\u636e\u63cf\u8ff0\u540c\u6b65\u5f02\u5e38\uff1a%s", code, e.getMessage()), 1.0);
                    // 转交上级去track异常代码
                    throw e;
                }
            }

            // Ad templates are identified in the log by their id.
            List<AdTemplateBusinessDataDto> adTemplateBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch, () -> SwitchDatabaseUtils.switchStandardDatabase(() -> adTemplateApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(), params)));
            for (AdTemplateBusinessDataDto adTemplateBusinessDataDto : adTemplateBusinessDataDtoList) {
                String code = adTemplateBusinessDataDto.getAdTemplate().getId();
                try {
                    adTemplateApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(adTemplateBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success", code + "\u670d\u52a1\u7f16\u6392\u540c\u6b65\u5b8c\u6210");
                } catch(Exception e) {
                    log.error(String.format("%s\u670d\u52a1\u7f16\u6392\u540c\u6b65\u5f02\u5e38", code), e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s\u670d\u52a1\u7f16\u6392\u540c\u6b65\u5f02\u5e38\uff1a%s", code, e.getMessage()), 1.0);
                    // 转交上级去track异常代码
                    throw e;
                }
            }

            // Actions take two passes: inside the individual-database switch the target's existing
            // copies of these action ids are deleted, and after the switch the fresh copies are
            // inserted, so existing actions are replaced rather than added to.
            List<ActionMetaDataBusinessDataDto> actionMetaDataBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch, () -> SwitchDatabaseUtils.switchStandardDatabase(() -> actionApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(), params)));
            SwitchDatabaseUtils.switchIndividualDatabase(() -> {
                CurThreadInfoUtils.setIndividualCase(true);

                List<ActionMetaDataBusinessDataDto> individualActionMetaDataBusinessDataDtoList = new ArrayList<>();
                List<String> actionIds = actionMetaDataBusinessDataDtoList.stream().map(actionDto -> actionDto.getActionMetaData().getActionId()).collect(Collectors.toList());
                for(String actionId : actionIds) {
                    // The lookup is by action id within the target application; ids the target
                    // does not have yet just drop out of the delete list.
                    ActionMetaDataBusinessDataDto actionMetaDataBusinessDataDto = (ActionMetaDataBusinessDataDto) actionApplicationReplace.getAbstractBusinessDataOperate().findByCode(actionId, application.getCode());
                    if(actionMetaDataBusinessDataDto != null) {
                        individualActionMetaDataBusinessDataDtoList.add(actionMetaDataBusinessDataDto);
                    }
                }

                for(ActionMetaDataBusinessDataDto actionMetaDataBusinessDataDto : individualActionMetaDataBusinessDataDtoList) {
                    String actionId = actionMetaDataBusinessDataDto.getActionMetaData().getActionId();
                    try {
                        actionApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(actionMetaDataBusinessDataDto);
                        applicationLogService.saveApplicationLog(applicationLog, "success", actionId + "\u884c\u52a8\u5220\u9664\u5b8c\u6210");
                    } catch(Exception e) {
                        log.error(String.format("%s\u884c\u52a8\u5220\u9664\u5f02\u5e38", actionId), e);
                        applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s\u884c\u52a8\u5220\u9664\u5f02\u5e38\uff1a%s", actionId, e.getMessage()), 1.0);
                        // 转交上级去track异常代码
                        throw e;
                    }
                }
            });
            // These inserts run after the individual-database switch has returned, in the thread's
            // current database.
            for(ActionMetaDataBusinessDataDto actionMetaDataBusinessDataDto : actionMetaDataBusinessDataDtoList) {
                String actionId = actionMetaDataBusinessDataDto.getActionMetaData().getActionId();
                try {
                    actionApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(actionMetaDataBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success", actionId + "\u884c\u52a8\u540c\u6b65\u5b8c\u6210");
                } catch(Exception e) {
                    log.error(String.format("%s\u884c\u52a8\u540c\u6b65\u5f02\u5e38", actionId), e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s\u884c\u52a8\u540c\u6b65\u5f02\u5e38\uff1a%s", actionId, e.getMessage()), 1.0);
                    // 转交上级去track异常代码
                    throw e;
                }
            }
        } finally {
            // Restores the flag saved on entry, even when a copy step threw.
            CurThreadInfoUtils.setIndividualCase(individualCaseFlag);
        }
    }

    /**
     * Copies the source application's business data from the standard database of the given branch
     * into the target application, logging each item; any failure is logged and rethrown.
     */
    private void openCustomV2(Application application, ApplicationLog applicationLog, Map<String, Object> params,String branch, List<Map<String,String>> singeProjects,String adpVersion ) {
        List<MonitorRuleBusinessDataDto> monitorRuleBusinessDataDtoList;
        List<ProjectBusinessDataDto> projectBusinessDataDtoList;
        List<TaskBusinessDataDto> taskBusinessDataDtoList;
        List<DataGroupBusinessDataDto> dataGroupResourceDtoList;
        List<ApplicationParamBusinessDataDto> applicationParamBusinessDataDtoList;
        List<OpenWindowDefinitionBusinessDataDto> openWindowDefinitionBusinessDataDtoList;
        List<DataDescriptionBusinessDataDto> dataDescriptionBusinessDataList;
        List<ActivityVisibleConfigBusinessDataDto> activityVisibleConfigBusinessDataList;
        List<AdTemplateBusinessDataDto> adTemplateBusinessDataDtoList;
        List<ActionMetaDataBusinessDataDto> actionMetaDataBusinessDataDtoList;
        // As in openCustom, the caller's flag is saved here and restored in finally around a copy
        // that runs with it set to true.
        Boolean individualCaseFlag = CurThreadInfoUtils.getIndividualCase();
        try {
            CurThreadInfoUtils.setIndividualCase(true);
            //监测规则维护
            monitorRuleBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->monitorRuleApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(),params)));
            // Monitor rules, application parameters, open-window definitions, visibility configs,
            // ad templates, actions and events are read with no adp version switch; single and
            // combination projects, tasks, data groups and data descriptions are read and inserted
            // under a version.
            for (MonitorRuleBusinessDataDto monitorRuleBusinessDataDto : monitorRuleBusinessDataDtoList) {
                String code = monitorRuleBusinessDataDto.getMonitorRule().getCode();
                try {
                    monitorRuleApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(monitorRuleBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success",code+"侦测同步完成");
                } catch (Exception e){
                    log.error(String.format("%s侦测同步异常",code),e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail",String.format("%s侦测同步异常：%s",code,e.getMessage()),1D);
                    throw e;
                }
            }
            //单一项目
            if(!CollectionUtils.isEmpty(singeProjects)){
                // Each entry names one single project and the version to copy: {"code": "P1",
                // "adpVersion": "V2"} copies project P1 and its process as of V2.
                for (Map<String, String> singeProject : singeProjects) {
                    String projectCode= singeProject.get("code");
                    String singleAdpVersion = singeProject.get("adpVersion");
                    // The first read uses the entry's version; when it yields no project, the
                    // project is read again outside any version switch.
                    ProjectBusinessDataDto projectBusinessDataDto = SwitchAdpVersionUtils.switchAdpVersion(singleAdpVersion,()->SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->projectApplicationReplace.dealOneBusinessData(projectCode,application.getSourceApplicationCode(),params))));
                    if (projectBusinessDataDto == null || projectBusinessDataDto.getProject() == null){
                        projectBusinessDataDto = SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->projectApplicationReplace.dealOneBusinessData(projectCode,application.getSourceApplicationCode(),params)));
                    }
                    if (Objects.nonNull(projectBusinessDataDto)) {
                        // 去除单一项目提供的细流程信息
                        projectBusinessDataDto.setProcessDataBusinessDataDto(null);
                        // A final copy is needed because projectBusinessDataDto may be reassigned
                        // above, and lambdas can only capture effectively final variables.
                        final ProjectBusinessDataDto projectBusinessDataDtoNew = projectBusinessDataDto;
                        Project project = projectBusinessDataDto.getProject();
                        if (Objects.nonNull(project)) {
                            String code = project.getCode();
                            try {
                                // The insert runs under the entry's version and the RUN_STATE
                                // status; a failure is logged and rethrown, stopping all later
                                // steps.
                                SwitchAdpVersionUtils.switchAdpVersion(singleAdpVersion,()->{
                                SwitchAdpVersionUtils.switchAdpStatus(VersionStatusEnum.RUN_STATE.getCode(),()->{
                                projectApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(projectBusinessDataDtoNew);
                                });
                                });
                                applicationLogService.saveApplicationLog(applicationLog, "success",code+"单一项目同步完成");
                            } catch (Exception e) {
                                log.error(String.format("%s单一项目同步异常", code), e);
                                applicationLogService.saveApplicationLog(applicationLog, "fail",String.format("%s单一项目同步异常：%s", code,e.getMessage()), 1D);
                                throw e;
                            }
                        }
                    }
                    // The process with the same code is copied by dealProcess for every entry,
                    // even when no project was found for it.
                    this.dealProcess(singleAdpVersion,branch,projectCode,application,applicationLog,params);
                }

            }
            //组合项目
            projectBusinessDataDtoList = SwitchAdpVersionUtils.switchAdpVersion(adpVersion,()->SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->projectApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(),params))));
            // Combination projects are read under the request's combination version; those whose
            // projectFrom is "single" are skipped because singles were copied above with their own
            // versions. With P1 (single) and P2 (combination) in the source, only P2 is inserted
            // here.
            if (!CollectionUtils.isEmpty(projectBusinessDataDtoList)) {
                for (ProjectBusinessDataDto projectBusinessDataDto : projectBusinessDataDtoList) {
                    String code = projectBusinessDataDto.getProject().getCode();
                    if(!Objects.equals(projectBusinessDataDto.getProject().getProjectFrom(),"single")){
                        try {
                            SwitchAdpVersionUtils.switchAdpVersion(adpVersion,()->{
                            SwitchAdpVersionUtils.switchAdpStatus(VersionStatusEnum.RUN_STATE.getCode(),()->{
                            projectApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(projectBusinessDataDto);
                            });
                            });
                            applicationLogService.saveApplicationLog(applicationLog, "success",code+"组合项目同步完成");
                        } catch (Exception e) {
                            log.error(String.format("%s组合项目同步异常", code), e);
                            applicationLogService.saveApplicationLog(applicationLog, "fail",String.format("%s组合项目同步异常：%s", code,e.getMessage()), 1D);
                            throw e;
                        }

                    }
                }
            }
            //任务
            taskBusinessDataDtoList = SwitchAdpVersionUtils.switchAdpVersion(adpVersion,()->SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->taskApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(),params))));
            // Tasks use the combination version for both the read and the insert.
            for (TaskBusinessDataDto taskBusinessDataDto : taskBusinessDataDtoList) {
                String code = taskBusinessDataDto.getTask().getCode();
                try {
                    SwitchAdpVersionUtils.switchAdpVersion(adpVersion,()->{
                    SwitchAdpVersionUtils.switchAdpStatus(VersionStatusEnum.RUN_STATE.getCode(),()->{
                    taskApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(taskBusinessDataDto);
                    });
                    });
                    applicationLogService.saveApplicationLog(applicationLog, "success",code+"任务同步完成");
                } catch (Exception e) {
                    log.error(String.format("%s任务同步异常", code), e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail",String.format("%s任务同步异常：%s", code,e.getMessage()), 1D);
                    throw e;
                }
            }
            // 处理先进来的画布，要处理出需要名称转换集合
            Map<String, String> needReplaceMap = refToCopy(application.getSourceApplicationCode(),adpVersion,branch,application.getCode());


            //画布管理
            dataGroupResourceDtoList = SwitchAdpVersionUtils.switchAdpVersion(adpVersion,()->SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->dataGroupApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(),params))));
            // The reference map was built by refToCopy before these data groups are copied and is
            // applied to the inserted canvas afterwards; data groups are inserted under RUN_STATE
            // and the combination version.
            for (DataGroupBusinessDataDto dataGroupBusinessDataDto : dataGroupResourceDtoList) {
                String code = dataGroupBusinessDataDto.getDataGroup().getCode();
                try {

                    SwitchAdpVersionUtils.switchAdpStatus(VersionStatusEnum.RUN_STATE.getCode(),()->{
                    SwitchAdpVersionUtils.switchAdpVersion(adpVersion,()->{
                    dataGroupApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(dataGroupBusinessDataDto);
                    });
                    });
                    applicationLogService.saveApplicationLog(applicationLog, "success",code+"画布同步完成");
                } catch (Exception e) {
                    log.error(String.format("%s画布同步异常", code), e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail",String.format("%s画布同步异常：%s", code,e.getMessage()), 1D);
                    throw e;
                }
            }
            //添加引用画布转自定义处理
            if(Objects.nonNull(needReplaceMap)){
                // Runs only when refToCopy returned a map; the canvas lookup and save happen under
                // the same version and status as the data group inserts.
                SwitchAdpVersionUtils.switchAdpVersion(adpVersion,()->{
                SwitchAdpVersionUtils.switchAdpStatus(VersionStatusEnum.RUN_STATE.getCode(),()->{
                dealDtdCanvas(needReplaceMap,application.getCode());
                });
                });
            }
            //应用参数
            applicationParamBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->applicationParamApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(),params)));
            // Application parameters, open-window definitions and visibility configs are copied
            // with no version switch.
            for (ApplicationParamBusinessDataDto applicationParamBusinessDataDto : applicationParamBusinessDataDtoList) {
                String code = applicationParamBusinessDataDto.getApplicationParam().getParamCode();
                try {
                    applicationParamApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(applicationParamBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success",code+"应用参数同步完成");
                } catch (Exception e) {
                    log.error(String.format("%s应用参数同步异常",code),e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail",String.format("%s应用参数同步异常：%s",code,e.getMessage()),1D);
                    throw e;
                }
            }
            //开窗参数
            openWindowDefinitionBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->openWindowDefinitionApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(),params)));
            for (OpenWindowDefinitionBusinessDataDto openWindowDefinitionBusinessDataDto : openWindowDefinitionBusinessDataDtoList) {
                String code = openWindowDefinitionBusinessDataDto.getOpenWindowDefinition().getKey();
                try {
                    openWindowDefinitionApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(openWindowDefinitionBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success",code+"开窗参数同步完成");
                } catch (Exception e) {
                    log.error(String.format("%s开窗参数同步异常",code),e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail",String.format("%s开窗参数同步异常：%s",code,e.getMessage()),1D);
                    throw e;
                }
            }
            //控制任务显隐参数
            activityVisibleConfigBusinessDataList = SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->activityVisibleConfigApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(),params)));
            for (ActivityVisibleConfigBusinessDataDto activityVisibleConfigBusinessDataDto : activityVisibleConfigBusinessDataList) {
                String code = activityVisibleConfigBusinessDataDto.getActivityVisibleConfig().getKey();
                try {
                    activityVisibleConfigApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(activityVisibleConfigBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success",code+"控制任务显隐参数同步完成");
                } catch (Exception e) {
                    log.error(String.format("%s控制任务显隐参数同步异常",code),e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail",String.format("%s控制任务显隐参数同步异常：%s",code,e.getMessage()),1D);
                    throw e;
                }
            }
            //数据描述
            dataDescriptionBusinessDataList = SwitchAdpVersionUtils.switchAdpVersion(adpVersion,()->SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->dataDescriptionApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(),params))));
            // Data descriptions are versioned like tasks: the combination version applies to both
            // read and insert.
            for (DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto : dataDescriptionBusinessDataList) {
                String code = dataDescriptionBusinessDataDto.getDataDescription().getCode();
                try {
                    SwitchAdpVersionUtils.switchAdpVersion(adpVersion,()->{
                    SwitchAdpVersionUtils.switchAdpStatus(VersionStatusEnum.RUN_STATE.getCode(),()->{
                    dataDescriptionApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(dataDescriptionBusinessDataDto);
                    });
                    });
                    applicationLogService.saveApplicationLog(applicationLog, "success",code+"数据描述同步完成");
                } catch (Exception e) {
                    log.error(String.format("%s数据描述同步异常",code),e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail",String.format("%s数据描述同步异常：%s",code,e.getMessage()),1D);
                    throw e;
                }
            }
            //服务编排
            adTemplateBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->adTemplateApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(),params)));
            for (AdTemplateBusinessDataDto adTemplateBusinessDataDto : adTemplateBusinessDataDtoList) {
                String code = adTemplateBusinessDataDto.getAdTemplate().getId();
                try {
                    adTemplateApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(adTemplateBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success",code+"服务编排同步完成");
                } catch (Exception e) {
                    log.error(String.format("%s服务编排同步异常",code),e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail",String.format("%s服务编排同步异常：%s",code,e.getMessage()),1D);
                    throw e;
                }
            }

            //行动
            actionMetaDataBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->actionApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(),params)));
            //删除行动还得切到个别
            SwitchDatabaseUtils.switchIndividualDatabase(()->{
                // As in openCustom, the target's existing copies of the source action ids are
                // found and deleted inside the individual database, and the fresh copies are
                // inserted after the switch returns.
                CurThreadInfoUtils.setIndividualCase(true);
                List<ActionMetaDataBusinessDataDto> individualActionMetaDataBusinessDataDtoList = new ArrayList<>();
                List<String> actionIds = actionMetaDataBusinessDataDtoList.stream().map(a->a.getActionMetaData().getActionId()).collect(Collectors.toList());
                for (String actionId : actionIds) {
                    ActionMetaDataBusinessDataDto actionMetaDataBusinessDataDto=(ActionMetaDataBusinessDataDto)actionApplicationReplace.getAbstractBusinessDataOperate().findByCode(actionId,application.getCode());
                    if(actionMetaDataBusinessDataDto!=null){
                        individualActionMetaDataBusinessDataDtoList.add(actionMetaDataBusinessDataDto);
                    }
                }
                for (ActionMetaDataBusinessDataDto actionMetaDataBusinessDataDto : individualActionMetaDataBusinessDataDtoList) {
                    String actionId = actionMetaDataBusinessDataDto.getActionMetaData().getActionId();
                    try {
                        actionApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(actionMetaDataBusinessDataDto);
                        applicationLogService.saveApplicationLog(applicationLog, "success",actionId+"行动删除完成");
                    } catch (Exception e) {
                        log.error(String.format("%s行动删除异常",actionId),e);
                        applicationLogService.saveApplicationLog(applicationLog, "fail",String.format("%s行动删除异常：%s",actionId,e.getMessage()),1D);
                        throw e;
                    }
                }
            });
            for (ActionMetaDataBusinessDataDto actionMetaDataBusinessDataDto : actionMetaDataBusinessDataDtoList) {
                String actionId = actionMetaDataBusinessDataDto.getActionMetaData().getActionId();
                try {
                    actionApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(actionMetaDataBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success",actionId+"行动同步完成");
                } catch (Exception e) {
                    log.error(String.format("%s行动同步异常",actionId),e);
                    applicationLogService.saveApplicationLog(applicationLog, "fail",String.format("%s行动同步异常：%s",actionId,e.getMessage()),1D);
                    throw e;
                }
            }

            //事件
            List<EventBusinessDataDto> eventBusinessDataDtos = SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->eventApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(),params)));
            // Events without an event object are skipped; before each insert the target's existing
            // subscriptions to that event id are removed one by one through the DAO.
            for (EventBusinessDataDto eventBusinessDataDto : eventBusinessDataDtos) {
                if (Objects.nonNull(eventBusinessDataDto) && Objects.nonNull(eventBusinessDataDto.getEvent())) {
                    String code = eventBusinessDataDto.getEvent().getEventId();
                    try {
                        List<EventSubscribe> eventSubscribes = eventSubscribeMongoDao.findByEventIdAndApplication(eventBusinessDataDto.getEvent().getEventId(), application.getCode());
                        if (!CollectionUtils.isEmpty(eventSubscribes)) {
                            eventSubscribes.forEach(eventSubscribeMongoDao::remove);
                        }
                        eventApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(eventBusinessDataDto);
                        applicationLogService.saveApplicationLog(applicationLog, "success", code + "事件同步完成");
                    } catch (Exception e) {
                        log.error(String.format("%s事件同步异常", code), e);
                        applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s事件同步异常：%s", code, e.getMessage()), 1D);
                        throw e;
                    }
                }
            }

            // 处理引用画布转换后的项目
            SwitchAdpVersionUtils.switchAdpVersion(adpVersion,()->{
            // Runs last, after the combination projects exist in the target, so their JSON can be
            // rewritten with the reference map; a null map is passed on and ignored there.
            SwitchAdpVersionUtils.switchAdpStatus(VersionStatusEnum.RUN_STATE.getCode(),()->{
            refToCopyDealProject(needReplaceMap,application.getCode());
            });
            });
        }finally {
            // Restores the caller's flag whether the copy finished or threw.
            CurThreadInfoUtils.setIndividualCase(individualCaseFlag);
        }
    }


    /**
     * Rewrites the target's combination projects in the current database by replacing each old
     * code from the map with its new code in the project's JSON text and saving the result. A null
     * or empty map leaves projects untouched; any failure becomes a BusinessException.
     */
    private void refToCopyDealProject(Map<String, String> needReplaceMap, String targetApplication) {
        try {
            if (needReplaceMap != null && !needReplaceMap.isEmpty()) {
                log.info("引用转复制开始替换项目中的数据");
                // Only projects whose projectFrom is "combination" are rewritten; single projects
                // keep the values they were copied with.
                List<Project> projects = projectMongoDao.selectByApplicationAndProjectFrom(targetApplication, "combination");
                log.info("当前应用:{}查询项目数量为:{}", targetApplication, projects.size());
                if (!projects.isEmpty()) {
                    for (Project project : projects) {
                        if (Objects.nonNull(project)) {
                            // 以JSON文本形式替换所有被引用的编码
                            String projectString = JSONObject.toJSONString(project);
                            // Whole quoted strings are replaced, as in dealDtdCanvas: with {"D1":
                            // "D1_c"} a field value "D1" becomes "D1_c" while "D10" stays
                            // unchanged.
                            for (Map.Entry<String, String> entry : needReplaceMap.entrySet()) {
                                projectString = projectString.replaceAll("\"" + entry.getKey() + "\"", "\"" + entry.getValue() + "\"");
                            }
                            // The project is rebuilt from the edited text and saved back, so every
                            // field holding a mapped code changes, not only specific ones.
                            project = JSON.parseObject(projectString, Project.class);
                            projectMongoDao.save(project);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("处理引用转复制开始替换项目中的数据异常:{}", e.getMessage(), e);
            throw new BusinessException("处理引用转复制开始替换项目中的数据异常" + e.getMessage(), e);
        }
    }

    /**
     * Copies one process, read by the project code from the source application under the single
     * project's version, and inserts it under that version and RUN_STATE. When no process is found
     * nothing is inserted or logged; an insert failure is logged and rethrown to openCustomV2.
     */
    private void dealProcess(String singleAdpVersion, String branch, String projectCode, Application application,
            ApplicationLog applicationLog, Map<String, Object> params) {
        ProcessDataBusinessDataDto processDataBusinessDataDto = SwitchAdpVersionUtils.switchAdpVersion(singleAdpVersion,
                () -> SwitchDatabaseUtils.switchBranchDatabase(branch,
                () -> SwitchDatabaseUtils.switchStandardDatabase(() -> processApplicationReplace.dealOneBusinessData(projectCode,
                application.getSourceApplicationCode(), params))));
        if (Objects.nonNull(processDataBusinessDataDto)) {
            com.drarenor.athena.mongodb.domain.process.Process process = processDataBusinessDataDto.getProcess();
            // The process is used without a null check, so a non-null dto is expected to carry
            // one.
            String code = process.getCode();
            try {
                SwitchAdpVersionUtils.switchAdpVersion(singleAdpVersion, () -> {
                    SwitchAdpVersionUtils.switchAdpStatus(VersionStatusEnum.RUN_STATE.getCode(), () -> {
                        processApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(processDataBusinessDataDto);
                    });
                });
                applicationLogService.saveApplicationLog(applicationLog, "success", code + "流程同步完成");
            } catch (Exception e) {
                log.error(String.format("%s项目同步异常", code), e);
                applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s流程同步异常：%s", code, e.getMessage()), 1.0);
                throw e;
            }
        }
    }

    /**
     * Removes customization data from every configured branch on the caller's thread, then clears
     * individualAll, saves and records the change. TTT apps first lose all history versions
     * through cleanCustomV2; every app type then runs cleanCustom on the same branch. An exception
     * stops the loop and propagates before the application is saved.
     */
    @Override
    public void cancelProjectTaskCustom(ModifyProjectTaskCustomReqDto modifyProjectTaskCustomReqDto) {
        Application application = applicationMongoDao.selectByCode(modifyProjectTaskCustomReqDto.getCode());
        Assert.notNull(application, modifyProjectTaskCustomReqDto.getCode() + "不存在");
        Map<String, String> branchDBNameMap = mongodbConfig.getBranchDBNameMap();
        Set<String> branchKeyList = branchDBNameMap.keySet();
        for (String branch : branchKeyList) {
            // The branch key thread-local is set to each branch in turn before that branch's
            // switch.
            CurThreadInfoUtils.setBranchKey(branch);
            // TTT类型应用，删除业务数据的所有历史版本
            if(Objects.equals(application.getAppType(), AppTypeEnum.TYPE_TTT.getAppType())){
                SwitchDatabaseUtils.switchBranchDatabase(branch, () -> {
                    cleanCustomV2(modifyProjectTaskCustomReqDto);
                });
            }
            // 删除业务数据
            SwitchDatabaseUtils.switchBranchDatabase(branch, () -> {
                cleanCustom(modifyProjectTaskCustomReqDto);
            });
        }

        // Reached only when every branch was cleaned without an exception.
        application.setIndividualAll(false);
        UserHelper.fillEditInfo(application);
        applicationMongoDao.save(application);
        // The operation record stores a JSON snapshot of the application as just saved.
        RecordCommitLocal.add(new OperationRecordWrapper(application.getCode(), "application", JSON.parseObject(JSON.toJSONString(application)), "update"));
    }

    /**
     * Deletes, in the current database, every item of eleven kinds held by the given app code:
     * monitor rules, projects, tasks, data groups, application parameters, open-window
     * definitions, visibility configs, data descriptions, ad templates, events and processes.
     * Actions, reports, data entries and extend configs stay. Nothing is caught, so the first
     * failed delete propagates and later kinds remain.
     */
    private void cleanCustom(ModifyProjectTaskCustomReqDto modifyProjectTaskCustomReqDto) {
        List<MonitorRuleBusinessDataDto> monitorRuleBusinessDataDtoList = monitorRuleApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(modifyProjectTaskCustomReqDto.getCode());
        for (MonitorRuleBusinessDataDto monitorRuleBusinessDataDto : monitorRuleBusinessDataDtoList) {
            monitorRuleApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(monitorRuleBusinessDataDto);
        }
        List<ProjectBusinessDataDto> projectBusinessDataDtoList = projectApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(modifyProjectTaskCustomReqDto.getCode());
        for (ProjectBusinessDataDto projectBusinessDataDto : projectBusinessDataDtoList) {
            projectApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(projectBusinessDataDto);
        }
        List<TaskBusinessDataDto> taskBusinessDataDtoList = taskApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(modifyProjectTaskCustomReqDto.getCode());
        for (TaskBusinessDataDto taskBusinessDataDto : taskBusinessDataDtoList) {
            taskApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(taskBusinessDataDto);
        }
        List<DataGroupBusinessDataDto> dataGroupBusinessDataDtoList = dataGroupApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(modifyProjectTaskCustomReqDto.getCode());
        for (DataGroupBusinessDataDto dataGroupBusinessDataDto : dataGroupBusinessDataDtoList) {
            dataGroupApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(dataGroupBusinessDataDto);
        }
        List<ApplicationParamBusinessDataDto> applicationParamBusinessDataDtoList = applicationParamApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(modifyProjectTaskCustomReqDto.getCode());
        for (ApplicationParamBusinessDataDto applicationParamBusinessDataDto : applicationParamBusinessDataDtoList) {
            applicationParamApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(applicationParamBusinessDataDto);
        }
        List<OpenWindowDefinitionBusinessDataDto> openWindowDefinitionBusinessDataDtoList = openWindowDefinitionApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(modifyProjectTaskCustomReqDto.getCode());
        for (OpenWindowDefinitionBusinessDataDto openWindowDefinitionBusinessDataDto : openWindowDefinitionBusinessDataDtoList) {
            openWindowDefinitionApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(openWindowDefinitionBusinessDataDto);
        }
        List<ActivityVisibleConfigBusinessDataDto> activityVisibleConfigBusinessDataList = activityVisibleConfigApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(modifyProjectTaskCustomReqDto.getCode());
        for (ActivityVisibleConfigBusinessDataDto activityVisibleConfigBusinessDataDto : activityVisibleConfigBusinessDataList) {
            activityVisibleConfigApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(activityVisibleConfigBusinessDataDto);
        }
        List<DataDescriptionBusinessDataDto> dataDescriptionBusinessDataList = dataDescriptionApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(modifyProjectTaskCustomReqDto.getCode());
        for (DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto : dataDescriptionBusinessDataList) {
            dataDescriptionApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(dataDescriptionBusinessDataDto);
        }
        List<AdTemplateBusinessDataDto> adTemplateBusinessDataList = adTemplateApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(modifyProjectTaskCustomReqDto.getCode());
        for (AdTemplateBusinessDataDto adTemplateBusinessDataDto : adTemplateBusinessDataList) {
            adTemplateApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(adTemplateBusinessDataDto);
        }
        List<EventBusinessDataDto> eventBusinessDataDtoList = eventApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(modifyProjectTaskCustomReqDto.getCode());
        for (EventBusinessDataDto eventBusinessDataDto : eventBusinessDataDtoList) {
            eventApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(eventBusinessDataDto);
        }
        List<ProcessDataBusinessDataDto> processDataBusinessDataDtoList = processApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(modifyProjectTaskCustomReqDto.getCode());
        for (ProcessDataBusinessDataDto processDataBusinessDataDto : processDataBusinessDataDtoList) {
            processApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(processDataBusinessDataDto);
        }
    }

    /**
     * Removes all history versions of the app's projects, tasks, data groups, data descriptions
     * and processes in the current database. Every caller runs it only for TTT apps, and before
     * cleanCustom on the same branch.
     */
    private void cleanCustomV2(ModifyProjectTaskCustomReqDto modifyProjectTaskCustomReqDto){
        List<ProjectBusinessDataDto> projectBusinessDataDtoList = projectApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(modifyProjectTaskCustomReqDto.getCode());
        for (ProjectBusinessDataDto projectBusinessDataDto : projectBusinessDataDtoList) {
            projectApplicationReplace.getAbstractBusinessDataOperate().deleteAllHistoryData(projectBusinessDataDto);
        }
        List<TaskBusinessDataDto> taskBusinessDataDtoList = taskApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(modifyProjectTaskCustomReqDto.getCode());
        for (TaskBusinessDataDto taskBusinessDataDto : taskBusinessDataDtoList) {
            taskApplicationReplace.getAbstractBusinessDataOperate().deleteAllHistoryData(taskBusinessDataDto);
        }
        List<DataGroupBusinessDataDto> dataGroupBusinessDataDtoList = dataGroupApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(modifyProjectTaskCustomReqDto.getCode());
        for (DataGroupBusinessDataDto dataGroupBusinessDataDto : dataGroupBusinessDataDtoList) {
            dataGroupApplicationReplace.getAbstractBusinessDataOperate().deleteAllHistoryData(dataGroupBusinessDataDto);
        }
        List<DataDescriptionBusinessDataDto> dataDescriptionBusinessDataList = dataDescriptionApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(modifyProjectTaskCustomReqDto.getCode());
        for (DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto : dataDescriptionBusinessDataList) {
            dataDescriptionApplicationReplace.getAbstractBusinessDataOperate().deleteAllHistoryData(dataDescriptionBusinessDataDto);
        }
        List<ProcessDataBusinessDataDto> processDataBusinessDataDtoList = processApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(modifyProjectTaskCustomReqDto.getCode());
        for (ProcessDataBusinessDataDto processDataBusinessDataDto : processDataBusinessDataDtoList) {
            processApplicationReplace.getAbstractBusinessDataOperate().deleteAllHistoryData(processDataBusinessDataDto);
        }

    }



    /**
     * Turns customization on: after the checks, status "updating" and individualAll true are saved
     * and recorded at once, and cleanup and copy run on the pool in openProjectTaskCustomSync,
     * whose final save sets "success" or "updateFailed".
     */
    @Override
    public void openProjectTaskCustom(ModifyProjectTaskCustomReqDto modifyProjectTaskCustomReqDto) {
        log.info("个案-开启项目定制入参:{}", JSONObject.toJSONString(modifyProjectTaskCustomReqDto));
        Application application = applicationMongoDao.selectByCode(modifyProjectTaskCustomReqDto.getCode());
        Assert.notNull(application, modifyProjectTaskCustomReqDto.getCode() + "不存在");
        // Rejects a second start while customization is already on; individualAll is unboxed here,
        // so it must not be null.
        Assert.isTrue(!application.getIndividualAll(), "已经是项目任务定制启用中");

        application.setAppStatus("updating");
        application.setIndividualAll(true);
        UserHelper.fillEditInfo(application);
        applicationMongoDao.save(application);
        RecordCommitLocal.add(new OperationRecordWrapper(application.getCode(), "application", JSON.parseObject(JSON.toJSONString(application)), "update"));

        String individualCaseAppCode = CurThreadInfoUtils.getIndividualCaseAppCode();
        Boolean individualCase = CurThreadInfoUtils.getIndividualCase();
        String iamToken = CurThreadInfoUtils.getIamToken();
        SecurityContext context = SecurityContextHolder.getContext();

        // The captured context is installed in the task and cleared in its finally block, the same
        // handover as in creation.
        businessTaskProcessPool.execute(() -> {
            try {
                CurThreadInfoUtils.setIndividualCase(individualCase);
                CurThreadInfoUtils.setIndividualCaseAppCode(individualCaseAppCode);
                CurThreadInfoUtils.setIamToken(iamToken);
                SecurityContextHolder.setContext(context);

                openProjectTaskCustomSync(modifyProjectTaskCustomReqDto, application);
            } finally {
                CurThreadInfoUtils.removeIndividualCaseAppCode();
                CurThreadInfoUtils.removeIndividualCase();
                CurThreadInfoUtils.removeIamToken();
                SecurityContextHolder.clearContext();
            }
        });
    }


    /**
     * First deletes existing customization data in every branch, then copies fresh data from the
     * source app into the current database, then inserts the app's data group with blank
     * relationship data into each branch except develop. Status is saved in finally.
     */
    private void openProjectTaskCustomSync(ModifyProjectTaskCustomReqDto modifyProjectTaskCustomReqDto, Application application) {
        //让现有项目任务在各个分支库中都被消灭
        try {

            ApplicationLog applicationLog = applicationLogService.addNewApplicationLogInfo(application, "individual", "更新个案应用:");

            // Three steps log progress of 1/3, 2/3 and 3/3.
            double allStep = 3.0;
            //多分支数据库
            applicationLogService.saveApplicationLog(applicationLog, "begin", "数据清除");

            Map<String, String> branchDBNameMap = mongodbConfig.getBranchDBNameMap();

            // A failing branch sets updateFailed and is logged, but the loop continues with the
            // others; that status survives to the end because success is only set when it is
            // absent.
            for (String branch : branchDBNameMap.keySet()) {
                try {
                    if(Objects.equals(application.getAppType(), AppTypeEnum.TYPE_TTT.getAppType())){
                        SwitchDatabaseUtils.switchBranchDatabase(branch, () -> {
                            cleanCustomV2(modifyProjectTaskCustomReqDto);
                        });
                    }
                    SwitchDatabaseUtils.switchBranchDatabase(branch, () -> {
                        cleanCustom(modifyProjectTaskCustomReqDto);
                    });
                } catch (Exception e) {
                    log.error(String.format("%s分支删除异常", branch), e);
                    application.setAppStatus("updateFailed");
                    applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s分支删除异常：%s", branch, e.getMessage()), 1.0);
                    //某分支异常时不中断，继续清除其余分支
                }
            }
            applicationLogService.saveApplicationLog(applicationLog, "end", "数据清除", 1 / allStep);

            Map<String, Object> params = new HashMap<>();
            params.put("targetApplication", application.getCode());
            // The copy runs without a branch switch, so inserts land in the thread's current
            // database while reads come from the request branch's standard database.
            try {
                applicationLogService.saveApplicationLog(applicationLog, "begin", "项目任务同步");
                if (Objects.equals(application.getAppType(), AppTypeEnum.TYPE_DTD.getAppType())) {
                    openCustom(application, applicationLog, params, modifyProjectTaskCustomReqDto.getBranch());
                } else if (Objects.equals(application.getAppType(), AppTypeEnum.TYPE_TTT.getAppType())) {
                    List<Map<String, String>> singleProjects = modifyProjectTaskCustomReqDto.getSingleProjects();
                    openCustomV2(application, applicationLog, params, modifyProjectTaskCustomReqDto.getBranch(), singleProjects, modifyProjectTaskCustomReqDto.getCombinationAdpVersion());
                }

                applicationLogService.saveApplicationLog(applicationLog, "end", "项目任务同步", 2 / allStep);
            } catch (Exception e) {
                log.error("项目任务同步异常", e);
                application.setAppStatus("updateFailed");
                applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("项目任务同步异常：%s", e.getMessage()), 1.0);
                return;
            }
            //画布数据需要将旧的画布数据插入
            try {
                // The data group is read from the current database after the copy; a missing one
                // throws inside this try and ends in updateFailed.
                DataGroup dataGroup = dataGroupMongoDao.selectByApplication(application.getCode());
                dataGroup.setRelationshipData("");
                applicationLogService.saveApplicationLog(applicationLog, "begin", "DTD画布补充");
                for (String branch : branchDBNameMap.keySet()) {
                    // develop is skipped; every other configured branch gets the same blanked data
                    // group inserted once.
                    if ("develop".equals(branch)) {
                        // 不将画布数据同步到develop分支
                        continue;
                    }
                    SwitchDatabaseUtils.switchBranchDatabase(branch, () -> {
                        dataGroupMongoDao.insert(dataGroup);
                    });
                }
            } catch (Exception e) {
                log.error("画布数据补充异常", e);
                application.setAppStatus("updateFailed");
                applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("画布数据补充异常异常：%s", e.getMessage()), 1.0);
                return;
            }
            applicationLogService.saveApplicationLog(applicationLog, "end", "DTD画布补充", 3 / allStep);
            // A branch cleanup failure leaves updateFailed in place here, so a partly cleaned run
            // is never reported as success.
            if (!"updateFailed".equals(application.getAppStatus())) {
                application.setAppStatus("success");
            }
        } catch (Exception e) {
            log.error("openProjectTaskCustomSync exception" + e.getMessage(), e);
            application.setAppStatus("updateFailed");
        } finally {
            applicationMongoDao.save(application);
        }
    }

    /**
     * Refreshes customization data only in develop, on the pool: the current data there is deleted
     * and fresh data copied from the source app inside a develop switch. "updating" is saved
     * before the task starts; the task saves "success" or "updateFailed" and clears the
     * thread-local values in one finally block.
     */
    @Override
    public void updateProjectTaskCustom(ModifyProjectTaskCustomReqDto modifyProjectTaskCustomReqDto) {
        Application application = applicationMongoDao.selectByCode(modifyProjectTaskCustomReqDto.getCode());
        Assert.notNull(application, modifyProjectTaskCustomReqDto.getCode() + "不存在");
        application.setAppStatus("updating");
        applicationMongoDao.save(application);


        // For TTT apps the request branch is replaced by the branch the app was created from, so
        // reads use that branch's standard data.
        if (AppTypeEnum.TYPE_TTT.getAppType().equals(application.getAppType())) {
            modifyProjectTaskCustomReqDto.setBranch(application.getIndividualComeFromBranch());
        }

        String individualCaseAppCode = CurThreadInfoUtils.getIndividualCaseAppCode();
        Boolean individualCase = CurThreadInfoUtils.getIndividualCase();
        String iamToken = CurThreadInfoUtils.getIamToken();
        SecurityContext context = SecurityContextHolder.getContext();

        //异步执行更新任务
        businessTaskProcessPool.execute(() -> {
            CurThreadInfoUtils.setIndividualCase(individualCase);
            CurThreadInfoUtils.setIndividualCaseAppCode(individualCaseAppCode);
            CurThreadInfoUtils.setIamToken(iamToken);
            SecurityContextHolder.setContext(context);
            //清除develop分支中的现有项目任务
            try {
                //使用日志记录
                ApplicationLog applicationLog = applicationLogService.addNewApplicationLogInfo(application, "individual", "更新个案应用:");

                // Two steps: cleanup logs 0.5 and the copy logs 1.0.
                double allStep = 2.0;
                applicationLogService.saveApplicationLog(applicationLog, "begin", "数据清除");
                try {
                    if(Objects.equals(application.getAppType(), AppTypeEnum.TYPE_TTT.getAppType())){
                        // Cleanup is limited to develop; other branches keep their data.
                        SwitchDatabaseUtils.switchBranchDatabase("develop", () -> {
                            cleanCustomV2(modifyProjectTaskCustomReqDto);
                        });
                    }
                    SwitchDatabaseUtils.switchBranchDatabase("develop", () -> {
                        cleanCustom(modifyProjectTaskCustomReqDto);
                    });
                } catch (Exception e) {
                    log.error("数据清除异常", e);
                    application.setAppStatus("updateFailed");
                    applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("数据清除异常：%s", e.getMessage()), 1.0);
                    return;
                }
                applicationLogService.saveApplicationLog(applicationLog, "end", "数据清除", 1 / allStep);

                Map<String, Object> params = new HashMap<>();
                params.put("targetApplication", application.getCode());
                try {
                    applicationLogService.saveApplicationLog(applicationLog, "begin", "项目任务同步");

                    // Unlike openProjectTaskCustomSync, the copy also runs inside the develop
                    // switch, so the inserts go to develop.
                    if (Objects.equals(application.getAppType(), AppTypeEnum.TYPE_DTD.getAppType())) {
                        SwitchDatabaseUtils.switchBranchDatabase("develop", (() -> {
                            openCustom(application, applicationLog, params, modifyProjectTaskCustomReqDto.getBranch());
                        }));
                    } else if (Objects.equals(application.getAppType(), AppTypeEnum.TYPE_TTT.getAppType())) {
                        List<Map<String, String>> singleProjects = modifyProjectTaskCustomReqDto.getSingleProjects();

                        SwitchDatabaseUtils.switchBranchDatabase("develop", (() -> {
                            openCustomV2(application, applicationLog, params, modifyProjectTaskCustomReqDto.getBranch(), singleProjects, modifyProjectTaskCustomReqDto.getCombinationAdpVersion());
                        }));
                    }
                    applicationLogService.saveApplicationLog(applicationLog, "end", "项目任务同步", 2 / allStep);
                } catch (Exception e) {
                    log.error("项目任务同步异常", e);
                    application.setAppStatus("updateFailed");
                    applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("项目任务同步异常：%s", e.getMessage()), 1.0);
                    return;
                }
                application.setAppStatus("success");
            } catch (Exception e) {
                log.error("updateProjectTaskCustom exception:" + e.getMessage(), e);
                application.setAppStatus("updateFailed");
            } finally {
                // The save runs before the thread-local values are cleared, so it still has the
                // caller's context installed.
                applicationMongoDao.save(application);
                CurThreadInfoUtils.removeIndividualCaseAppCode();
                CurThreadInfoUtils.removeIndividualCase();
                CurThreadInfoUtils.removeIamToken();
                SecurityContextHolder.clearContext();
            }
        });
    }


    /**
     * Refreshes chosen data entries and reports of an individual app from its source: "updating"
     * is saved now and updateIndividualSync runs on the pool, saving the final status itself.
     */
    @Override
    public void syncUpdateIndividual(UpdateIndividualReqDto updateIndividualReqDto) {
        log.info("个案-更新作业入参:{}", JSONObject.toJSONString(updateIndividualReqDto));
        Application application = applicationMongoDao.selectByCode(updateIndividualReqDto.getCode());
        Assert.notNull(application, updateIndividualReqDto.getCode() + "不存在");
        application.setAppStatus("updating");
        applicationMongoDao.save(application);

        // Same override as updateProjectTaskCustom: TTT apps always read from the branch they were
        // created from.
        if (AppTypeEnum.TYPE_TTT.getAppType().equals(application.getAppType())) {
            updateIndividualReqDto.setBranch(application.getIndividualComeFromBranch());
        }

        Boolean individualCase = CurThreadInfoUtils.getIndividualCase();
        String individualCaseAppCode = CurThreadInfoUtils.getIndividualCaseAppCode();
        String iamToken = CurThreadInfoUtils.getIamToken();
        SecurityContext context = SecurityContextHolder.getContext();

        //异步执行更新任务
        businessTaskProcessPool.execute(() -> {
            // Values installed here are removed in the finally below, whatever
            // updateIndividualSync does.
            try {
                CurThreadInfoUtils.setIndividualCase(individualCase);
                CurThreadInfoUtils.setIndividualCaseAppCode(individualCaseAppCode);
                CurThreadInfoUtils.setIamToken(iamToken);
                SecurityContextHolder.setContext(context);
                updateIndividualSync(updateIndividualReqDto, application);
            } finally {
                CurThreadInfoUtils.removeIndividualCase();
                CurThreadInfoUtils.removeIndividualCaseAppCode();
                CurThreadInfoUtils.removeIamToken();
                SecurityContextHolder.clearContext();
            }

        });
    }

    /**
     * Two steps, data entries then reports, each item replaced from the source app in request
     * order; the first failing item sets updateFailed and returns, and the finally block saves the
     * status.
     */
    private void updateIndividualSync(UpdateIndividualReqDto updateIndividualReqDto, Application application) {
        Map<String, Object> params = new HashMap<>();
        params.put("targetApplication", application.getCode());
        try {
            ApplicationLog applicationLog = applicationLogService.addNewApplicationLogInfo(application, "individual", "更新个案应用:");

            // Steps log 0.5 and 1.0 of progress.
            double allStep = 2.0;

            applicationLogService.saveApplicationLog(applicationLog, "begin", "基础资料同步");
            if (!CollectionUtils.isEmpty(updateIndividualReqDto.getDataEntries())) {
                // TTT apps need the standard app code to look up page designs; without it the
                // BusinessException reaches the outer catch, giving updateFailed with no fail
                // entry in the log.
                if(Objects.equals(application.getAppType(), AppTypeEnum.TYPE_TTT.getAppType())){
                    if(updateIndividualReqDto.getStandardAppCode()==null)
                    {
                        throw new BusinessException("个案2.0-标准应用不能为空");
                    }
                }
                // Entries are processed in request order; a code listed twice is replaced twice.
                for (String dataEntryCode : updateIndividualReqDto.getDataEntries()) {
                    try {
                        // The replacement is read from the standard database of the request
                        // branch. The find, delete and insert after it run against the current
                        // database. The new one is fetched before the old copy is deleted.
                        DataEntryBusinessDataDto dataEntryBusinessDataDto = SwitchDatabaseUtils.switchBranchDatabase(
                                updateIndividualReqDto.getBranch(),
                                () -> SwitchDatabaseUtils.switchStandardDatabase(
                                        () -> dataEntryApplicationReplace.dealOneBusinessData(dataEntryCode,
                                                application.getSourceApplicationCode(), params)));

                        // The target application's code identifies which existing copy is
                        // replaced.
                        dataEntryApplicationReplace.replaceBusinessData(dataEntryCode, application.getCode(), dataEntryBusinessDataDto);

                        applicationLogService.saveApplicationLog(applicationLog, "success", String.format("%s基础资料同步完成", dataEntryCode));
                    } catch (Exception e) {
                        log.error(String.format("%s基础资料同步异常", dataEntryCode), e);
                        application.setAppStatus("updateFailed");
                        applicationLogService.saveApplicationLog(applicationLog, "fail",
                                String.format("%s基础资料同步异常：%s", dataEntryCode, e.getMessage()), 1.0);
                        return;
                    }
                }
                //基础资料同步完成后，同步刷新流程的业务对象
                updateBusinessDir(application,updateIndividualReqDto.getBranch(),updateIndividualReqDto.getDataEntries(),updateIndividualReqDto.getStandardAppCode());
                //基础资料同步完成后，同步刷新流程的页面模型
                updatePageDesignModel(application,updateIndividualReqDto.getBranch(),updateIndividualReqDto.getDataEntries(),updateIndividualReqDto.getStandardAppCode());
            }
            // updateBusinessDir and updatePageDesignModel above catch and log their own
            // exceptions, so they never turn this update into updateFailed.
            applicationLogService.saveApplicationLog(applicationLog, "end", "基础资料同步完成", 1 / allStep);
            applicationLogService.saveApplicationLog(applicationLog, "begin", "报表同步");
            if (!CollectionUtils.isEmpty(updateIndividualReqDto.getReports())) {
                for (String report : updateIndividualReqDto.getReports()) {
                    try {
                        // Same order as data entries: read the replacement from the branch's
                        // standard database, delete the current report, then insert it. The
                        // first failure stops the remaining reports.
                        ReportBusinessDataDto reportBusinessDataDto = SwitchDatabaseUtils.switchBranchDatabase(
                                updateIndividualReqDto.getBranch(),
                                () -> SwitchDatabaseUtils.switchStandardDatabase(
                                        () -> reportApplicationReplace.dealOneBusinessData(report,
                                                application.getSourceApplicationCode(), params)));

                        reportApplicationReplace.replaceBusinessData(report, application.getCode(), reportBusinessDataDto);

                        applicationLogService.saveApplicationLog(applicationLog, "success", String.format("%s报表同步完成", report));
                    } catch (Exception e) {
                        log.error(String.format("%s报表同步异常", report), e);
                        application.setAppStatus("updateFailed");
                        applicationLogService.saveApplicationLog(applicationLog, "fail",
                                String.format("%s报表同步异常：%s", report, e.getMessage()), 1.0);
                        return;
                    }
                }

            }
            applicationLogService.saveApplicationLog(applicationLog, "end", "报表同步完成", 2 / allStep);
            // Success is set only after both loops have finished without returning.
            application.setAppStatus("success");
        } catch (Exception e) {
            log.error("updateIndividualSync exception:" + e.getMessage(), e);
            application.setAppStatus("updateFailed");
        } finally {
            applicationMongoDao.save(application);
        }
    }

    /**
     * For TTT apps, re-copies the business directories referenced by the refreshed data entries:
     * page designs with those codes are read from the branch's standard database under
     * standardAppCode, their business codes collected, and each directory is read from the source
     * application, deleted and inserted again. Any exception is only logged, which also skips the
     * remaining codes.
     */
    private void updateBusinessDir(Application application, String branch, List<String> dataEntries,String standardAppCode){
        try {
            if(Objects.equals(application.getAppType(),AppTypeEnum.TYPE_TTT.getAppType())){
                log.info("开始更新业务对象,当前应用code:{}",application.getCode());
                if(!CollectionUtils.isEmpty(dataEntries)){
                    List<PageDesign> pageDesignLists = SwitchDatabaseUtils.switchBranchDatabase(
                            branch,
                            () -> SwitchDatabaseUtils.switchStandardDatabase(
                                    () -> pageDesignDao.findByCodesAndApplication(dataEntries, standardAppCode)
                            )
                    );
                    if(!CollectionUtils.isEmpty(pageDesignLists)){
                        // The set removes repeats, so pages sharing a business code cause a single
                        // re-copy.
                        Set<String> newBusinessCodes = new HashSet<>();
                        for(PageDesign pageDesign : pageDesignLists){
                            if(pageDesign.getBusinessCode()!=null){
                                newBusinessCodes.add(pageDesign.getBusinessCode());
                            }
                        }
                        if(!CollectionUtils.isEmpty(newBusinessCodes)){
                            Map<String, Object> params = new HashMap<>();
                            params.put("targetApplication",application.getCode());
                            for(String newBusinessCode : newBusinessCodes){
                                BusinessDirBusinessDataDto  businessDirBusinessDataDto  = SwitchDatabaseUtils.switchBranchDatabase(
                                        branch,
                                        () -> SwitchDatabaseUtils.switchStandardDatabase(
                                                () -> businessDirApplicationReplace.dealOneBusinessData(newBusinessCode,
                                                        application.getSourceApplicationCode(), params)
                                        )
                                );
                                if(businessDirBusinessDataDto != null){
                                    businessDirApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(businessDirBusinessDataDto);
                                    businessDirApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(businessDirBusinessDataDto);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("更新业务对象异常：{},应用code:{}",e.getMessage(),application.getCode(),e);
        }
    }

    /**
     * For TTT apps, adds page design models that the refreshed data entries need but the
     * individual database lacks; models already present are left unchanged. Failures are only
     * logged.
     */
    private void updatePageDesignModel(Application application, String branch, List<String> dataEntries, String standardAppCode) {
        try {
            //新增模型,application为新增的application。模型新增特殊处理
            if (Objects.equals(application.getAppType(), AppTypeEnum.TYPE_TTT.getAppType())) {
                Map<String, Object> params = new HashMap<>();
                params.put("targetApplication", application.getCode());//当前应用的code
                log.info("开始新增模型,当前应用code:{}",application.getCode());
                if (!CollectionUtils.isEmpty(dataEntries)) {
                    List<PageDesign> pageDesignLists = SwitchDatabaseUtils.switchBranchDatabase(branch,
                            () -> SwitchDatabaseUtils.switchStandardDatabase(() -> pageDesignDao.findByCodesAndApplication(dataEntries, standardAppCode)));
                    if (!CollectionUtils.isEmpty(pageDesignLists)) {
                        for (PageDesign pageDesign : pageDesignLists) {
                            String simpleModelCode = pageDesign.getSimpleModelCode();
                            String serviceCode = pageDesign.getServiceCode();
                            if (Objects.nonNull(simpleModelCode) && Objects.nonNull(serviceCode)) {
                                // Looked up by model code and service code in the individual
                                // database; a hit skips the copy.
                                PageDesignModel pageDesignModel = SwitchDatabaseUtils.switchIndividualDatabase(() -> pageDesignModelDao.queryByCodeAndServiceCode(simpleModelCode, serviceCode));
                                if (pageDesignModel == null) {
                                    // dealOneBusinessData takes the service code as its second
                                    // argument here, as in creation.
                                    PageDesignModelBusinessDataDto pageDesignModelBusinessDataDto = SwitchDatabaseUtils.switchBranchDatabase(branch,
                                            () -> SwitchDatabaseUtils.switchStandardDatabase(() -> pageDesignModelApplicationReplace.dealOneBusinessData(simpleModelCode, serviceCode, params)));
                                    //数据替换完成之后需要进行插入数据
                                    if (pageDesignModelBusinessDataDto != null) {
                                        pageDesignModelApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(pageDesignModelBusinessDataDto);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("更新模型异常：{},应用code:{}", e.getMessage(), application.getCode(), e);
        }
    }

    /**
     * Lists the tenants that bought the request's goods code, on behalf of the caller's tenant
     * taken from IAM by token, and converts each result with TenantInfo::create.
     */
    @Override
    
    public List<TenantInfo> buyAppTenants(SearchTenantInfoReqDto tenantInfoReqDto) {
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        BuyApplicationReqDto buyApplicationReqDto = new BuyApplicationReqDto();
        buyApplicationReqDto.setGoodsCode(tenantInfoReqDto.getCode());
        buyApplicationReqDto.setQueryExpire("1");
        buyApplicationReqDto.setPageNum(1);
        // One page with a very large size is requested, so the purchases come back in a single
        // call.
        buyApplicationReqDto.setPageSize(999999L);
        buyApplicationReqDto.setTenantId(iamTenantInfo.getTenantId());
        List<TenantInfoDto> tenantInfoDtoList = deployServiceApiHelper.buyApplicationTenantInfos(buyApplicationReqDto, tenantInfoReqDto.getServiceId(), CurThreadInfoUtils.getIamToken());
        return tenantInfoDtoList.stream().map(TenantInfo::create).collect(Collectors.toList());
    }

    /**
     * Returns true only when the activity code is already used in develop's individual database by
     * an application created from the caller's branch; callers in individual-case mode get false.
     * With caller branch "test" and an activity in namespace "appX": true if appX came from
     * "test", false if from "develop".
     */
    @Override
    public Boolean individualValidateNeo4jCode(String code) {

        // getIndividualCase is unboxed, so it must not be null when this check runs.
        if (CurThreadInfoUtils.getIndividualCase()){
            return false;
        }

        // The branch is read before switching to develop so the comparison uses the caller's
        // branch.
        String branch = CurThreadInfoUtils.getBranchKey();
        Boolean existFlag = SwitchDatabaseUtils.switchBranchDatabase("develop", () ->
                SwitchDatabaseUtils.switchIndividualDatabase(() -> {
                    Neo4jActivity neo4jActivity = neo4jActivityMongoDao.selectByCode(code);
                    if (null != neo4jActivity && !StringUtils.isBlank(neo4jActivity.getNameSpace())) {
                        Application indApplication = applicationMongoDao.selectByCode(neo4jActivity.getNameSpace());
                        return null != indApplication && StringUtils.equals(branch, indApplication.getIndividualComeFromBranch());
                    }
                    return Boolean.FALSE;
                }));
        return existFlag;
    }

    /**
     * Returns whether any application in develop's individual database names this code as its
     * source; false in individual-case mode.
     */
    @Override
    public Boolean individualValidateApplicationCode(String code) {

        if (CurThreadInfoUtils.getIndividualCase()){
            return false;
        }

        return SwitchDatabaseUtils.switchBranchDatabase("develop", () ->
                SwitchDatabaseUtils.switchIndividualDatabase(() -> applicationMongoDao.existBySourceApplicationCode(code)));
    }

    /**
     * Checks only the individual database of the current branch, without a develop switch; false
     * in individual-case mode.
     */
    @Override
    public Boolean individualValidateMonitorRuleCode(String code) {
        if (CurThreadInfoUtils.getIndividualCase()){
            return false;
        }

        return SwitchDatabaseUtils.switchIndividualDatabase(() -> monitorRuleMongoDao.existByCode(code));
    }

    /**
     * Same rule as the activity check, applied to a project found by code and the application it
     * names.
     */
    @Override
    public Boolean individualValidateProjectCode(String code) {
        if (CurThreadInfoUtils.getIndividualCase()){
            return false;
        }

        String branch = CurThreadInfoUtils.getBranchKey();
        Boolean existFlag = SwitchDatabaseUtils.switchBranchDatabase("develop", () ->
                SwitchDatabaseUtils.switchIndividualDatabase(() -> {
                    Project project = projectMongoDao.selectProjectByCode(code);
                    if (null != project && !StringUtils.isBlank(project.getApplication())) {
                        Application indApplication = applicationMongoDao.selectByCode(project.getApplication());
                        return null != indApplication && StringUtils.equals(branch, indApplication.getIndividualComeFromBranch());
                    }
                    return Boolean.FALSE;
                }));
        return existFlag;
    }

    /**
     * Same rule as the activity check, applied to a task found by code and the application it
     * names.
     */
    @Override
    public Boolean individualValidateTestCode(String code) {
        if (CurThreadInfoUtils.getIndividualCase()){
            return false;
        }

        String branch = CurThreadInfoUtils.getBranchKey();
        Boolean existFlag = SwitchDatabaseUtils.switchBranchDatabase("develop", () ->
                SwitchDatabaseUtils.switchIndividualDatabase(() -> {
                    Task task = taskMongoDao.selectByCode(code);
                    if (null != task && !StringUtils.isBlank(task.getApplication())) {
                        Application indApplication = applicationMongoDao.selectByCode(task.getApplication());
                        return null != indApplication && StringUtils.equals(branch, indApplication.getIndividualComeFromBranch());
                    }
                    return Boolean.FALSE;
                }));
        return existFlag;
    }

    /**
     * Replaces the using tenants, description, icon and lang of an individual app after checking
     * the tenant list, then saves and records the update.
     */
    @Override
    public void modifyBasicInfo(ModifyBasicInfoReqDto modifyBasicInfoReqDto) {
        Application application = applicationMongoDao.selectByCode(modifyBasicInfoReqDto.getCode());
        Assert.notNull(application, modifyBasicInfoReqDto.getCode() + "不存在");

        List<TenantInfo> useTenantInfos = modifyBasicInfoReqDto.getUseTenantInfos();
        Set<String> errorTenantIds = new HashSet<>();
        if (! CollectionUtils.isEmpty(useTenantInfos)){
            Set<String> updateTenantIdSet = useTenantInfos.stream().map(TenantInfo::getTenantId).collect(Collectors.toSet());
            PresetData presetDataObject = presetDataService.getPresetDataObject("useTenantCount");
            // Duplicates are caught by size: [T1, T2, T1] gives a set of 2 against a list of 3 and
            // fails.
            Assert.isTrue(updateTenantIdSet.size() == useTenantInfos.size(), "存在相同的使用租户id");
            // The limit is the "useTenantCount" preset parsed as an integer; with a limit of "5",
            // six tenants fail, and a non-numeric value throws NumberFormatException.
            Assert.isTrue(useTenantInfos.size() <= Integer.valueOf(presetDataObject.getValue()), String.format("使用租户数量超过%s个",presetDataObject.getValue()));

            // Other individual apps of the same standard app are scanned; a requested tenant that
            // uses or owns any of them is collected as a clash.
            List<Application> applicationList = applicationMongoDao.selectBySourceApplicationCodeAndIndividual(application.getSourceApplicationCode());
            for (Application app : applicationList) {
                if(app.getCode().equals(application.getCode())){
                    continue;
                }
                List<TenantInfo> uti = app.getUseTenantInfos();
                // The owner is appended to the loaded list only so the scan covers it; that app
                // object is not saved here.
                uti.add(app.getBelongTenantInfo());//在其他应用下也不能是案主租户
                for (TenantInfo tenantInfo : uti) {
                    if(updateTenantIdSet.contains(tenantInfo.getTenantId())){
                        errorTenantIds.add(tenantInfo.getTenantId());
                    }
                }
            }
        }
        // Every clash is reported at once, joined with commas.
        Assert.isTrue(errorTenantIds.isEmpty(),String.join(",",errorTenantIds) + " 已经存在其他个案应用下");

        // An empty or null list passes the checks and is stored as given.
        application.setUseTenantInfos(useTenantInfos);
        application.setDescription(modifyBasicInfoReqDto.getDescription());
        application.setIconName(modifyBasicInfoReqDto.getIconName());
        application.setIconBgcolor(modifyBasicInfoReqDto.getIconBgcolor());
        // lang is replaced wholesale here, whereas creation merges it.
        application.setLang(modifyBasicInfoReqDto.getLang());
        UserHelper.fillEditInfo(application);
        applicationMongoDao.save(application);
        RecordCommitLocal.add(new OperationRecordWrapper(application.getCode(),
                        "application",
                        JSON.parseObject(JSON.toJSONString(application)),
                        "update"));
    }

    /**
     * Returns the codes of individual apps of one standard app that already involve the tenant.
     * With a code given, that app counts only through its using tenants and is excluded from the
     * main scan; other apps also count when the tenant owns them. Tenant T1, given app A using T1,
     * app B owned by T1: codes are [A, B].
     */
    @Override
    public ValidTenantOnlyResDto tenantOnlyValid(ValidTenantOnlyReqDto tenantInfoReqDto) {
        // 判断租户是否已经存在
        ValidTenantOnlyResDto validTenantOnlyResDto = new ValidTenantOnlyResDto();
        List<Application> applicationList = applicationMongoDao.selectBySourceApplicationCodeAndIndividual(tenantInfoReqDto.getSourceApplicationCode());
        if(! StringUtils.isEmpty(tenantInfoReqDto.getCode())){
            Application application = applicationMongoDao.selectByCode(tenantInfoReqDto.getCode());
            Assert.notNull(application, tenantInfoReqDto.getCode() + " 不存在");

            applicationList = applicationList.stream().filter(a -> ! a.getCode().equals(tenantInfoReqDto.getCode())).collect(Collectors.toList());

            List<TenantInfo> useTenantInfos = application.getUseTenantInfos();
            for (TenantInfo useTenantInfo : useTenantInfos) {
                if(useTenantInfo.getTenantId().equals(tenantInfoReqDto.getTenantId())){
                    validTenantOnlyResDto.getCodes().add(application.getCode());
                }
            }

            // With no other apps left, the result holds at most the given app's code.
            if(applicationList.isEmpty()){
                return validTenantOnlyResDto;
            }
        }
        // appCodes is the response's own list, so adding to it fills the result.
        List<String> appCodes = validTenantOnlyResDto.getCodes();
        for (Application application : applicationList) {
            List<TenantInfo> useTenantInfos = application.getUseTenantInfos();
            // The owner tenant is appended to the loaded list only for this check.
            useTenantInfos.add(application.getBelongTenantInfo());
            Set<String> tenantIds = useTenantInfos.stream().map(TenantInfo::getTenantId).collect(Collectors.toSet());
            if(tenantIds.contains(tenantInfoReqDto.getTenantId())){
                appCodes.add(application.getCode());
            }
        }

        return validTenantOnlyResDto;
    }

    /**
     * Returns the app's using tenants whose serviceId equals the given one; the app must exist.
     */
    @Override
    public List<TenantInfo> queryTenantsByArea(String serviceId, String code) {
        Application application = applicationMongoDao.selectByCode(code);
        List<TenantInfo> useTenantInfos = application.getUseTenantInfos();
        return useTenantInfos.stream().filter(t -> serviceId.equals(t.getServiceId())).collect(Collectors.toList());
    }

    /**
     * Collects the distinct using tenants across the individual apps tied to the caller's IAM
     * tenant; a tenant id seen twice keeps the last name found, and result order follows the
     * HashMap.
     */
    @Override
    public List<AllUseTenantInfoResDto> queryAllUseTenantInfos() {
        List<AllUseTenantInfoResDto> res = new ArrayList<>();
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        List<Application> applicationList = applicationMongoDao.selectIndividualAppByTenantId(iamTenantInfo.getTenantId());
        Map<String, String> map = new HashMap<>();
        for (Application application : applicationList) {
            application.getUseTenantInfos().forEach(u -> map.put(u.getTenantId(), u.getTenantName()));
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            AllUseTenantInfoResDto allUseTenantInfoResDto = new AllUseTenantInfoResDto();
            allUseTenantInfoResDto.setTenantId(entry.getKey());
            allUseTenantInfoResDto.setTenantName(entry.getValue());
            res.add(allUseTenantInfoResDto);
        }
        return res;
    }

    /**
     * Flattens the tenant pipeline's node trees into service id and name pairs, flagging two fixed
     * service ids as production.
     */
    @Override
    public List<QueryEnvParamResDto> queryEnvParam() {
        Set<String> prodEnvs = new HashSet<>();
        prodEnvs.add("AzureProd");
        prodEnvs.add("HuaweiProd");

        List<QueryEnvParamResDto> res = new ArrayList<>();
        TenantPipeLine tenantPipeLine = deployServiceApiHelper.queryTenantPipeline(null);
        List<Group> groups = tenantPipeLine.getGroups();
        for (Group group : groups) {

            Node node = group.getNode();
            getEnvInfo(node, res);
        }
        res.forEach(q -> q.setProdEnvFlag(prodEnvs.contains(q.getServiceId())));
        return res;
    }

    /**
     * Adds the node, then its children depth first: root A with children B (which has child C) and
     * D yields A, B, C, D. A null node adds nothing.
     */
    private static void getEnvInfo(Node node, List<QueryEnvParamResDto> res) {
        if (node != null) {
            QueryEnvParamResDto queryEnvParamResDto = new QueryEnvParamResDto();
            queryEnvParamResDto.setServiceId(node.getServiceId());
            queryEnvParamResDto.setServiceName(node.getServiceName());
            res.add(queryEnvParamResDto);
            List<Node> children = node.getChildren();
            if (CollectionUtils.isEmpty(children)) {
                return;
            }
            for (Node child : children) {
                getEnvInfo(child, res);
            }
        }

    }

    /**
     * Describes an application's single projects with their process versions and its combination
     * projects grouped by version; either part stays unset when there is nothing to show.
     */
    @Override
    public StandardProjectsInfoDto getStandardProjectsInfo(String application) {
        StandardProjectsInfoDto result = new StandardProjectsInfoDto();
        // 设置单项目的项目和版本信息
        List<Project> projects = projectMongoDao.selectSingleProjectByApplication(application);
        if (!CollectionUtils.isEmpty(projects)){
            List<ProcessHistory> processHistoryList = processHistoryMongoDao.findByApplicationCode(application);

            // Histories are grouped by process id and matched to projects by project code, so a
            // single project's versions are the histories whose process id equals its code.
            Map<String, List<ProcessHistory>> processIdProcessHistoriesMap = CollectionUtils.isEmpty(processHistoryList) ? new HashMap<>() :
                    processHistoryList.stream().collect(Collectors.groupingBy(com.drarenor.athena.mongodb.domain.process.Process::getProcessId));

            List<ProjectInfo> single = projects.stream().map(p -> {
                ProjectInfo projectInfo = new ProjectInfo();
                projectInfo.setProjectCode(p.getCode());
                projectInfo.setProjectName(MultiLanguageUtils.getValueBylocale(p.getLang(),"name"));
                List<ProcessHistory> processHistories = processIdProcessHistoriesMap.get(p.getCode());
                // Versions are sorted by creation date, oldest first, and count as effective when
                // adpStatus equals "effect" ignoring case; a project with no history gets null
                // versions, not an empty list.
                projectInfo.setVersions(CollectionUtils.isEmpty(processHistories) ? null : processHistories.stream().sorted(Comparator.comparing(MongoBaseDto::getCreateDate)).map(h -> {
                    VersionInfo versionInfo = new VersionInfo();
                    versionInfo.setVersion(h.getAdpVersion());
                    versionInfo.setVersionRemark(h.getAdpRemark());
                    versionInfo.setEffective("effect".equalsIgnoreCase(h.getAdpStatus()));
                    return versionInfo;
                }).collect(Collectors.toList()));
                return projectInfo;
            }).collect(Collectors.toList());
            result.setSingle(single);
        }
        // 设置组合项目信息
        List<ProjectHistory> combinationProjectHistories = projectMongoHistoryDao.findCombinationProjectHistoryByApplication(application);
        if (!CollectionUtils.isEmpty(combinationProjectHistories)) {
            List<CombinationProjectInfoDto> combination = new ArrayList<>();
            result.setCombination(combination);

            // 根据版本分组，并根据版本排序
            List<DataGroupHistory> dataGroupHistoryList = dataGroupHistoryService.getDataGroupHistory(application, application);
            // The first remark seen for each version wins; later histories with the same version
            // are ignored.
            Map<String, String> versionCodeNameMap = CollectionUtils.isEmpty(dataGroupHistoryList) ? new HashMap<>() : dataGroupHistoryList.stream().collect(HashMap<String, String>::new, (m, d) -> {
                if (!m.containsKey(d.getAdpVersion())) {
                    m.put(d.getAdpVersion(), d.getAdpRemark());
                }
            }, HashMap::putAll);
            // One entry per adp version, holding the projects recorded under it.
            Map<String, List<ProjectHistory>> projectVersionHistoryMap = combinationProjectHistories.stream().collect(Collectors.groupingBy(Project::getAdpVersion));
            projectVersionHistoryMap.forEach((k,v) -> {
                CombinationProjectInfoDto combinationProjectInfoDto = new CombinationProjectInfoDto();
                combinationProjectInfoDto.setVersion(k);
                combinationProjectInfoDto.setVersionRemark(versionCodeNameMap.get(k));
                combinationProjectInfoDto.setProjects(v.stream().map(p -> {
                    ProjectBasicInfo projectBasicInfo = new ProjectBasicInfo();
                    projectBasicInfo.setProjectCode(p.getCode());
                    projectBasicInfo.setProjectName(MultiLanguageUtils.getValueBylocale(p.getLang(),"name"));
                    return projectBasicInfo;
                }).collect(Collectors.toList()));
                combination.add(combinationProjectInfoDto);
            });
            // Versions sort as strings, so "1.10" comes before "1.9".
            Collections.sort(combination, Comparator.comparing(CombinationProjectInfoDto::getVersion));
        }
        return result;
    }

    /**
     * For an individual app, lists the standard app's non-empty business directories (all, or the
     * one given), read from the standard database of the branch the app came from; with
     * individualAll, each business also lists its projects and versions from process histories.
     */
    @Override
    public List<BusinessInfoDto> getStandardAppBusinessInfo(String application, String businessCode) {
        Application individualApp = applicationMongoDao.getApplication(application);
        if(null == individualApp || !Boolean.TRUE.equals(individualApp.getIndividual())){
            //不是个案
            throw new BusinessException("There is no such individual application!");
        }
        Boolean individualAll = individualApp.getIndividualAll();
        String sourceApplicationCode = individualApp.getSourceApplicationCode();
        String individualComeFromBranch = individualApp.getIndividualComeFromBranch();
        // The map carries two results out of the switched lambda: the filtered business list and,
        // when needed, the process histories.
        Map<String, Object> stdBusinessesAndProjectHistories = SwitchDatabaseUtils.switchBranchDatabase(individualComeFromBranch,
                () -> SwitchDatabaseUtils.switchStandardDatabase(
                        () -> {
                            Map<String, Object> map = new HashMap<>();
                            List<BusinessDirModel> businessDirModelList = null;
                            if(StringUtils.isBlank(businessCode)) {
                                businessDirModelList = businessMongoDao.findByApplication(sourceApplicationCode);
                            } else {
                                businessDirModelList = businessMongoDao.findByApplicationAndBusinessCode(sourceApplicationCode, businessCode);
                            }
                            //业务对象目录需过滤
                            List<BusinessDirModel> businessList = CollectionUtils.isEmpty(businessDirModelList) ? null :
                                    businessDirModelList.stream().filter(b -> !businessAssignService.judgeBusinessDirEmpty(b.getBusinessCode()))
                                            .collect(Collectors.toList());
                            // businessList is null when no directory was found, which
                            // packageBusinessInfoDto treats as empty.
                            map.put("businessList", businessList);
                            if(Boolean.TRUE.equals(individualAll) && !CollectionUtils.isEmpty(businessList)) {
                                //处理项目
                                List<String> businessCodes = businessList.stream().map(BusinessDirModel::getBusinessCode)
                                        .collect(Collectors.toList());
                                List<ProcessHistory> processHistoryList = processHistoryMongoDao.findByApplicationCodeAndBusinessCodes(sourceApplicationCode, businessCodes);
                                map.put("processHistoryList", processHistoryList);
                            }
                            return map;
                        }
                )
        );
        // The casts match the values put under these keys inside the lambda.
        List<BusinessInfoDto> result =  packageBusinessInfoDto((List<BusinessDirModel>)stdBusinessesAndProjectHistories.get("businessList"),
                (List<ProcessHistory>)stdBusinessesAndProjectHistories.get("processHistoryList"), individualAll);

        return result;
    }

    /**
     * Builds one BusinessInfoDto per business in list order; projects are attached only when
     * individualAll is true and histories exist, and a business without histories then gets an
     * empty list.
     */
    private List<BusinessInfoDto> packageBusinessInfoDto(List<BusinessDirModel> businessList, List<ProcessHistory> processHistoryList, Boolean individualAll) {
        List<BusinessInfoDto> result = new ArrayList<>();
        if(CollectionUtils.isEmpty(businessList)) {
            return result;
        }
        // Grouping by business code gives each business only its own histories.
        Map<String, List<ProcessHistory>> businessCodeProcessHistoriesMap = CollectionUtils.isEmpty(processHistoryList) ? new HashMap<>() : processHistoryList.stream().collect(Collectors.groupingBy(com.drarenor.athena.mongodb.domain.process.Process::getBusinessCode));
        for(BusinessDirModel business : businessList) {
            BusinessInfoDto businessInfoDto = new BusinessInfoDto();
            String businessCode = business.getBusinessCode();
            businessInfoDto.setBusinessCode(business.getBusinessCode());
            businessInfoDto.setBusinessName(MultiLanguageUtils.getValueBylocale(business.getLang(), "name"));
            result.add(businessInfoDto);

            if(Boolean.TRUE.equals(individualAll) && !CollectionUtils.isEmpty(processHistoryList)) {
                List<ProcessHistory> processHistoriesOfCurrBusiness = businessCodeProcessHistoriesMap.get(businessCode);
                List<ProjectInfo> projects = packageProjectInfo(processHistoriesOfCurrBusiness);
                businessInfoDto.setProjects(projects);
            }

        }
        return result;
    }

    /**
     * Groups histories by process id into projects; each name comes from the first history's
     * "processName" lang entry and versions are sorted oldest first. Project order follows the
     * HashMap, not the input.
     */
    private List<ProjectInfo> packageProjectInfo(List<ProcessHistory> processHistories) {
        List<ProjectInfo> result = new ArrayList<>();
        if(CollectionUtils.isEmpty(processHistories)) {
            return result;
        }
        Map<String, List<ProcessHistory>> processCodeHistoryMap = processHistories.stream().collect(Collectors.groupingBy(com.drarenor.athena.mongodb.domain.process.Process::getProcessId));
        processCodeHistoryMap.forEach((k, v) -> {
            ProjectInfo projectInfo = new ProjectInfo();
            projectInfo.setProjectCode(k);
            projectInfo.setProjectName(MultiLanguageUtils.getValueBylocale(v.get(0).getLang(), "processName"));
            projectInfo.setVersions(v.stream().sorted(Comparator.comparing(MongoBaseDto::getCreateDate)).map(p -> {
                VersionInfo versionInfo = new VersionInfo();
                versionInfo.setVersion(p.getAdpVersion());
                versionInfo.setVersionRemark(p.getAdpRemark());
                versionInfo.setEffective("effect".equalsIgnoreCase(p.getAdpStatus()));
                return versionInfo;
            }).collect(Collectors.toList()));
            result.add(projectInfo);
        });
        return result;
    }

    /**
     * Same output as getStandardAppBusinessInfo, but read from the individual database for the app
     * itself, with only an existence check and no empty-directory filter.
     */
    @Override
    public List<BusinessInfoDto> geIndividualCaseAppBusinessInfo(String application, String businessCode) {
        Application app = applicationMongoDao.getApplication(application);
        if (null == app) {
            throw new BusinessException("There is no application!");
        }
        Boolean individualAll = app.getIndividualAll();
        Map<String, Object> stdBusinessesAndProjectHistories =  SwitchDatabaseUtils.switchIndividualDatabase(
                () -> {
                    Map<String, Object> map = new HashMap<>();
                    List<BusinessDirModel> businessList = null;
                    if(StringUtils.isBlank(businessCode)) {
                        businessList = businessMongoDao.findByApplication(application);
                    } else {
                        businessList = businessMongoDao.findByApplicationAndBusinessCode(application, businessCode);
                    }
                    map.put("businessList", businessList);
                    if(Boolean.TRUE.equals(individualAll) && !CollectionUtils.isEmpty(businessList)) {
                        //处理项目
                        List<String> businessCodes = businessList.stream().map(BusinessDirModel::getBusinessCode)
                                .collect(Collectors.toList());
                        List<ProcessHistory> processHistoryList = processHistoryMongoDao.findByApplicationCodeAndBusinessCodes(application, businessCodes);
                        map.put("processHistoryList", processHistoryList);
                    }
                    return map;
                }
        );
        List<BusinessInfoDto> result = packageBusinessInfoDto((List<BusinessDirModel>)stdBusinessesAndProjectHistories.get("businessList"),
                (List<ProcessHistory>)stdBusinessesAndProjectHistories.get("processHistoryList"), individualAll);

        return result;
    }

    /**
     * Adds business objects of the standard app to an individual app and returns model paths for
     * the added ones that have a page design model.
     */
    @Override
    public List<AddBusinessResDto> addBusiness(AddBusinessReqDto addBusinessReqDto) {
        List<AddBusinessResDto> addBusinessResDtoList = new ArrayList<>();
        String application = addBusinessReqDto.getApplication();
        List<BusinessProjectsDto> businessList = addBusinessReqDto.getBusinessList();
        if(StringUtils.isBlank(application) || CollectionUtils.isEmpty(businessList)) {
            throw new ValidateException("Application code and businessList are all mandatory!");
        }

        Application app = applicationMongoDao.selectByCode(application);
        if(null == app) {
            throw new BusinessException("No such application.");
        }

        //必须先判断是不是都没有添加过
        List<BusinessDirModel> businessDirModels = businessMongoDao.findByApplication(application);
        // Rejection is all or nothing: one code already in the app rejects the whole list before
        // anything is copied.
        List<String> businessCodeList = businessList.stream().map(BusinessProjectsDto::getBusinessCode).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(businessDirModels)) {
            Optional<BusinessDirModel> existBusinessDirModel = businessDirModels.stream().filter(b -> businessCodeList.contains(b.getBusinessCode())).findAny();
            if(existBusinessDirModel.isPresent()) {
                throw new BusinessException("Some business object is aready in individual application.");
            }
        }

        String individualComeFromBranch = app.getIndividualComeFromBranch();
        // 1、业务对象目录相关操作

        createIndividualBusinessDirSync(addBusinessReqDto, app.getSourceApplicationCode(), app.getIndividualAll(), individualComeFromBranch);

        // Models are found by business code alone; on duplicates the first model per business code
        // is kept.
        List<PageDesignModel> pageDesignModels = pageDesignModelDao.findByBusinessCodes(businessCodeList);
        Map<String, PageDesignModel> businessCodePageDesignModelMap = CollectionUtils.isEmpty(pageDesignModels) ?
                null : pageDesignModels.stream().collect(Collectors.toMap(PageDesignModel::getRelateBusinessCode, p -> p, (p1, p2) -> p1));

        //3、 最后把新增的业务对象主档模型信息给出 , 返回结果中必须对modelPath字段处理成正确的值
        if(!CollectionUtils.isEmpty(businessCodePageDesignModelMap)) {
            // Path is the MODEL path, business code, "/", model code, "/", service code; B1, M1
            // and S1 give the MODEL path followed by "B1/M1/S1". Businesses without a model are
            // absent from the result.
            businessCodePageDesignModelMap.forEach((k, v) -> {
                AddBusinessResDto addBusinessResDto = new AddBusinessResDto();
                addBusinessResDto.setBusinessCode(k);
                addBusinessResDto.setModelPath(BusinessDirEnum.MODEL.getPath() + k + "/" + v.getCode() + "/" + v.getServiceCode());
                addBusinessResDtoList.add(addBusinessResDto);
            });
        }
        return addBusinessResDtoList;
    }

    /**
     * Copies each requested business object and its related data from the source app on the
     * caller's thread, in request order. A business whose directory is not found is skipped
     * entirely. Nothing is caught, so a failure leaves the earlier businesses copied.
     */
    private void createIndividualBusinessDirSync(AddBusinessReqDto addBusinessReqDto, String sourceApplication, Boolean individualAll,
                                                 String individualComeFromBranch) {
        List<BusinessProjectsDto> businessList = addBusinessReqDto.getBusinessList();
        Map<String, Object> params = new HashMap<>();
        String application = addBusinessReqDto.getApplication();
        params.put("targetApplication", application);
        for(BusinessProjectsDto businessProjectsDto : businessList) {
            String businessCode = businessProjectsDto.getBusinessCode();
            log.info("个案新增业务对象--->开始处理业务对象");
            // 2.1 处理业务对象数据

            BusinessDataDto businessDataDto = SwitchDatabaseUtils.switchBranchDatabase(individualComeFromBranch,
                    () -> SwitchDatabaseUtils.switchStandardDatabase(
                            () -> businessDirApplicationReplace.dealOneBusinessData(businessCode, sourceApplication,
                                    params)
                    )
            );
            // Once the directory is copied, model, page and data view data follow through their
            // handlers, and all of the source app's actions are replaced again for each business.
            if(Objects.nonNull(businessDataDto)) {
                businessDirApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(businessDataDto);
                //2.2 主档模型数据操作
                pageDesignModelDealBusinessDirHandle.replaceData(businessCode, application,
                        params, sourceApplication, individualComeFromBranch);

                //2.3 主档页面数据操作
                pageDesignDealBusinessDirHandle.replaceData(businessCode, application,
                        params, sourceApplication, individualComeFromBranch);

                //2.4 页面配置数据操作
                dataViewDealBusinessDirHandle.replaceData(businessCode, application,
                        params, sourceApplication, individualComeFromBranch);

                //2.5 行动项目处理
                dealActionMetaData(application, sourceApplication, params, individualComeFromBranch);

                // With individualAll, each listed project and its process are copied under that
                // project's version and RUN_STATE, then event, monitor and ad template data for
                // the business.
                if(Boolean.TRUE.equals(individualAll)) {
                    //2.6 项目
                    List<ProjectVersionInfo> projects = businessProjectsDto.getProjects();
                    if(!CollectionUtils.isEmpty(projects)) {
                        for(ProjectVersionInfo project : projects) {
                            String projectCode = project.getProjectCode();
                            String singleAdpVersion = project.getVersion();
                            SwitchAdpVersionUtils.switchAdpStatus(VersionStatusEnum.RUN_STATE.getCode(), () -> {
                                SwitchAdpVersionUtils.switchAdpVersion(singleAdpVersion, () -> {
                                    projectDealBusinessDirHandle.replaceBusinessData(projectCode, application, params,
                                            sourceApplication, individualComeFromBranch);
                                });
                            });

                            //2.7 处理项目数据
                            SwitchAdpVersionUtils.switchAdpStatus(VersionStatusEnum.RUN_STATE.getCode(), () -> {
                                SwitchAdpVersionUtils.switchAdpVersion(singleAdpVersion, () -> {
                                    processDealBusinessDirHandle.replaceBusinessData(projectCode, application, params,
                                            sourceApplication, individualComeFromBranch);
                                });
                            });

                        }
                    }

                    //2.8 事件数据操作
                    eventDealBusinessDirHandle.replaceData(businessCode, application,
                            params, sourceApplication, individualComeFromBranch);

                    //2.9 监控数据操作
                    monitorDealBusinessDirHandle.replaceData(businessCode, application,
                            params, sourceApplication, individualComeFromBranch);

                    //2.10 模板数据操作
                    adTemplateDealBusinessDirHandle.replaceData(businessCode, application, params, sourceApplication,
                            individualComeFromBranch);
                }
            }
        }
    }

    /**
     * Replaces the target's copies of all the source app's actions: they are read from the
     * branch's standard database, existing copies with the same ids are found in the current
     * database and deleted, then every action is inserted.
     */
    private void dealActionMetaData(String targetApplication, String sourceApplication, Map<String, Object> params,
                                    String individualComeFromBranch) {
        List<ActionMetaDataBusinessDataDto> actionMetaDataBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(individualComeFromBranch,
                () -> SwitchDatabaseUtils.switchStandardDatabase(
                        () -> actionApplicationReplace.dealAllBusinessData(sourceApplication, params)
                ));
        List<ActionMetaDataBusinessDataDto> individualActionMetaDataBusinessDataDtoList = new ArrayList<>();
        List<String> actionIds = actionMetaDataBusinessDataDtoList.stream().map(a -> a.getActionMetaData().getActionId()).collect(Collectors.toList());
        for (String actionId : actionIds) {
            ActionMetaDataBusinessDataDto actionMetaDataBusinessDataDto = (ActionMetaDataBusinessDataDto) actionApplicationReplace.getAbstractBusinessDataOperate().findByCode(actionId, targetApplication);
            if (actionMetaDataBusinessDataDto != null) {
                individualActionMetaDataBusinessDataDtoList.add(actionMetaDataBusinessDataDto);
            }
        }
        // Existing copies are deleted first so that the inserts below replace them instead of
        // adding to them. A failed delete is logged and rethrown, so no action is inserted.
        for (ActionMetaDataBusinessDataDto actionMetaDataBusinessDataDto : individualActionMetaDataBusinessDataDtoList) {
            String actionId = actionMetaDataBusinessDataDto.getActionMetaData().getActionId();
            try {
                actionApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(actionMetaDataBusinessDataDto);
            } catch (Exception e) {
                log.error(String.format("%s行动删除异常", actionId), e);
                throw e;
            }
        }
        // Insert failures are logged and rethrown, so the caller sees the failure.
        for (ActionMetaDataBusinessDataDto actionMetaDataBusinessDataDto : actionMetaDataBusinessDataDtoList) {
            String actionId = actionMetaDataBusinessDataDto.getActionMetaData().getActionId();
            try {
                actionApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(actionMetaDataBusinessDataDto);
                log.info("行动同步完成，actionId:{}", actionId);
            } catch (Exception e) {
                log.error(String.format("%s行动同步异常", actionId), e);
                throw e;
            }
        }
    }

    /**
     * Replaces one business object of an individual app with fresh data: the current copy is
     * backed up to the "_bak" branch, deleted, then re-read from the source and inserted. Returns
     * the model path when a page design model exists, and throws ValidateException when the app is
     * missing or not individual.
     */
    @Override
    public AddBusinessResDto businessObjectUpdate(UpdateBusinessReqDto params) {
        log.info("开始业务对象更新，请求参数: {}", JSON.toJSONString(params));
        AddBusinessResDto resultDto = new AddBusinessResDto();
        resultDto.setBusinessCode(params.getBusinessCode());
        String application = params.getApplication();
        String businessCode = params.getBusinessCode();
        if(StringUtils.isAnyBlank(application, businessCode)){
            throw new ValidateException("The individual application and businessCode ara all mandatory!");
        }

        Application app = applicationMongoDao.selectByCode(application);
        if(!Objects.isNull(app) && Boolean.TRUE.equals(app.getIndividual())){

            Boolean individualAll = app.getIndividualAll();
            // The app's individualAll flag is placed in the thread-local state before backup,
            // delete and copy run.
            CurThreadInfoUtils.setIndividualAll(individualAll);
            //备份
            String branch = CurThreadInfoUtils.getBranchKey();
            // Branch "test" backs up to "test_bak"; rollback later reads from the same name.
            String bakBranch = branch + "_bak";
            log.info("个案业务对象更新-开始备份-application:{}, businessCode:{}, 备份库的branch:{}", application, businessCode, bakBranch);
            try {
                businessObjectDataBak(businessCode, branch, bakBranch, application);
            } catch (Exception e) {
                log.error("个案业务对象更新-备份个案业务对象数据异常, application:{}, businessCode:{}, errors:{}", application, businessCode, Throwables.getStackTraceAsString(e));
                throw e;
            }

            //删除当前的业务对象
            try {
                // The current copy is deleted before the new data is read, so if the read or
                // insert fails the object is absent until a rollback restores the backup.
                BusinessDataDto businessObjectDataDto = businessObjectDataReplace.getAbstractBusinessDataOperate().doCollectOne(businessCode, application);
                if(Objects.nonNull(businessObjectDataDto)){
                    businessObjectDataReplace.getAbstractBusinessDataOperate().deleteBusinessData(businessObjectDataDto);
                }
            } catch (Exception e) {
                log.error("个案业务对象更新-删除个案业务对象数据异常, application:{}, businessCode:{}, errors:{}", application, businessCode, Throwables.getStackTraceAsString(e));
                throw e;
            }

            BusinessDataDto businessObjectDataDtoNew = null;
            Map<String,Object> paramMap = new HashMap<>();
            paramMap.put("targetApplication", application);
            // The requested project versions travel to the replace helper inside the params.
            paramMap.put("projectVersionInfoList", params.getProjects());

            //查询最新的业务对象，最新的来源分支的对象数据
            if("develop".equalsIgnoreCase(branch)){
                //查询标准应用的业务对象
                String sourceApplicationCode = app.getSourceApplicationCode();
                // On develop, fresh data comes from the standard app in the standard database of
                // the branch the app was created from; here the standard switch wraps the branch
                // switch.
                try {
                    String individualComeFromBranch = app.getIndividualComeFromBranch();
                    businessObjectDataDtoNew = switchStandardDatabase(() ->
                            switchBranchDatabase(individualComeFromBranch, () ->
                            businessObjectDataReplace.dealOneBusinessData(businessCode, sourceApplicationCode, paramMap)));
                } catch (Exception e) {
                    log.error("个案业务对象更新-从标准应用获取业务对象数据异常, application:{}, businessCode:{}, errors:{}", sourceApplicationCode, businessCode, Throwables.getStackTraceAsString(e));
                    throw e;
                }
            }
            else{
                //跨分支获取来源应用的业务对象，这里目前可能是test到develop应用的数据，也可能是master分支获取test分支的数据,或者bak分支获取来源分支的数据对象
                String sourceBranch = getSourceBranch(branch, application);
                // On other branches the same individual app's data is read from the branch
                // getSourceBranch returns; "master" reads from "test".
                try {
                    businessObjectDataDtoNew = switchBranchDatabase(sourceBranch, () -> businessObjectDataReplace.dealOneBusinessData(businessCode, application, paramMap));
                } catch (Exception e) {
                    log.error("个案业务对象更新-从来源分支获取业务对象数据异常, application:{}, businessCode:{}, errors:{}", application, businessCode, Throwables.getStackTraceAsString(e));
                    throw e;
                }
            }

            // A null result leaves the object deleted, with its backup still in the "_bak" branch.
            if(Objects.nonNull(businessObjectDataDtoNew)){
                try {
                    businessObjectDataReplace.getAbstractBusinessDataOperate().insertBusinessData(businessObjectDataDtoNew);
                } catch (Exception e) {
                    log.error("个案业务对象更新-在个案库插入新的业务对象数据异常, application:{}, businessCode:{}, errors:{}", application, businessCode, Throwables.getStackTraceAsString(e));
                    throw e;
                }
            }

            List<PageDesignModel> pageDesignModels = pageDesignModelDao.findByBusinessCode(businessCode);
            if (!CollectionUtils.isEmpty(pageDesignModels)) {
                // Only the first model found for the business code is used for the path.
                PageDesignModel pageDesignModel = pageDesignModels.get(0);
                resultDto.setModelPath(BusinessDirEnum.MODEL.getPath() + businessCode + "/" + pageDesignModel.getCode() + "/" + pageDesignModel.getServiceCode());
            }
            return resultDto;
        }
        throw new ValidateException("No individual application!");
    }

    /**
     * Restores business objects from the "_bak" branch, one pool task per code, and waits for all
     * tasks. Returns the failures and the model paths of the codes that succeeded.
     */
    @Override
    public BusinessObjectRollBackRespDto businessObjectRollback(ApplicationBusinessDto params) {

        BusinessObjectRollBackRespDto respDto = new BusinessObjectRollBackRespDto();

        //定义一个线程安全的列表，列表里面放回退失败的信息
        List<BusinessObjectRollBackFailedInfo> failedInfos = Collections.synchronizedList(new LinkedList<>());

        String application = params.getApplication();
        List<String> businessCodes = params.getBusinessCodes();

        if(StringUtils.isBlank(application) || CollectionUtils.isEmpty(businessCodes)){
            throw new ValidateException("The individual application and businessCodes ara all mandatory!");
        }

        Application app = applicationMongoDao.selectByCode(application);
        if(!Objects.isNull(app) && Boolean.TRUE.equals(app.getIndividual())){

            String branch = CurThreadInfoUtils.getBranchKey();
            String bakBranch = branch + "_bak";

            List<BusinessDirModel> businessDirModelList = switchBranchDatabase(bakBranch, () -> businessMongoDao.findByCodes(businessCodes));
            // Every requested code must have a directory in the backup; codes [B1, B2] with only
            // B1 backed up fail the whole request before any task starts.
            if(!CollectionUtils.isEmpty(businessDirModelList) && businessCodes.size() == businessDirModelList.size()) {

                //组装 businessCode  和 businessName的映射;
                Map<String, String> businessCodeNameMap = businessDirModelList.stream().collect(Collectors.toMap(k -> k.getBusinessCode(), v -> v.getBusinessName()));

                Boolean individualAll = app.getIndividualAll();
                CurThreadInfoUtils.setIndividualAll(individualAll);

                // The latch counts one per code, and each task counts down in its finally block,
                // so await returns once every task has ended, failed or not.
                CountDownLatch latch = new CountDownLatch(businessCodes.size());
                Boolean individualCase = CurThreadInfoUtils.getIndividualCase();
                String individualCaseAppCode = CurThreadInfoUtils.getIndividualCaseAppCode();
                String iamToken = CurThreadInfoUtils.getIamToken();
                SecurityContext context = SecurityContextHolder.getContext();
                for (String businessCode : businessCodes) {
                    try{
                        businessTaskProcessPool.execute(() -> {
                            try {
                                // The caller's branch key is installed so
                                // businessObjectDataRollback derives the same "_bak" branch.
                                CurThreadInfoUtils.setBranchKey(branch);
                                CurThreadInfoUtils.setIndividualCase(individualCase);
                                CurThreadInfoUtils.setIndividualAll(individualAll);
                                CurThreadInfoUtils.setIndividualCaseAppCode(individualCaseAppCode);
                                CurThreadInfoUtils.setIamToken(iamToken);
                                SecurityContextHolder.setContext(context);
                                businessObjectDataRollback(application, businessCode, businessCodeNameMap.get(businessCode), failedInfos);
                            }
                            finally {
                                latch.countDown();
                                CurThreadInfoUtils.removeBranchKey();
                                CurThreadInfoUtils.removeIndividualCase();
                                CurThreadInfoUtils.removeIndividualAll();
                                CurThreadInfoUtils.removeIndividualCaseAppCode();
                                CurThreadInfoUtils.removeIamToken();
                                SecurityContextHolder.clearContext();
                            }
                        });
                    }
                    catch (Exception e){
                        log.error("Business object rollback call businessTaskProcessPool.execute errors:{}", Throwables.getStackTraceAsString(e));
                    }
                }
                try {
                    // An interruption restores the interrupt flag and continues with the failures
                    // gathered so far.
                    latch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    log.error("Business object rollback call CountDownLatch.await errors:{}", Throwables.getStackTraceAsString(e));
                }

                // Tasks add failures from several pool threads, hence the synchronized list; its
                // codes are removed from the request's own list below, leaving the codes that
                // succeeded.
                List<String> failedBusinessCodes = new ArrayList<>();
                if(!CollectionUtils.isEmpty(failedInfos)){
                    respDto.setFailedReasons(failedInfos);
                    failedBusinessCodes = failedInfos.stream().map(BusinessObjectRollBackFailedInfo::getBusinessCode).collect(Collectors.toList());
                    String failedInfo = JSON.toJSONString(failedInfos);
                    log.error("Business object roll back failed, failed infos:{}", failedInfo);
                }
                //移除失败的businessCode，得到成功的 businessCode 列表
                businessCodes.removeAll(failedBusinessCodes);

                //获取业务对象路径
                if(!CollectionUtils.isEmpty(businessCodes)){
                    // Model paths are built as in addBusiness, one per model found for the
                    // remaining codes.
                    List<PageDesignModel> pageDesignModels = pageDesignModelDao.findByBusinessCodes(businessCodes);
                    if (!CollectionUtils.isEmpty(pageDesignModels)) {
                        respDto.setModelPaths(pageDesignModels.stream().map(m -> {
                            AddBusinessResDto dto = new AddBusinessResDto();
                            dto.setBusinessCode(m.getRelateBusinessCode());
                            dto.setModelPath(BusinessDirEnum.MODEL.getPath() + m.getRelateBusinessCode() + "/" + m.getCode() + "/" + m.getServiceCode());
                            return dto;
                        }).collect(Collectors.toList()));
                    }
                }
                return respDto;
            }
            throw new ValidateException("存在不能回退的业务对象!");
        }
        throw new ValidateException("No individual application!");
    }

    /**
     * Copies one business object from sourceBranch to targetBranch, deleting the target's old copy
     * first so the backup holds only the latest; when the source has none, the backup ends up
     * empty for that code.
     */
    private void businessObjectDataBak(String businessCode, String sourceBranch, String targetBranch, String application){

        //删除目标库的该业务对象
        switchBranchDatabase(targetBranch, () -> {
            BusinessDataDto bakBusinessObjectDataDto = businessObjectDataReplace.getAbstractBusinessDataOperate().doCollectOne(businessCode, application);
            if(Objects.nonNull(bakBusinessObjectDataDto)){
                businessObjectDataReplace.getAbstractBusinessDataOperate().deleteBusinessData(bakBusinessObjectDataDto);
            }
        });

        //查询源库该业务对象
        BusinessDataDto businessObjectDataDto = switchBranchDatabase(sourceBranch, () -> businessObjectDataReplace.getAbstractBusinessDataOperate().doCollectOne(businessCode, application));

        //将该数据插入目标库
        if(Objects.nonNull(businessObjectDataDto)){
            // The insert into the backup branch happens only when the source copy exists.
            switchBranchDatabase(targetBranch, () -> {
                businessObjectDataReplace.getAbstractBusinessDataOperate().insertBusinessData(businessObjectDataDto);
            });
        }
    }

    /**
     * Runs on a pool thread: deletes the current copy, reads the backup from the "_bak" branch and
     * inserts it. A failure at any stage adds a reason for the code and stops; a missing backup
     * leaves the object deleted without a failure entry, and the backup itself is kept.
     */
    private void businessObjectDataRollback(String application, String businessCode, String businessName, List<BusinessObjectRollBackFailedInfo> failedInfos){

        // Reads the branch key that businessObjectRollback's task installed.
        String branch = CurThreadInfoUtils.getBranchKey();
        String bakBranch = branch + "_bak";

        log.info("个案业务对象回退开始, application:{}, businessCode:{}, 备份库的branch:{}", application, businessCode, bakBranch);
        try {
            BusinessDataDto businessObjectDataDto = businessObjectDataReplace.getAbstractBusinessDataOperate().doCollectOne(businessCode, application);
            if(null != businessObjectDataDto){
                businessObjectDataReplace.getAbstractBusinessDataOperate().deleteBusinessData(businessObjectDataDto);
            }
        } catch (Exception e) {
            log.error("个案业务对象回退-application:{}, businessCode:{}, 删除个案业务对象数据异常, errors:{}", application, businessCode, Throwables.getStackTraceAsString(e));
            failedInfos.add(BusinessObjectRollBackFailedInfo.builder()
                    .businessCode(businessCode)
                    .businessName(businessName)
                    .failedReason("删除个案业务对象数据异常")
                    .build());
            return;
        }

        //查询备份的业务对象数据
        BusinessDataDto bakBusinessObjectDataDto = null;
        // The backup is read only after the delete succeeded.
        try {
            bakBusinessObjectDataDto = switchBranchDatabase(bakBranch,() -> businessObjectDataReplace.getAbstractBusinessDataOperate().doCollectOne(businessCode, application));
        } catch (Exception e) {
            log.error("个案业务对象回退-查询备份业务对象数据异常, application:{}, businessCode:{}, errors:{}", application, businessCode, Throwables.getStackTraceAsString(e));
            failedInfos.add(BusinessObjectRollBackFailedInfo.builder()
                    .businessCode(businessCode)
                    .businessName(businessName)
                    .failedReason("查询个案备份业务对象数据异常")
                    .build());
            return;
        }

        try {
            if(Objects.nonNull(bakBusinessObjectDataDto)){
                businessObjectDataReplace.getAbstractBusinessDataOperate().insertBusinessData(bakBusinessObjectDataDto);
            }
        } catch (Exception e) {
            log.error("个案业务对象回退-将备份的业务对象数据插入个案库异常, application:{}, businessCode:{}, errors:{}", application, businessCode, Throwables.getStackTraceAsString(e));
            failedInfos.add(BusinessObjectRollBackFailedInfo.builder()
                    .businessCode(businessCode)
                    .businessName(businessName)
                    .failedReason("拷贝个案备份业务对象数据异常")
                    .build());
        }
    }

    /**
     * Runs the same query as geIndividualCaseAppBusinessInfo against the "_bak" branch of the
     * caller's branch.
     */
    @Override
    public List<BusinessInfoDto> geIndividualCaseAppBakBusinessInfo(String application, String businessCode) {
        List<BusinessInfoDto> businessInfoDtos = null;

        String branch = CurThreadInfoUtils.getBranchKey();
        String bakBranch = branch + "_bak";

        businessInfoDtos = switchBranchDatabase(bakBranch,() -> {
            return geIndividualCaseAppBusinessInfo(application, businessCode);
        });
        return businessInfoDtos;
    }

    /**
     * On develop, returns the standard app's business info; on any other branch, the same app's
     * info from its source branch.
     */
    @Override
    public List<BusinessInfoDto> getIndividualCaseAppSourceBusinessInfo(String application, String businessCode) {
        List<BusinessInfoDto> businessInfoDtos = null;

        String branch = CurThreadInfoUtils.getBranchKey();
        if("develop".equalsIgnoreCase(branch)){
            //如果是 develop 分支，直接获取标准应用的业务对象
            businessInfoDtos = getStandardAppBusinessInfo(application, businessCode);
        }
        else{
            //如果不是 develop 分支，则获取个案源应用的业务对象
            String sourceBranch = getSourceBranch(branch, application);
            // The source branch comes from getSourceBranch, so "test" reads develop and "master"
            // reads test.
            businessInfoDtos = switchBranchDatabase(sourceBranch,() -> {
                return geIndividualCaseAppBusinessInfo(application, businessCode);
            });
        }
        return businessInfoDtos;
    }

    /**
     * Maps a branch to the one it takes data from: "test" to "develop", "master" to "test", "bak"
     * to the latest successful branch log's source or "develop", anything else to "develop".
     * "test_bak" matches no case and yields "develop".
     */
    private String getSourceBranch(String branch, String application) {
        String sourceBranch = null;
        switch (branch){
            case "test": sourceBranch = "develop"; break;
            case "master": sourceBranch = "test"; break;
            case "bak": SysAppBranchLog sysAppBranchLog = sysAppBranchLogMongoDao.findLatestSuccessOneByApplication(application);
                sourceBranch = (Objects.isNull(sysAppBranchLog) || StringUtils.isBlank(sysAppBranchLog.getSourceBranch())) ? "develop" : sysAppBranchLog.getSourceBranch();
                break;
            default: sourceBranch = "develop"; break;
        }
        return sourceBranch;
    }

}
