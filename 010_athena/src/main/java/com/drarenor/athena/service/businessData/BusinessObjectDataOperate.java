/*
 * Gathers, writes and removes everything attached to one business object code as a single
 * BusinessObjectDataDto bundle. findByCode queries each related Mongo collection by that code and
 * hands every found item's key to the matching per-type operate bean, storing each doCollectOne
 * result in the bundle; process and project data are also collected once per recorded history
 * version. insertBusinessData and deleteBusinessData walk the same bundle and pass each part back
 * to the bean that collected it, wrapping versioned parts in SwitchAdpVersionUtils calls. The
 * per-type beans are injected by bean name as raw AbstractBusinessDataOperate.
 */
package com.drarenor.athena.service.businessData;

import cn.hutool.core.collection.CollectionUtil;

import com.drarenor.athena.dao.mongodao.AdTemplateMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.dao.mongodao.event.EventMongoDao;
import com.drarenor.athena.dao.mongodao.monitorRule.MonitorRuleMongoDao;
import com.drarenor.athena.dao.mongodao.process.ProcessHistoryMongoDao;
import com.drarenor.athena.dao.mongodao.process.ProcessMongoDao;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoHistoryDao;
import com.drarenor.athena.domain.event.Event;
import com.drarenor.athena.domain.event.EventSubscribe;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.businessData.BusinessDataDto;
import com.drarenor.athena.dto.businessData.BusinessObjectDataDto;
import com.drarenor.athena.dto.businessData.EventBusinessDataDto;
import com.drarenor.athena.dto.businessData.ProcessDataBusinessDataDto;
import com.drarenor.athena.dto.businessData.ProcessMultiVersionData;
import com.drarenor.athena.dto.businessData.ProjectBusinessDataDto;
import com.drarenor.athena.dto.businessData.ProjectMultiVersionData;
import com.drarenor.athena.dto.businessData.VersionData;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.process.Process;
import com.drarenor.athena.mongodb.domain.process.ProcessHistory;
import com.drarenor.athena.mongodb.domain.task.ProjectHistory;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.SwitchAdpVersionUtils;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/**
 * Spring component acting as the top-level operate for a String business code. It reads only keys
 * such as code, processId, eventId and objectId from the Mongo entities and leaves collecting,
 * writing and deleting each item to the per-type operate beans below.
 */
@Component
@Slf4j
public class BusinessObjectDataOperate extends AbstractBusinessDataOperate<String, BusinessObjectDataDto> {
    /**
     * Operate bean for the business directory entry. findByCode calls it with the business code
     * itself, insertBusinessData writes through it first, and deleteBusinessData calls it last,
     * after every dependent part is gone.
     */
    @Resource(name = "businessDirBusinessDataOperate")
    private AbstractBusinessDataOperate businessDirBusinessDataOperate;

    /**
     * 关联：PageDesignModel
     * 关联步骤：
     * ①根据${businessCode}查询PageDesignModel；
     */
    @Autowired
    private PageDesignModelDao pageDesignModelDao;
    /**
     * Receives the code of each PageDesignModel found by business code, together with that model's
     * own serviceCode rather than the caller's application.
     */
    @Resource(name = "pageDesignModelBusinessDataOperate")
    private AbstractBusinessDataOperate pageDesignModelBusinessDataOperate;

    /**
     * 关联：DataView
     * 关联步骤：
     * ①根据${businessCode}查询DataView(数据视图)；
     */
    @Autowired
    private DataViewMongoDao dataViewMongoDao;
    /**
     * Receives the codes of DataView records found by business code, together with the caller's
     * application.
     */
    @Resource(name = "dataViewBusinessDataOperate")
    private AbstractBusinessDataOperate dataViewBusinessDataOperate;

    /**
     * 关联：PageDesign
     * 关联步骤：
     * ①根据${businessCode}查询PageDesign；
     */
    @Autowired
    private PageDesignDao pageDesignDao;
    /**
     * Fed the codes of PageDesign records found by business code; its results fill the data-entry
     * list of the bundle.
     */
    @Resource(name = "dataEntryBusinessDataOperate")
    private AbstractBusinessDataOperate dataEntryBusinessDataOperate;

    /**
     * 关联：Event
     * 关联步骤：
     * ①根据${businessCode}查询Event；
     */
    @Autowired
    private EventMongoDao eventMongoDao;
    /**
     * Receives Event ids. When its result is an EventBusinessDataDto, the subscriptions in it are
     * filtered against those already taken from process data.
     */
    @Resource(name = "eventBusinessDataOperate")
    private AbstractBusinessDataOperate eventBusinessDataOperate;

    /**
     * 关联：MonitorRule
     * 关联步骤：
     * ①根据${businessCode}查询MonitorRule；
     */
    @Autowired
    private MonitorRuleMongoDao monitorRuleMongoDao;
    /**
     * Receives MonitorRule codes; these are collected only when the current thread's
     * individual-all flag is set.
     */
    @Resource(name = "monitorRuleBusinessDataOperate")
    private AbstractBusinessDataOperate monitorRuleBusinessDataOperate;

    /**
     * 模板管理
     */
    @Autowired
    private AdTemplateMongoDao adTemplateMongoDao;
    /**
     * Operate bean for templates found by business code; templates are also reached only when the
     * individual-all flag is set.
     */
    @Resource(name = "adTemplateBusinessDataOperate")
    private AbstractBusinessDataOperate adTemplateBusinessDataOperate;

    /**
     * 关联：Process
     * 关联步骤：
     * ①根据${businessCode}查询Process(流程流转）
     * <p>
     * 关联：ProcessHistory
     * 关联步骤：
     * ①根据${processId}查询流程变更历史；
     */
    @Autowired
    private ProcessMongoDao processMongoDao;

    /**
     * Supplies the history entries whose adpVersion and adpStatus drive the per-version collection
     * of process data.
     */
    @Autowired
    private ProcessHistoryMongoDao processHistoryMongoDao;

    /**
     * Collects, inserts and deletes process data keyed by processId. It is called once for the
     * current data and once per history version, and its ProcessDataBusinessDataDto results carry
     * the EventSubscribe used for de-duplication.
     */
    @Resource(name = "processBusinessDataOperate")
    private AbstractBusinessDataOperate processBusinessDataOperate;

    /**
     * 关联：Project
     * 关联步骤：
     * ①根据 processId 查询Project(任务管理）
     * <p>
     * 关联：ProjectHistory
     * 关联步骤：
     * ①根据 processId 查询任务管理变更历史；
     */
    @Autowired
    private ProjectMongoHistoryDao projectMongoHistoryDao;

    /**
     * Handles project data keyed by the same processId that the process bean uses; the project
     * history DAO is also queried with that processId as the project code.
     */
    @Resource(name = "projectBusinessDataOperate")
    private AbstractBusinessDataOperate projectBusinessDataOperate;

    /**
     * 按 appName 分页查询业务对象主键集合
     * @param appName appName
     * @return List<String>
     */
    @Override
    public List<String> findPrimaryKey(String appName, Pageable pageable) {
        // 暂时不做实现
        return List.of();
    }

    /**
     * 按主键查询业务对象
     * @param businessCode businessCode
     * @return BusinessObjectDataDto
     */
    @Override
    public BusinessObjectDataDto findByCode(String businessCode, String application) {
        // The bundle is never null when returned. The business directory part is stored even when
        // the directory operate returns null.
        BusinessObjectDataDto dataDto = new BusinessObjectDataDto();

        // 查询 BusinessDir
        BusinessDataDto businessDirBusinessDataDto = businessDirBusinessDataOperate.doCollectOne(businessCode, application);
        dataDto.setBusinessDirBusinessDataDto(businessDirBusinessDataDto);

        // 查询 PageDesignModel
        List<PageDesignModel> pageDesignModelList = pageDesignModelDao.findByBusinessCode(businessCode);
        // Each list is attached to the bundle only when its source query found records, so with no
        // matches the setter is never called and that field is left unset.
        if (CollectionUtils.isNotEmpty(pageDesignModelList)) {
            List<BusinessDataDto> pageDesignModelBusinessDataDtoList = new ArrayList<>();
            dataDto.setPageDesignModelBusinessDataDtoList(pageDesignModelBusinessDataDtoList);
            for (PageDesignModel pageDesignModel : pageDesignModelList) {
                String code = pageDesignModel.getCode();
                String serviceCode = pageDesignModel.getServiceCode();
                // The model's serviceCode, not the application argument, is passed as the
                // application here.
                BusinessDataDto pageDesignModelBusinessDataDto = pageDesignModelBusinessDataOperate.doCollectOne(code, serviceCode);
                // Items whose collection returns null are dropped, so the list can be shorter than
                // the query result or even empty.
                if (null != pageDesignModelBusinessDataDto) {
                    pageDesignModelBusinessDataDtoList.add(pageDesignModelBusinessDataDto);
                }
            }
        }

        // 查询 (逻辑数据) DataView
        List<DataView> dataViewList = dataViewMongoDao.findByBusinessCode(businessCode);
        if (CollectionUtils.isNotEmpty(dataViewList)) {
            List<BusinessDataDto> dataViewBusinessDataDtoList = new ArrayList<>();
            dataDto.setDataViewBusinessDataDtoList(dataViewBusinessDataDtoList);
            for (DataView dataView : dataViewList) {
                String code = dataView.getCode();
                BusinessDataDto dataViewBusinessDataDto = dataViewBusinessDataOperate.doCollectOne(code, application);
                if (null != dataViewBusinessDataDto) {
                    dataViewBusinessDataDtoList.add(dataViewBusinessDataDto);
                }
            }
        }

        // 查询 PageDesign
        List<PageDesign> pageDesignList = pageDesignDao.findByBusinessCode(businessCode);
        if (CollectionUtils.isNotEmpty(pageDesignList)) {
            List<BusinessDataDto> dataEntryBusinessDataDtoList = new ArrayList<>();
            dataDto.setDataEntryBusinessDataDtoList(dataEntryBusinessDataDtoList);
            for (PageDesign pageDesign : pageDesignList) {
                String code = pageDesign.getCode();
                BusinessDataDto dataEntryBusinessDataDto = dataEntryBusinessDataOperate.doCollectOne(code, application);
                if (null != dataEntryBusinessDataDto) {
                    dataEntryBusinessDataDtoList.add(dataEntryBusinessDataDto);
                }
            }
        }
        // 是否查询所有
        if (!Boolean.TRUE.equals(CurThreadInfoUtils.getIndividualAll())) {
            return dataDto;
        }
        // 查询 流程流转、任务管理相关的信息
        List<Process> processList = processMongoDao.findByBusinessCode(businessCode);

        // 事件订阅中与流程流转相关的事件订阅
        List<EventSubscribe> eventSubscribes = new ArrayList<>();
        // 查询流程流转信息
        List<BusinessDataDto> processMainDataDtoList = new ArrayList<>();
        // Unlike the earlier lists, the process and project main lists are attached even when
        // processList is empty, so on the full path they are empty rather than unset.
        dataDto.setProcessMainDataDtoList(processMainDataDtoList);
        if (CollectionUtils.isNotEmpty(processList)) {
            for (Process process : processList) {
                String processId = process.getProcessId();
                // Current process data keyed by processId; a null result is skipped and
                // contributes no subscription.
                BusinessDataDto processMainDataDto = processBusinessDataOperate.doCollectOne(processId, application);
                if (null != processMainDataDto) {
                    processMainDataDtoList.add(processMainDataDto);
                    // Only ProcessDataBusinessDataDto results carry an EventSubscribe; other
                    // BusinessDataDto subtypes are added to the list without contributing one.
                    if (processMainDataDto instanceof ProcessDataBusinessDataDto processMainData) {
                        EventSubscribe eventSubscribe = processMainData.getEventSubscribe();
                        if (null != eventSubscribe) {
                            eventSubscribes.add(eventSubscribe);
                        }
                    }
                }
            }
        }

        // 查询任务管理信息
        List<BusinessDataDto> projectMainDataDtoList = new ArrayList<>();
        dataDto.setProjectMainDataDtoList(projectMainDataDtoList);
        // A second pass over the same processes. Project data is looked up by processId, so each
        // process yields at most one project entry here.
        if (CollectionUtils.isNotEmpty(processList)) {
            for (Process process : processList) {
                String processId = process.getProcessId();
                BusinessDataDto projectMainDataDto = projectBusinessDataOperate.doCollectOne(processId, application);
                if (null != projectMainDataDto) {
                    projectMainDataDtoList.add(projectMainDataDto);
                }
            }
        }

        // 查询 Event
        List<Event> eventList = eventMongoDao.findByBusinessCode(businessCode);
        // Event collection runs after both process loops, so the subscriptions gathered from
        // process data are complete when filtering starts.
        if (CollectionUtils.isNotEmpty(eventList)) {
            List<BusinessDataDto> eventBusinessDataDtoList = new ArrayList<>();
            dataDto.setEventBusinessDataDtoList(eventBusinessDataDtoList);
            for (Event event : eventList) {
                String code = event.getEventId();
                BusinessDataDto eventBusinessDataDto = eventBusinessDataOperate.doCollectOne(code, application);
                if (null != eventBusinessDataDto) {
                    eventBusinessDataDtoList.add(eventBusinessDataDto);
                    if (eventBusinessDataDto instanceof EventBusinessDataDto eventBusinessData) {
                        // Example: if a process contributed a subscription with eventId E1 and
                        // processId P1, any E1/P1 subscription in this event's list is removed, so
                        // the pair is kept only under the process.
                        if (CollectionUtils.isNotEmpty(eventBusinessData.getEventSubscribeList())) {
                            // 去重
                            removeRepeatedEventSubscribes(eventBusinessData.getEventSubscribeList(), eventSubscribes);
                        }
                    }
                }
            }
        }

        // 查询流程流转信息, 查询多版本
        if (CollectionUtils.isNotEmpty(processList)) {
            // Versioned process data: for each process with history, one VersionData per history
            // entry whose collection returned non-null. Example: a process with three history
            // entries where one collection returns null yields a ProcessMultiVersionData with two
            // VersionData entries.
            List<ProcessMultiVersionData> processMultiVersionDataList = new ArrayList<>();
            dataDto.setProcessMultiVersionDataList(processMultiVersionDataList);
            for (Process process : processList) {
                String processId = process.getProcessId();
                // 查询流程流转变更历史
                List<ProcessHistory> processHistoryList = processHistoryMongoDao.findByProcessId(processId);
                // Processes without history get no ProcessMultiVersionData entry at all; their
                // current data exists only in processMainDataDtoList.
                if (CollectionUtils.isEmpty(processHistoryList)) {
                    continue;
                }
                ProcessMultiVersionData processMultiVersionData = new ProcessMultiVersionData();
                // The container is added and given its empty version list before the loop, so a
                // process whose every versioned collection returns null still leaves an entry with
                // an empty version list.
                processMultiVersionDataList.add(processMultiVersionData);
                processMultiVersionData.setProcessId(processId);
                List<VersionData> processVersionDataList = new ArrayList<>();
                processMultiVersionData.setProcessVersionDataList(processVersionDataList);
                for (ProcessHistory processHistory : processHistoryList) {
                    String adpVersion = processHistory.getAdpVersion();
                    String adpStatus = processHistory.getAdpStatus();
                    // The lambda repeats the same doCollectOne call as the current-data pass; only
                    // the adpVersion handed to switchAdpVersion differs between iterations.
                    BusinessDataDto processBusinessDataDto = SwitchAdpVersionUtils.switchAdpVersion(adpVersion, () -> {
                        return processBusinessDataOperate.doCollectOne(processId, application);
                    });
                    if (null != processBusinessDataDto) {
                        VersionData processVersionData = new VersionData();
                        processVersionDataList.add(processVersionData);
                        processVersionData.setAdpVersion(adpVersion);
                        // adpStatus is recorded beside the version because insertBusinessData
                        // needs both values to replay this entry.
                        processVersionData.setAdpStatus(adpStatus);
                        processVersionData.setBusinessDataDto(processBusinessDataDto);
                    }
                }
            }
        }

        // 查询任务管理变更历史, 查询多版本
        if (CollectionUtils.isNotEmpty(processList)) {
            List<ProjectMultiVersionData> projectMultiVersionDataList = new ArrayList<>();
            dataDto.setProjectMultiVersionDataList(projectMultiVersionDataList);
            // Processes without project history go into this map, keyed by processId, instead of
            // the version list, so each process lands in at most one of the two.
            Map<String, BusinessDataDto> projectNoVersionDataMap = new HashMap<>();
            dataDto.setProjectNoVersionDataMap(projectNoVersionDataMap);
            for (Process process : processList) {
                String processId = process.getProcessId();
                // 查询任务管理变更历史
                List<ProjectHistory> projectHistoryList = projectMongoHistoryDao.findByProjectCode(processId);
                if (CollectionUtils.isEmpty(projectHistoryList)) {
                    // 无历史版本时，临时重置版本后查询
                    BusinessDataDto projectNoVersionData = SwitchAdpVersionUtils.withTemporaryVersionReset(() -> {
                        return projectBusinessDataOperate.doCollectOne(processId, application);
                    });
                    if (null != projectNoVersionData) {
                        projectNoVersionDataMap.put(processId, projectNoVersionData);
                        // The embedded process data is cleared after the put. The map holds the
                        // same object, so the stored entry loses it too, leaving process data to
                        // the process parts of the bundle.
                        if (projectNoVersionData instanceof ProjectBusinessDataDto projectNoVersionBusinessData) {
                            projectNoVersionBusinessData.setProcessDataBusinessDataDto(null);
                        }
                    }
                    continue;
                }
                ProjectMultiVersionData projectMultiVersionData = new ProjectMultiVersionData();
                projectMultiVersionDataList.add(projectMultiVersionData);
                projectMultiVersionData.setProjectCode(processId);
                List<VersionData> projectVersionDataList = new ArrayList<>();
                projectMultiVersionData.setProjectVersionDataList(projectVersionDataList);
                for (ProjectHistory projectHistory : projectHistoryList) {
                    String adpVersion = projectHistory.getAdpVersion();
                    String adpStatus = projectHistory.getAdpStatus();
                    BusinessDataDto projectBusinessDataDto = SwitchAdpVersionUtils.switchAdpVersion(adpVersion, () -> {
                        return projectBusinessDataOperate.doCollectOne(processId, application);
                    });
                    // Clearing runs before the null check; instanceof is false for null, so a null
                    // result passes through untouched and is then skipped.
                    if (projectBusinessDataDto instanceof ProjectBusinessDataDto projectBusinessData) {
                        projectBusinessData.setProcessDataBusinessDataDto(null);
                    }
                    if (null != projectBusinessDataDto) {
                        VersionData projectVersionData = new VersionData();
                        projectVersionDataList.add(projectVersionData);
                        projectVersionData.setAdpVersion(adpVersion);
                        projectVersionData.setAdpStatus(adpStatus);
                        projectVersionData.setBusinessDataDto(projectBusinessDataDto);
                    }
                }
            }
        }

        // 查询 monitorRule
        List<MonitorRule> monitorRuleList = monitorRuleMongoDao.findByBusinessCode(businessCode);
        // Monitor rules and templates come after the versioned blocks and are reached only on the
        // full path.
        if (CollectionUtils.isNotEmpty(monitorRuleList)) {
            List<BusinessDataDto> monitorRuleBusinessDataDtoList = new ArrayList<>();
            dataDto.setMonitorRuleBusinessDataDtoList(monitorRuleBusinessDataDtoList);
            for (MonitorRule monitorRule : monitorRuleList) {
                String code = monitorRule.getCode();
                BusinessDataDto eventBusinessDataDto = monitorRuleBusinessDataOperate.doCollectOne(code, application);
                if (null != eventBusinessDataDto) {
                    monitorRuleBusinessDataDtoList.add(eventBusinessDataDto);
                }
            }
        }

        // 查询 adTemplate
        List<AdTemplate> adTemplateList = adTemplateMongoDao.findByBusinessCode(businessCode);
        if (CollectionUtils.isNotEmpty(adTemplateList)) {
            List<BusinessDataDto> adTemplateBusinessDataDtoList = new ArrayList<>();
            dataDto.setAdTemplateBusinessDataDtoList(adTemplateBusinessDataDtoList);
            for (AdTemplate adTemplate : adTemplateList) {
                // Templates are passed to their operate bean by objectId rather than by a code
                // field.
                String code = adTemplate.getObjectId();
                BusinessDataDto adTemplateBusinessDataDto = adTemplateBusinessDataOperate.doCollectOne(code, application);
                if (null != adTemplateBusinessDataDto) {
                    adTemplateBusinessDataDtoList.add(adTemplateBusinessDataDto);
                }
            }
        }
        // On the full path the returned bundle also carries process, project, event, monitor rule
        // and template parts, plus the versioned process and project data.
        return dataDto;
    }

    /**
     * 不做处理
     * @param businessDataDto BusinessObjectDataDto
     */
    @Override
    public void saveBusinessData(BusinessObjectDataDto businessDataDto) {

    }

    /**
     * 保存业务对象
     * @param businessDataDto BusinessObjectDataDto
     */
    @Override
    public void insertBusinessData(BusinessObjectDataDto businessDataDto) {
        // 保存 BusinessDirBusinessDataDto
        businessDirBusinessDataOperate.insertBusinessData(businessDataDto.getBusinessDirBusinessDataDto());

        // 保存 pageDesignModelBusinessDataDtoList
        List<BusinessDataDto> pageDesignModelBusinessDataDtoList = businessDataDto.getPageDesignModelBusinessDataDtoList();
        // The business directory has already been written before these dependent parts. Each list
        // is skipped when null or empty, and its items are inserted one at a time in list order.
        if (CollectionUtils.isNotEmpty(pageDesignModelBusinessDataDtoList)) {
            pageDesignModelBusinessDataDtoList.forEach(p -> pageDesignModelBusinessDataOperate.insertBusinessData(p));
        }

        // 保存 (逻辑数据) dataViewBusinessDataDtoList/dataViewBusinessDataOperate
        List<BusinessDataDto> dataViewBusinessDataDtoList = businessDataDto.getDataViewBusinessDataDtoList();
        if (CollectionUtils.isNotEmpty(dataViewBusinessDataDtoList)) {
            dataViewBusinessDataDtoList.forEach(d -> dataViewBusinessDataOperate.insertBusinessData(d));
        }

        // 保存 dataEntryBusinessDataDto/dataEntryBusinessDataOperate
        List<BusinessDataDto> dataEntryBusinessDataDtoList = businessDataDto.getDataEntryBusinessDataDtoList();
        if (CollectionUtils.isNotEmpty(dataEntryBusinessDataDtoList)) {
            dataEntryBusinessDataDtoList.forEach(d -> dataEntryBusinessDataOperate.insertBusinessData(d));
        }

        // 保存 EventBusinessDataDto/eventBusinessDataOperate
        List<BusinessDataDto> eventBusinessDataDtoList = businessDataDto.getEventBusinessDataDtoList();
        if (CollectionUtils.isNotEmpty(eventBusinessDataDtoList)) {
            eventBusinessDataDtoList.forEach(e -> eventBusinessDataOperate.insertBusinessData(e));
        }

        // 保存 processMultiVersionDataList
        List<ProcessMultiVersionData> processMultiVersionDataList = businessDataDto.getProcessMultiVersionDataList();
        // processMainDataDtoList and projectMainDataDtoList are not read by this method; process
        // and project data are written only from the version entries and the no-version map.
        if (CollectionUtils.isNotEmpty(processMultiVersionDataList)) {
            for (ProcessMultiVersionData processMultiVersionData : processMultiVersionDataList) {
                List<VersionData> processVersionDataList = processMultiVersionData.getProcessVersionDataList();
                if (CollectionUtils.isNotEmpty(processVersionDataList)) {
                    for (VersionData processVersionData : processVersionDataList) {
                        String adpVersion = processVersionData.getAdpVersion();
                        String adpStatus = processVersionData.getAdpStatus();
                        BusinessDataDto processBusinessDataDto = processVersionData.getBusinessDataDto();
                        // An entry is replayed only when both adpVersion and adpStatus are
                        // non-blank and its data is present; any other entry is skipped without
                        // error.
                        if (!StringUtils.isAnyBlank(adpVersion, adpStatus) && Objects.nonNull(processBusinessDataDto)) {
                            // switchAdpVersion wraps switchAdpStatus, so the insert runs inside
                            // both, with the version as the outer layer.
                            SwitchAdpVersionUtils.switchAdpVersion(adpVersion, () -> {
                                SwitchAdpVersionUtils.switchAdpStatus(adpStatus, () -> {
                                    processBusinessDataOperate.insertBusinessData(processBusinessDataDto);
                                });
                            });
                        }
                    }
                }
            }
        }

        // 保存 projectMultiVersionDataList
        List<ProjectMultiVersionData> projectMultiVersionDataList = businessDataDto.getProjectMultiVersionDataList();
        if (CollectionUtils.isNotEmpty(projectMultiVersionDataList)) {
            for (ProjectMultiVersionData projectMultiVersionData : projectMultiVersionDataList) {
                List<VersionData> projectVersionDataList = projectMultiVersionData.getProjectVersionDataList();
                if (CollectionUtils.isNotEmpty(projectVersionDataList)) {
                    for (VersionData projectVersionData : projectVersionDataList) {
                        String adpVersion = projectVersionData.getAdpVersion();
                        String adpStatus = projectVersionData.getAdpStatus();
                        BusinessDataDto projectBusinessDataDto = projectVersionData.getBusinessDataDto();
                        if (!StringUtils.isAnyBlank(adpVersion, adpStatus) && Objects.nonNull(projectBusinessDataDto)) {
                            SwitchAdpVersionUtils.switchAdpVersion(adpVersion, () -> {
                                SwitchAdpVersionUtils.switchAdpStatus(adpStatus, () -> {
                                    projectBusinessDataOperate.insertBusinessData(projectBusinessDataDto);
                                });
                            });
                        }
                    }
                }
            }
        }

        // 保存 projectNoVersionDataMap 已经没有版本概念. 不需要切换版本了
        Map<String, BusinessDataDto> projectNoVersionDataMap = businessDataDto.getProjectNoVersionDataMap();
        // Hutool's CollectionUtil.isNotEmpty guards the map. Each value is inserted under
        // withTemporaryVersionReset, matching how findByCode collected it, and the processId key
        // is not used.
        if (CollectionUtil.isNotEmpty(projectNoVersionDataMap)) {
            projectNoVersionDataMap.forEach((k, v) -> {
                SwitchAdpVersionUtils.withTemporaryVersionReset(() -> {
                    projectBusinessDataOperate.insertBusinessData(v);
                });
            });
        }

        // 保存 monitorRuleBusinessDataDtoList
        List<BusinessDataDto> monitorRuleBusinessDataDtoList = businessDataDto.getMonitorRuleBusinessDataDtoList();
        if (CollectionUtils.isNotEmpty(monitorRuleBusinessDataDtoList)) {
            monitorRuleBusinessDataDtoList.forEach(m -> monitorRuleBusinessDataOperate.insertBusinessData(m));
        }

        // 保存 adTemplateBusinessDataDtoList
        List<BusinessDataDto> adTemplateBusinessDataDtoList = businessDataDto.getAdTemplateBusinessDataDtoList();
        if (CollectionUtils.isNotEmpty(adTemplateBusinessDataDtoList)) {
            adTemplateBusinessDataDtoList.forEach(a -> adTemplateBusinessDataOperate.insertBusinessData(a));
        }

    }

    /**
     * Removes every part of the bundle, dependent parts first and the business directory last,
     * which is the reverse of insertBusinessData. Unlike insert, it also deletes the current
     * process and project entries held in the main lists.
     */
    @Override
    public void deleteBusinessData(BusinessObjectDataDto businessDataDto) {
        // 删除 pageDesignModelBusinessDataDtoList
        List<BusinessDataDto> pageDesignModelBusinessDataDtoList = businessDataDto.getPageDesignModelBusinessDataDtoList();
        if (CollectionUtils.isNotEmpty(pageDesignModelBusinessDataDtoList)) {
            pageDesignModelBusinessDataDtoList.forEach(p -> pageDesignModelBusinessDataOperate.deleteBusinessData(p));
        }

        // 删除 (逻辑数据) dataViewBusinessDataDtoList/dataViewBusinessDataOperate
        List<BusinessDataDto> dataViewBusinessDataDtoList = businessDataDto.getDataViewBusinessDataDtoList();
        if (CollectionUtils.isNotEmpty(dataViewBusinessDataDtoList)) {
            dataViewBusinessDataDtoList.forEach(d -> dataViewBusinessDataOperate.deleteBusinessData(d));
        }

        // 删除 dataEntryBusinessDataDto/dataEntryBusinessDataOperate
        List<BusinessDataDto> dataEntryBusinessDataDtoList = businessDataDto.getDataEntryBusinessDataDtoList();
        if (CollectionUtils.isNotEmpty(dataEntryBusinessDataDtoList)) {
            dataEntryBusinessDataDtoList.forEach(d -> dataEntryBusinessDataOperate.deleteBusinessData(d));
        }

        // 删除 EventBusinessDataDto/eventBusinessDataOperate
        List<BusinessDataDto> eventBusinessDataDtoList = businessDataDto.getEventBusinessDataDtoList();
        if (CollectionUtils.isNotEmpty(eventBusinessDataDtoList)) {
            eventBusinessDataDtoList.forEach(e -> eventBusinessDataOperate.deleteBusinessData(e));
        }

        // 删除 processMainDataDtoList
        List<BusinessDataDto> processMainDataDtoList = businessDataDto.getProcessMainDataDtoList();
        // These are the unversioned current entries collected by findByCode; the versioned copies
        // are deleted separately below.
        if (CollectionUtils.isNotEmpty(processMainDataDtoList)) {
            processMainDataDtoList.forEach(p -> processBusinessDataOperate.deleteBusinessData(p));
        }

        // 删除 projectMainDataDtoList
        List<BusinessDataDto> projectMainDataDtoList = businessDataDto.getProjectMainDataDtoList();
        if (CollectionUtils.isNotEmpty(projectMainDataDtoList)) {
            projectMainDataDtoList.forEach(p -> projectBusinessDataOperate.deleteBusinessData(p));
        }

        // 删除 processMultiVersionDataList
        List<ProcessMultiVersionData> processMultiVersionDataList = businessDataDto.getProcessMultiVersionDataList();
        if (CollectionUtils.isNotEmpty(processMultiVersionDataList)) {
            for (ProcessMultiVersionData processMultiVersionData : processMultiVersionDataList) {
                List<VersionData> processVersionDataList = processMultiVersionData.getProcessVersionDataList();
                if (CollectionUtils.isEmpty(processVersionDataList)) {
                    continue;
                }
                // 根据版本依次删除 流程流转多版本数据
                for (VersionData versionData : processVersionDataList) {
                    String adpVersion = versionData.getAdpVersion();
                    BusinessDataDto processBusinessDataDto = versionData.getBusinessDataDto();
                    // Deletion needs only a non-blank adpVersion and present data. adpStatus is
                    // not checked and no status switch is applied, unlike the insert path.
                    if (StringUtils.isNotBlank(adpVersion) && Objects.nonNull(processBusinessDataDto)) {
                        SwitchAdpVersionUtils.switchAdpVersion(adpVersion, () -> {
                            processBusinessDataOperate.deleteBusinessData(processBusinessDataDto);
                        });
                    }
                }
            }
        }

        // 删除 projectMultiVersionDataList
        List<ProjectMultiVersionData> projectMultiVersionDataList = businessDataDto.getProjectMultiVersionDataList();
        if (CollectionUtils.isNotEmpty(projectMultiVersionDataList)) {
            for (ProjectMultiVersionData projectMultiVersionData : projectMultiVersionDataList) {
                List<VersionData> projectVersionDataList = projectMultiVersionData.getProjectVersionDataList();
                if (CollectionUtils.isEmpty(projectVersionDataList)) {
                    continue;
                }
                // 根据版本依次删除 任务管理多版本数据
                for (VersionData versionData : projectVersionDataList) {
                    String adpVersion = versionData.getAdpVersion();
                    BusinessDataDto projectBusinessDataDto = versionData.getBusinessDataDto();
                    // Same rule as for process versions: only adpVersion gates and wraps each
                    // project delete.
                    if (StringUtils.isNotBlank(adpVersion) && Objects.nonNull(projectBusinessDataDto)) {
                        SwitchAdpVersionUtils.switchAdpVersion(adpVersion, () -> {
                            projectBusinessDataOperate.deleteBusinessData(projectBusinessDataDto);
                        });
                    }
                }
            }
        }

        // 删除 projectNoVersionDataMap 已经没有版本概念. 不需要切换版本了
        Map<String, BusinessDataDto> projectNoVersionDataMap = businessDataDto.getProjectNoVersionDataMap();
        // Map entries are deleted under withTemporaryVersionReset, the same wrapper that was used
        // when they were collected and inserted.
        if (CollectionUtil.isNotEmpty(projectNoVersionDataMap)) {
            projectNoVersionDataMap.forEach((k, v) -> {
                SwitchAdpVersionUtils.withTemporaryVersionReset(() -> {
                    projectBusinessDataOperate.deleteBusinessData(v);
                });
            });
        }

        // 删除 monitorRuleBusinessDataDtoList
        List<BusinessDataDto> monitorRuleBusinessDataDtoList = businessDataDto.getMonitorRuleBusinessDataDtoList();
        if (CollectionUtils.isNotEmpty(monitorRuleBusinessDataDtoList)) {
            monitorRuleBusinessDataDtoList.forEach(m -> monitorRuleBusinessDataOperate.deleteBusinessData(m));
        }

        // 删除 adTemplateBusinessDataDtoList
        List<BusinessDataDto> adTemplateBusinessDataDtoList = businessDataDto.getAdTemplateBusinessDataDtoList();
        if (CollectionUtils.isNotEmpty(adTemplateBusinessDataDtoList)) {
            adTemplateBusinessDataDtoList.forEach(a -> adTemplateBusinessDataOperate.deleteBusinessData(a));
        }

        // 删除 BusinessDirBusinessDataDto
        businessDirBusinessDataOperate.deleteBusinessData(businessDataDto.getBusinessDirBusinessDataDto());
    }

    /**
     * Removes from eventSubscribeList, in place through its iterator, every subscription whose
     * eventId:processId key matches one in eventSubscribes; eventSubscribes itself is not changed.
     * The list passed in must therefore support removal.
     */
    private void removeRepeatedEventSubscribes(List<EventSubscribe> eventSubscribeList, List<EventSubscribe> eventSubscribes) {
        // When either list is null or empty there is nothing to match, so the event's list is left
        // as it is.
        if (CollectionUtils.isEmpty(eventSubscribeList) || CollectionUtils.isEmpty(eventSubscribes)) {
            return;
        }
        // Keys join the two ids with a colon: eventId E1 and processId P1 give E1:P1, and a null
        // id becomes the text null. Collectors.toMap has no merge function here, so two process
        // subscriptions with the same key make it throw IllegalStateException.
        Map<String, EventSubscribe> eventSubscribeMap = eventSubscribes.stream()
                .collect(Collectors.toMap(k -> k.getEventId() + ":" + k.getProcessId(), Function.identity()));
        for (Iterator<EventSubscribe> it = eventSubscribeList.iterator(); it.hasNext(); ) {
            EventSubscribe eventSubscribe = it.next();
            String key = eventSubscribe.getEventId() + ":" + eventSubscribe.getProcessId();
            // A map value is never null here because it is the subscription itself, so a non-null
            // lookup means the key is present.
            if (Objects.nonNull(eventSubscribeMap.get(key))) {
                it.remove();
            }
        }
    }
}
