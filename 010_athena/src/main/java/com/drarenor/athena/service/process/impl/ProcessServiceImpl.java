/*
 * Stores and maintains workflow process definitions in MongoDB, together with the records tied to
 * their nodes: page views, UI elements, rules, extend fields, message-scene relations, event
 * subscriptions, projects and wait-node entries. A save validates the process and fills defaults,
 * inserts or updates it, and brings scene relations and page views in line with the new node list.
 * It then publishes a business-directory event, links a task or converts the process into a
 * project, and rebuilds the manual wait-node list on the async executor. Copies serialize the
 * process and its dependents to JSON, swap old ids for new ones by text replacement and insert the
 * results. Several methods put version, status or unique-id values into CurThreadInfoUtils before
 * writing and remove them in finally blocks, while the field-config queries build a FieldConfig
 * tree from data-view or action metadata and merge it into the tree already stored on a node.
 */
package com.drarenor.athena.service.process.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.AppContext;
import com.drarenor.athena.constant.ProcessNodeTypeEnum;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dao.mongodao.AdTemplateMongoDao;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.PageUIElementDao;
import com.drarenor.athena.dao.mongodao.SysActionMetaDataMongoDao;
import com.drarenor.athena.dao.mongodao.appCustomConfig.CustomControlRelationMongoDao;
import com.drarenor.athena.dao.mongodao.event.EventSubscribeMongoDao;
import com.drarenor.athena.dao.mongodao.extend.ExtendFieldMongoDao;
import com.drarenor.athena.dao.mongodao.messageCenter.AimSceneProcessRelationMongoDao;
import com.drarenor.athena.dao.mongodao.monitorRule.MonitorRuleMongoDao;
import com.drarenor.athena.dao.mongodao.process.ProcessHistoryMongoDao;
import com.drarenor.athena.dao.mongodao.process.ProcessMongoDao;
import com.drarenor.athena.dao.mongodao.process.WaitNodeSimpleInfoHistoryMongoDao;
import com.drarenor.athena.dao.mongodao.process.WaitNodeSimpleInfoMongoDao;
import com.drarenor.athena.dao.mongodao.rule.RuleMongoDao;
import com.drarenor.athena.dao.mongodao.task.PageViewMongoDao;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoDao;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoHistoryDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.event.EventSubscribe;
import com.drarenor.athena.domain.event.ProcessorConfig;
import com.drarenor.athena.domain.messagecenter.AimSceneProcessRelation;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.QueryDataViewFieldsRequest;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.QueryDataViewFieldsResponse;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.ResponseField;
import com.drarenor.athena.domain.modeldesign.model.ModelFieldInfoVo;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.domain.process.BindFormVO;
import com.drarenor.athena.domain.process.ProcessCopyVO;
import com.drarenor.athena.domain.process.ProcessFieldReq;
import com.drarenor.athena.domain.publish.ModulePublishParam;
import com.drarenor.athena.domain.publish.PublishTenantInfo;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.dto.fusion.AddProcessAndProjectDto;
import com.drarenor.athena.dto.fusion.CopySingleProjectDto;
import com.drarenor.athena.dto.process.ProcessReqDto;
import com.drarenor.athena.dto.process.ProcessResDto;
import com.drarenor.athena.dto.process.TenantProcessReqDto;
import com.drarenor.athena.dto.process.TenantProcessResDto;
import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.deployService.TenantDeployParamDto;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.listener.businessListener.BusinessDirEvent;
import com.drarenor.athena.listener.businessListener.BusinessDirPublisher;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.extendField.ExtendField;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.process.CustomVariable;
import com.drarenor.athena.mongodb.domain.process.EndOutput;
import com.drarenor.athena.mongodb.domain.process.FieldConfig;
import com.drarenor.athena.mongodb.domain.process.FieldConfigNode;
import com.drarenor.athena.mongodb.domain.process.Process;
import com.drarenor.athena.mongodb.domain.process.ProcessConfig;
import com.drarenor.athena.mongodb.domain.process.ProcessConfigNode;
import com.drarenor.athena.mongodb.domain.process.ProcessHistory;
import com.drarenor.athena.mongodb.domain.process.ProcessTriggerConfig;
import com.drarenor.athena.mongodb.domain.process.WaitNodeSimpleInfo;
import com.drarenor.athena.mongodb.domain.process.WaitNodeSimpleInfoHistory;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.ProjectHistory;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.appCustomConfig.event.CustomControlEventManager;
import com.drarenor.athena.service.button.DataEnterButtonService;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.dataView.DataViewService;
import com.drarenor.athena.service.dtdQuote.dto.BusinessPlatformDealHistoryDto;
import com.drarenor.athena.service.pagdesignmodel.PageDesignModelService;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.service.process.ProcessService;
import com.drarenor.athena.service.process.fusion.AddProcessConvertProject;
import com.drarenor.athena.service.sourceTree.BusinessDirOtherServiceImpl;
import com.drarenor.athena.service.task.PageViewService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.BasicTypeConversionUtil;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.PatternUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.SwitchAdpVersionUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.concurrent.DelegatingSecurityContextRunnable;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class ProcessServiceImpl implements ProcessService {

    @Autowired
    private ProcessMongoDao processMongoDao;
    @Autowired
    private BusinessMongoDao businessMongoDao;
    @Resource
    private DataEnterButtonService dataEnterButtonService;
    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;

    @Autowired
    private BusinessDirPublisher businessDirPublisher;
    @Autowired
    private DataViewService dataViewService;

    @Autowired
    private PageDesignService pageDesignService;
    @Resource
    private EventSubscribeMongoDao eventSubscribeMongoDao;

    @Autowired
    private MonitorRuleMongoDao monitorRuleMongoDao;
    @Autowired
    private ProjectMongoDao projectMongoDao;

    @Autowired
    private AdTemplateMongoDao adTemplateMongoDao;
    @Autowired
    private ActionMetadataMongoDao actionMetadataMongoDao;

    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;
    @Autowired
    private PageViewService pageViewService;
    @Autowired
    private PageViewMongoDao pageViewMongoDao;

    @Autowired
    private PageDesignModelService pageDesignModelService;
    /**
     * Told about a process after a save or a copy; the two upserts call it only when the saved
     * process is in the running state.
     */
    @Resource
    protected CustomControlEventManager customControlEventManager;

    @Resource
    protected CustomControlRelationMongoDao customControlRelationMongoDao;

    @Autowired
    private BusinessDirOtherServiceImpl businessDirOtherService;

    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;
    @Autowired
    private PageUIElementDao pageUIElementDao;
    @Autowired
    private RuleMongoDao ruleMongoDao;
    @Autowired
    private ExtendFieldMongoDao extendFieldMongoDao;
    @Autowired
    private ProcessHistoryMongoDao processHistoryMongoDao;

    @Autowired
    protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

    @Autowired
    private TenantService tenantService;
    @Autowired
    private AddProcessConvertProject addProcessConvertProject;
    @Autowired
    private TaskMongoDao taskMongoDao;
    @Autowired
    public void setSysActionMetaDataMongoDao(SysActionMetaDataMongoDao sysActionMetaDataMongoDao) {
        this.sysActionMetaDataMongoDao = sysActionMetaDataMongoDao;
    }

    private SysActionMetaDataMongoDao sysActionMetaDataMongoDao;
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * The qualifier picks the bean named actionServiceImpl; it supplies the action metadata used
     * by the page-view and API page-design field trees.
     */
    @Qualifier("actionServiceImpl")
    @Autowired
    private ActionService actionService;

    @Autowired
    private WaitNodeSimpleInfoMongoDao waitNodeSimpleInfoMongoDao;
    @Autowired
    private WaitNodeSimpleInfoHistoryMongoDao waitNodeSimpleInfoHistoryMongoDao;

    @Autowired
    private AimSceneProcessRelationMongoDao aimSceneProcessRelationMongoDao;

    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;
    @Autowired
    private ProjectMongoHistoryDao projectMongoHistoryDao;

    @Autowired
    private TranslateService translateService;

    /**
     * Creates or updates a design-time process and returns the stored copy. The order matters:
     * both validation steps run before anything is written, the process record is written before
     * its subscription and scene relations, and the business-directory event and processPath
     * follow the save. After that comes either the task link or the project history and project
     * conversion, and last the async wait-node rebuild.
     */
    @Override
    @OperationRecordCommit
    public Process upsertProcess(Process process) {
        // A trigger type is required before anything else is examined; null and empty strings both
        // fail here.
        String triggerType = process.getTriggerType();
        if (StringUtils.isEmpty(triggerType)) {
            throw new BusinessException("triggerType is empty!");
        }
        // Rejects an end-node output script that cannot be parsed, before any default is filled
        // in.
        checkEndNodeScript(process);
        // Fills status and process-type defaults, copies the process limit config onto manual
        // nodes, checks constants, variable names and variable defaults, and copies the business
        // model and service codes. Any failure aborts the save here, before a write.
        setDefaultValueAndVaild(process);
        String businessCode = process.getBusinessCode();
        // Only the resource_perspective source type derives a missing business code from the
        // application; for any other source an empty code stays empty, and the directory event
        // further down is then skipped.
        if (StringUtils.isEmpty(businessCode) && "resource_perspective".equals(process.getAddSourceType())) {
            businessCode = businessDirOtherService.returnBusinessCode(process.getAddSourceType(),
                    process.getApplication());
            process.setBusinessCode(businessCode);
        }
        String processId = process.getProcessId();
        Process process1;
        // A new process gets a generated code with the PC prefix. It becomes processId and code
        // and, unless the process is a workflowTask, projectCode too, so the project converted
        // from it shares the same code.
        if (StringUtils.isEmpty(processId)) { // 表示新增
            processId = buildGeneratorCodeUtil.createStandardCode(process.getApplication(), "PC");
            process.setProcessId(processId);
            process.setCode(processId);
            // Version and status are taken from the calling thread; the remark number starts at 1
            // for a new record.
            process.setAdpVersion(CurThreadInfoUtils.getAdpVersion());
            process.setAdpRemarkNumber(1);
            process.setAdpStatus(CurThreadInfoUtils.getAdpStatus());
            // A workflowTask process is attached to an existing task further down instead of
            // becoming a project, so its projectCode is left as sent.
            if(!"workflowTask".equals(process.getAdpType())) {
                process.setProjectCode(processId);
            }

            // The insert comes before the subscription and scene relations because both reference
            // the new processId.
            process1 = processMongoDao.insert(process);

            // On creation an event subscription is added for every event-triggered process,
            // whatever its status. On the update path it is only touched when the process is in
            // the running state.
            if ("event".equals(process.getTriggerType())) {
                eventSubsCribe(process);
            }
            // Adds one scene relation for each message-send node that has a scene id.
            createAimSceneRelation(process);
            // The JSON round trip turns the process into a separate JSONObject snapshot, which is
            // queued in RecordCommitLocal as a create record.
            RecordCommitLocal.add(new OperationRecordWrapper(process.getApplication(), "process",
                    JSON.parseObject(JSON.toJSONString(process)), "create"));
        } else {
            // 判断标识是否存在
            Process processDb = processMongoDao.findByProcessId(processId);
            // A caller-supplied processId with no stored record is inserted as a new process under
            // that id, with version and status from the thread. No subscription is made here, but
            // the running-state block below creates one through eventSubsCribeUpdate when the
            // trigger is event.
            if (processDb == null) {
                process.setAdpVersion(CurThreadInfoUtils.getAdpVersion());
                process.setAdpRemarkNumber(1);
                process.setAdpStatus(CurThreadInfoUtils.getAdpStatus());
                // 新增
                process1 = processMongoDao.insert(process);
                // No page-view cleanup happens on this path, because there is no stored node list
                // to compare against.
                createAimSceneRelation(process);
            } else {
                // The caller must send the stored objectId back, or Assert aborts the save with an
                // IllegalArgumentException before any page-view or scene-relation change is made.
                Assert.isTrue(processDb.getObjectId().equals(process.getObjectId()), "保存失败，不是同一记录");
                //判断手动节点是否有移除，如果移除就要删除对应的卡片填报信息
                for (ProcessConfigNode processNode : processDb.getProcessConfig().getNodes()) {
                    // Stored and incoming nodes are matched by getId. Example: stored nodes A
                    // (manual approve) and B (message send) with incoming nodes A and C: B is no
                    // longer present, so its scene relation is removed. Had A been dropped too,
                    // its page view would be deleted by its code. A dropped manual node without a
                    // page view needs nothing deleted.
                    if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_APPROVE.getNodeType())
                            || processNode.get_nodeType()
                            .equals(ProcessNodeTypeEnum.MANUAL_EXECUTION.getNodeType())) {
                        boolean isExits = false;
                        for (ProcessConfigNode processConfigNode : process.getProcessConfig().getNodes()) {
                            if (processNode.getId().equals(processConfigNode.getId())) {
                                isExits = true;
                                break;
                            }
                        }
                        if (!isExits && null != processNode.getPageView()) {
                            pageViewService.deleteByCode(processNode.getPageView().getCode());
                        }
                    }
                    // The scene relation of a dropped message-send node is removed using the
                    // node's _nodeId, the stored version and the processId.
                    if(processNode.get_nodeType().equals(ProcessNodeTypeEnum.MSG_SEND.getNodeType())) {
                        boolean isExits = false;
                        for (ProcessConfigNode processConfigNode : process.getProcessConfig().getNodes()) {
                            if (processNode.getId().equals(processConfigNode.getId())) {
                                isExits = true;
                                break;
                            }
                        }
                        if (!isExits) {
                            aimSceneProcessRelationMongoDao.remove(processNode.get_nodeId(),processDb.getAdpVersion(),processDb.getProcessId());
                        }
                    }
                }

                // This is the reverse pass. Message-send nodes present in the incoming list but
                // not in the stored one get a new relation carrying the incoming version. In the
                // example above, C gets a relation if it is a message-send node, and A keeps its
                // existing relation untouched.
                for (ProcessConfigNode processNode : process.getProcessConfig().getNodes()) {
                    if(processNode.get_nodeType().equals(ProcessNodeTypeEnum.MSG_SEND.getNodeType())) {
                        boolean isExits = false;
                        for (ProcessConfigNode processConfigNode : processDb.getProcessConfig().getNodes()) {
                            if(processNode.getId().equals(processConfigNode.getId())) {
                                isExits = true;
                                break;
                            }
                        }
                        if(!isExits) {
                            AimSceneProcessRelation aimSceneProcessRelation = new AimSceneProcessRelation();
                            aimSceneProcessRelation.setAdpVersion(process.getAdpVersion());
                            aimSceneProcessRelation.setApplication(process.getApplication());
                            aimSceneProcessRelation.setNodeId(processNode.get_nodeId());
                            aimSceneProcessRelation.setProcessId(process.getProcessId());
                            aimSceneProcessRelation.setSceneId(processNode.getSceneId());
                            aimSceneProcessRelation.setSceneSid(processNode.getSceneSid());
                            aimSceneProcessRelationMongoDao.insert(aimSceneProcessRelation);
                        }
                    }
                }

                // The stored objectId, already checked equal above, is set on the process so the
                // save writes over the same document.
                process.setObjectId(processDb.getObjectId());
                process1 = processMongoDao.save(process);
            }
            // Covers both sub-paths. It refreshes the existing subscription, or creates one when
            // none is stored, but only for event-triggered processes in the running state.
            if ("event".equals(process.getTriggerType()) && VersionStatusEnum.RUN_STATE
                    .getCode().equals(process.getAdpStatus())) {
                eventSubsCribeUpdate(process);
            }

            // Queued as an update record on both sub-paths, including when the unknown id was just
            // inserted.
            RecordCommitLocal.add(new OperationRecordWrapper(process.getApplication(), "process",
                    JSON.parseObject(JSON.toJSONString(process)), "update"));
        }
        // The directory event carries the business code, the process type and the processId.
        // processPath is set on the returned object after the save calls, so this method does not
        // store it. Example: business code B01 and process PC001 give the BUSINESS_PROCESS path
        // followed by B01/PC001.
        if (!StringUtils.isEmpty(businessCode)) {
            BusinessDirEvent businessDirEvent = new BusinessDirEvent();
            businessDirEvent.setBusinessCode(businessCode);
            businessDirEvent.setType(BusinessDirEnum.BUSINESS_PROCESS.getType());
            businessDirEvent.setCode(process.getProcessId());
            businessDirEvent.setOperationType("create/update");
            businessDirPublisher.businessDirPublish(businessDirEvent);
            String processPath =
                    BusinessDirEnum.BUSINESS_PROCESS.getPath() + businessCode + "/" + process.getProcessId();
            process1.setProcessPath(processPath);
        }
        // The check reads the status on the process itself, so a new process triggers the
        // notification only when the thread status was the running state.
        if (VersionStatusEnum.RUN_STATE.getCode().equals(process.getAdpStatus())) {
            customControlEventManager.notify(CustomControlEventManager.EvenType.PROCESS, process1);
        }

        // The task found by taskCode receives the processId as both flow code and process id; a
        // missing task is skipped without an error.
        if(process.getAdpType() != null && process.getAdpType().equals("workflowTask")) {
            Task task = this.taskMongoDao.selectByCode(process.getTaskCode());
            if(task != null) {
                task.setFlowCode(process1.getProcessId());
                task.setProcessId(process1.getProcessId());
                this.taskMongoDao.save(task);
            }
        } else {
            // The main project is read on the calling thread before the async step. It may be
            // null, in which case the history step does nothing.
            Project pj = projectMongoDao.findMainByProjectId(process1.getProcessId());
            // The branch key is read here on the calling thread and handed into the task, which
            // runs on another thread with the caller's signed-in user.
            String branch = CurThreadInfoUtils.getBranchKey();
            // DelegatingSecurityContextRunnable carries the caller's security context onto the
            // worker thread, and runAsync without an executor uses the common ForkJoinPool. join()
            // blocks until the history writes finish, so the project conversion below never
            // overlaps them. An exception thrown outside the per-history try comes out of join()
            // as a CompletionException.
            CompletableFuture<Void> future = CompletableFuture.runAsync(new DelegatingSecurityContextRunnable(() -> {
                dealProcessCreateProjectHistory(branch, pj, process1, process);
            }));
            future.join();
            // Properties with matching names are copied from the saved process. projectCode is
            // then forced to the processId, so the converted project is keyed by the process code.
            AddProcessAndProjectDto addProcessAndProjectDto = new AddProcessAndProjectDto();
            BeanUtils.copyProperties(process1, addProcessAndProjectDto);
            addProcessAndProjectDto.synchronizeNames();
            addProcessAndProjectDto.setProjectCode(process1.getProcessId());
            addProcessConvertProject.doProcessConvertProject(addProcessAndProjectDto);
        }
        // The call goes through the bean from the context so that Spring's @Async proxy applies; a
        // call on this would run synchronously. Token, status and version are read now and passed
        // in as arguments, because the method body runs on an executor thread.
        AppContext.getBean(ProcessService.class).asyncSaveWaitNode(process1, CurThreadInfoUtils.getIamToken(),
                CurThreadInfoUtils.getAdpStatus(), CurThreadInfoUtils.getAdpVersion());
        return process1;
    }

    /**
     * Writes one ProjectHistory copy of the main project for each stored history version of the
     * process, unless a copy already exists for that application, version and project code. The
     * same ProjectHistory object is reused across iterations; only its status, version and
     * objectId change. When a history version is running, the main project is first marked running
     * with the process's current version and saved, and the copy takes the project's objectId.
     */
    private void dealProcessCreateProjectHistory(String branch, Project pj, Process process1, Process process) {
        // Without a main project there is nothing to copy, so no history lookup is made.
        if (pj != null) {
            ProjectHistory projectHistory = new ProjectHistory();
            // Spring BeanUtils copies the properties with matching names and types from the
            // project into the history object.
            BeanUtils.copyProperties(pj, projectHistory);
            // The lookups, the save and the insert run in the branch captured by the caller, since
            // this method runs on a pool thread.
            List<ProcessHistory> processList = SwitchDatabaseUtils.switchBranchDatabase(branch,
                    () -> processHistoryMongoDao.findByProcessId(process1.getProcessId()));
            if (!CollectionUtils.isEmpty(processList)) {
                for (ProcessHistory processHis : processList) {
                    // Each history version is handled inside its own try, so a failure on one
                    // version is logged and the loop moves on to the next.
                    try {
                        projectHistory.setAdpStatus(processHis.getAdpStatus());
                        projectHistory.setAdpVersion(processHis.getAdpVersion());
                        // Example: history versions v1 (running) and v2 (any other status). For v1
                        // the project is saved as running and the copy reuses its objectId. For v2
                        // the copy is inserted with a null objectId.
                        if (processHis.getAdpStatus().equals(VersionStatusEnum.RUN_STATE.getCode())) {
                            pj.setAdpStatus(VersionStatusEnum.RUN_STATE.getCode());
                            pj.setAdpVersion(process.getAdpVersion());
                            SwitchDatabaseUtils.switchBranchDatabase(branch, () -> projectMongoDao.save(pj));
                            projectHistory.setObjectId(pj.getObjectId());
                        } else {
                            projectHistory.setObjectId(null);
                        }
                        ProjectHistory byAppAndVersionAndCode = SwitchDatabaseUtils.switchBranchDatabase(branch,
                                () -> projectMongoHistoryDao.findByAppAndVersionAndCode(process.getApplication(),
                                        processHis.getAdpVersion(), pj.getCode()));
                        // The existence check uses the history version, so saving the same process
                        // again adds no second history copy for a version that already has one.
                        if (byAppAndVersionAndCode != null) {
                            log.info("当前数据已经存在，无需新增,当前应用：{},code:{}，版本:{}", process.getApplication(),
                                     pj.getCode(), process.getAdpVersion());
                            continue;
                        }
                        log.info("开始新增TTT projectHistory数据");
                        SwitchDatabaseUtils.switchBranchDatabase(branch, () -> {
                            projectMongoHistoryDao.insert(projectHistory);
                        });
                    } catch (Exception e) {
                        log.error("处理TTT 项目历史数据异常，当前应用：{},code:{}，版本:{}", process.getApplication(),
                                  pj.getCode(), process.getAdpVersion());
                    }
                }
            }
        }
    }

    /**
     * Creates or updates a tenant process along the same path as upsertProcess, with these
     * differences. There is no end-node script check and no business-code derivation. New records
     * start in the running state, and projectCode is always the processId. No business-directory
     * event is sent, no processPath is set, and there is no project-history step before the
     * project conversion.
     */
    @Override
    @OperationRecordCommit
    public Process upsertTenantProcess(Process process) {
        String triggerType = process.getTriggerType();
        if (StringUtils.isEmpty(triggerType)) {
            throw new BusinessException("triggerType is empty!");
        }
        setDefaultValueAndVaild(process);
        String businessCode = process.getBusinessCode();
        String processId = process.getProcessId();
        Process process1;
        if (StringUtils.isEmpty(processId)) { // 表示新增
            processId = buildGeneratorCodeUtil.createStandardCode(process.getApplication(), "PC");
            process.setProcessId(processId);
            process.setCode(processId);
            process.setAdpVersion(CurThreadInfoUtils.getAdpVersion());
            process.setAdpRemarkNumber(1);
            // The status is the running state whatever the thread status is, so the notification
            // below fires for every newly created tenant process.
            process.setAdpStatus(VersionStatusEnum.RUN_STATE.getCode());
            process.setProjectCode(processId);

            process1 = processMongoDao.insert(process);

            if ("event".equals(process.getTriggerType())) {
                eventSubsCribe(process);
            }
            createAimSceneRelation(process);
            RecordCommitLocal.add(new OperationRecordWrapper(process.getApplication(), "process",
                    JSON.parseObject(JSON.toJSONString(process)), "create"));
        } else {
            // 判断标识是否存在
            Process processDb = processMongoDao.findByProcessId(processId);
            // An unknown caller-supplied id is also inserted in the running state, under that id.
            if (processDb == null) {
                process.setAdpVersion(CurThreadInfoUtils.getAdpVersion());
                process.setAdpRemarkNumber(1);
                process.setAdpStatus(VersionStatusEnum.RUN_STATE.getCode());
                // 新增
                process1 = processMongoDao.insert(process);
                createAimSceneRelation(process);
            } else {
                //判断手动节点是否有移除，如果移除就要删除对应的卡片填报信息
                for (ProcessConfigNode processNode : processDb.getProcessConfig().getNodes()) {
                    // Stored and incoming nodes are matched by getId to remove page views and
                    // scene relations, as in upsertProcess. Here the objectId assertion runs only
                    // after these steps and after the relation inserts that follow.
                    if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_APPROVE.getNodeType())
                            || processNode.get_nodeType()
                            .equals(ProcessNodeTypeEnum.MANUAL_EXECUTION.getNodeType())) {
                        boolean isExits = false;
                        for (ProcessConfigNode processConfigNode : process.getProcessConfig().getNodes()) {
                            if (processNode.getId().equals(processConfigNode.getId())) {
                                isExits = true;
                                break;
                            }
                        }
                        if (!isExits && null != processNode.getPageView()) {
                            pageViewService.deleteByCode(processNode.getPageView().getCode());
                        }
                    }
                    if(processNode.get_nodeType().equals(ProcessNodeTypeEnum.MSG_SEND.getNodeType())) {
                        boolean isExits = false;
                        for (ProcessConfigNode processConfigNode : process.getProcessConfig().getNodes()) {
                            if (processNode.getId().equals(processConfigNode.getId())) {
                                isExits = true;
                                break;
                            }
                        }
                        if (!isExits) {
                            aimSceneProcessRelationMongoDao.remove(processNode.get_nodeId(),processDb.getAdpVersion(),processDb.getProcessId());
                        }
                    }
                }

                for (ProcessConfigNode processNode : process.getProcessConfig().getNodes()) {
                    if(processNode.get_nodeType().equals(ProcessNodeTypeEnum.MSG_SEND.getNodeType())) {
                        boolean isExits = false;
                        for (ProcessConfigNode processConfigNode : processDb.getProcessConfig().getNodes()) {
                            if(processNode.getId().equals(processConfigNode.getId())) {
                                isExits = true;
                                break;
                            }
                        }
                        if(!isExits) {
                            AimSceneProcessRelation aimSceneProcessRelation = new AimSceneProcessRelation();
                            aimSceneProcessRelation.setAdpVersion(process.getAdpVersion());
                            aimSceneProcessRelation.setApplication(process.getApplication());
                            aimSceneProcessRelation.setNodeId(processNode.get_nodeId());
                            aimSceneProcessRelation.setProcessId(process.getProcessId());
                            aimSceneProcessRelation.setSceneId(processNode.getSceneId());
                            aimSceneProcessRelation.setSceneSid(processNode.getSceneSid());
                            aimSceneProcessRelationMongoDao.insert(aimSceneProcessRelation);
                        }
                    }
                }

                // Spring's Assert.isTrue throws IllegalArgumentException with the given message
                // when the stored and incoming objectIds differ.
                Assert.isTrue(processDb.getObjectId().equals(process.getObjectId()), "保存失败，不是同一记录");
                process.setObjectId(processDb.getObjectId());
                process1 = processMongoDao.save(process);
            }
            // As in upsertProcess, the subscription of a running event-triggered process is
            // created or refreshed after either sub-path.
            if ("event".equals(process.getTriggerType())
                    && VersionStatusEnum.RUN_STATE.getCode().equals(process.getAdpStatus())) {
                eventSubsCribeUpdate(process);
            }

            RecordCommitLocal.add(new OperationRecordWrapper(process.getApplication(), "process",
                    JSON.parseObject(JSON.toJSONString(process)), "update"));
        }
        if (VersionStatusEnum.RUN_STATE.getCode().equals(process.getAdpStatus())) {
            customControlEventManager.notify(CustomControlEventManager.EvenType.PROCESS, process1);
        }

        if (process.getAdpType() != null && process.getAdpType().equals("workflowTask")) {
            Task task = this.taskMongoDao.selectByCode(process.getTaskCode());
            if (task != null) {
                task.setFlowCode(process1.getProcessId());
                task.setProcessId(process1.getProcessId());
                this.taskMongoDao.save(task);
            }
        } else {
            // Non-workflowTask processes are converted to a project directly, with projectCode
            // forced to the processId.
            AddProcessAndProjectDto addProcessAndProjectDto = new AddProcessAndProjectDto();
            BeanUtils.copyProperties(process1, addProcessAndProjectDto);
            addProcessAndProjectDto.synchronizeNames();
            addProcessAndProjectDto.setProjectCode(process1.getProcessId());
            addProcessConvertProject.doProcessConvertProject(addProcessAndProjectDto);
        }
        // Same async hand-off as upsertProcess: through the proxied bean, with the thread values
        // captured now.
        AppContext.getBean(ProcessService.class).asyncSaveWaitNode(process1, CurThreadInfoUtils.getIamToken(),
                CurThreadInfoUtils.getAdpStatus(), CurThreadInfoUtils.getAdpVersion());
        return process1;
    }

    @Async("asyncExecutor")
    @Override
    public void asyncSaveWaitNode(Process process, String iamToken, String adpStatus, String adpVersion) {
        // The tenant id written into each entry comes from the IAM tenant info for the token
        // captured by the caller.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(iamToken);
        //筛选出唤醒策略为manual的wait节点
        List<ProcessConfigNode> nodes = process.getProcessConfig().getNodes().stream().filter(
                node ->
                        "Wait".equals(node.get_nodeType())
                                && node.getConfig() != null
                                && node.getConfig().getWakeupConfig() != null
                                && "manual".equals(node.getConfig().getWakeupConfig().getWakeupStrategy())
        ).collect(Collectors.toList());
        //获取信息删除已有的所有node待办信息
        SwitchAdpVersionUtils.switchAdpStatus(adpStatus, () -> {
            // Both the removal and the insert below run with the status and version passed in, the
            // version switch nested inside the status switch.
            SwitchAdpVersionUtils.switchAdpVersion(adpVersion, () -> {
                waitNodeSimpleInfoMongoDao.removeWaitNodes(process.getProcessId(), process.getApplication());
            });
        });
        // Example: nodes Wait with manual wakeup, Wait with another strategy, and one of another
        // type yield one entry, built from the first node only.
        if (!nodes.isEmpty()) {
            List<WaitNodeSimpleInfo> waitNodes = new ArrayList<>();
            for (ProcessConfigNode node : nodes) {
                WaitNodeSimpleInfo waitNodeSimpleInfo = new WaitNodeSimpleInfo();
                waitNodeSimpleInfo.setNodeId(node.getId());
                waitNodeSimpleInfo.setProcessId(process.getProcessId());
                waitNodeSimpleInfo.setApplication(process.getApplication());
                waitNodeSimpleInfo.setName(node.getName());
                waitNodeSimpleInfo.setNodeType(node.get_nodeType());
                waitNodeSimpleInfo.setScript(node.getConfig().getWakeupConfig().getScript());
                waitNodeSimpleInfo.setUniKeys(node.getConfig().getWakeupConfig().getUniKeys());
                waitNodeSimpleInfo.setProcessName(process.getProcessName());
                // The node's lang map must be present; its name entry, or an empty
                // MultiLanguageDTO when there is none, becomes the entry's lang.
                waitNodeSimpleInfo.setLang(
                        node.getLang().getOrDefault("name", new MultiLanguageDTO<>()));
                waitNodeSimpleInfo.setTenantId(iamTenantInfo.getTenantId());
                waitNodeSimpleInfo.setType(node.getConfig().getWakeupConfig().getType());
                waitNodeSimpleInfo.setAdpStatus(adpStatus);
                waitNodes.add(waitNodeSimpleInfo);
            }

            //插入
            SwitchAdpVersionUtils.switchAdpStatus(adpStatus, () -> {
                SwitchAdpVersionUtils.switchAdpVersion(adpVersion, () -> {
                    waitNodeSimpleInfoMongoDao.insertAllWaitNodes(waitNodes);
                });
            });

        }

    }

    /**
     * 创建发送消息中心节点关于场景的映射信息
     */
    private void createAimSceneRelation(Process process) {
        // Each relation carries the process version, application and processId plus the node's
        // _nodeId, sceneId and sceneSid. Message-send nodes without a scene id get none, and the
        // process config must not be null.
        List<ProcessConfigNode> nodes = process.getProcessConfig().getNodes();
        // 存在多个发送消息节点
        nodes.stream().filter(x -> x.getSceneId() != null
                        && ProcessNodeTypeEnum.MSG_SEND.getNodeType().equals(x.get_nodeType()))
                .forEach(x -> {
                    AimSceneProcessRelation aimSceneProcessRelation = new AimSceneProcessRelation();
                    aimSceneProcessRelation.setAdpVersion(process.getAdpVersion());
                    aimSceneProcessRelation.setApplication(process.getApplication());
                    aimSceneProcessRelation.setNodeId(x.get_nodeId());
                    aimSceneProcessRelation.setProcessId(process.getProcessId());
                    aimSceneProcessRelation.setSceneId(x.getSceneId());
                    aimSceneProcessRelation.setSceneSid(x.getSceneSid());
                    aimSceneProcessRelationMongoDao.insert(aimSceneProcessRelation);
                });
    }

    /**
     * Creates or refreshes the subscription of a process. A missing one is built with the same
     * fixed values as eventSubsCribe. An existing one only has its event id, trigger type,
     * business-object code, process name and editor names replaced, keeping its dispatch and
     * processor settings. The trigger config must be present in both cases.
     */
    private void eventSubsCribeUpdate(Process process) {
        EventSubscribe eventSubscribe = eventSubscribeMongoDao.findByProcessId(process.getProcessId());
        if (Objects.isNull(eventSubscribe)) {
            //新增
            eventSubscribe = new EventSubscribe();
            ProcessTriggerConfig triggerConfig = process.getTriggerConfig();
            String eventId = triggerConfig.getEventId();
            eventSubscribe.setEventId(eventId);
            eventSubscribe.setSubscribeType("workflow");
            eventSubscribe.setSubscribeProd("workflow");
            eventSubscribe.setDispatchType("http");
            eventSubscribe.setProcessId(process.getProcessId());
            eventSubscribe.setDispatchAsync(true);
            eventSubscribe.setProcessorType("invoke-process");
            eventSubscribe.setApplication(process.getApplication());
            eventSubscribe.setProcessName(process.getProcessName());
            eventSubscribe.setProcessType(process.getProcessType());
            //创建人更新人
            eventSubscribe.setModifyBy(UserHelper.getCurrentUser().getName());
            //更新触发类型与业务对象code
            eventSubscribe.setTriggerType(process.getTriggerType());
            // The subscription's tenant is the process's tenantId; the business-object code comes
            // from the trigger config, not from the process.
            eventSubscribe.setAdpTenantId(process.getTenantId());
            eventSubscribe.setBizCode(triggerConfig.getBusinessCode());
            eventSubscribe.setSource("workflow");
            ProcessorConfig processorConfig = new ProcessorConfig();
            processorConfig.setProcessId(process.getProcessId());
            eventSubscribe.setProcessorConfig(processorConfig);
            eventSubscribeMongoDao.eventSubscribe(eventSubscribe);
        } else {

            //更新 事件触发配置中部分参数  eventType eventId  editBy
            ProcessTriggerConfig triggerConfig = process.getTriggerConfig();
            String eventId = triggerConfig.getEventId();
            eventSubscribe.setEventId(eventId);
            // Both modifyBy and editBy take the current user's name.
            eventSubscribe.setModifyBy(UserHelper.getCurrentUser().getName());
            //更新触发类型与业务对象code
            eventSubscribe.setTriggerType(process.getTriggerType());
            eventSubscribe.setBizCode(triggerConfig.getBusinessCode());
            eventSubscribe.setProcessName(process.getProcessName());
            eventSubscribe.setEditBy(UserHelper.getCurrentUser().getName());

            eventSubscribeMongoDao.update(eventSubscribe);
        }

    }

    /**
     * Builds and stores a new subscription on every call, without looking for an existing one.
     * workflow is used as type, producer and source, dispatch is asynchronous over http, and the
     * invoke-process processor points at the processId. The trigger config must not be null.
     */
    @Override
    public void eventSubsCribe(Process process) {
        EventSubscribe eventSubscribe = new EventSubscribe();
        ProcessTriggerConfig triggerConfig = process.getTriggerConfig();
        String eventId = triggerConfig.getEventId();
        eventSubscribe.setEventId(eventId);
        eventSubscribe.setSubscribeType("workflow");
        eventSubscribe.setSubscribeProd("workflow");
        eventSubscribe.setDispatchType("http");
        eventSubscribe.setProcessId(process.getProcessId());
        eventSubscribe.setDispatchAsync(true);
        eventSubscribe.setProcessorType("invoke-process");
        eventSubscribe.setApplication(process.getApplication());
        eventSubscribe.setProcessName(process.getProcessName());
        eventSubscribe.setProcessType(process.getProcessType());
        //创建人更新人
        eventSubscribe.setModifyBy(UserHelper.getCurrentUser().getName());
        //更新触发类型与业务对象code
        eventSubscribe.setTriggerType(process.getTriggerType());
        eventSubscribe.setAdpTenantId(process.getTenantId());
        eventSubscribe.setBizCode(triggerConfig.getBusinessCode());
        eventSubscribe.setSource("workflow");
        ProcessorConfig processorConfig = new ProcessorConfig();
        processorConfig.setProcessId(process.getProcessId());
        eventSubscribe.setProcessorConfig(processorConfig);
        eventSubscribeMongoDao.eventSubscribe(eventSubscribe);
    }

    /**
     * Returns a page of application processes, each paired with that process's tenant copies for
     * the current tenant. The copies for the whole page come from one query by processId list and
     * are grouped by processId, instead of one query per row. Example: a page with PC001 and
     * PC002, where the tenant has two copies of PC001, gives PC001 a list of two and leaves
     * tenantProcess unset on PC002.
     */
    @Override
    public Pagination<TenantProcessResDto> findTenantProcessPagination(ProcessReqDto processReqDto) {
        Pagination<Process> page = this.getProcessList(processReqDto.convertProcess(), processReqDto.getPageNum(),
                processReqDto.getPageSize());

        List<Process> processes = page.getData();
        List<String> processIdList = processes.stream().map(Process::getProcessId).collect(Collectors.toList());
        Map<String, List<ProcessResDto>> codeMapProcess = new HashMap<>();
        // An empty page skips the tenant lookup entirely, and the map stays empty.
        if (!processIdList.isEmpty()) {
            String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
            List<Process> tenantProcessList = this.processMongoDao
                    .findTenantProcessByProcessIdList(processIdList, tenantId);
            // The map is grouped by processId and looked up below by processId.
            codeMapProcess = tenantProcessList.stream().map(ProcessResDto::createFromProcess)
                    .collect(Collectors.groupingBy(ProcessResDto::getProcessId));
        }
        List<TenantProcessResDto> res = new ArrayList<>();
        for (Process process : processes) {
            TenantProcessResDto tenantProcessResDto = new TenantProcessResDto();
            tenantProcessResDto.setAppProcess(ProcessResDto.createFromProcess(process));
            if (codeMapProcess.containsKey(process.getProcessId())) {
                tenantProcessResDto.setTenantProcess(codeMapProcess.get(process.getProcessId()));
            }
            res.add(tenantProcessResDto);
        }
        // Paging figures are carried over from the process page; only the data list is replaced by
        // the paired rows.
        return Pagination.<TenantProcessResDto>builder().curPageNum(page.getCurPageNum())
                .totalPageNum(page.getTotalPageNum()).limit(page.getLimit()).total(page.getTotal()).data(res).build();
    }

    /**
     * Makes a tenant-specific copy of a process for the current tenant. The found record is
     * renamed, re-described, unpublished and merged with the request's lang entries.
     * addTenantProcessRelations then inserts it and copies its dependents under the thread's
     * unique id. An unknown processId returns null, with no error and no record.
     */
    @Override
    public Process addTenantProcess(TenantProcessReqDto tenantProcessReqDto) {
        Process process = this.processMongoDao.findMultiByProcessId(tenantProcessReqDto.getProcessId());
        if (null != process) {
            process.setProcessName(tenantProcessReqDto.getProcessName());
            //租户默认是当前登陆租户
            process.setTenantId(tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken()));
            process.setPublishFlag(false);
            process.setDescription(tenantProcessReqDto.getDescription());
            // putAll overwrites the lang keys present in the request and keeps the others; the
            // process's own lang map must not be null.
            process.getLang().putAll(tenantProcessReqDto.getLang());
            this.addTenantProcessRelations(process, tenantProcessReqDto.getProcessId());
            RecordCommitLocal.add(new OperationRecordWrapper(process.getApplication(), "process",
                    JSON.parseObject(JSON.toJSONString(process)), "create"));
        }
        return process;
    }

    @Override
    public Process findTenantProcessByObjId(String objectId) {
        return this.processMongoDao.selectTenantProcessByObjId(objectId);
    }

    /**
     * Saves the tenant process as given and keeps its project's name, description and
     * name/description lang entries in step. This happens only when the project has the same
     * version and a different name. Example: renaming to Sales at version v1 updates a project
     * also at v1, while a project at v2 is left unchanged. A change to the description alone is
     * not copied.
     */
    @Override
    public Process saveTenantProcess(Process process) {
        process = this.processMongoDao.save(process);
        Project project = this.projectMongoDao.findByProjectId(process.getProcessId());
        if (null != project) {
            if (process.getAdpVersion().equals(project.getAdpVersion())) {
                if (!process.getProcessName().equals(project.getName())) {
                    project.setName(process.getProcessName());
                    project.setDescription(process.getDescription());
                    project.getLang().put("name", process.getLang().get("processName"));
                    project.getLang().put("description", process.getLang().get("description"));
                    this.projectMongoDao.save(project);
                }
            }
        }

        return process;
    }

    /**
     * Loads a process and fills two derived views that are not stored. The first is the business
     * name and its name lang entry from the business directory. The second is systemVariable,
     * built from the process-variable model fields. Throws a BusinessException when the id is
     * unknown.
     */
    @Override
    public Process findProcessById(String processId) {
        Process process = processMongoDao.findByProcessId(processId);
        if(process == null) {
            throw new BusinessException("Process not exist");
        }
        Map<String, BusinessDirModel> bussinessMap = this
                .findBussinessMap(process.getApplication(), process.getBusinessCode());
        BusinessDirModel businessDirModel = bussinessMap.get(process.getBusinessCode());
        if(businessDirModel != null){
            process.setBusinessName(businessDirModel.getBusinessName());
            Map<String,MultiLanguageDTO> lang = process.getLang();
            Map<String,MultiLanguageDTO> businessLang = businessDirModel.getLang();
            // The business directory entry's lang map must be present; its name entry is stored
            // under businessName in the process lang.
            MultiLanguageDTO name = businessLang.get("name");
            lang.put("businessName",name);
        }
        // 系统变量 取自业务数据
        ModelFieldInfoVo modelFieldInfoVo = this.pageDesignModelService.queryProcessVariable();
        // Each model field becomes a CustomVariable, with fieldCategory as data type, key as
        // variable name and fieldName as description. An empty field list leaves systemVariable
        // unset.
        if (CollUtil.isNotEmpty(modelFieldInfoVo.getModelFileInfos())) {
            List<CustomVariable> customVariables = new ArrayList<>();
            modelFieldInfoVo.getModelFileInfos().forEach(x -> {
                CustomVariable customVariable = new CustomVariable();
                // 数据类型
                customVariable.setDataType(x.getFieldCategory());
                // 字段值确定的名称
                customVariable.setVarName(x.getKey());
                // 字段中文名称
                customVariable.setDescription(x.getFieldName());
                customVariable.setLang(x.getLang());
                customVariables.add(customVariable);
            });
            process.setSystemVariable(customVariables);

        }
        return process;
    }

    /**
     * Lists the processes matching the given filters, fills in business names and sorts them
     * newest first by createDate in memory. At least one of business code and application is
     * required; the other filters are optional and skipped when empty.
     */
    @Override
    public List<Process> findProcessList(String bussinessCode, String triggerType
            , Integer status, String name,String application,String adpType) {

        if (StringUtils.isEmpty(bussinessCode) && StringUtils.isEmpty(application)) {
            throw new BusinessException("The parameter is empty");
        }
        Criteria criteria = new Criteria();
        if (!StringUtils.isEmpty(bussinessCode)) {
            criteria.and("bussinessCode").is(bussinessCode);
        }
        if (!StringUtils.isEmpty(triggerType)) {
            criteria.and("triggerType").is(triggerType);
        }
        if (status != null) {
            criteria.and("status").is(status);
        }
        if (!StringUtils.isEmpty(name)) {
            // escapeRegex makes the name match literally, the surrounding .* turns it into a
            // contains-search, and the i among the Mongo regex options makes it case-insensitive.
            name = ".*" + QueryUtils.escapeRegex(name) + ".*";
            criteria.and("processName").regex(name,"six");
        }
        if (!StringUtils.isEmpty(application)) {
            criteria.and("application").is(application);
        }
        // Any non-empty adpType, whatever its value, excludes workflowTask processes; the value
        // itself does not enter the criteria.
        if(!StringUtils.isEmpty(adpType)) {
            criteria.and("adpType").ne("workflowTask");
        }
        Query query = new Query(criteria);
        List<Process> processes = processMongoDao.find(query);
        Map<String, BusinessDirModel> bussinessMap = this.findBussinessMap(application, bussinessCode);
        this.handleProcessList(processes,bussinessMap);
        return processes.stream().sorted((o1, o2) -> o2.getCreateDate().compareTo(o1.getCreateDate())).collect(Collectors.toList());
    }

    /**
     * Returns one page, choosing the source by triggerType. processMonitor pages monitor rules,
     * all pages processes built with a null trigger type, and any other value pages processes of
     * that trigger type. At least one of business code and application is required in every
     * branch.
     */
    @Override
    public Pagination findProcessPagination(String bussinessCode, String triggerType
            , Integer status, String name,String application, Integer pageNum, Integer pageSize) {
        if (StringUtils.isEmpty(bussinessCode) && StringUtils.isEmpty(application)) {
            throw new BusinessException("The parameter is empty");
        }
        Criteria criteria = new Criteria();
        // Monitor rules are filtered by name and application only; business code and status play
        // no part in this branch.
        if("processMonitor".equals(triggerType)) {
            if (!StringUtils.isEmpty(name)) {
                String namePattern = ".*" + QueryUtils.escapeRegex(name) + ".*";
                criteria.and("name").regex(namePattern,"six");
            }
            if (!StringUtils.isEmpty(application)) {
                criteria.and("application").is(application);
            }
            Query query = new Query(criteria);
            long count = this.monitorRuleMongoDao.count(query);
            // With no match, the page number is 1 and all totals are zero, whatever page was asked
            // for.
            if(count == 0){
                Pagination pagination = Pagination.builder().curPageNum(1).totalPageNum(0).limit(0)
                        .total(0L).data(Collections.EMPTY_LIST).build();
                return pagination;
            }
            // pageNum is 1-based. PageRequest.of rejects a page index below zero or a size below
            // one, so pageNum 0 or pageSize 0 throws.
            Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
            query.with(Sort.by(Sort.Direction.DESC, "createDate"));
            query.with(pageable);
            List<MonitorRule> monitorRules = this.monitorRuleMongoDao.find(query);
            this.handleMonitorRuleList(monitorRules);
            // The empty PageImpl is built only to derive the page count from the total. For
            // example, 23 rules with page size 10 give 3 total pages.
            Page<Application> page = new PageImpl<>(new ArrayList<>(), pageable, count);
            Pagination pagination = Pagination.builder().curPageNum(pageNum)
                    .totalPageNum(page.getTotalPages()).limit(pageSize)
                    .total(page.getTotalElements()).data(monitorRules).build();
            return pagination;
        }else if("all".equals(triggerType)) {
            Process process = new Process(bussinessCode, null, status, name, application);
            return this.getProcessList(process, pageNum, pageSize);
        }else {
            Process process = new Process(bussinessCode, triggerType, status, name, application);
            return this.getProcessList(process, pageNum, pageSize);
        }
    }

    /**
     * Runs the DAO search and fills business names on the returned page. curPageNum and limit echo
     * the request values, not the page object.
     */
    private Pagination<Process> getProcessList(Process process, Integer pageNum, Integer pageSize) {
        Page<Process> page = this.processMongoDao.searchProcess(process, pageNum, pageSize);
        Map<String, BusinessDirModel> bussinessMap =
                this.findBussinessMap(process.getApplication(), process.getBusinessCode());
        this.handleProcessList(page.getContent(), bussinessMap);
        return Pagination.builder().curPageNum(pageNum).totalPageNum(page.getTotalPages()).limit(pageSize)
                .total(page.getTotalElements()).data(page.getContent()).build();
    }

    /**
     * Fills the business name and the businessName lang entry in place for each process whose code
     * is in the map; the others are left unchanged. Each process's lang map must be present.
     */
    private void handleProcessList(List<Process> processes, Map<String, BusinessDirModel> businessMap){
        processes.forEach(process -> {
            BusinessDirModel businessDirModel = businessMap.get(process.getBusinessCode());
            if(businessDirModel != null ) {
                process.setBusinessName(businessMap.get(process.getBusinessCode()).getBusinessName());
                Map<String, MultiLanguageDTO> lang = process.getLang();

                Map<String, MultiLanguageDTO> businessLang = businessMap.get(process.getBusinessCode()).getLang();
                MultiLanguageDTO name = businessLang.get("name");
                lang.put("businessName", name);
            }
        });
    }

    /**
     * Fills execName on each rule from the target named by its actionType: a project, an action's
     * metadata, a template or a process. A rule with no action type, an unlisted type, a missing
     * id or a missing target keeps its execName. Each rule costs at most one lookup, so a page of
     * n rules costs up to n queries.
     */
    private void handleMonitorRuleList(List<MonitorRule> monitorRules) {
        monitorRules.forEach(monitorRule -> {
            if(null != monitorRule.getActionType()) {
                switch (monitorRule.getActionType()) {
                    case "task":
                        if(null != monitorRule.getActionCommonId()) {
                            Project project = this.projectMongoDao.findByProjectId(monitorRule.getActionCommonId());
                            if(null != project){
                                monitorRule.setExecName(project.getName());
                            }
                        }
                        break;
                    case "action":
                        if(null != monitorRule.getTriggerAction()) {
                            ActionMetaData actionMetaData = this.actionMetadataMongoDao.findByActionId(monitorRule.getTriggerAction());
                            if(null != actionMetaData) {
                                monitorRule.setExecName(actionMetaData.getActionName());
                            }
                        }
                        break;
                    case "serviceComposer":
                        if(null != monitorRule.getActionCommonId()) {
                            AdTemplate adTemplate = this.adTemplateMongoDao.findByIdOther(monitorRule.getActionCommonId());
                            if(null != adTemplate) {
                                monitorRule.setExecName(adTemplate.getName());
                            }
                        }
                        break;
                    case "process":
                        if(null != monitorRule.getActionCommonId()) {
                            Process process = this.processMongoDao.findByProcessId(monitorRule.getActionCommonId());
                            if(null != process){
                                monitorRule.setExecName(process.getProcessName());
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Indexes business directory entries by business code. On duplicate codes the later entry
     * wins, and an empty result gives an empty map, so callers' lookups return null.
     */
    private Map<String, BusinessDirModel> findBussinessMap(String application, String businessCode) {
        List<BusinessDirModel> businessDirModels =
                this.businessMongoDao.find(application, businessCode);
        Map<String, BusinessDirModel> map = new HashMap<>();
        if (CollUtil.isNotEmpty(businessDirModels)) {
            for (BusinessDirModel businessDirModel : businessDirModels) {
                map.put(businessDirModel.getBusinessCode(), businessDirModel);
            }
        }
        return map;
    }

    /**
     * Deletes a design-time process and all its dependents. It then publishes a delete event to
     * the business directory and deletes the converted project when projectCode is set and the
     * process is not a workflowTask. Throws
     * when the process is unknown.
     */
    @Override
    @OperationRecordCommit
    public void removeProcess(String processId) {
        Process process = processMongoDao.findByProcessId(processId);
        if (process == null) {
            throw new BusinessException("workFlow not exist!");
        }
        //验证是否被其他流程原件调用
        this.pageDesignService.checkIsRelatedPageDesigns(process.getApplication(), processId);

        // The development flag set here also removes the event subscription and the custom control
        // relations.
        this.removeProcessRelations(process, processId, true);

        // The snapshot comes from the record loaded before deletion, so it still holds the full
        // process.
        RecordCommitLocal.add(new OperationRecordWrapper(process.getApplication(), "process",
                JSON.parseObject(JSON.toJSONString(process)), "delete"));
        String businessCode = process.getBusinessCode();
        if (!StringUtils.isEmpty(process.getBusinessCode())) {
            BusinessDirEvent businessDirEvent = new BusinessDirEvent();
            businessDirEvent.setBusinessCode(businessCode);
            businessDirEvent.setType(BusinessDirEnum.BUSINESS_PROCESS.getType());
            businessDirEvent.setCode(process.getProcessId());
            businessDirEvent.setOperationType("delete");
            businessDirPublisher.businessDirPublish(businessDirEvent);
        }
        String projectCode = process.getProjectCode();
        // The converted project is deleted by the stored projectCode here, in addition to the
        // deletion by processId inside removeProcessRelations.
        if(projectCode != null && !"workflowTask".equals(process.getAdpType())) {
            this.addProcessConvertProject.deleteProject(projectCode);
        }
    }

    /**
     * Deletes a tenant process and its dependents like removeProcess, but keeps event
     * subscriptions and custom control relations. It also skips the page-design reference check,
     * the directory event and the project deletion by projectCode.
     */
    @Override
    public void removeTenantProcess(String processId) {
        Process process = processMongoDao.findByProcessId(processId);
        if (process == null) {
            throw new BusinessException("workFlow not exist!");
        }

        this.removeProcessRelations(process, processId, false);

        RecordCommitLocal.add(new OperationRecordWrapper(process.getApplication(), "process",
                JSON.parseObject(JSON.toJSONString(process)), "delete"));
    }

    /**
     * Counts processes per trigger type for one application, optionally filtered by a literal name
     * substring, and adds an all total. processMonitor counts monitor rules by name instead, and
     * that count is not added to all. Example: event 3, manual 2 and processMonitor 5 give all =
     * 5.
     */
    @Override
    public Map<String, Long> findProcessCountByTriggerType(List<String> triggerTypes, String application, String name) {

        Map<String, Long> map = new HashMap<>();
        long all = 0;
        for (String triggerType : triggerTypes) {
            long count;
            if("processMonitor".equals(triggerType)) {
                Criteria criteria = Criteria.where("application").is(application);
                if (!StringUtils.isEmpty(name)) {
                    String namePattern = ".*" + QueryUtils.escapeRegex(name) + ".*";
                    criteria.and("name").regex(namePattern,"six");
                }
                Query query = new Query(criteria);
                count = monitorRuleMongoDao.count(query);
            }else {
                Criteria criteria = Criteria.where("triggerType").is(triggerType)
                        .and("application").is(application);
                if (!StringUtils.isEmpty(name)) {
                    String namePattern = ".*" + QueryUtils.escapeRegex(name) + ".*";
                    criteria.and("processName").regex(namePattern,"six");
                }
                Query query = new Query(criteria);
                count = processMongoDao.count(query);
                all += count;
            }
            map.put(triggerType, count);
        }
        map.put("all", all);
        return map;
    }

    /**
     * Builds the field tree for a model and merges it with the tree stored on a node. The node is
     * looked up by conditionId, which must not be null. The page design named by formCode may
     * redirect the root to a data-source name. The data view supplies main and related fields.
     * When the node exists and its bindForm matches the model and service, the first fieldConfig
     * entry's performer tree is merged in place and returned; otherwise the fresh tree is
     * returned.
     */
    @Override
    public List<FieldConfig> findFiledAndSubFiledByModelCode(String modelCode
            , String serviceCode, String processId, String conditionId,String formCode) {
        Process process = processMongoDao.findByProcessId(processId);
        if (process == null) {
            throw new BusinessException("workFlow not exist!");
        }
        ProcessConfig processConfig = process.getProcessConfig();
        List<ProcessConfigNode> nodes = processConfig.getNodes();
        ProcessConfigNode node = nodes.stream().filter(item -> conditionId.equals(item.getId()))
                .findFirst().orElse(null);
        String dataSourceNameTemp = null;
        boolean masterFromDataSourceNameFlag = false;
        if(!StringUtils.isEmpty(formCode)){
            PageDesign pgDb = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(formCode), PageDesign.class);
            if(pgDb != null){
                Boolean masterFromDataSourceName = pgDb.getMasterFromDataSourceName();
                // When the page design takes its master data from a data source, the data-source
                // name replaces the data-view code as root schema and as the path of the main
                // fields.
                if(masterFromDataSourceName != null && masterFromDataSourceName){
                    masterFromDataSourceNameFlag = true;
                    boolean isSingDocument = "SIGN-DOCUMENT".equals(pgDb.getCategory());
                    if(!isSingDocument){
                        Dsl pageDetailDsl = pgDb.getDetailDsl();
                        Map<String,TmQueryAction> dataSources = pageDetailDsl.getDataSources();
                        // The loop keeps the last key it visits, which for a single data source is
                        // its only key. For SIGN-DOCUMENT designs the flag is set but the name
                        // stays null.
                        for (Map.Entry<String,TmQueryAction> entry : dataSources.entrySet()){
                             dataSourceNameTemp = entry.getKey();
                        }
                    }
                }
            }
        }
        List<FieldConfig> fieldConfigs = new ArrayList<>();
        QueryDataViewFieldsRequest queryDataViewFieldsRequest = new QueryDataViewFieldsRequest();
        queryDataViewFieldsRequest.setModelId(modelCode);
        queryDataViewFieldsRequest.setProductCode(serviceCode);
        QueryDataViewFieldsResponse queryDataViewFieldsResponse =
                dataViewService.queryDataViewFields(queryDataViewFieldsRequest);
        List<ResponseField> relateSubFields = queryDataViewFieldsResponse.getRelateSubField();
        List<ResponseField> mainFields = queryDataViewFieldsResponse.getMainField();
        //1.根据条件放弃掉一部分字段

        if (!CollectionUtils.isEmpty(relateSubFields)) {
            // Quote-query related fields are dropped at the top level only; the children of
            // collection fields are not filtered.
            relateSubFields = relateSubFields.stream()
                    .filter(t -> !FieldTypeEnum.QUOTE_QUERY.getCode().equals(t.getField_type()))
                    .collect(Collectors.toList());
            queryDataViewFieldsResponse.setRelateSubField(relateSubFields);
        }
        //2.构建数据
        //主实体
        FieldConfig mainFieldConfig = new FieldConfig();
        mainFieldConfig.setDataType("object");
        mainFieldConfig.setSchema(queryDataViewFieldsResponse.getData_code());
        // With the data-source flag the root is renamed, even when the name stayed null for a
        // SIGN-DOCUMENT design.
        if(masterFromDataSourceNameFlag){
            mainFieldConfig.setSchema(dataSourceNameTemp);
        }
        //先写死
        mainFieldConfig.setDisabled(true);
        mainFieldConfig.setEditable(false);
        mainFieldConfig.setHidden(false);
        mainFieldConfig.setExist(true);
        //配置主数据字段
        List<FieldConfig> mainFieldConfigFields = new ArrayList<>();
        for (ResponseField mainFiled : mainFields) {
            FieldConfig fieldConfig = new FieldConfig();
            fieldConfig.setDataType(mainFiled.getData_type());
            fieldConfig.setSchema(mainFiled.getData_name());
            //设置Path,截取最后一个.之前的字段
            String fullPath = mainFiled.getFullPath();
            // Each fullPath must contain a dot, and the path is everything before the last one.
            // For example, order.detail.qty gives order.detail. Without a dot, substring(0, -1)
            // throws StringIndexOutOfBoundsException.
            String path = fullPath.substring(0, fullPath.lastIndexOf("."));
            if(masterFromDataSourceNameFlag){
                path = dataSourceNameTemp;
            }
            fieldConfig.setPath(path);
            fieldConfig.setDisabled(true);
            fieldConfig.setEditable(false);
            fieldConfig.setHidden(false);
            fieldConfig.setExist(true);
            //描述信息加入
            fieldConfig.setDescription(mainFiled.getDescription());
            //多语言设置
            fieldConfig.setLang(mainFiled.getLang());
            //添加到对应的list里面
            mainFieldConfigFields.add(fieldConfig);
        }
        //添加子字段
        for (ResponseField relateSubField : relateSubFields) {
            handleRelateSubField(relateSubField
                    ,mainFieldConfigFields
                    ,masterFromDataSourceNameFlag
                    ,dataSourceNameTemp);
        }
        mainFieldConfig.setFields(mainFieldConfigFields);
        fieldConfigs.add(mainFieldConfig);
        // Without a node for conditionId there is no stored tree to merge with, so the fresh tree
        // is returned.
        if (node == null) {
            return fieldConfigs;
        }
        Map<String, Object> bindForm = node.getBindForm();
        if (CollectionUtil.isNotEmpty(bindForm)) {
            String modelCodeDb = (String) bindForm.get("modelCode");
            String serviceCodeDb = (String) bindForm.get("serviceCode");
            // A bindForm naming another model or service means the stored tree belongs to a
            // different form, so the fresh tree is returned unmerged. An empty bindForm does not
            // block the merge. modelCode and serviceCode must not be null here.
            if (!modelCode.equals(modelCodeDb) || !serviceCode.equals(serviceCodeDb)) {
                return fieldConfigs;
            }
        }
        // 合并fieldConfigs的数据
        List<FieldConfigNode> fieldConfig = node.getFieldConfig();
        // The merge edits the first fieldConfig entry's performer list in place and returns it
        // instead of the fresh tree. Example: stored ds1{a, b} and fresh ds1{a, c}. b is missing
        // from the fresh paths and is marked exist=false. c is new, is marked exist=false too and
        // is attached under ds1, giving ds1{a, b, c}.
        if (CollectionUtil.isNotEmpty(fieldConfig)
                && CollectionUtil.isNotEmpty(fieldConfig.get(0).getPerformer())) {
            List<FieldConfig> performer = fieldConfig.get(0).getPerformer();
            // 获取当前所有字段的allPath
            List<String> allExistPath = new ArrayList<>();
            // 获取字段全路径 fieldConfigs(新数据)
            this.getFieldConfigAllPath(fieldConfigs, allExistPath);
            //执行设置不存在数据的操作
            this.setNotExistField(performer, allExistPath);
            // 获取当前已经设置的数据字段路径
            List<String> allSetPath = new ArrayList<>();
            this.getFieldConfigAllPath(performer, allSetPath);
            //获取需要新增的部分
            Map<String, FieldConfig> newFieldConfigMap = new HashMap<>();
            this.getNewFieldConfig(fieldConfigs, allSetPath, newFieldConfigMap);
            //设置新增的新的
            if (CollectionUtil.isNotEmpty(newFieldConfigMap)) {
                this.setNewFieldConfig(performer, newFieldConfigMap, true);
            }
            return performer;
        }
        return fieldConfigs;
    }

    /**
     * Turns one related field into a FieldConfig appended to the given list, recursing into
     * collection fields. With the data-source flag, the node's path is the name passed in, and its
     * children receive that name plus its own data_name. Example: data source ds1 and collection
     * lines with child qty give lines the path ds1 and qty the path ds1.lines. The reassignment
     * changes only this call's parameter, so the siblings of lines keep ds1.
     */
    private void handleRelateSubField(ResponseField relateSubField, List<FieldConfig> fieldConfigs,
                                      boolean masterFromDataSourceNameFlag, String dataSourceNameTemp) {
        FieldConfig subFieldConfig = new FieldConfig();
        subFieldConfig.setSchema(relateSubField.getData_name());
        String fullPath = relateSubField.getFullPath();
        // Without the flag, the same rule as for main fields applies: the path is fullPath up to
        // its last dot, which must exist.
        String path = fullPath.substring(0, fullPath.lastIndexOf("."));
        if (masterFromDataSourceNameFlag) {
            path = dataSourceNameTemp;
            dataSourceNameTemp = dataSourceNameTemp + "." + relateSubField.getData_name();
        }
        subFieldConfig.setPath(path);
        subFieldConfig.setDisabled(true);
        subFieldConfig.setEditable(false);
        subFieldConfig.setHidden(false);
        subFieldConfig.setExist(true);
        subFieldConfig.setDescription(relateSubField.getDescription());
        subFieldConfig.setLang(relateSubField.getLang());
        // 集合类型的子字段递归处理
        if (FieldTypeEnum.COLLECTION.getCode().equals(relateSubField.getField_type())) {
            // Collection fields become object nodes holding their converted children; all other
            // fields keep their own data type and get no children.
            subFieldConfig.setDataType("object");
            List<FieldConfig> subFieldConfigs = new ArrayList<>();
            List<ResponseField> relateSubFields = relateSubField.getRelateSubField();
            if (!CollectionUtils.isEmpty(relateSubFields)) {
                for (ResponseField childSubField : relateSubFields) {
                    handleRelateSubField(childSubField, subFieldConfigs, masterFromDataSourceNameFlag,
                            dataSourceNameTemp);
                }
            }
            subFieldConfig.setFields(subFieldConfigs);
        } else {
            subFieldConfig.setDataType(relateSubField.getData_type());
        }
        fieldConfigs.add(subFieldConfig);
    }

    /**
     * Appends each node's full path depth-first, parents before children: path + "." + schema, or
     * the schema alone when the path is empty. Example: ds1 with children a and b at path ds1
     * gives [ds1, ds1.a, ds1.b].
     */
    private void getFieldConfigAllPath(List<FieldConfig> fieldConfigs, List<String> allPath) {
        for (FieldConfig fieldConfig : fieldConfigs) {
            String path = fieldConfig.getPath();
            String schema = fieldConfig.getSchema();
            if (StringUtils.isEmpty(path)) {
                allPath.add(schema);
            } else {
                allPath.add(path + "." + schema);
            }
            List<FieldConfig> fields = fieldConfig.getFields();
            if (CollectionUtil.isNotEmpty(fields)) {
                this.getFieldConfigAllPath(fields, allPath);
            }
        }
    }

    /**
     * Marks every node of the stored tree whose full path is not in the fresh list as exist=false,
     * descending through all children. It only ever sets false; a node whose path is found keeps
     * whatever exist value it already had.
     */
    private void setNotExistField(List<FieldConfig> fieldConfigs, List<String> allPaths) {
        for (FieldConfig fieldConfig : fieldConfigs) {
            String path = fieldConfig.getPath();
            String schema = fieldConfig.getSchema();
            String fullPath;
            if (StringUtils.isEmpty(path)) {
                fullPath = schema;
            } else {
                fullPath = path + "." + schema;
            }
            if (!allPaths.contains(fullPath)) {
                fieldConfig.setExist(false);
            }
            List<FieldConfig> fields = fieldConfig.getFields();
            if (CollectionUtil.isNotEmpty(fields)) {
                this.setNotExistField(fields, allPaths);
            }
        }
    }

    /**
     * Collects the fresh-tree nodes whose full path is missing from the stored tree into the map,
     * keyed by full path, and marks them exist=false. It does not descend into a collected node,
     * so its children travel inside it and no key has a collected node as parent. Example: stored
     * paths [ds1, ds1.a] and fresh tree ds1{a, c{x}} collect only ds1.c, with x inside it.
     */
    private void getNewFieldConfig(List<FieldConfig> fieldConfigs, List<String> allPaths,
                                   Map<String, FieldConfig> map) {
        for (FieldConfig fieldConfig : fieldConfigs) {
            String path = fieldConfig.getPath();
            String schema = fieldConfig.getSchema();
            String fullPath;
            if (StringUtils.isEmpty(path)) {
                fullPath = schema;
            } else {
                fullPath = path + "." + schema;
            }
            if (!allPaths.contains(fullPath)) {
                map.put(fullPath, fieldConfig);
                fieldConfig.setExist(false);
                continue;
            }
            List<FieldConfig> fields = fieldConfig.getFields();
            if (CollectionUtil.isNotEmpty(fields)) {
                this.getNewFieldConfig(fields, allPaths, map);
            }
        }
    }

    /**
     * Attaches each collected node under the stored node whose full path equals the key minus its
     * last segment, then recurses into the children. Keys without a dot are appended to the
     * top-level list when setFirst is true, which only the first call passes. Example: key ds1.c
     * goes into the fields of stored node ds1, and key ds2 is appended at the top. A dotted key
     * with no matching stored parent is not attached anywhere.
     */
    private void setNewFieldConfig(List<FieldConfig> fieldConfigs, Map<String, FieldConfig> map, Boolean setFirst) {
        for (FieldConfig fieldConfig : fieldConfigs) {
            String fullPath = fieldConfig.getPath();
            String schema = fieldConfig.getSchema();
            if (StringUtils.isEmpty(fullPath)) {
                fullPath = schema;
            } else {
                fullPath = fullPath + "." + schema;
            }
            // 将新增字段挂到其父字段下
            for (String fullPathSet : map.keySet()) {
                // The parent part is the key up to its last dot; for ds1.c.x that is ds1.c.
                if (fullPathSet.contains(".")) {
                    String pathSet = fullPathSet.substring(0, fullPathSet.lastIndexOf("."));
                    if (fullPath.equals(pathSet)) {
                        List<FieldConfig> fields = fieldConfig.getFields();
                        // A parent that had no children receives a new list before the node is
                        // added, so later passes see it through getFields.
                        if (CollectionUtil.isEmpty(fields)) {
                            fields = new ArrayList<>();
                            fieldConfig.setFields(fields);
                        }
                        fields.add(map.get(fullPathSet));
                    }
                }
            }
            List<FieldConfig> fields = fieldConfig.getFields();
            if (CollectionUtil.isNotEmpty(fields)) {
                this.setNewFieldConfig(fields, map, false);
            }
        }
        // 顶层新增字段直接追加
        if (setFirst) {
            // Top-level additions are made after the loop, so the list being iterated is not
            // modified during iteration.
            for (String fullPathSet : map.keySet()) {
                if (!fullPathSet.contains(".")) {
                    fieldConfigs.add(map.get(fullPathSet));
                }
            }
        }
    }

    /**
     * Returns the data view's main fields for the model and service as they come, without building
     * a tree or reading a process.
     */
    @Override
    public List<ResponseField> findFiledByModelCode(String modelCode, String serviceCode) {
        QueryDataViewFieldsRequest queryDataViewFieldsRequest = new QueryDataViewFieldsRequest();
        queryDataViewFieldsRequest.setModelId(modelCode);
        queryDataViewFieldsRequest.setProductCode(serviceCode);
        QueryDataViewFieldsResponse queryDataViewFieldsResponse =
                dataViewService.queryDataViewFields(queryDataViewFieldsRequest);
        return queryDataViewFieldsResponse.getMainField();
    }

    /**
     * Returns the preset sign-off buttons, each with an enable flag that is true only when the
     * node's _buttons list holds the same id. Example: presets ok, reject and return with node
     * buttons [reject] give enable true on reject and false on the others. An unknown node returns
     * all disabled. A missing processId or conditionId throws, after the presets have been read.
     */
    @Override
    public List<Map<String, Object>> findApprovalsButtonByConditionId(String processId, String conditionId) {
        List<PresetData> presetDataList = dataEnterButtonService.queryButtonsByKey("SIGN-OFF_NODE");
        List<Map<String, Object>> mapList = new ArrayList<>();
        presetDataList.forEach(presetData -> {
            // The preset object is cast to a map and marked directly; no copy is made here.
            Map<String, Object> presetMap = (Map<String, Object>) presetData.getObj();
            presetMap.put("enable", false);
            mapList.add(presetMap);
        });
        if (!StringUtils.isEmpty(processId) && !StringUtils.isEmpty(conditionId)) {
            Process process = processMongoDao.findByProcessId(processId);
            if (process == null) {
                throw new BusinessException("workFlow not exist!");
            }
            ProcessConfig processConfig = process.getProcessConfig();
            List<ProcessConfigNode> nodes = processConfig.getNodes();
            ProcessConfigNode node = nodes.stream().filter(item -> conditionId.equals(item.getId()))
                    .findFirst().orElse(null);
            if (node == null) {
                return mapList;
            }
            List<Map<String, Object>> buttons = node.get_buttons();
            List<String> enableButtons = new ArrayList<>();
            if (buttons != null && buttons.size() > 0) {
                for (int i = 0; i < buttons.size(); i++) {
                    Map<String, Object> button = buttons.get(i);
                    enableButtons.add((String) button.get("id"));
                }
            }
            // 节点已配置的按钮标记为启用
            mapList.forEach(map -> {
                String id = (String) map.get("id");
                if (enableButtons.contains(id)) {
                    map.put("enable", true);
                }
            });
            return mapList;
        }
        throw new BusinessException("The parameter is empty");
    }

    /**
     * Resolves each model reference to a map of code, serviceCode and name, with one DAO lookup
     * per entry. Entries with neither code nor service code, and models not found, are skipped;
     * output order follows the input.
     */
    @Override
    public List<Map<String, String>> findModelByCode(List<PageDesignModel> pageDesignModels) {
        List<Map<String, String>> pageDesignModelList = new ArrayList<>();
        for (PageDesignModel pageDesignModel : pageDesignModels) {
            String code = pageDesignModel.getCode();
            String serviceCode = pageDesignModel.getServiceCode();
            if (StringUtils.isEmpty(code) && StringUtils.isEmpty(serviceCode)) {
                continue;
            }
            PageDesignModel modelDb = this.pageDesignModelDao.queryModelByCodeNoNeedGroup(code, serviceCode);
            if (modelDb != null) {
                Map<String, String> map = new HashMap<>();
                map.put("code", modelDb.getCode());
                map.put("serviceCode", modelDb.getServiceCode());
                map.put("name", modelDb.getName());
                pageDesignModelList.add(map);
            }
        }
        return pageDesignModelList;
    }

    /**
     * Marks a process published with the current time; an unknown id is ignored without error.
     */
    @Override
    public void updateProcessPublishState(String processId) {
        Process process = this.processMongoDao.findByProcessId(processId);
        if (Objects.isNull(process)) {
            return;
        }
        process.setPublishFlag(true);
        process.setPublishTime(new Date());
        Object editBy = process.getEditBy();
        if (editBy != null) {
            // When the process has an editor, that name is written into the current user object
            // before the save.
            UserHelper.getCurrentUser().setName(process.getEditBy());
        }
        this.processMongoDao.save(process);
    }

    /**
     * Records a tenant publish on the process and its project. When the process has no unique id,
     * the version and running status are taken from the process, and the unique id is set on the
     * thread in all cases. Other published projects with the same code, for the same tenant and
     * EOC path, are unpublished. The project then takes the process's tenants, EOC info, version,
     * unique id and deploy id. finally removes all three thread values, also after the early
     * return.
     */
    @Override
    public void updateTenantProcessPublishStateAndKmDeployId(ModulePublishParam modulePublishParam) {
        try {
            String kmDeployId = modulePublishParam.getKmDeployId();
            Process process = this.processMongoDao.findByProcessId(modulePublishParam.getPkValue().toString());
            if (Objects.isNull(process)) {
                return;
            }
            process.setPublishFlag(true);
            process.setPublishTime(new Date());
            process.setAdpKmDeployId(kmDeployId);
            if (StringUtils.isEmpty(process.getAtdpUniqueId())) {
                CurThreadInfoUtils.setAdpVersion(process.getAdpVersion());
                CurThreadInfoUtils.setAdpStatus(VersionStatusEnum.RUN_STATE.getCode());
            }
            CurThreadInfoUtils.setAtdpUniqueId(process.getAtdpUniqueId());
            this.processMongoDao.save(process);

            Project project = projectMongoDao.findByProjectId(process.getProcessId());
            if(null != project) {
                Query query = new Query(Criteria.where("code").is(project.getCode()).and("publishFlag").is(true));
                String atdpUniqueId = CurThreadInfoUtils.getAtdpUniqueId();
                // The unique id is taken off the thread for the published-project query and the
                // unpublish saves, and put back before the final project save.
                CurThreadInfoUtils.removeAtdpUniqueId();
                List<Project> projectList = projectMongoDao.find(query);
                if(!CollectionUtils.isEmpty(projectList)) {
                    projectList.forEach(proj -> {
                        // The tenant compared is the tenantId of the first tenantUsers entry,
                        // which must exist and be a JSONObject; every matching project must have a
                        // tenant list.
                        List<String> adpTenantList = proj.getAdpTenantList().stream()
                                .map(PublishTenantInfo::getTenantId).collect(Collectors.toList());
                        //判断历史项目信息的发布租户是否与此次发布租户一致
                        if (adpTenantList.contains(((JSONObject) modulePublishParam.getTenantUsers().get(0)).getString("tenantId"))) {
                            //判断历史项目信息的发布eocId是否与此次发布eocId一致
                            String projEocInfoIdPath = proj.getEocInfo() == null ? "" : proj.getEocInfo().getEocInfoIdPath();
                            // A missing EOC info counts as an empty path on either side, so a
                            // project without EOC info matches a publish without one.
                            String publishEocInfoIdPath = modulePublishParam.getEocInfo() == null ? "" : modulePublishParam.getEocInfo().getEocInfoIdPath();
                            if (org.apache.commons.lang3.StringUtils.equals(projEocInfoIdPath, publishEocInfoIdPath)) {
                                proj.setPublishFlag(false);
                                proj.setPublishTime(new Date());
                                projectMongoDao.save(proj);
                            }
                        }
                    });
                }
                // The final save runs with the unique id restored, so the project written here
                // carries the same thread state as the process save.
                CurThreadInfoUtils.setAtdpUniqueId(atdpUniqueId);
                project.setAdpTenantList(process.getAdpTenantList());
                project.setEocInfo(process.getEocInfo());
                project.setAdpVersion(process.getAdpVersion());
                project.setAtdpUniqueId(process.getAtdpUniqueId());
                project.setPublishFlag(true);
                project.setAdpKmDeployId(kmDeployId);
                projectMongoDao.save(project);
            }
        } finally {
            CurThreadInfoUtils.removeAdpVersion();
            CurThreadInfoUtils.removeAdpStatus();
            CurThreadInfoUtils.removeAtdpUniqueId();
        }
    }

    /**
     * Revokes a tenant deployment. The process must exist, be published and have at least one
     * tenant, or Spring's Assert throws IllegalArgumentException. The local records are changed
     * only after both remote calls return: tenants and publish flag are cleared on every history
     * version, on the process and on its project.
     */
    @Override
    public void revokeDeployTenant(String objectId) {
        Process process = this.findTenantProcessByObjId(objectId);
        Assert.notNull(process, objectId + " 未查询到");
        Assert.isTrue(process.getPublishFlag(), "该流程未发布");
        List<PublishTenantInfo> adpTenantList = process.getAdpTenantList();
        Assert.isTrue(!adpTenantList.isEmpty(), "没有已发布租户");
        TenantDeployParamDto tenantDeployParamDto = new TenantDeployParamDto();
        tenantDeployParamDto.setToken(CurThreadInfoUtils.getIamToken());
        tenantDeployParamDto.setDataId(objectId);
        tenantDeployParamDto.setFieldId("");
        // Only the first published tenant is sent to the deploy service.
        tenantDeployParamDto.setTenantId(adpTenantList.get(0).getTenantId());
        tenantDeployParamDto.setDeployId(process.getAdpKmDeployId());
        tenantDeployParamDto.setVersion("1.0");
        // The same request is sent twice, first with version 1.0 and then with 2.0.
        this.deployServiceApiHelper.kmRevokeDeployTenant(tenantDeployParamDto);
        tenantDeployParamDto.setVersion("2.0");
        this.deployServiceApiHelper.kmRevokeDeployTenant(tenantDeployParamDto);

        List<ProcessHistory> processHistoryList = this.processHistoryMongoDao.findByProcessId(process.getProcessId());
        for (ProcessHistory processHistory : processHistoryList) {
            processHistory.setAdpTenantList(null);
            processHistory.setPublishFlag(false);
            this.processHistoryMongoDao.save(processHistory);
        }

        process.setAdpTenantList(null);
        process.setPublishFlag(false);
        this.processMongoDao.save(process);

        Project project = this.projectMongoDao.findByProjectId(process.getProcessId());
        if (null != project) {
            project.setAdpTenantList(null);
            project.setPublishFlag(false);
            this.projectMongoDao.save(project);
        }
    }

    /**
     * Renames a process and copies the new name, description and lang entries to all its history
     * versions and to its project; an unknown id does nothing.
     */
    @Override
    public void editTenantProcess(TenantProcessReqDto tenantProcessReqDto) {
        Process process = this.processMongoDao.findByProcessId(tenantProcessReqDto.getProcessId());
        if (null != process) {
            process.setProcessName(tenantProcessReqDto.getProcessName());
            process.setDescription(tenantProcessReqDto.getDescription());
            process.getLang().putAll(tenantProcessReqDto.getLang());
            this.processMongoDao.save(process);
            List<ProcessHistory> processHistories = this.processHistoryMongoDao.findByProcessId(process.getProcessId());
            processHistories.forEach(x -> {
                x.setProcessName(tenantProcessReqDto.getProcessName());
                x.setDescription(tenantProcessReqDto.getDescription());
                x.getLang().putAll(tenantProcessReqDto.getLang());
                this.processHistoryMongoDao.save(x);
            });
            Project project = this.projectMongoDao.findByProjectId(process.getProcessId());
            if (null != project) {
                project.setName(tenantProcessReqDto.getProcessName());
                project.setDescription(tenantProcessReqDto.getDescription());
                project.getLang().putAll(tenantProcessReqDto.getLang());
                this.projectMongoDao.save(project);
            }
        }
    }

    /**
     * Copies a process under a new generated code. nodeMap maps the old processId to the new code,
     * and each node's _nodeId to a new 32-character UUID from fastSimpleUUID. The process, page
     * views, UI elements, rules, extend fields and scene relations are serialized with Gson, every
     * old id is replaced in the JSON text, and the results are stored as new records. finally
     * removes the version and status set on the thread.
     */
    @Override
    public Process processCopy(ProcessCopyVO processCopyVO) {
        try {
            Gson gson = new Gson();
            Process process = processMongoDao
                    .findByProcessId(processCopyVO.getProcessId());
            if (process == null) {
                throw new BusinessException("workFlow not exist!");
            }
            Map<String, String> nodeMap = new HashMap<>();

            // Page views, UI elements and rules are looked up by the processId plus the ids of
            // manual and start-project nodes. Extend fields are looked up by the processId, the
            // manual node ids and the keys of the rules found.
            List<String> customTaskCardList = new ArrayList<>();
            customTaskCardList.add(processCopyVO.getProcessId());
            List<String> extendNodeList = new ArrayList<>();
            extendNodeList.add(processCopyVO.getProcessId());

            String standardCode = buildGeneratorCodeUtil.createStandardCode(process.getApplication(), "PC");
            nodeMap.put(processCopyVO.getProcessId(), standardCode);

            String startNodeId = null;
            for (ProcessConfigNode processNode : process.getProcessConfig().getNodes()) {
                // The last node whose type is StartNode supplies startNodeId, used below to
                // rewrite the start node.
                if(processNode.getType().equals("StartNode")) {
                    startNodeId = processNode.get_nodeId();
                }

                if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_APPROVE.getNodeType())
                        || processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_EXECUTION.getNodeType())) {
                    customTaskCardList.add(processNode.getId());
                    extendNodeList.add(processNode.getId());
                }
                if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.START_PROJECT.getNodeType())) {
                    customTaskCardList.add(processNode.getId());
                }
                // Every node, whatever its type, gets a fresh id for its _nodeId.
                nodeMap.put(processNode.get_nodeId(), IdUtil.fastSimpleUUID());
            }

            List<PageView> pageViews = this.pageViewMongoDao.selectByCode(customTaskCardList);
            List<PageUIElement> pageUIElements = this.pageUIElementDao.queryByActivityId(customTaskCardList);
            List<Rule> rules = this.ruleMongoDao.findByDomainId(customTaskCardList);
            if (CollUtil.isNotEmpty(rules)) {
                extendNodeList.addAll(rules.stream()
                        .map(Rule::getKey).collect(Collectors.toList()));
            }
            List<ExtendField> extendFields = this.extendFieldMongoDao.queryByPrimaryKey(extendNodeList);

            // Scene relations are read for the source version. All dependents are read before the
            // thread version and status are set; every write comes after.
            List<AimSceneProcessRelation> aimSceneProcessRelations = aimSceneProcessRelationMongoDao.queryByVersion(process.getProcessId(),process.getAdpVersion());
            // 指定版本操作,即为数据库对应的字段
            CurThreadInfoUtils.setAdpVersion(process.getAdpVersion());
            CurThreadInfoUtils.setAdpStatus(VersionStatusEnum.RUN_STATE.getCode());

            process.setProcessName(processCopyVO.getProcessName());
            process.getLang().put("processName",processCopyVO.getLang().get("processName"));
            // A single-project copy also renames the project and sets the subject rule to the
            // project name followed by a fixed suffix. It stores a translated lang entry for that
            // rule under the subjectRule key.
            if(processCopyVO instanceof CopySingleProjectDto) {
                CopySingleProjectDto copySingleProjectDto = (CopySingleProjectDto)processCopyVO;
                String projectName = copySingleProjectDto.getProjectName();
                process.getProcessConfig().setProjectName(projectName);
                String subjectRule = projectName + "项目卡标题";
                process.getProcessConfig().setSubjectRule(subjectRule);
                process.getLang().put("projectName", processCopyVO.getLang().get("projectName"));
                Map<String, String> content = new HashMap<>();
                String subjectRuleKey = "subjectRule";
                content.put(subjectRuleKey, subjectRule);
                Map<String, MultiLanguageDTO> multiLanguage = this.translateService.getTranslateMultiLanguageDTO(content);
                process.getLang().put(subjectRuleKey, multiLanguage.get(subjectRuleKey));
            }
            // With objectId cleared the insert creates a new document; the publish state and
            // remark number restart for the copy.
            process.setObjectId(null);
            process.setPublishFlag(false);
            process.setAdpRemarkNumber(1);
            //重新设置触发条件和条件节点的数据
            if(ObjectUtils.isNotEmpty(processCopyVO.getProcessConfigNode()) && null != startNodeId) {
                // When the request carries a replacement start node and the source has one, the
                // request node is serialized and its own _nodeId text is replaced by the source's
                // start node id. The result is stored at index 0, so the start node is expected
                // first in the node list. The trigger type and config also come from the request,
                // and the later nodeMap pass maps the start node id to its new id like any other.
                String newStartNodeId = processCopyVO.getProcessConfigNode().get_nodeId();
                String processNodeConfigValue = gson.toJson(processCopyVO.getProcessConfigNode())
                        .replaceAll(newStartNodeId, startNodeId);
                process.getProcessConfig().getNodes().set(0, gson.fromJson(processNodeConfigValue, ProcessConfigNode.class));
                process.setTriggerType(processCopyVO.getTriggerType());
                process.setTriggerConfig(processCopyVO.getTriggerConfig());

                // 重置flowGraph中的startNode节点的id
                String startLinkPort = null;
                if(ObjectUtils.isNotEmpty(processCopyVO.getFlowGraphNode())) {
                    String flowGraphValue = processCopyVO.getFlowGraphNode().toJSONString()
                            .replaceAll(newStartNodeId, startNodeId);
                    JSONObject flowGraphJson = JSON.parseObject(flowGraphValue);
                    JSONObject ports = flowGraphJson.getJSONObject("ports");
                    JSONArray items = ports.getJSONArray("items");
                    for (Object  object  : items) {
                        Map<String,Object> objectMap = (Map<String,Object>) object;
                        if(objectMap.get("group").equals("bottom")){
                            startLinkPort = objectMap.get("id").toString();
                            break;
                        }
                    }
                    // In the flow graph, the node whose id equals the source start node id is
                    // replaced by the rewritten graph node from the request.
                    List<JSONObject> nodes = process.getFlowGraph().getNodes();
                    for (int i = 0; i < nodes.size(); i++) {
                        JSONObject node = nodes.get(i);
                        String id = node.getString("id");
                        if(id.equals(startNodeId)) {
                            nodes.set(i,flowGraphJson);
                        }
                    }
                }
            }

            // Replacement is plain text over the whole JSON, with each key applied as a regular
            // expression, so an old id changes wherever it appears, including inside longer
            // strings. Example: PC001 becoming PC002 also changes PC001 inside any name or script
            // that contains it.
            String processValue = gson.toJson(process);
            for (Map.Entry<String, String> entry : nodeMap.entrySet()) {
                processValue = processValue.replaceAll(entry.getKey(), entry.getValue());
            }
            process = gson.fromJson(processValue, Process.class);
            // Audit fields are cleared so the copy carries none of the source's creator, editor or
            // dates.
            process.setCreateBy(null);
            process.setCreateDate(null);
            process.setEditBy(null);
            process.setEditDate(null);
            processMongoDao.insert(process);

            // The dependents are copied with the same nodeMap, so their references to the old
            // process and node ids point at the copy.
            updatePageView(pageViews, nodeMap, gson);
            updatePageUIElement(pageUIElements, nodeMap, gson);
            updateRule(rules, nodeMap, gson);
            updateProcessExtendInfo(extendFields, nodeMap, gson);
            updateAimSceneProcessRelation(aimSceneProcessRelations,nodeMap,gson);
            // The subscription follows the trigger type from the request, not the one stored on
            // the source.
            if ("event".equals(processCopyVO.getTriggerType())) {
                eventSubsCribe(process);
            }
            RecordCommitLocal.add(new OperationRecordWrapper(process.getApplication(), "process",
                    JSON.parseObject(JSON.toJSONString(process)), "update"));
            String businessCode = process.getBusinessCode();
            if (!StringUtils.isEmpty(process.getBusinessCode())) {
                BusinessDirEvent businessDirEvent = new BusinessDirEvent();
                businessDirEvent.setBusinessCode(businessCode);
                businessDirEvent.setType(BusinessDirEnum.BUSINESS_PROCESS.getType());
                businessDirEvent.setCode(process.getProcessId());
                businessDirEvent.setOperationType("create/update");
                businessDirPublisher.businessDirPublish(businessDirEvent);
                String processPath =
                        BusinessDirEnum.BUSINESS_PROCESS.getPath() + businessCode + "/" + process.getProcessId();
                process.setProcessPath(processPath);
            }

            // Unlike the upserts, the notification is sent whatever the copy's status is.
            customControlEventManager.notify(CustomControlEventManager.EvenType.PROCESS,process);
            return process;
        } finally{
            CurThreadInfoUtils.removeAdpVersion();
            CurThreadInfoUtils.removeAdpStatus();
        }
    }

    /**
     * Builds a fresh field tree for a model without merging anything stored on the node. The node
     * for conditionId is looked up as in findFiledAndSubFiledByModelCode, and conditionId must not
     * be null.
     */
    @Override
    public List<FieldConfig> queryFiledByModelCode(String modelCode, String serviceCode, String processId,
            String conditionId,String formCode) {
        Process process = processMongoDao.findByProcessId(processId);
        if (process == null) {
            throw new BusinessException("workFlow not exist!");
        }
        ProcessConfig processConfig = process.getProcessConfig();
        List<ProcessConfigNode> nodes = processConfig.getNodes();
        ProcessConfigNode node = nodes.stream().filter(item -> conditionId.equals(item.getId()))
                .findFirst().orElse(null);
        String dataSourceNameTemp = null;
        boolean masterFromDataSourceNameFlag = false;
        // The page design named by formCode is consulted only when the node exists and has a
        // non-empty bindForm. Otherwise main fields take their paths from fullPath, and the root
        // takes its schema from the data-view code.
        if(node != null){
            Map<String, Object> bindForm = node.getBindForm();
            if (CollectionUtil.isNotEmpty(bindForm)) {
                PageDesign pgDb = mongoUserRepositoryDecorator
                        .findOne(QueryUtils.findByCode(formCode), PageDesign.class);
                if(pgDb != null){
                    Boolean masterFromDataSourceName = pgDb.getMasterFromDataSourceName();
                    if(masterFromDataSourceName != null && masterFromDataSourceName){
                        masterFromDataSourceNameFlag = true;
                        boolean isSingDocument = "SIGN-DOCUMENT".equals(pgDb.getCategory());
                        if(!isSingDocument){
                            Dsl pageDetailDsl = pgDb.getDetailDsl();
                            Map<String,TmQueryAction> dataSources = pageDetailDsl.getDataSources();
                            for (Map.Entry<String,TmQueryAction> entry : dataSources.entrySet()){
                                dataSourceNameTemp = entry.getKey();
                            }
                        }
                    }
                }
            }
        }
        List<FieldConfig> fieldConfigs = new ArrayList<>();
        QueryDataViewFieldsRequest queryDataViewFieldsRequest = new QueryDataViewFieldsRequest();
        queryDataViewFieldsRequest.setModelId(modelCode);
        queryDataViewFieldsRequest.setProductCode(serviceCode);
        QueryDataViewFieldsResponse queryDataViewFieldsResponse =
                dataViewService.queryDataViewFields(queryDataViewFieldsRequest);
        List<ResponseField> relateSubFields = queryDataViewFieldsResponse.getRelateSubField();
        List<ResponseField> mainFields = queryDataViewFieldsResponse.getMainField();
        //1.根据条件放弃掉一部分字段

        if (!CollectionUtils.isEmpty(relateSubFields)) {
            relateSubFields = relateSubFields.stream()
                    .filter(t -> !FieldTypeEnum.QUOTE_QUERY.getCode().equals(t.getField_type()))
                    .collect(Collectors.toList());
            queryDataViewFieldsResponse.setRelateSubField(relateSubFields);
        }
        //2.构建数据
        //主实体
        FieldConfig mainFieldConfig = new FieldConfig();
        mainFieldConfig.setDataType("object");
        mainFieldConfig.setSchema(queryDataViewFieldsResponse.getData_code());
        if(masterFromDataSourceNameFlag){
            mainFieldConfig.setSchema(dataSourceNameTemp);
        }
        //先写死
        mainFieldConfig.setDisabled(true);
        mainFieldConfig.setEditable(false);
        mainFieldConfig.setHidden(false);
        mainFieldConfig.setExist(true);
        //配置主数据字段
        List<FieldConfig> mainFieldConfigFields = new ArrayList<>();
        for (ResponseField mainFiled : mainFields) {
            FieldConfig fieldConfig = new FieldConfig();
            fieldConfig.setDataType(mainFiled.getData_type());
            fieldConfig.setSchema(mainFiled.getData_name());
            //设置Path,截取最后一个.之前的字段
            String fullPath = mainFiled.getFullPath();
            String path = fullPath.substring(0, fullPath.lastIndexOf("."));
            if(masterFromDataSourceNameFlag){
                path = dataSourceNameTemp;
            }
            fieldConfig.setPath(path);
            fieldConfig.setDisabled(true);
            fieldConfig.setEditable(false);
            fieldConfig.setHidden(false);
            fieldConfig.setExist(true);
            //描述信息加入
            fieldConfig.setDescription(mainFiled.getDescription());
            //多语言设置
            fieldConfig.setLang(mainFiled.getLang());
            //添加到对应的list里面
            mainFieldConfigFields.add(fieldConfig);
        }
        //添加子字段
        for (ResponseField relateSubField : relateSubFields) {
            handleRelateSubField(relateSubField
                    ,mainFieldConfigFields
                    ,masterFromDataSourceNameFlag
                    ,dataSourceNameTemp);
        }
        mainFieldConfig.setFields(mainFieldConfigFields);
        fieldConfigs.add(mainFieldConfig);
        return fieldConfigs;
    }

    /**
     * Copies each page view with the nodeMap ids swapped in. objectId and audit fields are cleared
     * first, so the copy carries none of the source's values. A null or empty list does nothing.
     */
    private void updatePageView(List<PageView> pageViews, Map<String, String> nodeMap, Gson gson) {
        if(CollUtil.isNotEmpty(pageViews)) {
            pageViews.forEach(pageView -> {
                pageView.setObjectId(null);
                pageView.setCreateBy(null);
                pageView.setCreateDate(null);
                pageView.setEditBy(null);
                pageView.setEditDate(null);
                String pageViewValue = gson.toJson(pageView);
                for (Map.Entry<String, String> entry : nodeMap.entrySet()) {
                    pageViewValue = pageViewValue.replaceAll(entry.getKey(), entry.getValue());
                }
                PageView jsonObject = gson.fromJson(pageViewValue, PageView.class);
                this.pageViewMongoDao.save(jsonObject);
            });
        }
    }

    /**
     * Copies UI elements the same way, but only objectId and the creation fields are cleared, so
     * editor values carry over to the copy.
     */
    private void updatePageUIElement(List<PageUIElement> pageUIElements, Map<String, String> nodeMap, Gson gson) {
        if(CollUtil.isNotEmpty(pageUIElements)) {
            pageUIElements.forEach(pageUIElement -> {
                pageUIElement.setObjectId(null);
                pageUIElement.setCreateBy(null);
                pageUIElement.setCreateDate(null);
                String pageUIElementValue = gson.toJson(pageUIElement);
                for (Map.Entry<String, String> entry : nodeMap.entrySet()) {
                    pageUIElementValue = pageUIElementValue.replaceAll(entry.getKey(), entry.getValue());
                }
                PageUIElement jsonObject = gson.fromJson(pageUIElementValue, PageUIElement.class);
                this.pageUIElementDao.savePageUIElement(jsonObject);
            });
        }
    }

    /**
     * Copies rules the same way, with objectId and all audit fields cleared; a rule key changes
     * only when its text contains a mapped id.
     */
    private void updateRule(List<Rule> rules, Map<String, String> nodeMap, Gson gson) {
        if(CollUtil.isNotEmpty(rules)) {
            rules.forEach(rule -> {
                rule.setObjectId(null);
                rule.setCreateBy(null);
                rule.setCreateDate(null);
                rule.setEditBy(null);
                rule.setEditDate(null);
                String ruleValue = gson.toJson(rule);
                for (Map.Entry<String, String> entry : nodeMap.entrySet()) {
                    ruleValue = ruleValue.replaceAll(entry.getKey(), entry.getValue());
                }
                Rule jsonObject = gson.fromJson(ruleValue, Rule.class);
                this.ruleMongoDao.save(jsonObject);
            });
        }
    }

    /**
     * Copies scene relations with only objectId cleared and ids replaced through nodeMap, then
     * inserts them; the version they carry is the source's.
     */
    private void updateAimSceneProcessRelation(List<AimSceneProcessRelation> aimSceneProcessRelations, Map<String, String> nodeMap, Gson gson) {
        if(CollUtil.isNotEmpty(aimSceneProcessRelations)) {
            for (AimSceneProcessRelation aimSceneProcessRelation : aimSceneProcessRelations) {
                aimSceneProcessRelation.setObjectId(null);
                String aimSceneProcessRelationValue = gson.toJson(aimSceneProcessRelation);
                for (Map.Entry<String, String> entry : nodeMap.entrySet()) {
                    aimSceneProcessRelationValue = aimSceneProcessRelationValue.replaceAll(entry.getKey(), entry.getValue());
                }
                aimSceneProcessRelationMongoDao.insert(gson.fromJson(aimSceneProcessRelationValue, AimSceneProcessRelation.class));
            }
        }
    }

    /**
     * Each extend field gets a new random code before the id replacement; its audit fields are
     * kept as they are.
     */
    private void updateProcessExtendInfo(List<ExtendField> extendFields, Map<String, String> nodeMap, Gson gson) {
        if(CollUtil.isNotEmpty(extendFields)) {
            for (ExtendField extendField : extendFields) {
                extendField.setObjectId(null);
                extendField.setCode(IdUtil.fastSimpleUUID());
                String extendFieldValue = gson.toJson(extendField);
                for (Map.Entry<String, String> entry : nodeMap.entrySet()) {
                    extendFieldValue = extendFieldValue.replaceAll(entry.getKey(), entry.getValue());
                }
                ExtendField jsonObject = gson.fromJson(extendFieldValue, ExtendField.class);
                this.extendFieldMongoDao.save(jsonObject);
            }
        }
    }

    /**
     * Fills defaults and validates before a save. Status defaults to 2 and process type to 1, and
     * manual nodes receive the process-level limit config, replacing their own. Constant node
     * values must convert to their declared type, and variable names must be unique across custom
     * and business-object variables. Custom defaults must convert to their data type and
     * business-object defaults must parse as JSON; each failure becomes a BusinessException.
     */
    private void setDefaultValueAndVaild(Process process) {
        if(process.getStatus() == null) {
            process.setStatus(2);
        }
        if(process.getProcessType() == null) {
            process.setProcessType(1);
        }
        if(process.getProcessConfig() != null) {
            ProcessConfig processConfig = process.getProcessConfig();
            List<ProcessConfigNode> nodes = processConfig.getNodes();

            if(CollUtil.isNotEmpty(nodes)) {
                for (ProcessConfigNode processConfigNode : nodes) {
                    if(processConfigNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_APPROVE.getNodeType())
                            || processConfigNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_EXECUTION.getNodeType())) {
                        processConfigNode.setLimitConfig(process.getLimitConfig());
                    }

                    // 如果数据节点映射字段是常量字段，校验类型与值是否正确
                    try {
                        // BasicTypeConversionUtil is called only as a check; its result is
                        // discarded and any exception it throws is turned into a
                        // BusinessException.
                        if(CollUtil.isNotEmpty(processConfigNode.getFieldInfos())) {
                            processConfigNode.getFieldInfos().stream().filter(x -> "constant".equals(x.getParamType()))
                                    .forEach(y -> BasicTypeConversionUtil.transfer(y.getFieldType(), y.getFieldValue()));
                        }
                    } catch (Exception e) {
                        throw new BusinessException("数据节点常量数据转换异常");
                    }
                }
            }
        }

        List<String> variableNames = new ArrayList<>();
        if(CollUtil.isNotEmpty(process.getCustomVariables())) {
            variableNames.addAll(process.getCustomVariables()
                    .stream().map(CustomVariable::getVarName).collect(Collectors.toList()));
        }
        if(CollUtil.isNotEmpty(process.getBusinessObjectVariables())) {
            variableNames.addAll(process.getBusinessObjectVariables()
                    .stream().map(CustomVariable::getVarName).collect(Collectors.toList()));
        }
        if(CollUtil.isNotEmpty(variableNames)) {
            // Example: custom names [a, b] and business-object names [b] give size 3 but 2
            // distinct names, so the save fails.
            int size = variableNames.size();
            long count = variableNames.stream().distinct().count();
            if (count < size) {
                throw new BusinessException("自定义流程变量存在重复变量名");
            }
        }

        // The BusinessException thrown inside the lambda for bad JSON is caught by the outer catch
        // and rethrown with the same message, so both checks report a single message.
        try {
            // A custom variable with a default value must have a data type; its upper-cased name
            // selects the conversion, together with the isArray flag.
            if(CollUtil.isNotEmpty(process.getCustomVariables())) {
                // 如果自定义流程变量的默认值不为空，根据dataType进行类型转换
                process.getCustomVariables().stream()
                        .filter(x -> ObjectUtils.isNotEmpty(x.getDefaultValue()))
                        .forEach(y -> BasicTypeConversionUtil.transferByType(y.getDataType().toUpperCase(), String.valueOf(y.getDefaultValue()), y.getIsArray()));
            }

            if(CollUtil.isNotEmpty(process.getBusinessObjectVariables())) {
                // 校验业务对象变量的默认值是否为json格式
                process.getBusinessObjectVariables().stream()
                        .filter(x -> ObjectUtils.isNotEmpty(x.getDefaultValue()))
                        .forEach(y -> {
                            try {
                                ObjectMapper objectMapper = new ObjectMapper();
                                objectMapper.readTree(y.getDefaultValue().toString());
                            } catch (JsonProcessingException e) {
                                throw new BusinessException("自定义流程变量默认值转换异常");
                            }
                        });
            }
        }catch (Exception e) {
            throw new BusinessException("自定义流程变量默认值转换异常");
        }

        // The business model and service codes are refreshed from the business directory on each
        // save; an unknown business code leaves them as sent.
        String businessCode = process.getBusinessCode();
        if (!StringUtils.isEmpty(businessCode)) {
            BusinessDirModel business = this.businessMongoDao.findByCode(businessCode);
            if (business != null) {
                process.setBusinessModelCode(business.getModelId());
                process.setBusinessServiceCode(business.getServiceCode());
            }
        }
    }

    /**
     * Copies every process of a business code into the target application, using the old-to-new
     * processId mapping already filled by queryProcessMappingByApplication. Each process is
     * rewritten by the JSON text replacement used in processCopy, first with its own node map,
     * then with the whole mapping. Only page views and extend fields are copied alongside. Version
     * and status are set per process and removed in finally, and an exception stops the remaining
     * processes.
     */
    @Override
    public void copyProcess(ApplicationCopyMappingDto applicationCopyMappingDto) {
        List<Process> processList = this.processMongoDao.findByBusinessCode(applicationCopyMappingDto.getBusinessCode());
        if(CollUtil.isNotEmpty(processList)) {
            processList.forEach(process -> {
                try {
                    // 指定版本操作,即为数据库对应的字段
                    CurThreadInfoUtils.setAdpVersion(process.getAdpVersion());
                    CurThreadInfoUtils.setAdpStatus(VersionStatusEnum.RUN_STATE.getCode());

                    process.setObjectId(null);
                    process.setPublishFlag(false);
                    process.setAdpRemarkNumber(1);
                    String processId = process.getProcessId();
                    String newProcessId = applicationCopyMappingDto.getMapping().get(processId);
                    Map<String, String> nodeMap = new HashMap<>();

                    List<String> customTaskCardList = new ArrayList<>();
                    customTaskCardList.add(processId);
                    List<String> extendNodeList = new ArrayList<>();
                    extendNodeList.add(processId);

                    // The mapping must contain this processId; its new id becomes the copy's
                    // processId through the replacement pass.
                    nodeMap.put(processId, newProcessId);

                    for (ProcessConfigNode processNode : process.getProcessConfig().getNodes()) {
                        if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_APPROVE.getNodeType())
                                || processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_EXECUTION.getNodeType())) {
                            customTaskCardList.add(processNode.getId());
                            extendNodeList.add(processNode.getId());
                            //将人工待办任务的执行人替换为目标人员
                            Map<String, Object> executor = processNode.getExecutor();
                            // Manual tasks are handed to the target user. The first personnel
                            // entry keeps its shape, has empId, empName and userId replaced where
                            // they are not blank, and becomes the only entry. Example: two entries
                            // with empId e1 and e2 become one entry holding the target empId.
                            if (MapUtils.isNotEmpty(executor)) {
                                Object obj = executor.get("personnel");
                                if (obj instanceof List && !((List<?>) obj).isEmpty()) {
                                    JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(obj));
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    if (org.apache.commons.lang3.StringUtils.isNotBlank(jsonObject.getString("empId"))) {
                                        jsonObject.put("empId", applicationCopyMappingDto.getEmpId());
                                    }
                                    if (org.apache.commons.lang3.StringUtils.isNotBlank(jsonObject.getString("empName"))) {
                                        jsonObject.put("empName", applicationCopyMappingDto.getUserName());
                                    }
                                    if (org.apache.commons.lang3.StringUtils.isNotBlank(jsonObject.getString("userId"))) {
                                        jsonObject.put("userId", applicationCopyMappingDto.getUserId());
                                    }

                                    executor.put("personnel", Collections.singletonList(jsonObject));
                                    processNode.setExecutor(executor);
                                }
                            }
                        }
                        if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.START_PROJECT.getNodeType())) {
                            customTaskCardList.add(processNode.getId());
                        }
                        nodeMap.put(processNode.get_nodeId(), IdUtil.fastSimpleUUID());
                    }

                    String processValue = applicationCopyMappingDto.getGson().toJson(process);
                    for (Map.Entry<String, String> entry : nodeMap.entrySet()) {
                        processValue = processValue.replaceAll(entry.getKey(), entry.getValue());
                    }
                    // The second pass rewrites references to other processes of the source
                    // application, so links between sibling processes point at their copies; this
                    // process's own id was already replaced by the first pass.
                    for (Map.Entry<String, String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                        processValue = processValue.replaceAll(entry.getKey(), entry.getValue());
                    }
                    process = applicationCopyMappingDto.getGson().fromJson(processValue, Process.class);
                    process.setCreateBy(null);
                    process.setCreateDate(null);
                    process.setEditBy(null);
                    process.setEditDate(null);
                    processMongoDao.insert(process);

                    // Dependents are read here, after the insert and with the thread version set,
                    // unlike in processCopy.
                    List<PageView> pageViews = this.pageViewMongoDao.selectByCode(customTaskCardList);
                    updatePageView(pageViews, nodeMap, applicationCopyMappingDto.getGson());

                    List<ExtendField> extendFields = this.extendFieldMongoDao.queryByPrimaryKey(extendNodeList);
                    updateProcessExtendInfo(extendFields, nodeMap, applicationCopyMappingDto.getGson());

                    RecordCommitLocal.add(new OperationRecordWrapper(process.getApplication(), "process",
                            JSON.parseObject(JSON.toJSONString(process)), "update"));
                } finally{
                    CurThreadInfoUtils.removeAdpVersion();
                    CurThreadInfoUtils.removeAdpStatus();
                }
            });
        }
    }

    /**
     * Fills the copy mapping with a newly generated code for each process of the source
     * application, keyed by the old processId; copyProcess reads this mapping. Codes are generated
     * in each process's own application.
     */
    @Override
    public void queryProcessMappingByApplication(ApplicationCopyMappingDto applicationCopyMappingDto) {
        List<Process> processes = this.processMongoDao.find(QueryUtils.findByApplication(applicationCopyMappingDto.getSourceAppCode()));
        if(CollUtil.isNotEmpty(processes)) {
            for (Process process : processes) {
                String processId = process.getProcessId();
                String newProcessId = buildGeneratorCodeUtil.createStandardCode(process.getApplication(), "PC");
                applicationCopyMappingDto.getMapping().put(processId, newProcessId);
            }
        }
    }

    /**
     * Pages the wait-node entries for one application, restricted to the tenant of the given
     * token, and passes the content text on to the DAO.
     */
    @Override
    public Pagination<WaitNodeSimpleInfo> queryWaitingNodes(String application, String content, String token,
                                                            int page, int size) {
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(token);
        return waitNodeSimpleInfoMongoDao
                .findWaitingNodesPage(application, content, iamTenantInfo.getTenantId(), page, size);
    }

    /**
     * Deletes a process and its dependents. The id list starts with the processId plus the manual
     * and start-project node ids, and page views and UI elements are removed by it. Rules are
     * removed by domain id, and their keys are then added, so extend fields of nodes and rules go
     * in one call. Scene relations are removed by processId, then the process, the project whose
     * code is the processId and the wait-node entries.
     */
    private void removeProcessRelations(Process process, String processId, Boolean isDev) {
        List<String> nodeIds = new ArrayList<>();
        nodeIds.add(processId);
        nodeIds.addAll(process.getProcessConfig().getNodes().stream().filter(x ->
                x.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_APPROVE.getNodeType())
                        || x.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_EXECUTION.getNodeType())
                        || x.get_nodeType().equals(ProcessNodeTypeEnum.START_PROJECT.getNodeType())).map(ProcessConfigNode::getId)
                .collect(Collectors.toList()));

        // Page views are stored under the processId and node ids as codes, so one call removes the
        // card views of every listed node.
        this.pageViewMongoDao.delByCode(nodeIds);

        this.pageUIElementDao.deleteByActivityId(nodeIds);

        // Rule keys join the id list only after page views and UI elements are gone, so they
        // affect just the extend-field removal.
        List<Rule> ruleList = this.ruleMongoDao.findByDomainId(nodeIds);
        if (CollUtil.isNotEmpty(ruleList)) {
            List<String> keys = ruleList.stream().map(Rule::getKey).collect(Collectors.toList());
            nodeIds.addAll(keys);
            this.ruleMongoDao.deleteByKey(keys);
        }
        this.extendFieldMongoDao.removeByPrimaryKey(nodeIds);
        // 删除发送消息关联关系
        aimSceneProcessRelationMongoDao.remove(null,null,processId);
        this.processMongoDao.removeByProcessId(processId);

        //删除集成事件订阅里面 对应的事件订阅逻辑
        if(isDev) {
            eventSubscribeMongoDao.deleteByProcessId(processId);
            this.customControlRelationMongoDao.deleteByTargetCode(processId);
        }
        //删除待办
        AppContext.getBean(ProcessService.class)
                .asyncDeleteWaitNodes(processId, process.getApplication());
        // Wait-node entries are also removed directly by processId, besides the async removal by
        // process and application above.
        this.projectMongoDao.deleteByProjectCode(processId);
        this.waitNodeSimpleInfoMongoDao.removeByProcessId(processId);
    }

    /**
     * Runs on the asyncExecutor pool when reached through the Spring proxy; removes the wait-node
     * entries of one process and application.
     */
    @Async("asyncExecutor")
    @Override
    public void asyncDeleteWaitNodes(String processId, String application) {
        this.waitNodeSimpleInfoMongoDao.removeWaitNodes(processId, application);
    }

    /**
     * 根据节点绑定的表单类型获取字段配置.
     *
     * @param processFieldReq 请求参数
     * @return 字段配置
     */
    @Override
    public List<FieldConfig> findFiledAndSubFiledByModelCodePost(ProcessFieldReq processFieldReq) {
        String processId = processFieldReq.getProcessId();
        String conditionId = processFieldReq.getNodeId();
        BindFormVO bindForm1 = processFieldReq.getBindForm();
        String formCode = bindForm1.getFormCode();
        String modelCode = bindForm1.getModelCode();
        String serviceCode = bindForm1.getServiceCode();
        String type = bindForm1.getType();

        // pageDesign builds the tree from a data view or an API page design and merges it with the
        // node. pageView builds it from the page view's action. Any other type gives an empty
        // list, and bindForm must not be null.
        if ("pageDesign".equals(type)) {
            List<FieldConfig> fieldConfigByPageDesign = getFieldConfigByPageDesign(processId, conditionId, formCode,
                    modelCode, serviceCode, processFieldReq.getRefreshFlag());
            return fieldConfigByPageDesign;
        }
        if ("pageView".equals(type)) {
            List<FieldConfig> fieldConfigByPageView = getFieldConfigByPageView(processId, formCode,
                    processFieldReq.getRefreshFlag());
            return fieldConfigByPageView;
        }
        return new ArrayList<>();
    }

    /**
     * Builds a field tree from a page view's first data source. A tree is produced only when that
     * source is of ESP type and its action metadata is found; otherwise the result is an empty
     * list. The root is named after the data source, and response fields sit at its path, with
     * object fields expanded unless they have the upload shape.
     */
    private List<FieldConfig> getFieldConfigByPageView(String processId, String pageViewCode, Boolean refreshFlag) {
        List<FieldConfig> fieldConfigs = new ArrayList<>();
        // The page view is looked up by the form code; a missing view, or one without data
        // sources, gives an empty list.
        PageView pageView = pageViewMongoDao.selectByCode(pageViewCode);
        if (pageView != null && !MapUtils.isEmpty(pageView.getDataSources())) {
            Set<String> dsKey =  pageView.getDataSources().keySet();
            // The first key follows the data-source map's iteration order.
            String dataSourceName = dsKey.size() >0 ? dsKey.toArray()[0].toString() : "";
            Object tmQueryActionObj = pageView.getDataSources().get(dataSourceName);
            // The data-source value is held as Object, so fastjson serializes it and parses it
            // back as a TmQueryAction.
            TmQueryAction tmQueryAction = JSON.parseObject(JSON.toJSONString(tmQueryActionObj), TmQueryAction.class);
            String type = tmQueryAction.getType();
            if (!"ESP".equals(type)) {
                return new ArrayList<>();
            }
            String actionId = tmQueryAction.getActionId();
            ActionMetaData actionMetaData = actionService.getActionMetaData(actionId);
            if (actionMetaData == null) {
                return new ArrayList<>();
            }

            FieldConfig fieldConfig = new FieldConfig();
            List<FieldConfig> elementFields = new ArrayList<>();
            fieldConfig.setSchema(dataSourceName);
            fieldConfig.setDataType("object");
            fieldConfig.setDisabled(true);
            fieldConfig.setEditable(false);
            fieldConfig.setHidden(false);
            fieldConfig.setExist(true);

            ApiDataFieldMetadataDTO responseObject = actionMetaData.getResponse_object();
            List<ApiDataFieldMetadataDTO> fields = responseObject.getField();
            for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : fields) {
                FieldConfig temp = new FieldConfig();
                temp.setSchema(apiDataFieldMetadataDTO.getData_name());
                temp.setDataType(apiDataFieldMetadataDTO.getData_type());
                temp.setPath(dataSourceName);
                temp.setDisabled(true);
                temp.setEditable(false);
                temp.setHidden(false);
                temp.setExist(true);
                MultiLanguageDTO description = apiDataFieldMetadataDTO.getDescription();
                if (description != null) {
                    // The zh_CN text becomes the plain description, while the whole multi-language
                    // value is kept under the description lang key.
                    String descriptionStr = (String)description.getZh_CN();
                    temp.setDescription(descriptionStr);
                    Map<String, MultiLanguageDTO> lang = new HashMap<>();
                    lang.put("description", description);
                    temp.setLang(lang);
                }
                String dataType = apiDataFieldMetadataDTO.getData_type();
                // An object field with the upload shape stays in the tree but gets no children.
                if (dataType.equals("object")) {
                    boolean uploadFlag = uploadFlag(apiDataFieldMetadataDTO.getField());
                    if (!uploadFlag) {
                        List<FieldConfig> childFields = getChildrenRelation(apiDataFieldMetadataDTO, dataSourceName);
                        temp.setFields(childFields);
                    }
                }
                elementFields.add(temp);
            }
            fieldConfig.setFields(elementFields);
            fieldConfigs.add(fieldConfig);
            return fieldConfigs;
        }
        return new ArrayList<>();
    }

    /**
     * Builds the child FieldConfigs of an object field; their path is the parent path plus the
     * field's data_name. Example: data source ds1 and object header with child addr, which in turn
     * has child city: addr gets path ds1.header and city gets ds1.header.addr. Upload-shaped
     * object children stay without children, and the field list must not be null.
     */
    private List<FieldConfig> getChildrenRelation(ApiDataFieldMetadataDTO apiDataFieldMetadataDTO, String path) {
        List<ApiDataFieldMetadataDTO> fields = apiDataFieldMetadataDTO.getField();
        List<FieldConfig> childField = new ArrayList<>();
        path = path + "." + apiDataFieldMetadataDTO.getData_name();
        for (ApiDataFieldMetadataDTO apiField : fields) {
            String dataType = apiField.getData_type();
            FieldConfig temp = new FieldConfig();
            temp.setSchema(apiField.getData_name());
            temp.setDataType(apiField.getData_type());
            temp.setPath(path);
            temp.setDisabled(true);
            temp.setEditable(false);
            temp.setHidden(false);
            temp.setExist(true);
            MultiLanguageDTO description = apiField.getDescription();
            if (description != null) {
                String descriptionStr = (String)description.getZh_CN();
                temp.setDescription(descriptionStr);
                Map<String, MultiLanguageDTO> lang = new HashMap<>();
                lang.put("description", description);
                temp.setLang(lang);
            }
            if (dataType.equals("object")) {
                boolean uploadFlag = uploadFlag(apiField.getField());
                if (!uploadFlag) {
                    List<FieldConfig> childFields = getChildrenRelation(apiField, path);
                    temp.setFields(childFields);
                }
            }
            childField.add(temp);
        }
        return childField;
    }

    /**
     * Detects the upload-file shape: true when the fields include one named row_data and one named
     * data of type object, in any order. Example: [row_data, data(object)] gives true, while
     * [data(object)] alone gives false. The list and every data_name must be non-null.
     */
    private boolean uploadFlag(List<ApiDataFieldMetadataDTO> fields) {
        boolean rowDataFlag = false;
        boolean dataFlag = false;
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : fields) {
            String dataName = apiDataFieldMetadataDTO.getData_name();
            String dataType = apiDataFieldMetadataDTO.getData_type();
            if (dataName.equals("row_data")) {
                rowDataFlag = true;
            }
            if (dataName.equals("data") && dataType.equals("object")) {
                dataFlag = true;
            }
        }
        if (rowDataFlag && dataFlag) {
            return true;
        }
        return false;
    }

    /**
     * Builds the field tree for a page-design bind. Non-API designs use the data view, and API
     * designs use the first data source's action metadata. With refreshFlag true the fresh tree is
     * returned without merging; otherwise it is merged into the node's stored performer tree, as
     * in findFiledAndSubFiledByModelCode.
     */
    private List<FieldConfig> getFieldConfigByPageDesign(String processId, String conditionId, String formCode,
                                                         String modelCode, String serviceCode, Boolean refreshFlag) {

        Process process = processMongoDao.findByProcessId(processId);
        if (process == null) {
            throw new BusinessException("workFlow not exist!");
        }
        ProcessConfig processConfig = process.getProcessConfig();
        List<ProcessConfigNode> nodes = processConfig.getNodes();
        ProcessConfigNode node = nodes.stream().filter(item -> conditionId.equals(item.getId()))
                .findFirst().orElse(null);
        String dataSourceNameTemp = null;
        boolean masterFromDataSourceNameFlag = false;
        boolean apiPageDesignFlag = false;
        List<FieldConfig> apiFieldConfigs = null;
        if (!StringUtils.isEmpty(formCode)) {
            PageDesign pgDb = mongoUserRepositoryDecorator
                    .findOne(QueryUtils.findByCode(formCode), PageDesign.class);
            if (pgDb != null) {
                Boolean masterFromDataSourceName = pgDb.getMasterFromDataSourceName();
                if (masterFromDataSourceName != null && masterFromDataSourceName) {
                    masterFromDataSourceNameFlag = true;
                    boolean isSingDocument = "SIGN-DOCUMENT".equals(pgDb.getCategory());
                    if (!isSingDocument) {
                        Dsl pageDetailDsl = pgDb.getDetailDsl();
                        Map<String, TmQueryAction> dataSources = pageDetailDsl.getDataSources();
                        // A design that takes its master data from a data source must have
                        // detail-DSL data sources; without them a BusinessException naming the
                        // design code is thrown.
                        if (MapUtils.isEmpty(dataSources)) {
                            throw new BusinessException("基础资料:" + pgDb.getCode() + ",没有数据源!");
                        }
                        for (Map.Entry<String, TmQueryAction> entry : dataSources.entrySet()) {
                            dataSourceNameTemp = entry.getKey();
                        }
                    }

                }
                // An API design's tree is built from action metadata; with refreshFlag it is
                // returned at once, before the node or bindForm is considered.
                if (!StringUtils.isEmpty(pgDb.getWorkType()) && "api".equals(pgDb.getWorkType())) {
                    apiPageDesignFlag = true;
                    apiFieldConfigs = getFieldConfigsByApiPageDesign(pgDb);
                    if (refreshFlag != null && refreshFlag) {
                        return apiFieldConfigs;
                    }
                }
            }
        }

        List<FieldConfig> fieldConfigs = new ArrayList<>();
        if (!apiPageDesignFlag) {

            QueryDataViewFieldsRequest queryDataViewFieldsRequest = new QueryDataViewFieldsRequest();
            queryDataViewFieldsRequest.setModelId(modelCode);
            queryDataViewFieldsRequest.setProductCode(serviceCode);
            QueryDataViewFieldsResponse queryDataViewFieldsResponse =
                    dataViewService.queryDataViewFields(queryDataViewFieldsRequest);
            List<ResponseField> relateSubFields = queryDataViewFieldsResponse.getRelateSubField();
            List<ResponseField> mainFields = queryDataViewFieldsResponse.getMainField();
            //1.根据条件放弃掉一部分字段

            if (!CollectionUtils.isEmpty(relateSubFields)) {
                relateSubFields = relateSubFields.stream()
                        .filter(t -> !FieldTypeEnum.QUOTE_QUERY.getCode().equals(t.getField_type()))
                        .collect(Collectors.toList());
                queryDataViewFieldsResponse.setRelateSubField(relateSubFields);
            }
            //2.构建数据
            //主实体
            FieldConfig mainFieldConfig = new FieldConfig();
            mainFieldConfig.setDataType("object");
            mainFieldConfig.setSchema(queryDataViewFieldsResponse.getData_code());
            if (masterFromDataSourceNameFlag) {
                mainFieldConfig.setSchema(dataSourceNameTemp);
            }
            //先写死
            mainFieldConfig.setDisabled(true);
            mainFieldConfig.setEditable(false);
            mainFieldConfig.setHidden(false);
            mainFieldConfig.setExist(true);
            //配置主数据字段
            List<FieldConfig> mainFieldConfigFields = new ArrayList<>();
            for (ResponseField mainFiled : mainFields) {
                FieldConfig fieldConfig = new FieldConfig();
                fieldConfig.setDataType(mainFiled.getData_type());
                fieldConfig.setSchema(mainFiled.getData_name());
                //设置Path,截取最后一个.之前的字段
                String fullPath = mainFiled.getFullPath();
                String path = fullPath.substring(0, fullPath.lastIndexOf("."));
                if (masterFromDataSourceNameFlag) {
                    path = dataSourceNameTemp;
                }
                fieldConfig.setPath(path);
                fieldConfig.setDisabled(true);
                fieldConfig.setEditable(false);
                fieldConfig.setHidden(false);
                fieldConfig.setExist(true);
                //描述信息加入
                fieldConfig.setDescription(mainFiled.getDescription());
                //多语言设置
                fieldConfig.setLang(mainFiled.getLang());
                //添加到对应的list里面
                mainFieldConfigFields.add(fieldConfig);
            }
            //添加子字段
            for (ResponseField relateSubField : relateSubFields) {
                handleRelateSubField(relateSubField
                        , mainFieldConfigFields
                        , masterFromDataSourceNameFlag
                        , dataSourceNameTemp);
            }
            mainFieldConfig.setFields(mainFieldConfigFields);
            fieldConfigs.add(mainFieldConfig);
            if (node == null) {
                return fieldConfigs;
            }
            // A refresh returns the freshly built data-view tree, discarding what is stored on the
            // node.
            if (refreshFlag != null && refreshFlag) {
                return fieldConfigs;
            }
            Map<String, Object> bindForm = node.getBindForm();
            if (CollectionUtil.isNotEmpty(bindForm)) {
                String modelCodeDb = (String) bindForm.get("modelCode");
                String serviceCodeDb = (String) bindForm.get("serviceCode");
                // A bindForm naming another model or service returns the fresh tree unmerged, as
                // the stored tree belongs to another form.
                if (!modelCode.equals(modelCodeDb) || !serviceCode.equals(serviceCodeDb)) {
                    return fieldConfigs;
                }
            }
        } else {
            // api 基础资料
            if (apiPageDesignFlag && CollectionUtil.isNotEmpty(apiFieldConfigs)) {
                fieldConfigs = apiFieldConfigs;
            }
        }

        if (node == null) {
            return fieldConfigs;
        }

        // 合并fieldConfigs的数据
        List<FieldConfigNode> fieldConfig = node.getFieldConfig();
        // The same merge as findFiledAndSubFiledByModelCode: the stored performer list is changed
        // in place and returned.
        if (CollectionUtil.isNotEmpty(fieldConfig)
                && CollectionUtil.isNotEmpty(fieldConfig.get(0).getPerformer())) {
            List<FieldConfig> performer = fieldConfig.get(0).getPerformer();
            // 获取当前所有字段的allPath
            List<String> allExistPath = new ArrayList<>();
            // 获取字段全路径 fieldConfigs(新数据)
            this.getFieldConfigAllPath(fieldConfigs, allExistPath);
            //执行设置不存在数据的操作
            this.setNotExistField(performer, allExistPath);
            // 获取当前已经设置的数据字段路径
            List<String> allSetPath = new ArrayList<>();
            this.getFieldConfigAllPath(performer, allSetPath);
            //获取需要新增的部分
            Map<String, FieldConfig> newFieldConfigMap = new HashMap<>();
            this.getNewFieldConfig(fieldConfigs, allSetPath, newFieldConfigMap);
            //设置新增的新的
            if (CollectionUtil.isNotEmpty(newFieldConfigMap)) {
                this.setNewFieldConfig(performer, newFieldConfigMap, true);
            }
            return performer;
        }
        return fieldConfigs;
    }

    /**
     * Builds an API design's field tree from the first data source's action. SIGN-DOCUMENT designs
     * read page-DSL sources; others read detail-DSL sources, falling back to page DSL when the
     * first detail source has no action id. Upload-shaped object fields at this level are left out
     * entirely. The result is an empty list when there is no source, no action id or no response
     * fields.
     */
    private List<FieldConfig> getFieldConfigsByApiPageDesign(PageDesign pgDb) {
        Map<String, TmQueryAction> dataSources;
        // api基础资料
        String category = pgDb.getCategory();
        if ("SIGN-DOCUMENT".equals(category)) {
            dataSources = pgDb.getPageDsl().getDataSources();
        } else {
            dataSources = pgDb.getDetailDsl().getDataSources();
            if (MapUtils.isEmpty(dataSources)) {
                return new ArrayList<>();
            }
            // The first key follows the data-source map's iteration order; the same choice is made
            // again below on whichever map was selected.
            String firstDataSourceKey = dataSources.keySet().iterator().next();
            TmQueryAction tmQueryAction = dataSources.get(firstDataSourceKey);
            String actionId = tmQueryAction.getActionId();
            if (StringUtils.isEmpty(actionId)) {
                dataSources = pgDb.getPageDsl().getDataSources();
            }
        }

        if (MapUtils.isEmpty(dataSources)) {
            return new ArrayList<>();
        }

        String firstDataSourceKey = dataSources.keySet().iterator().next();
        TmQueryAction tmQueryAction = dataSources.get(firstDataSourceKey);
        String actionId = tmQueryAction.getActionId();
        if (StringUtils.isEmpty(actionId)) {
            return new ArrayList<>();
        }
        ActionMetaData actionMetaData = actionService.getActionMetaData(actionId);
        if (actionMetaData == null || actionMetaData.getResponse_object() == null
                || CollectionUtils.isEmpty(actionMetaData.getResponse_object().getField())) {
            return new ArrayList<>();
        }
        ApiDataFieldMetadataDTO responseObject = actionMetaData.getResponse_object();
        List<ApiDataFieldMetadataDTO> field = responseObject.getField();
        List<FieldConfig> fields = new ArrayList<>();
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : field) {
            FieldConfig fieldConfigTemp = new FieldConfig();
            fieldConfigTemp.setSchema(apiDataFieldMetadataDTO.getData_name());
            fieldConfigTemp.setDataType(apiDataFieldMetadataDTO.getData_type());
            fieldConfigTemp.setPath(firstDataSourceKey);
            fieldConfigTemp.setDisabled(true);
            fieldConfigTemp.setEditable(false);
            fieldConfigTemp.setHidden(false);
            fieldConfigTemp.setExist(true);
            MultiLanguageDTO description = apiDataFieldMetadataDTO.getDescription();
            if (description != null) {
                fieldConfigTemp.setDescription((String) description.getZh_CN());
                Map<String, MultiLanguageDTO> lang = new HashMap<>();
                lang.put("description", description);
                fieldConfigTemp.setLang(lang);
            }
            // object类型的需要去针对data进行对象的查询
            String dataType = apiDataFieldMetadataDTO.getData_type();
            if ("object".equals(dataType)) {
                //排除uploadFile
                boolean uploadFlag = uploadFlag(apiDataFieldMetadataDTO.getField());
                // At the top level an upload-shaped object field is skipped entirely, while
                // getChildrenFieldConfig keeps deeper ones without children.
                if (uploadFlag) {
                    continue;
                }
                List<FieldConfig> childrenFieldConfigs = getChildrenFieldConfig(apiDataFieldMetadataDTO,
                        firstDataSourceKey);
                fieldConfigTemp.setFields(childrenFieldConfigs);
            }
            fields.add(fieldConfigTemp);
        }
        FieldConfig fieldConfig = new FieldConfig();
        fieldConfig.setSchema(firstDataSourceKey);
        fieldConfig.setDataType("object");
        fieldConfig.setDisabled(true);
        fieldConfig.setEditable(false);
        fieldConfig.setHidden(false);
        fieldConfig.setExist(true);
        fieldConfig.setFields(fields);
        List<FieldConfig> fieldConfigs = new ArrayList<>();
        fieldConfigs.add(fieldConfig);
        return fieldConfigs;
    }

    /**
     * Builds child FieldConfigs the same way as getChildrenRelation: each level extends the path
     * by the parent's data_name, and upload-shaped objects get no children.
     */
    private List<FieldConfig> getChildrenFieldConfig(ApiDataFieldMetadataDTO apiDataFieldMetadataDTO, String path) {
        List<ApiDataFieldMetadataDTO> fields = apiDataFieldMetadataDTO.getField();
        List<FieldConfig> childField = new ArrayList<>();
        path = path + "." + apiDataFieldMetadataDTO.getData_name();
        for (ApiDataFieldMetadataDTO apiField : fields) {
            String dataType = apiField.getData_type();
            FieldConfig temp = new FieldConfig();
            temp.setSchema(apiField.getData_name());
            temp.setDataType(apiField.getData_type());
            temp.setPath(path);
            temp.setDisabled(true);
            temp.setEditable(false);
            temp.setHidden(false);
            temp.setExist(true);
            MultiLanguageDTO description = apiField.getDescription();
            if (description != null) {
                String descriptionStr = (String)description.getZh_CN();
                temp.setDescription(descriptionStr);
                Map<String, MultiLanguageDTO> lang = new HashMap<>();
                lang.put("description", description);
                temp.setLang(lang);
            }
            if (dataType.equals("object")) {
                boolean uploadFlag = uploadFlag(apiField.getField());
                if (!uploadFlag) {
                    List<FieldConfig> childFields = getChildrenFieldConfig(apiField, path);
                    temp.setFields(childFields);
                }
            }
            childField.add(temp);
        }
        return childField;
    }

    /**
     * Copies a process and the records tied to its nodes under the thread's current unique id. The
     * process is copied first, then page views, UI elements, rules, extend fields (including those
     * keyed by rule keys) and the project found by processId. Each copy has its objectId cleared
     * and the unique id set before insert.
     */
    private void addTenantProcessRelations(Process process, String processId) {
        String atdpUniqueId = CurThreadInfoUtils.getAtdpUniqueId();
        process.setAtdpUniqueId(atdpUniqueId);
        process.setAdpRemarkNumber(1);
        process.setObjectId(null);
        // The node list is read from the copy returned by the insert.
        process = this.processMongoDao.insert(process);

        List<String> nodeIds = new ArrayList<>();
        nodeIds.add(processId);
        nodeIds.addAll(process.getProcessConfig().getNodes().stream()
                .filter(x -> x.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_APPROVE.getNodeType())
                        || x.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_EXECUTION.getNodeType())
                        || x.get_nodeType().equals(ProcessNodeTypeEnum.START_PROJECT.getNodeType()))
                .map(ProcessConfigNode::getId).collect(Collectors.toList()));

        List<PageView> pageViews = this.pageViewMongoDao.selectBy(nodeIds);
        if (CollUtil.isNotEmpty(pageViews)) {
            pageViews.forEach(x -> {
                x.setObjectId(null);
                x.setAtdpUniqueId(atdpUniqueId);
                this.pageViewMongoDao.insert(x);
            });
        }

        List<PageUIElement> pageUIElements = this.pageUIElementDao.queryBy(nodeIds);
        if (CollUtil.isNotEmpty(pageUIElements)) {
            pageUIElements.forEach(x -> {
                x.setObjectId(null);
                x.setAtdpUniqueId(atdpUniqueId);
                this.pageUIElementDao.insertPageUIElement(x);
            });
        }

        List<Rule> ruleList = this.ruleMongoDao.findBy(nodeIds);
        if (CollUtil.isNotEmpty(ruleList)) {
            List<String> keys = ruleList.stream().map(Rule::getKey).collect(Collectors.toList());
            // Rule keys are added so the extend fields stored under rules are copied along with
            // those of nodes.
            nodeIds.addAll(keys);
            ruleList.forEach(x -> {
                x.setObjectId(null);
                x.setAtdpUniqueId(atdpUniqueId);
                this.ruleMongoDao.insert(x);
            });
        }

        List<ExtendField> extendFields = this.extendFieldMongoDao.queryBy(nodeIds);
        if (CollUtil.isNotEmpty(extendFields)) {
            extendFields.forEach(x -> {
                x.setObjectId(null);
                x.setAtdpUniqueId(atdpUniqueId);
                this.extendFieldMongoDao.insert(x);
            });
        }
        // The project is looked up by the original processId; a missing project is skipped.
        Project project = this.projectMongoDao.findBy(processId);
        if (null != project) {
            project.setObjectId(null);
            project.setAtdpUniqueId(atdpUniqueId);
            this.projectMongoDao.insert(project);
        }
    }

    /**
     * Checks end-node output scripts before a save. Only EndNode nodes whose end output is not of
     * mapping type and has a non-blank script are parsed. The parsed first-level keys are only
     * logged, and any parse exception becomes a BusinessException. A process without config or
     * nodes passes.
     */
    private void checkEndNodeScript(Process process){
        if(Objects.isNull(process.getProcessConfig()) || CollectionUtils.isEmpty(process.getProcessConfig().getNodes())){
            return;
        }
        List<ProcessConfigNode> nodes = process.getProcessConfig().getNodes();
        for (ProcessConfigNode node : nodes) {
            if(!Objects.equals(node.getType(), "EndNode")){ // 非结束节点不解析 跳过
                continue;
            }
            EndOutput endOutput = node.getEndOutput();
            if(Objects.isNull(endOutput) || Objects.equals("mapping", endOutput.getEndExecuteType())){
                continue;
            }
            if(org.apache.commons.lang3.StringUtils.isNotBlank(endOutput.getOutputScript())){
                String outputScript = endOutput.getOutputScript();
                try {
                    Set<String> keys = PatternUtils.parseFirstLevelKeys(outputScript);
                    log.info("解析出来的脚本的keys:{}", keys);
                } catch (Exception e) {
                    log.error("解析结束节点脚本异常", e);
                    throw new BusinessException("解析结束节点脚本异常,脚本仅支持包含一个return 且return的value仅支持纯i变量（不存在路径）");
                }
            }
        }
    }

    /**
     * Backfills history for the wait-node entries returned for an application. Each entry whose
     * process still exists is set to the running state with that process's version. It is copied
     * into a WaitNodeSimpleInfoHistory that is inserted, and the entry itself is saved. Entries
     * without a processId or with a missing process are skipped, and an exception on one entry is
     * logged with its node id while the rest continue.
     */
    @Override
    public void flushWaitNodeHistoryData(BusinessPlatformDealHistoryDto businessPlatformDealHistoryDto) {

        List<WaitNodeSimpleInfo> waitingNodesByConditions = waitNodeSimpleInfoMongoDao
                .findWaitingNodesByCondition(businessPlatformDealHistoryDto.getApplication());

        if (CollectionUtils.isEmpty(waitingNodesByConditions)) {
            log.info("当前没有需要处理的数据");
            return;
        }
        for (WaitNodeSimpleInfo waitingNodesByCondition : waitingNodesByConditions) {
            try {
                if(Objects.nonNull(waitingNodesByCondition)){
                    String processId = waitingNodesByCondition.getProcessId();
                    if (processId != null) {
                        Process process = processMongoDao.findByProcessId(processId);
                        if (Objects.nonNull(process)) {
                            waitingNodesByCondition.setAdpStatus(VersionStatusEnum.RUN_STATE.getCode());
                            waitingNodesByCondition.setAdpVersion(process.getAdpVersion());
                            WaitNodeSimpleInfoHistory waitNodeSimpleInfoHistory = new WaitNodeSimpleInfoHistory();
                            // Spring BeanUtils copies same-named properties, so the history record
                            // receives the status and version set just above.
                            BeanUtils.copyProperties(waitingNodesByCondition, waitNodeSimpleInfoHistory);
                            waitNodeSimpleInfoHistoryMongoDao.insert(waitNodeSimpleInfoHistory);
                            this.waitNodeSimpleInfoMongoDao.save(waitingNodesByCondition);
                        }

                    }
                }
            } catch (Exception e) {
                log.error("处理数据异常，nodeId is:{}", waitingNodesByCondition.getNodeId(), e);
            }

        }
    }
}
