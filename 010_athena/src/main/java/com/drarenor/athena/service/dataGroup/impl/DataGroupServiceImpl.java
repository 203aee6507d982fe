/*
 * Switches which stored version of an application is the effective one and pushes the resulting
 * changes through a set of per-kind effect handlers. dealEffectStatus demotes the running history
 * record to design state and promotes the requested one. It then rebuilds the application's
 * DataGroup from that record. Next it reads projects, data descriptions and tasks twice: once with
 * no version on the thread, and once with the requested version set through CurThreadInfoUtils.
 * The private deal* methods flatten each pair of snapshots level by level and pass matching lists
 * to the handlers, together with the two version fields they all read. getEffectAdpVersion
 * separately returns an application's effective version, creating one on first use.
 */
package com.drarenor.athena.service.dataGroup.impl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.dataGroup.DataGroupHistoryMongoDao;
import com.drarenor.athena.dao.mongodao.dataGroup.DataGroupMongoDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.domain.event.EventSubscribe;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.dto.businessData.DataDescriptionBusinessDataDto;
import com.drarenor.athena.dto.businessData.DecisionBusinessDataDto;
import com.drarenor.athena.dto.businessData.FlowGraphBusinessDataDto;
import com.drarenor.athena.dto.businessData.PageViewBusinessDataDto;
import com.drarenor.athena.dto.businessData.ProcessDataBusinessDataDto;
import com.drarenor.athena.dto.businessData.ProjectBusinessDataDto;
import com.drarenor.athena.dto.businessData.RuleBusinessDataDto;
import com.drarenor.athena.dto.businessData.TaskBusinessDataDto;
import com.drarenor.athena.dto.data.DataDescriptionAndStateDto;
import com.drarenor.athena.dto.dtd.DtdMulVersionEffectDto;
import com.drarenor.athena.dto.task.TaskVo;
import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.mongodb.domain.activity.Activity;
import com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRelation;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataFeatureSet;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.data.DataGroupHistory;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.data.Decision;
import com.drarenor.athena.mongodb.domain.extendField.ExtendField;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowGraph;
import com.drarenor.athena.mongodb.domain.process.WaitNodeSimpleInfo;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.domain.tag.AdTag;
import com.drarenor.athena.mongodb.domain.tag.TaskRelation;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.service.businessData.DataDescriptionBusinessDataOperate;
import com.drarenor.athena.service.businessData.TaskBusinessDataOperate;
import com.drarenor.athena.service.businessData.individualApp.ProjectApplicationReplace;
import com.drarenor.athena.service.dataGroup.DataGroupService;
import com.drarenor.athena.service.dataGroupHistory.DataGroupHistoryService;
import com.drarenor.athena.service.task.TaskService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.DateTimeUtil;
import com.drarenor.athena.utils.QueryUtils;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service with default singleton scope. effectAdpVersion and draftAdpVersion live on the
 * instance and are read by every private deal* method instead of being passed as parameters. For
 * that reason the public switch method is synchronized, so two concurrent switches cannot
 * interleave their version values.
 */
@Slf4j
@Service
public class DataGroupServiceImpl implements DataGroupService {


    /**
     * Version being made effective. It is assigned at the start of dealEffectStatus, before any
     * check, and is passed as the third argument of every dealEffectTemplate call. A switch that
     * fails validation, or that finds the version already running, still leaves the requested
     * value here.
     */
    private String effectAdpVersion;
    /**
     * Version that was running before the switch and is demoted to design state. It is assigned
     * only when a switch actually happens and is passed as the second argument of every
     * dealEffectTemplate call. Until then it holds whatever the previous switch stored, or null on
     * the first use of this instance.
     */
    private String draftAdpVersion;

    /**
     * Finds history records by application and version or by application and status, and rewrites
     * their status during a switch.
     */
    @Resource
    private DataGroupHistoryMongoDao dataGroupHistoryMongoDao;

    /**
     * Holds the application's current DataGroup. A switch deletes it and recreates it from
     * history, and getEffectAdpVersion reads its version.
     */
    @Resource
    private DataGroupMongoDao dataGroupMongoDao;

    @Resource
    private TaskService taskService;

    @Resource
    private TaskBusinessDataOperate taskBusinessDataOperate;

    @Resource
    private DataDescriptionBusinessDataOperate dataDescriptionBusinessDataOperate;


    /**
     * The effect handlers below share one entry point, dealEffectTemplate(application, draft
     * version, effect version, first-snapshot list, second-snapshot list). Each one receives only
     * its own kind of object, already flattened out of the nested business DTOs by the deal*
     * methods. Lists passed to them are never null, though they may be empty.
     */
    @Resource
    private ProjectEffectHandler projectEffectHandler;

    @Resource
    private PageViewEffectHandler pageViewEffectHandler;

    @Resource
    private TaskEffectHandler taskEffectHandler;

    @Resource
    private ProcessEffectHandler processEffectHandler;

    @Resource
    private EventSubscribeEffectHandler eventSubscribeEffectHandler;

    @Resource
    private ExtendFieldEffectHandler extendFieldEffectHandler;

    @Resource
    private AdTagEffectHandler adTagEffectHandler;


    @Resource
    private PageUIElementEffectHandler pageUIElementEffectHandler;

    @Resource
    private RuleEffectHandler ruleEffectHandler;

    @Resource
    private CustomControlRelationEffectHandler customControlRelationEffectHandler;

    @Resource
    private TaskRelationEffectHandler taskRelationEffectHandler;

    @Resource
    private DataDescriptionEffectHandler dataDescriptionEffectHandler;

    @Resource
    private DataStateEffectHandler dataStateEffectHandler;

    @Resource
    private DataFeatureSetEffectHandler dataFeatureSetEffectHandler;

    @Resource
    private DecisionEffectHandler decisionEffectHandler;

    @Resource
    private ApplicationRelationEffectHandler applicationRelationEffectHandler;

    @Resource
    private ActivityEffectHandler activityEffectHandler;

    @Resource
    private FlowGraphEffectHandler flowGraphEffectHandler;

    /**
     * Used only by getEffectAdpVersion, to borrow a version from an existing task when the data
     * group has none.
     */
    @Resource
    private TaskMongoDao taskMongoDao;

    /**
     * Used only by getEffectAdpVersion, to write the newly initialized version and status into
     * history.
     */
    @Resource
    private DataGroupHistoryService dataGroupHistoryService;

    private ProjectApplicationReplace projectApplicationReplace;

    /**
     * Injected through a setter rather than a field. It is used only in dealEffectStatus, where
     * its business data operate collects every registered project of the application.
     */
    @Autowired
    public void setProjectApplicationReplace(ProjectApplicationReplace projectApplicationReplace) {
        this.projectApplicationReplace = projectApplicationReplace;
    }

    /**
     * Makes adpVersion the effective version of the application. If it already is, the call only
     * logs. Otherwise it swaps the history statuses, rebuilds the DataGroup, and collects
     * projects, then data descriptions, then top-level tasks twice each, handing every pair to the
     * handlers in that order. It throws BusinessException when the requested version has no
     * history record or when no version is currently running. At both of those points nothing has
     * yet been written to the database.
     */
    @Override
    public synchronized void dealEffectStatus(DtdMulVersionEffectDto dtdMulVersionEffectDto) {
        log.info("开始将dtd版本置为生效，入参为:{}", JSONObject.toJSONString(dtdMulVersionEffectDto));
        String application = dtdMulVersionEffectDto.getApplication();
        String adpVersion = dtdMulVersionEffectDto.getAdpVersion();
        // Assigned before the lookups, so every handler call further down picks it up through the
        // field.
        this.effectAdpVersion = adpVersion;
        //根据版本查询数据
        DataGroupHistory dataGroupHistory = dataGroupHistoryMongoDao.selectByApplicationAndAdpVersion(application, adpVersion);
        // A version that was never recorded in history cannot be switched to, so the call stops
        // here.
        if (dataGroupHistory == null) {
            log.error("当前应用的版本信息不存在，请检查版本是否有问题,当前应用:{},当前版本为:{}", application, adpVersion);
            throw new BusinessException("当前应用的版本信息不存在，请检查版本是否有问题");
        }
        // Status codes are compared as strings. A request for the version that is already running
        // changes nothing, so repeating the same switch is harmless.
        if (dataGroupHistory.getAdpStatus().equals(VersionStatusEnum.RUN_STATE.getCode())) {
            log.info("当前版本已经是生效版本，无需处理");
        } else {
            //根据生效版本查询数据
            DataGroupHistory effectData = dataGroupHistoryMongoDao.selectByApplicationAndAdpStatus(application, VersionStatusEnum.RUN_STATE.getCode());
            if (effectData == null) {
                log.error("当前应用没有生效的版本，当前应用为:{}", application);
                throw new BusinessException("当前应用没有生效的版本");
            }
            //将生效版本改为开发版本
            //取出生效版本
            String adpVersionHisEffect = effectData.getAdpVersion();
            // The old running version becomes the draft version that every handler receives
            // alongside the new one.
            this.draftAdpVersion = adpVersionHisEffect;
            // The old version is demoted before the new one is promoted. Between the two updates,
            // this application therefore briefly has no record in run state, rather than two.
            dataGroupHistoryMongoDao.updateAdpStatus(application, adpVersionHisEffect, VersionStatusEnum.DESIGN_STATE.getCode());
            //将当前版本改为生效版本
            dataGroupHistoryMongoDao.updateAdpStatus(application, adpVersion, VersionStatusEnum.RUN_STATE.getCode());
            //同步application表信息
            dataGroupHistory.setAdpStatus(VersionStatusEnum.RUN_STATE.getCode());
            // The current DataGroup is read only for its code. The record with that code is
            // deleted, and a fresh DataGroup is saved with every property whose name matches
            // copied from the history record, now carrying run state.
            DataGroup dataGroup = dataGroupMongoDao.selectByApplication(application);
            //删除原有的数据组数据
            dataGroupMongoDao.removeMain(QueryUtils.findByCode(dataGroup.getCode()));
            DataGroup dataGroupNew = new DataGroup();
            BeanUtils.copyProperties(dataGroupHistory, dataGroupNew);
            dataGroupMongoDao.save(dataGroupNew);
            //获取注册项目
            List<ProjectBusinessDataDto> projectBusinessDataDtoList = projectApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(application);
            // Drops null entries and entries whose project has projectFrom equal to "single". An
            // entry with a null project, or a null projectFrom, is kept. For example, the entries
            // [null, single, other, no project] leave [other, no project]. This removal is also
            // what lets dealProjectBusinessDataDto call getters on entries without null checks.
            projectBusinessDataDtoList.removeIf(dto -> dto == null || dto.getProject() != null && dto.getProject().getProjectFrom() != null && "single".equals(dto.getProject().getProjectFrom()));
            // The second read repeats the same call with the requested version on the thread, so
            // the two lists differ only by that thread setting. The setting is removed right
            // after, so the next first-snapshot read again runs without it.
            CurThreadInfoUtils.setAdpVersion(adpVersion);
            List<ProjectBusinessDataDto> projectBusinessDataDtoCurList = projectApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(application);
            projectBusinessDataDtoCurList.removeIf(dto -> dto == null || dto.getProject() != null && dto.getProject().getProjectFrom() != null && "single".equals(dto.getProject().getProjectFrom()));
            CurThreadInfoUtils.removeAdpVersion();
            //处理项目相关的数据变更
            dealProjectBusinessDataDto(projectBusinessDataDtoList, application,projectBusinessDataDtoCurList);
            //获取历史版本的
            List<DataDescriptionBusinessDataDto> dataDescriptionBusinessDataDtos = new ArrayList<>();
            //查询当前版本的所有数据描述
            List<DataDescriptionAndStateDto> dataList = taskService.getDataList(application, application);
            // A null or empty listing leaves the snapshot empty. The handlers then get an empty
            // list on this side rather than null.
            if (!CollectionUtils.isEmpty(dataList)) {
                //封装对应的信息
                for (DataDescriptionAndStateDto dataDescriptionAndStateDto : dataList) {
                    DataDescription dataDescription = dataDescriptionAndStateDto.getDataDescription();
                    if (Objects.nonNull(dataDescription)) {
                        DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto = dataDescriptionBusinessDataOperate.findByCode(dataDescription.getCode(), application);
                        if (Objects.nonNull(dataDescriptionBusinessDataDto)) {
                            dataDescriptionBusinessDataDtos.add(dataDescriptionBusinessDataDto);
                        }
                    }
                }
            }
            // Second data description snapshot, taken under the requested version. The thread
            // setting is cleared again right after the loop.
            CurThreadInfoUtils.setAdpVersion(adpVersion);
            //获取已生效的
            List<DataDescriptionBusinessDataDto> dataDescriptionBusinessDataDtoCurs = new ArrayList<>();
            //查询当前版本的所有数据描述
            List<DataDescriptionAndStateDto> dataCurList = taskService.getDataList(application, application);
            // Same filtering as the first snapshot, so both lists contain only non-null business
            // DTOs.
            if (!CollectionUtils.isEmpty(dataCurList)) {
                //封装对应的信息
                for (DataDescriptionAndStateDto dataDescriptionAndStateDto : dataCurList) {
                    DataDescription dataDescription = dataDescriptionAndStateDto.getDataDescription();
                    if (Objects.nonNull(dataDescription)) {
                        DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto = dataDescriptionBusinessDataOperate.findByCode(dataDescription.getCode(), application);
                        if (Objects.nonNull(dataDescriptionBusinessDataDto)) {
                            dataDescriptionBusinessDataDtoCurs.add(dataDescriptionBusinessDataDto);
                        }
                    }
                }
            }
            CurThreadInfoUtils.removeAdpVersion();
            //处理对应的数据描述的相关数据
            dealDataDescriptionBusinessDataDto(dataDescriptionBusinessDataDtos, application,dataDescriptionBusinessDataDtoCurs);
            // 处理任务主数据
            List<TaskVo> taskList = taskService.getTaskList(application, application);
            // Top-level tasks of the application are resolved to full business data by task code,
            // and tasks with no business data are left out. Tasks nested in projects were already
            // handled through dealProjectBusinessDataDto, so a task present in both places reaches
            // the task handler twice.
            List<TaskBusinessDataDto> taskBusinessDataDtos = new ArrayList<>();
            if (!CollectionUtils.isEmpty(taskList)) {
                for (TaskVo taskVo : taskList) {
                    TaskBusinessDataDto taskBusinessDataDto = taskBusinessDataOperate.findByCode(taskVo.getCode(), application);
                    if (Objects.nonNull(taskBusinessDataDto)) {
                        taskBusinessDataDtos.add(taskBusinessDataDto);
                    }
                }
            }
            // Second task snapshot under the requested version, cleared immediately after, before
            // the comparison runs.
            CurThreadInfoUtils.setAdpVersion(adpVersion);
            List<TaskVo> taskCurList = taskService.getTaskList(application, application);
            List<TaskBusinessDataDto> taskBusinessDataDtoCurs = new ArrayList<>();
            if (!CollectionUtils.isEmpty(taskCurList)) {
                for (TaskVo taskVo : taskCurList) {
                    TaskBusinessDataDto taskBusinessDataDto = taskBusinessDataOperate.findByCode(taskVo.getCode(), application);
                    if (Objects.nonNull(taskBusinessDataDto)) {
                        taskBusinessDataDtoCurs.add(taskBusinessDataDto);
                    }
                }
            }
            CurThreadInfoUtils.removeAdpVersion();
            //开始处理任务关联的数据
            dealTaskBusinessDataDto(taskBusinessDataDtos, application,taskBusinessDataDtoCurs);
          // Clears any adp status left on the current thread before the switch finishes. The
          // version itself was already removed after each snapshot block.
          CurThreadInfoUtils.removeAdpStatus();
        }
    }

    /**
     * 处理项目相关的数据变更
     *
     * @param projectBusinessDataDtoList 注册项目数据列表
     */
    private void dealProjectBusinessDataDto(List<ProjectBusinessDataDto> projectBusinessDataDtoList, String application, List<ProjectBusinessDataDto> projectBusinessDataDtoCurList) {
        // Both snapshots are flattened the same way. Single-valued parts (project, page view, task
        // data, process data, page UI element) are mapped with nulls filtered out. List-valued
        // parts (extend fields, sub-projects) are concatenated with null elements skipped. Null or
        // empty input leaves every matching list empty but non-null. Duplicates are kept, so an
        // extend field present in two project DTOs appears twice.
        List<Project> projectList = new ArrayList<>();
        List<Project> projectCurList = new ArrayList<>();
        List<PageView> pageViewList = new ArrayList<>();
        List<PageView> pageViewCurList = new ArrayList<>();
        List<TaskBusinessDataDto> taskBusinessDataDtoList = new ArrayList<>();
        List<TaskBusinessDataDto> taskBusinessDataDtoCurList = new ArrayList<>();
        List<ExtendField> extendFields = new ArrayList<>();
        List<ExtendField> extendFieldCurs = new ArrayList<>();
        List<ProcessDataBusinessDataDto> processDataBusinessDataDtos = new ArrayList<>();
        List<ProcessDataBusinessDataDto> processDataBusinessDataDtoCurs = new ArrayList<>();
        List<ProjectBusinessDataDto> subProjects = new ArrayList<>();
        List<ProjectBusinessDataDto> subProjectCurs = new ArrayList<>();
        List<PageUIElement> pageUIElementList = new ArrayList<>();
        List<PageUIElement> pageUIElementCurList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(projectBusinessDataDtoList)) {
            // Only project DTOs whose part is non-null contribute, so the lists can be shorter
            // than the input. For example, three DTOs with one missing page view give two page
            // views.
            projectList = projectBusinessDataDtoList.stream().filter(item -> item != null && item.getProject() != null).map(ProjectBusinessDataDto::getProject).collect(Collectors.toList());
            pageViewList = projectBusinessDataDtoList.stream().filter(item -> item != null && item.getPageView() != null).map(ProjectBusinessDataDto::getPageView).collect(Collectors.toList());
            taskBusinessDataDtoList = projectBusinessDataDtoList.stream().filter(item -> item != null && item.getTaskBusinessDataDto() != null).map(ProjectBusinessDataDto::getTaskBusinessDataDto).collect(Collectors.toList());
            // The outer loop calls getters without a null check. It depends on nulls having been
            // removed by the caller's removeIf, or, for sub-projects, by the non-null filter
            // further down.
            for (ProjectBusinessDataDto projectBusinessDataDto : projectBusinessDataDtoList) {
                if (Objects.nonNull(projectBusinessDataDto.getExtendField()) && !projectBusinessDataDto.getExtendField().isEmpty()) {
                    for (ExtendField extendField : projectBusinessDataDto.getExtendField()) {
                        if (Objects.nonNull(extendField)) {
                            extendFields.add(extendField);
                        }
                    }
                }
            }
            // Process data collected here goes to dealProcessDataBusinessDataDto, which in turn
            // reaches the page views inside those processes.
            processDataBusinessDataDtos = projectBusinessDataDtoList.stream().filter(item -> item != null && item.getProcessDataBusinessDataDto() != null).map(ProjectBusinessDataDto::getProcessDataBusinessDataDto).collect(Collectors.toList());
            for (ProjectBusinessDataDto projectBusinessDataDto : projectBusinessDataDtoList) {
                if (Objects.nonNull(projectBusinessDataDto.getSubProjects()) && !projectBusinessDataDto.getSubProjects().isEmpty()) {
                    for (ProjectBusinessDataDto projectBusinessDataDto1 : projectBusinessDataDto.getSubProjects()) {
                        if (Objects.nonNull(projectBusinessDataDto1)) {
                            subProjects.add(projectBusinessDataDto1);
                        }
                    }
                }
            }
            // At project level the page UI element is a single value per project DTO. At page view
            // level, page UI elements come as lists.
            pageUIElementList = projectBusinessDataDtoList.stream().filter(item ->  item != null && item.getPageUIElement() != null).map(ProjectBusinessDataDto::getPageUIElement).collect(Collectors.toList());
        }

        if (!CollectionUtils.isEmpty(projectBusinessDataDtoCurList)) {
            // The second snapshot is flattened exactly like the first, into its own set of lists,
            // so each handler receives both sides of the same kind.
            projectCurList = projectBusinessDataDtoCurList.stream().filter(item -> item != null && item.getProject() != null).map(ProjectBusinessDataDto::getProject).collect(Collectors.toList());
            pageViewCurList = projectBusinessDataDtoCurList.stream().filter(item -> item != null && item.getPageView() != null).map(ProjectBusinessDataDto::getPageView).collect(Collectors.toList());
            taskBusinessDataDtoCurList = projectBusinessDataDtoCurList.stream().filter(item -> item != null && item.getTaskBusinessDataDto() != null).map(ProjectBusinessDataDto::getTaskBusinessDataDto).collect(Collectors.toList());
            for (ProjectBusinessDataDto projectBusinessDataDto : projectBusinessDataDtoCurList) {
                if (Objects.nonNull(projectBusinessDataDto.getExtendField()) && !projectBusinessDataDto.getExtendField().isEmpty()) {
                    for (ExtendField field : projectBusinessDataDto.getExtendField()) {
                        if (Objects.nonNull(field)) {
                            extendFieldCurs.add(field);
                        }
                    }
                }
            }
            processDataBusinessDataDtoCurs = projectBusinessDataDtoCurList.stream().filter(item -> item != null && item.getProcessDataBusinessDataDto() != null).map(ProjectBusinessDataDto::getProcessDataBusinessDataDto).collect(Collectors.toList());
            for (ProjectBusinessDataDto projectBusinessDataDto : projectBusinessDataDtoCurList) {
                if (Objects.nonNull(projectBusinessDataDto.getSubProjects()) && !projectBusinessDataDto.getSubProjects().isEmpty()) {
                    for (ProjectBusinessDataDto projectBusinessDataDto1 : projectBusinessDataDto.getSubProjects()) {
                        if (Objects.nonNull(projectBusinessDataDto1)) {
                            subProjectCurs.add(projectBusinessDataDto1);
                        }
                    }
                }
            }
            pageUIElementCurList = projectBusinessDataDtoCurList.stream().filter(item -> item != null && item.getPageUIElement() != null).map(ProjectBusinessDataDto::getPageUIElement).collect(Collectors.toList());
        }

        //项目数据的变更处理
        projectEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, projectList,projectCurList);
        //开始处理页面设计的信息
        pageViewEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, pageViewList,pageViewCurList);
        // 拓展字段处理
        extendFieldEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, extendFields,extendFieldCurs);
        //pageUIElementList处理
        pageUIElementEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, pageUIElementList,pageUIElementCurList);
        //开始处理项目内的流程信息
        dealProcessDataBusinessDataDto(processDataBusinessDataDtos, application, processDataBusinessDataDtoCurs);
        // Handler order at each project level: project, page view, extend field, page UI element,
        // then processes and their page views, then the tasks carried by these projects. The same
        // order repeats at every nesting level.
        dealTaskBusinessDataDto(taskBusinessDataDtoList, application,taskBusinessDataDtoCurList);
        // Recursion stops only when neither snapshot has sub-projects. If only one side has them,
        // the other side is passed as an empty list, so that level still reaches every handler.
        if (CollectionUtils.isEmpty(subProjects) && CollectionUtils.isEmpty(subProjectCurs)) {
            return;
        }
        // Sub-projects of all projects at this level are handled together in one call, one level
        // deeper. For example, two projects with three and two children give a single call with
        // five sub-project DTOs on that side.
        dealProjectBusinessDataDto(subProjects, application,subProjectCurs);
    }

    /**
     * Injected separately from the other handlers and used only in dealProcessDataBusinessDataDto,
     * for wait node information.
     */
    @Autowired
    private WaitNodeSimpleInfoEffectHandler waitNodeSimpleInfoEffectHandler;

    /**
     * 处理项目内的流程信息
     *
     * @param processDataBusinessDataDtos 流程数据列表
     */
    private void dealProcessDataBusinessDataDto(List<ProcessDataBusinessDataDto> processDataBusinessDataDtos, String application, List<ProcessDataBusinessDataDto> processDataBusinessDataDtoCurs) {
        // Process and event subscription are single values per process DTO. Extend fields, wait
        // nodes and page view DTOs are lists merged across all DTOs with null elements skipped.
        // Every caller passes lists already free of null DTOs, which the direct getter calls in
        // these loops rely on.
        List<com.drarenor.athena.mongodb.domain.process.Process> processList = new ArrayList<>();
        List<EventSubscribe> subscribeList = new ArrayList<>();
        List<ExtendField> extendFields = new ArrayList<>();
        List<PageViewBusinessDataDto> pageViewBusinessDataDtoList = new ArrayList<>();
        List<WaitNodeSimpleInfo> waitNodeSimpleInfoList = new ArrayList<>();

        if (!CollectionUtils.isEmpty(processDataBusinessDataDtos)) {
            // A process DTO without a process still contributes its event subscription, extend
            // fields, wait nodes and page views.
            processList = processDataBusinessDataDtos.stream().filter(item -> item != null && item.getProcess() != null).map(ProcessDataBusinessDataDto::getProcess).collect(Collectors.toList());
            subscribeList = processDataBusinessDataDtos.stream().filter(item -> item != null && item.getEventSubscribe() != null).map(ProcessDataBusinessDataDto::getEventSubscribe).collect(Collectors.toList());
            for (ProcessDataBusinessDataDto processDataBusinessDataDto : processDataBusinessDataDtos) {
                if (Objects.nonNull(processDataBusinessDataDto.getExtendFields()) && !processDataBusinessDataDto.getExtendFields().isEmpty()) {
                    for (ExtendField extendField : processDataBusinessDataDto.getExtendFields()) {
                        if (Objects.nonNull(extendField)) {
                            extendFields.add(extendField);
                        }
                    }
                }
                // Wait nodes are gathered in the same pass as extend fields, so both follow the
                // input order of the process DTOs.
                if (Objects.nonNull(processDataBusinessDataDto.getWaitNodeSimpleInfos()) && !processDataBusinessDataDto.getWaitNodeSimpleInfos().isEmpty()) {
                    for (WaitNodeSimpleInfo waitNodeSimpleInfo : processDataBusinessDataDto.getWaitNodeSimpleInfos()) {
                        if (Objects.nonNull(waitNodeSimpleInfo)) {
                            waitNodeSimpleInfoList.add(waitNodeSimpleInfo);
                        }
                    }
                }
            }
            // Page view DTOs are only collected here and handed down whole. Their tags, elements,
            // rules and relations are split up by dealPageViewBusinessDataDto.
            for (ProcessDataBusinessDataDto processDataBusinessDataDto : processDataBusinessDataDtos) {
                if (Objects.nonNull(processDataBusinessDataDto.getPageViewBusinessDataDtoList()) && !processDataBusinessDataDto.getPageViewBusinessDataDtoList().isEmpty()) {
                    for (PageViewBusinessDataDto pageViewBusinessDataDto : processDataBusinessDataDto.getPageViewBusinessDataDtoList()) {
                        if (Objects.nonNull(pageViewBusinessDataDto)) {
                            pageViewBusinessDataDtoList.add(pageViewBusinessDataDto);
                        }
                    }
                }
            }
        }

        // The second snapshot uses its own lists so that each handler receives matching first and
        // second sides.
        List<com.drarenor.athena.mongodb.domain.process.Process> processCurList = new ArrayList<>();
        List<EventSubscribe> subscribeCurList = new ArrayList<>();
        List<ExtendField> extendFieldCurs = new ArrayList<>();
        List<PageViewBusinessDataDto> pageViewBusinessDataDtoCurList = new ArrayList<>();
        List<WaitNodeSimpleInfo> waitNodeSimpleInfoListCurs = new ArrayList<>();

        // After flattening, the handlers run in this order: wait node, process, event
        // subscription, extend field. Then the page views of both sides go to
        // dealPageViewBusinessDataDto.
        if (!CollectionUtils.isEmpty(processDataBusinessDataDtoCurs)) {
            processCurList = processDataBusinessDataDtoCurs.stream().filter(item -> item != null && item.getProcess() != null).map(ProcessDataBusinessDataDto::getProcess).collect(Collectors.toList());
            subscribeCurList = processDataBusinessDataDtoCurs.stream().filter(item ->  item != null && item.getEventSubscribe() != null).map(ProcessDataBusinessDataDto::getEventSubscribe).collect(Collectors.toList());
            for (ProcessDataBusinessDataDto processDataBusinessDataDto : processDataBusinessDataDtoCurs) {
                if (Objects.nonNull(processDataBusinessDataDto.getExtendFields()) && !processDataBusinessDataDto.getExtendFields().isEmpty()) {
                    for (ExtendField extendField : processDataBusinessDataDto.getExtendFields()) {
                        if (Objects.nonNull(extendField)) {
                            extendFieldCurs.add(extendField);
                        }
                    }
                }
                if (Objects.nonNull(processDataBusinessDataDto.getWaitNodeSimpleInfos()) && !processDataBusinessDataDto.getWaitNodeSimpleInfos().isEmpty()) {
                    for (WaitNodeSimpleInfo waitNodeSimpleInfo : processDataBusinessDataDto.getWaitNodeSimpleInfos()) {
                        if (Objects.nonNull(waitNodeSimpleInfo)) {
                            waitNodeSimpleInfoListCurs.add(waitNodeSimpleInfo);
                        }
                    }
                }
            }
            for (ProcessDataBusinessDataDto processDataBusinessDataDto : processDataBusinessDataDtoCurs) {
                if (Objects.nonNull(processDataBusinessDataDto.getPageViewBusinessDataDtoList()) && !processDataBusinessDataDto.getPageViewBusinessDataDtoList().isEmpty()) {
                    for (PageViewBusinessDataDto pageViewBusinessDataDto : processDataBusinessDataDto.getPageViewBusinessDataDtoList()) {
                        if (Objects.nonNull(pageViewBusinessDataDto)) {
                            pageViewBusinessDataDtoCurList.add(pageViewBusinessDataDto);
                        }
                    }
                }
            }
        }
        //处理流程等待节点信息
        waitNodeSimpleInfoEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, waitNodeSimpleInfoList,waitNodeSimpleInfoListCurs);

        //流程数据的变更处理
        processEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, processList, processCurList);
        //事件订阅
        eventSubscribeEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, subscribeList,subscribeCurList);
        // 拓展字段处理
        extendFieldEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, extendFields,extendFieldCurs);
        //开始处理任务相关的任务关联的数据
        dealPageViewBusinessDataDto(pageViewBusinessDataDtoList, application,pageViewBusinessDataDtoCurList);
    }

    /**
     * 处理任务关联的相关数据
     *
     * @param taskBusinessDataDtos 任务关联的数据列表
     */
    private void dealTaskBusinessDataDto(List<TaskBusinessDataDto> taskBusinessDataDtos, String application, List<TaskBusinessDataDto> taskBusinessDataDtoCurs) {
        // Task DTOs are split into tasks, extend fields, activities, page view DTOs, process DTOs
        // and flow graph DTOs. Single parts are filtered for null, and list parts are merged with
        // null elements skipped.
        List<Task> tasks = new ArrayList<>();
        List<ExtendField> extendFields = new ArrayList<>();
        List<Activity> activities = new ArrayList<>();
        List<PageViewBusinessDataDto> pageViewBusinessDataDtos = new ArrayList<>();
        List<ProcessDataBusinessDataDto> processDataBusinessDataDtos = new ArrayList<>();
        List<FlowGraphBusinessDataDto> flowGraphBusinessDataDtos = new ArrayList<>();
        if (!CollectionUtils.isEmpty(taskBusinessDataDtos)) {
            tasks = taskBusinessDataDtos.stream().filter(item -> item != null && item.getTask() != null).map(TaskBusinessDataDto::getTask).collect(Collectors.toList());
            // The loops rely on the incoming list having no null DTOs. Lists from dealEffectStatus
            // only ever receive non-null entries, and lists from dealProjectBusinessDataDto are
            // filtered before the call.
            for (TaskBusinessDataDto taskBusinessDataDto : taskBusinessDataDtos) {
                if (Objects.nonNull(taskBusinessDataDto.getExtendField()) && !taskBusinessDataDto.getExtendField().isEmpty()) {
                    for (ExtendField extendField : taskBusinessDataDto.getExtendField()) {
                        if (Objects.nonNull(extendField)) {
                            extendFields.add(extendField);
                        }
                    }
                }
            }
            // Activities gathered here are directly attached to tasks. Activities inside flow
            // graphs are gathered separately by dealFlowGraphBusinessDataDto and reach the same
            // handler in a later call.
            for (TaskBusinessDataDto taskBusinessDataDto : taskBusinessDataDtos) {
                if (Objects.nonNull(taskBusinessDataDto.getActivities()) && !taskBusinessDataDto.getActivities().isEmpty()) {
                    for (Activity activity : taskBusinessDataDto.getActivities()) {
                        if (Objects.nonNull(activity)) {
                            activities.add(activity);
                        }
                    }
                }
            }
            // Each task DTO contributes at most one page view DTO, one process DTO and one flow
            // graph DTO, each passed down to its own method below.
            pageViewBusinessDataDtos = taskBusinessDataDtos.stream().filter(item -> item != null && item.getPageViewBusinessDataDto() != null).map(TaskBusinessDataDto::getPageViewBusinessDataDto).collect(Collectors.toList());
            processDataBusinessDataDtos = taskBusinessDataDtos.stream().filter(item -> item != null && item.getProcessDataBusinessDataDto() != null).map(TaskBusinessDataDto::getProcessDataBusinessDataDto).collect(Collectors.toList());
            flowGraphBusinessDataDtos = taskBusinessDataDtos.stream().filter(item -> item != null && item.getFlowGraphBusinessDataDto() != null).map(TaskBusinessDataDto::getFlowGraphBusinessDataDto).collect(Collectors.toList());
        }

        List<Task> taskCurs = new ArrayList<>();
        List<ExtendField> extendFieldCurs = new ArrayList<>();
        List<Activity> activitieCurs = new ArrayList<>();
        List<PageViewBusinessDataDto> pageViewBusinessDataDtoCurs = new ArrayList<>();
        List<ProcessDataBusinessDataDto> processDataBusinessDataDtoCurs = new ArrayList<>();
        List<FlowGraphBusinessDataDto> flowGraphBusinessDataDtoCurs = new ArrayList<>();
        // Handler order for tasks: task, extend field, activity. Then page views, processes and
        // flow graphs descend to their own methods, in that order. Page views inside a task's
        // process therefore go through dealPageViewBusinessDataDto a second time, with that
        // process's subset.
        if (!CollectionUtils.isEmpty(taskBusinessDataDtoCurs)) {
            taskCurs = taskBusinessDataDtoCurs.stream().filter(item -> item != null && item.getTask() != null).map(TaskBusinessDataDto::getTask).collect(Collectors.toList());
            for (TaskBusinessDataDto taskBusinessDataDto : taskBusinessDataDtoCurs) {
                if (Objects.nonNull(taskBusinessDataDto.getExtendField()) && !taskBusinessDataDto.getExtendField().isEmpty()) {
                    for (ExtendField extendField : taskBusinessDataDto.getExtendField()) {
                        if (Objects.nonNull(extendField)) {
                            extendFieldCurs.add(extendField);
                        }
                    }
                }
            }
            for (TaskBusinessDataDto taskBusinessDataDto : taskBusinessDataDtoCurs) {
                if (Objects.nonNull(taskBusinessDataDto.getActivities()) && !taskBusinessDataDto.getActivities().isEmpty()) {
                    for (Activity activity : taskBusinessDataDto.getActivities()) {
                        if (Objects.nonNull(activity)) {
                            activitieCurs.add(activity);
                        }
                    }
                }
            }
            // Same single-value mapping as the first snapshot, so both sides are built by
            // identical rules.
            pageViewBusinessDataDtoCurs = taskBusinessDataDtoCurs.stream().filter(item -> item != null && item.getPageViewBusinessDataDto() != null).map(TaskBusinessDataDto::getPageViewBusinessDataDto).collect(Collectors.toList());
            processDataBusinessDataDtoCurs = taskBusinessDataDtoCurs.stream().filter(item ->  item != null && item.getProcessDataBusinessDataDto() != null).map(TaskBusinessDataDto::getProcessDataBusinessDataDto).collect(Collectors.toList());
            flowGraphBusinessDataDtoCurs = taskBusinessDataDtoCurs.stream().filter(item -> item != null && item.getFlowGraphBusinessDataDto() != null).map(TaskBusinessDataDto::getFlowGraphBusinessDataDto).collect(Collectors.toList());
        }


        //处理任务
        taskEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, tasks,taskCurs);
        // 拓展字段处理
        extendFieldEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, extendFields,extendFieldCurs);
        //开始处理活动相关的信息
        activityEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, activities,activitieCurs);
        //任务信息处理 存储pageViewBusinessDataDtos中
        dealPageViewBusinessDataDto(pageViewBusinessDataDtos, application,pageViewBusinessDataDtoCurs);
        //流程数据处理
        dealProcessDataBusinessDataDto(processDataBusinessDataDtos, application,processDataBusinessDataDtoCurs);
        //流程图的处理
        dealFlowGraphBusinessDataDto(flowGraphBusinessDataDtos, application,flowGraphBusinessDataDtoCurs);
    }

    /**
     * 流程图处理
     *
     * @param flowGraphBusinessDataDtos 流程图数据
     */
    private void dealFlowGraphBusinessDataDto(List<FlowGraphBusinessDataDto> flowGraphBusinessDataDtos, String application, List<FlowGraphBusinessDataDto> flowGraphBusinessDataDtoCurs) {
        // Each flow graph DTO contributes its flow graph, if present, and its list of non-null
        // activities.
        List<FlowGraph> flowGraphs = new ArrayList<>();
        List<Activity> activities = new ArrayList<>();
        if (!CollectionUtils.isEmpty(flowGraphBusinessDataDtos)) {
            // Flow graph DTOs without a flow graph still contribute their activities.
            flowGraphs = flowGraphBusinessDataDtos.stream().filter(item -> item != null && item.getFlowGraph() != null).map(FlowGraphBusinessDataDto::getFlowGraph).collect(Collectors.toList());
            for (FlowGraphBusinessDataDto flowGraphBusinessDataDto : flowGraphBusinessDataDtos) {
                if (Objects.nonNull(flowGraphBusinessDataDto.getActivities()) && !flowGraphBusinessDataDto.getActivities().isEmpty()) {
                    for (Activity activity : flowGraphBusinessDataDto.getActivities()) {
                        if (Objects.nonNull(activity)) {
                            activities.add(activity);
                        }
                    }
                }
            }
        }

        // The second snapshot is built the same way into separate lists.
        List<FlowGraph> flowGraphCurs = new ArrayList<>();
        List<Activity> activitieCurs = new ArrayList<>();
        if (!CollectionUtils.isEmpty(flowGraphBusinessDataDtoCurs)) {
            flowGraphCurs = flowGraphBusinessDataDtoCurs.stream().filter(item -> item != null && item.getFlowGraph() != null).map(FlowGraphBusinessDataDto::getFlowGraph).collect(Collectors.toList());
            for (FlowGraphBusinessDataDto flowGraphBusinessDataDto : flowGraphBusinessDataDtoCurs) {
                if (Objects.nonNull(flowGraphBusinessDataDto.getActivities()) && !flowGraphBusinessDataDto.getActivities().isEmpty()) {
                    for (Activity activity : flowGraphBusinessDataDto.getActivities()) {
                        if (Objects.nonNull(activity)) {
                            activitieCurs.add(activity);
                        }
                    }
                }
            }
        }

        // Flow graphs are handled before their activities. The activity handler is also called
        // from dealTaskBusinessDataDto, each time with a different subset of activities.
        flowGraphEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, flowGraphs,flowGraphCurs);
        activityEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, activities,activitieCurs);
    }

    /**
     * 处理页面设计和任务关系
     *
     * @param pageViewBusinessDataDtoList 任务关联的数据列表
     */
    private void dealPageViewBusinessDataDto(List<PageViewBusinessDataDto> pageViewBusinessDataDtoList, String application, List<PageViewBusinessDataDto> pageViewBusinessDataDtoCurList) {
        // Page view DTOs are split into tags, page UI elements, page views, rule DTOs, custom
        // control relations and task relations. List parts are merged with null elements skipped,
        // and single parts are filtered for null. Every caller passes lists already free of null
        // DTOs.
        List<AdTag> adTags = new ArrayList<>();
        List<PageUIElement> pageUIElements = new ArrayList<>();
        List<PageView> pageViews = new ArrayList<>();
        List<RuleBusinessDataDto> ruleBusinessDataDtos = new ArrayList<>();
        List<CustomControlRelation> customControlRelations = new ArrayList<>();
        List<TaskRelation> taskRelations = new ArrayList<>();
        if (!CollectionUtils.isEmpty(pageViewBusinessDataDtoList)) {
            for (PageViewBusinessDataDto pageViewBusinessDataDto : pageViewBusinessDataDtoList) {
                if (Objects.nonNull(pageViewBusinessDataDto.getAdTags()) && !pageViewBusinessDataDto.getAdTags().isEmpty()) {
                    for (AdTag adTag : pageViewBusinessDataDto.getAdTags()) {
                        if (Objects.nonNull(adTag)) {
                            adTags.add(adTag);
                        }
                    }
                }
            }
            for (PageViewBusinessDataDto pageViewBusinessDataDto : pageViewBusinessDataDtoList) {
                if (Objects.nonNull(pageViewBusinessDataDto.getPageUIElements()) && !pageViewBusinessDataDto.getPageUIElements().isEmpty()) {
                    for (PageUIElement pageUIElement : pageViewBusinessDataDto.getPageUIElements()) {
                        if (Objects.nonNull(pageUIElement)) {
                            pageUIElements.add(pageUIElement);
                        }
                    }
                }
            }
            // A page view DTO missing its page view still contributes its tags, elements, rules
            // and relations.
            pageViews = pageViewBusinessDataDtoList.stream().filter(item-> item  != null && item.getPageView() != null).map(PageViewBusinessDataDto::getPageView).collect(Collectors.toList());
            for (PageViewBusinessDataDto pageViewBusinessDataDto : pageViewBusinessDataDtoList) {
                if (Objects.nonNull(pageViewBusinessDataDto.getRuleBusinessDataDtoList()) && !pageViewBusinessDataDto.getRuleBusinessDataDtoList().isEmpty()) {
                    for (RuleBusinessDataDto ruleBusinessDataDto : pageViewBusinessDataDto.getRuleBusinessDataDtoList()) {
                        if (Objects.nonNull(ruleBusinessDataDto)) {
                            ruleBusinessDataDtos.add(ruleBusinessDataDto);
                        }
                    }
                }
            }
            for (PageViewBusinessDataDto pageViewBusinessDataDto : pageViewBusinessDataDtoList) {
                if (Objects.nonNull(pageViewBusinessDataDto.getCustomControlRelation()) && !pageViewBusinessDataDto.getCustomControlRelation().isEmpty()) {
                    for (CustomControlRelation customControlRelation : pageViewBusinessDataDto.getCustomControlRelation()) {
                        if (Objects.nonNull(customControlRelation)) {
                            customControlRelations.add(customControlRelation);
                        }
                    }
                }
            }
            // Each page view DTO holds at most one task relation, so this list is never longer
            // than the input list.
            taskRelations = pageViewBusinessDataDtoList.stream().filter(item-> item != null && item.getTaskRelation() != null).map(PageViewBusinessDataDto::getTaskRelation).collect(Collectors.toList());
        }

        // The second snapshot gets its own lists, built by the same rules.
        List<AdTag> adTagCurs = new ArrayList<>();
        List<PageUIElement> pageUIElementCurs = new ArrayList<>();
        List<PageView> pageViewCurs = new ArrayList<>();
        List<RuleBusinessDataDto> ruleBusinessDataDtoCurs = new ArrayList<>();
        List<CustomControlRelation> customControlRelationCurs = new ArrayList<>();
        List<TaskRelation> taskRelationCurs = new ArrayList<>();
        if (!CollectionUtils.isEmpty(pageViewBusinessDataDtoCurList)) {
            for (PageViewBusinessDataDto pageViewBusinessDataDto : pageViewBusinessDataDtoCurList) {
                if (Objects.nonNull(pageViewBusinessDataDto.getAdTags()) && !pageViewBusinessDataDto.getAdTags().isEmpty()) {
                    for (AdTag adTag : pageViewBusinessDataDto.getAdTags()) {
                        if (Objects.nonNull(adTag)) {
                            adTagCurs.add(adTag);
                        }
                    }
                }
            }
            for (PageViewBusinessDataDto pageViewBusinessDataDto : pageViewBusinessDataDtoCurList) {
                if (Objects.nonNull(pageViewBusinessDataDto.getPageUIElements()) && !pageViewBusinessDataDto.getPageUIElements().isEmpty()) {
                    for (PageUIElement pageUIElement : pageViewBusinessDataDto.getPageUIElements()) {
                        if (Objects.nonNull(pageUIElement)) {
                            pageUIElementCurs.add(pageUIElement);
                        }
                    }
                }
            }
            // Mapped the same way as the first snapshot's page views.
            pageViewCurs = pageViewBusinessDataDtoCurList.stream().filter(item ->  item != null && item.getPageView() != null).map(PageViewBusinessDataDto::getPageView).collect(Collectors.toList());
            for (PageViewBusinessDataDto pageViewBusinessDataDto : pageViewBusinessDataDtoCurList) {
                if (Objects.nonNull(pageViewBusinessDataDto.getRuleBusinessDataDtoList()) && !pageViewBusinessDataDto.getRuleBusinessDataDtoList().isEmpty()) {
                    for (RuleBusinessDataDto ruleBusinessDataDto : pageViewBusinessDataDto.getRuleBusinessDataDtoList()) {
                        if (Objects.nonNull(ruleBusinessDataDto)) {
                            ruleBusinessDataDtoCurs.add(ruleBusinessDataDto);
                        }
                    }
                }
            }
            for (PageViewBusinessDataDto pageViewBusinessDataDto : pageViewBusinessDataDtoCurList) {
                if (Objects.nonNull(pageViewBusinessDataDto.getCustomControlRelation()) && !pageViewBusinessDataDto.getCustomControlRelation().isEmpty()) {
                    for (CustomControlRelation customControlRelation : pageViewBusinessDataDto.getCustomControlRelation()) {
                        if (Objects.nonNull(customControlRelation)) {
                            customControlRelationCurs.add(customControlRelation);
                        }
                    }
                }
            }
            taskRelationCurs = pageViewBusinessDataDtoCurList.stream().filter(item ->  item != null && item.getTaskRelation() != null).map(PageViewBusinessDataDto::getTaskRelation).collect(Collectors.toList());
        }

        //调用对应的处理器处理
        adTagEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, adTags,adTagCurs);
        //页面设计
        pageUIElementEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, pageUIElements,pageUIElementCurs);
        //页面设计管理
        pageViewEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, pageViews, pageViewCurs);
        //开始处理页面设计相关的规则数据
        dealRuleBusinessDataDto(ruleBusinessDataDtos, application,ruleBusinessDataDtoCurs);
        //组件配置
        customControlRelationEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, customControlRelations,customControlRelationCurs);
        // Handler order for page views: tag, page UI element, page view, rules with their extend
        // fields, custom control relation, and finally task relation.
        taskRelationEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, taskRelations,taskRelationCurs);
    }

    /**
     * 开始处理页面设计相关的规则数据
     *
     * @param ruleBusinessDataDtos 规则数据列表
     */
    private void dealRuleBusinessDataDto(List<RuleBusinessDataDto> ruleBusinessDataDtos, String application, List<RuleBusinessDataDto> ruleBusinessDataDtoCurs) {
        // Rule DTOs contribute their rule, if present, and their non-null extend fields. The input
        // lists come from dealPageViewBusinessDataDto, where only non-null rule DTOs are added.
        List<Rule> rules = new ArrayList<>();
        List<ExtendField> extendFields = new ArrayList<>();
        if (!CollectionUtils.isEmpty(ruleBusinessDataDtos)) {
            for (RuleBusinessDataDto ruleBusinessDataDto : ruleBusinessDataDtos) {
                if (Objects.nonNull(ruleBusinessDataDto.getExtendFields()) && !ruleBusinessDataDto.getExtendFields().isEmpty()) {
                    for (ExtendField extendField : ruleBusinessDataDto.getExtendFields()) {
                        if (Objects.nonNull(extendField)) {
                            extendFields.add(extendField);
                        }
                    }
                }
            }
            // A rule DTO without a rule still contributes its extend fields.
            rules = ruleBusinessDataDtos.stream().filter(item-> item != null &&item.getRule() != null).map(RuleBusinessDataDto::getRule).collect(Collectors.toList());
        }

        List<Rule> ruleCurs = new ArrayList<>();
        List<ExtendField> extendFieldCurs = new ArrayList<>();
        // Extend fields of rules are handled before the rules themselves, matching the
        // extend-field-then-rule call order below.
        if (!CollectionUtils.isEmpty(ruleBusinessDataDtoCurs)) {
            for (RuleBusinessDataDto ruleBusinessDataDto : ruleBusinessDataDtoCurs) {
                if (Objects.nonNull(ruleBusinessDataDto.getExtendFields()) && !ruleBusinessDataDto.getExtendFields().isEmpty()) {
                    for (ExtendField extendField : ruleBusinessDataDto.getExtendFields()) {
                        if (Objects.nonNull(extendField)) {
                            extendFieldCurs.add(extendField);
                        }
                    }
                }
            }
            ruleCurs = ruleBusinessDataDtoCurs.stream().filter(item-> item != null &&item.getRule() != null).map(RuleBusinessDataDto::getRule).collect(Collectors.toList());
        }

        // 拓展字段
        extendFieldEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, extendFields,extendFieldCurs);
        //规则处理
        ruleEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, rules,ruleCurs);

    }

    /**
     * 已经开始处理对应的数据描述的相关数据
     *
     * @param dataDescriptionBusinessDataDtos 数据描述的相关数据列表
     */
    private void dealDataDescriptionBusinessDataDto(List<DataDescriptionBusinessDataDto> dataDescriptionBusinessDataDtos, String application, List<DataDescriptionBusinessDataDto> dataDescriptionBusinessDataDtoCurs) {
        // Data description DTOs are split into descriptions, data states, feature sets and
        // decision DTOs. The inputs from dealEffectStatus contain only non-null DTOs, which these
        // loops rely on.
        List<DataDescription> dataDescriptions = new ArrayList<>();
        List<DataState> dataStates = new ArrayList<>();
        List<DataFeatureSet> dataFeatureSets = new ArrayList<>();
        List<DecisionBusinessDataDto> decisionBusinessDataList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(dataDescriptionBusinessDataDtos)) {
            // Descriptions are mapped one per DTO, with nulls filtered out. States, feature sets
            // and decisions are merged lists with null elements skipped.
            dataDescriptions = dataDescriptionBusinessDataDtos.stream().filter(item -> item != null && item.getDataDescription() != null).map(DataDescriptionBusinessDataDto::getDataDescription).collect(Collectors.toList());
            for (DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto : dataDescriptionBusinessDataDtos) {
                if (Objects.nonNull(dataDescriptionBusinessDataDto.getDataStates()) && !dataDescriptionBusinessDataDto.getDataStates().isEmpty()) {
                    for (DataState dataState : dataDescriptionBusinessDataDto.getDataStates()) {
                        if (Objects.nonNull(dataState)) {
                            dataStates.add(dataState);
                        }
                    }
                }
            }
            for (DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto : dataDescriptionBusinessDataDtos) {
                if (Objects.nonNull(dataDescriptionBusinessDataDto.getDataFeatureSets()) && !dataDescriptionBusinessDataDto.getDataFeatureSets().isEmpty()) {
                    for (DataFeatureSet dataFeatureSet : dataDescriptionBusinessDataDto.getDataFeatureSets()) {
                        if (Objects.nonNull(dataFeatureSet)) {
                            dataFeatureSets.add(dataFeatureSet);
                        }
                    }
                }
            }
            for (DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto : dataDescriptionBusinessDataDtos) {
                if (Objects.nonNull(dataDescriptionBusinessDataDto.getDecisionBusinessDataList()) && !dataDescriptionBusinessDataDto.getDecisionBusinessDataList().isEmpty()) {
                    for (DecisionBusinessDataDto decisionBusinessDataDto : dataDescriptionBusinessDataDto.getDecisionBusinessDataList()) {
                        if (Objects.nonNull(decisionBusinessDataDto)) {
                            decisionBusinessDataList.add(decisionBusinessDataDto);
                        }
                    }
                }
            }
        }

        // The second snapshot uses separate lists. Empty input leaves them empty, so the handlers
        // still run with an empty side.
        List<DataDescription> dataDescriptionCurs = new ArrayList<>();
        List<DataState> dataStateCurs = new ArrayList<>();
        List<DataFeatureSet> dataFeatureSetCurs = new ArrayList<>();
        List<DecisionBusinessDataDto> decisionBusinessDataCurList = new ArrayList<>();
        // Handler order: description, data state, feature set, then decisions through
        // dealDecisionBusinessDataDto.
        if (!CollectionUtils.isEmpty(dataDescriptionBusinessDataDtoCurs)) {
            dataDescriptionCurs = dataDescriptionBusinessDataDtoCurs.stream().filter(item -> item != null && item.getDataDescription() != null).map(DataDescriptionBusinessDataDto::getDataDescription).collect(Collectors.toList());
            for (DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto : dataDescriptionBusinessDataDtoCurs) {
                if (Objects.nonNull(dataDescriptionBusinessDataDto.getDataStates()) && !dataDescriptionBusinessDataDto.getDataStates().isEmpty()) {
                    for (DataState dataState : dataDescriptionBusinessDataDto.getDataStates()) {
                        if (Objects.nonNull(dataState)) {
                            dataStateCurs.add(dataState);
                        }
                    }
                }
            }
            for (DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto : dataDescriptionBusinessDataDtoCurs) {
                if (Objects.nonNull(dataDescriptionBusinessDataDto.getDataFeatureSets()) && !dataDescriptionBusinessDataDto.getDataFeatureSets().isEmpty()) {
                    for (DataFeatureSet dataFeatureSet : dataDescriptionBusinessDataDto.getDataFeatureSets()) {
                        if (Objects.nonNull(dataFeatureSet)) {
                            dataFeatureSetCurs.add(dataFeatureSet);
                        }
                    }
                }
            }
            for (DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto : dataDescriptionBusinessDataDtoCurs) {
                if (Objects.nonNull(dataDescriptionBusinessDataDto.getDecisionBusinessDataList()) && !dataDescriptionBusinessDataDto.getDecisionBusinessDataList().isEmpty()) {
                    for (DecisionBusinessDataDto decisionBusinessDataDto : dataDescriptionBusinessDataDto.getDecisionBusinessDataList()) {
                        if (Objects.nonNull(decisionBusinessDataDto)) {
                            decisionBusinessDataCurList.add(decisionBusinessDataDto);
                        }
                    }
                }
            }
        }

        //调用对应的处理器处理
        //数据描述
        dataDescriptionEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, dataDescriptions,dataDescriptionCurs);
        //状态机
        dataStateEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, dataStates,dataStateCurs);
        //系统版本特征
        dataFeatureSetEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, dataFeatureSets,dataFeatureSetCurs);
        //处理对应的决策信息
        dealDecisionBusinessDataDto(decisionBusinessDataList, application,decisionBusinessDataCurList);
    }

    /**
     * 开始处理对应的决策信息
     *
     * @param dataDescriptionBusinessDataDtos 决策数据列表
     */
    private void dealDecisionBusinessDataDto(List<DecisionBusinessDataDto> dataDescriptionBusinessDataDtos, String application, List<DecisionBusinessDataDto> dataDescriptionBusinessDataDtoCurs) {
        // Each decision DTO contributes at most one decision and one application relation, with
        // null parts filtered out on both sides.
        List<Decision> decisions = new ArrayList<>();
        List<ApplicationRelation> applicationRelations = new ArrayList<>();
        if (!CollectionUtils.isEmpty(dataDescriptionBusinessDataDtos)) {
            decisions = dataDescriptionBusinessDataDtos.stream().filter(item -> item != null && item.getDecision() != null).map(DecisionBusinessDataDto::getDecision).collect(Collectors.toList());
            applicationRelations = dataDescriptionBusinessDataDtos.stream().filter(item -> item != null && item.getApplicationRelation() != null).map(DecisionBusinessDataDto::getApplicationRelation).collect(Collectors.toList());
        }

        // The second side is built the same way. Decisions go to their handler before their
        // application relations.
        List<Decision> decisionCurs = new ArrayList<>();
        List<ApplicationRelation> applicationRelationCurs = new ArrayList<>();
        if (!CollectionUtils.isEmpty(dataDescriptionBusinessDataDtoCurs)) {
            decisionCurs = dataDescriptionBusinessDataDtoCurs.stream().filter(item -> item != null && item.getDecision() != null).map(DecisionBusinessDataDto::getDecision).collect(Collectors.toList());
            applicationRelationCurs = dataDescriptionBusinessDataDtoCurs.stream().filter(item -> item != null && item.getApplicationRelation() != null).map(DecisionBusinessDataDto::getApplicationRelation).collect(Collectors.toList());
        }

        //决策器处理
        decisionEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, decisions,decisionCurs);
        //决策中的应用关系处理
        applicationRelationEffectHandler.dealEffectTemplate(application, draftAdpVersion, effectAdpVersion, applicationRelations,applicationRelationCurs);
    }

    /**
     * Returns the version stored on the application's DataGroup. If the group has none, a version
     * is chosen, the group is saved in run state with remark number 1, history is initialized
     * through dataGroupHistoryService, and the chosen version is returned.
     */
    @Override
    public String getEffectAdpVersion(String application) {
        DataGroup dataGroup = dataGroupMongoDao.selectByApplication(application);
        // A missing DataGroup is an error, not a reason to create one.
        if (dataGroup == null) {
            log.error("当前应用数据异常:{}", application);
            throw new BusinessException("当前应用数据异常:" + application);
        }
        // A stored version is returned as is, without checking history.
        if (dataGroup.getAdpVersion() != null) {
            return dataGroup.getAdpVersion();
        }
        //没有的时候需要生成一条数据
        try {
            // The fallback version is the current time formatted by DateTimeUtil. It is replaced
            // by the version of the first task, in the order returned, that has a non-blank
            // version. For tasks [null, blank, X, Y], the result is X. With no such task, the
            // formatted time is kept.
            String adpVersion = DateTimeUtil.transDateToString(new Date());
            List<Task> tasks = taskMongoDao.selectByApplication(application);
            for (Task task : tasks) {
                if (Objects.nonNull(task) && StringUtils.isNotBlank(task.getAdpVersion())) {
                    adpVersion = task.getAdpVersion();
                    break;
                }
            }
            // The initialized version is recorded directly in run state, so no separate switch is
            // needed afterwards.
            String adpStatus = VersionStatusEnum.RUN_STATE.getCode();
            // The thread carries the chosen version and status while the group is saved. They are
            // cleared before the history call, so that call runs without them on the thread.
            CurThreadInfoUtils.setAdpVersion(adpVersion);
            CurThreadInfoUtils.setAdpStatus(adpStatus);
            dataGroup.setAdpRemarkNumber(1);
            dataGroup.setAdpStatus(adpStatus);
            dataGroupMongoDao.save(dataGroup);
            CurThreadInfoUtils.removeAdpVersion();
            CurThreadInfoUtils.removeAdpStatus();
            dataGroupHistoryService.handlermulVersionData(application, application, adpVersion, adpStatus);
            return adpVersion;
        } catch (Exception e) {
            log.error("查询生效版本号处理历史数据初始化异常:{},application:{}", e, application);
            throw new BusinessException("查询生效版本号处理历史数据初始化异常:" + e.getMessage());
        } finally {
            // Runs on both success and failure. An exception thrown before the earlier clears
            // therefore still leaves no version or status from this method on the thread.
            CurThreadInfoUtils.removeAdpVersion();
            CurThreadInfoUtils.removeAdpStatus();
        }
    }
}
