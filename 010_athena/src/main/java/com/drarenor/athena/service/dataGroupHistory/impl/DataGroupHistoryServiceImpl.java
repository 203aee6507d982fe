/*
 * Keeps versioned snapshots of an application's data group and the projects, tasks, data
 * descriptions and asset records that go with them. It can list versions, seeding a first
 * run-state version from current data when none exist. It can copy an existing version into a new
 * design-state version, delete a version that is not running, and update a version's remark. Reads
 * and saves of business data are bracketed by thread-bound values in CurThreadInfoUtils: the
 * source version is set before collecting and the target version and status before saving, and
 * finally blocks clear them. Data always moves in the same order: projects, then tasks, then data
 * descriptions, then asset center entries.
 */
package com.drarenor.athena.service.dataGroupHistory.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.dataGroup.DataGroupHistoryMongoDao;
import com.drarenor.athena.dao.mongodao.dataGroup.DataGroupMongoDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.domain.event.EventSubscribe;
import com.drarenor.athena.dto.asset.AssetInfoDto;
import com.drarenor.athena.dto.businessData.DataDescriptionBusinessDataDto;
import com.drarenor.athena.dto.businessData.PageViewBusinessDataDto;
import com.drarenor.athena.dto.businessData.ProcessDataBusinessDataDto;
import com.drarenor.athena.dto.businessData.ProjectBusinessDataDto;
import com.drarenor.athena.dto.businessData.TaskBusinessDataDto;
import com.drarenor.athena.dto.data.DataDescriptionAndStateDto;
import com.drarenor.athena.dto.task.TaskVo;
import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.data.DataGroupHistory;
import com.drarenor.athena.mongodb.domain.extendField.ExtendField;
import com.drarenor.athena.mongodb.domain.process.WaitNodeSimpleInfo;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.service.asset.AssetCenter;
import com.drarenor.athena.service.businessData.AbstractBusinessDataOperate;
import com.drarenor.athena.service.businessData.individualApp.DataDescriptionApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.PageViewApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ProjectApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.TaskApplicationReplace;
import com.drarenor.athena.service.dataGroupHistory.DataGroupHistoryService;
import com.drarenor.athena.service.task.TaskService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.DateTimeUtil;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 数据组history相关信息
 */
@Slf4j
@Service
public class DataGroupHistoryServiceImpl implements DataGroupHistoryService {

    @Autowired
    private TaskService taskService;

    @Autowired
    private DataGroupMongoDao dataGroupMongoDao;

    @Autowired
    private DataGroupHistoryMongoDao dataGroupHistoryMongoDao;

    @Autowired
    private PageViewApplicationReplace pageViewApplicationReplace;

    /**
     * Set through the setter below rather than by field injection. It collects, deletes and saves
     * project business data, and also runs the id-stripping copy step dealAllBusinessData.
     */
    private ProjectApplicationReplace projectApplicationReplace;

    private TaskApplicationReplace taskApplicationReplace;

    private DataDescriptionApplicationReplace dataDescriptionApplicationReplace;

    @Autowired
    private AssetCenter assetCenter;

    /**
     * Used only when the first version is seeded, to take the version string from an existing
     * task.
     */
    @Resource
    private TaskMongoDao taskMongoDao;


    @Autowired
    public void setProjectApplicationReplace(ProjectApplicationReplace projectApplicationReplace) {
        this.projectApplicationReplace = projectApplicationReplace;
    }

    @Autowired
    public void setTaskApplicationReplace(TaskApplicationReplace taskApplicationReplace) {
        this.taskApplicationReplace = taskApplicationReplace;
    }

    @Autowired
    public void setDataDescriptionApplicationReplace(DataDescriptionApplicationReplace dataDescriptionApplicationReplace) {
        this.dataDescriptionApplicationReplace = dataDescriptionApplicationReplace;
    }

    @Override
    public void updateRemark(DataGroupHistory dataGroupHistory) {
        // Passes the whole history object to updateByCode; which fields the DAO writes is decided
        // there.
        dataGroupHistoryMongoDao.updateByCode(dataGroupHistory);
    }

    @Override
    public void removeDataGroup(String application, String adpVersion, String code) {
        // A missing version is only logged and the call returns normally. A version in run state
        // is rejected, so only non-running versions can be deleted.
        DataGroupHistory dataGroupDetail = queryDataGroupDetail(application, adpVersion);
        if(dataGroupDetail == null){
            log.warn("dataGroupDetail is null,当前application={},adpVersion={} code ={}", application,adpVersion,code);
            return;
        }
        if(VersionStatusEnum.RUN_STATE.getCode().equals(dataGroupDetail.getAdpStatus())){
            throw new BusinessException("当前版本为生效状态不可删除！");
        }
        // The history record and the version's asset relations are removed before any business
        // data is collected. If a later step throws, these two removals stay in place.
        dataGroupMongoDao.removeDataGroupHistory(application,adpVersion);
        assetCenter.removeRelationMultipleVersions(adpVersion, CurThreadInfoUtils.getBranchKey(), application);
        // The version being removed is put on the thread for the collect, find and delete calls
        // below. The finally block at the end clears it even when a step throws.
        CurThreadInfoUtils.setAdpVersion(adpVersion);
        try {
        // Projects are kept unless they are null or have projectFrom "single". A project with no
        // Project object or no projectFrom is kept and deleted.
        List<ProjectBusinessDataDto> projectBusinessDataDtoList = projectApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(application);
        //过滤掉不为加入流程的项目
        projectBusinessDataDtoList.removeIf(dto -> dto == null || (dto.getProject() != null && dto.getProject().getProjectFrom() != null && "single".equals(dto.getProject().getProjectFrom())));
        List<TaskVo> taskList = taskService.getTaskList(application, code);
        // Tasks whose bcReference is TRUE are skipped, so only tasks with bcReference null or
        // false are deleted. findByCode may return null; those entries are dropped before
        // deletion.
        List<TaskBusinessDataDto> taskBusinessDataDtoList = taskList.stream().filter(taskVo -> taskVo != null && !Boolean.TRUE.equals(taskVo.getBcReference())).map(taskVo -> {
            AbstractBusinessDataOperate<String, TaskBusinessDataDto> operate = taskApplicationReplace.getAbstractBusinessDataOperate();
            return operate.findByCode(taskVo.getCode(), application);
        }).collect(Collectors.toList());
        List<DataDescriptionBusinessDataDto> dataDescriptionBusinessDataList = new ArrayList<>();
        // Data descriptions come from the list that leaves out referenced data. Null lookups are
        // filtered out before deletion.
        List<DataDescriptionAndStateDto> dataList = taskService.getDataWithoutRefList(application, code);
        for (DataDescriptionAndStateDto dataDescriptionAndStateDto : dataList) {
            AbstractBusinessDataOperate<String, DataDescriptionBusinessDataDto> abstractBusinessDataOperate = dataDescriptionApplicationReplace.getAbstractBusinessDataOperate();
            DataDescriptionBusinessDataDto byCode = abstractBusinessDataOperate.findByCode(dataDescriptionAndStateDto.getDataDescription().getCode(), application);
            dataDescriptionBusinessDataList.add(byCode);
        }

        projectBusinessDataDtoList = projectBusinessDataDtoList.stream().filter(item -> item != null).collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(projectBusinessDataDtoList)) {
            projectBusinessDataDtoList.forEach(s -> {
                projectApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(s);
            });
        }
        taskBusinessDataDtoList = taskBusinessDataDtoList.stream().filter(item -> item != null).collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(taskBusinessDataDtoList)) {
            taskBusinessDataDtoList.forEach(s -> {
                taskApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(s);
            });
        }
        dataDescriptionBusinessDataList = dataDescriptionBusinessDataList.stream().filter(item -> item != null).collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(dataDescriptionBusinessDataList)) {
            dataDescriptionBusinessDataList.forEach(s -> {
                dataDescriptionApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(s);
            });
        }
        // Version assets are deleted both for the standalone tasks and for the task embedded in
        // each remaining project's business data, when that task is present.
        List<AssetInfoDto> assetInfoDtoList = new ArrayList<>();
        for (TaskBusinessDataDto taskBusinessDataDto : taskBusinessDataDtoList) {
            Task task = taskBusinessDataDto.getTask();
            assetInfoDtoList.add(AssetInfoDto.create(task));
        }
        for (ProjectBusinessDataDto projectBusinessDataDto : projectBusinessDataDtoList) {
            TaskBusinessDataDto taskBusinessDataDto = projectBusinessDataDto.getTaskBusinessDataDto();
            if (taskBusinessDataDto != null) {
                Task task = taskBusinessDataDto.getTask();
                assetInfoDtoList.add(AssetInfoDto.create(task));
            }
        }
        for (AssetInfoDto assetInfoDto : assetInfoDtoList) {
            assetCenter.deleteVersionAsset(assetInfoDto);
        }
        } finally {
            CurThreadInfoUtils.removeAdpVersion();
        }
    }

    @Override
    public DataGroupHistory dataGroupHistoryCreate(DataGroupHistory dataGroupHistory) {
        // The source version is read from the thread, so the caller must have set it; it is also
        // used as the copy source for the asset relations.
        String adpVersion = CurThreadInfoUtils.getAdpVersion();
        // Histories are counted per application. Ten or more existing histories block the copy:
        // with 9 the copy proceeds and makes the tenth, and with 10 it throws.
        List<DataGroupHistory> dataGroupHistoryList = findByCode(dataGroupHistory.getApplication());
        //版本详情数量不能超过10个
        if(org.apache.commons.collections.CollectionUtils.isNotEmpty(dataGroupHistoryList) && dataGroupHistoryList.size() >= 10){
            throw new BusinessException("当前流程版本数量已超过限制数量!");
        }

        //校验流程版本是否存在
        DataGroupHistory dataGroupHistoryExist = this.queryDataGroupDetail(dataGroupHistory.getApplication(),adpVersion);
        // The source version must already exist as a history record for this application,
        // otherwise a BusinessException is thrown.
        if(Objects.isNull(dataGroupHistoryExist)){
            throw new BusinessException("当前流程版本不存在!");
        }

        //多版本备注标识，取最大值+1
        int adpRemarkNumber = 1;
        // Takes the largest existing remark number, starting from 1. For example, numbers 1, 3 and
        // 2 give 3, so the new version is 4; an empty list or all-null numbers give 1, so the new
        // version is 2.
        for (DataGroupHistory dataGroupHistory1 : dataGroupHistoryList){
            if(Objects.nonNull(dataGroupHistory1.getAdpRemarkNumber()) && dataGroupHistory1.getAdpRemarkNumber() > adpRemarkNumber){
                adpRemarkNumber = dataGroupHistory1.getAdpRemarkNumber();
            }
        }

        //复制多版本
        String targetProcessVersion = DateTimeUtil.transDateToString(new Date());
        // The fetched source record is reused as the new record. A null objectId makes the insert
        // create a new document instead of overwriting the source.
        dataGroupHistoryExist.setAdpStatus(VersionStatusEnum.DESIGN_STATE.getCode());
        dataGroupHistoryExist.setAdpVersion(targetProcessVersion);
        dataGroupHistoryExist.setObjectId(null);
        dataGroupHistoryExist.setAdpRemarkNumber(adpRemarkNumber+1);

        DataGroup dataGroup = new DataGroup();
        // The DataGroup copy is taken before the remark text is set, so it carries the source's
        // remark text. From that copy only adpRemarkNumber is read afterwards.
        BeanUtils.copyProperties(dataGroupHistoryExist,dataGroup);
        dataGroupHistoryExist.setAdpRemark("DTD多版本V"+dataGroupHistoryExist.getAdpRemarkNumber());

        // The thread version is cleared before the insert. The source version is already held in
        // adpVersion and is passed explicitly from here on.
        CurThreadInfoUtils.removeAdpVersion();
        dataGroupHistoryMongoDao.insert(dataGroupHistoryExist);

        //资产中心
        assetCenter.copyRelationMultipleVersions(adpVersion,targetProcessVersion,CurThreadInfoUtils.getBranchKey(),dataGroupHistory.getApplication());

        // On any runtime failure of the data copy, only the new history record and its copied
        // asset relations are removed, and then the exception is rethrown. BusinessException is
        // thrown here without a throws clause, so the wrapped error from dealCreateMultiVersion is
        // caught too. The finally block clears status, branch key and version, so the caller's
        // branch key is gone after this call.
        try {
            dealCreateMultiVersion(dataGroupHistory.getApplication(), targetProcessVersion,dataGroupHistory.getCode(),dataGroup.getAdpRemarkNumber(),adpVersion);
        } catch (RuntimeException e) {
            dataGroupMongoDao.removeDataGroupHistory(dataGroupHistory.getApplication(), targetProcessVersion);
            assetCenter.removeRelationMultipleVersions(targetProcessVersion, CurThreadInfoUtils.getBranchKey(), dataGroupHistory.getApplication());
            throw e;
        }finally {
            CurThreadInfoUtils.removeAdpStatus();
            CurThreadInfoUtils.removeBranchKey();
            CurThreadInfoUtils.removeAdpVersion();
        }
        return dataGroupHistoryExist;
    }

    /**
     * Copies one version's business data into a new version. Each read runs with the old version
     * on the thread, and each save runs with the new version and design status. The params map,
     * holding the target application and the isMulVersion flag, is passed to every
     * businessDataHandle step.
     */
    public void dealCreateMultiVersion(String application, String adpVersion,String groupCode,Integer adpRemarkNumber,String adpVersionOld) {
        try {
            Map<String,Object> params = new HashMap<>();
            params.put("targetApplication",application);
            params.put("isMulVersion",true);

            //1.项目复制
            CurThreadInfoUtils.removeAdpStatus();
            //备份当前版本
            CurThreadInfoUtils.setAdpVersion(adpVersionOld);
            // Projects are collected from the old version through dealAllBusinessData with the
            // copy params. The same "single" projectFrom filter as in deletion then drops projects
            // that are not part of the process.
            List<ProjectBusinessDataDto> projectBusinessDataDtoList = projectApplicationReplace.dealAllBusinessData(application,params);
            //过滤掉不为加入流程的项目
            projectBusinessDataDtoList.removeIf(dto2 -> (dto2 == null || (dto2.getProject() != null && dto2.getProject().getProjectFrom() != null && "single".equals(dto2.getProject().getProjectFrom()))));
            //2.任务处理
            for (ProjectBusinessDataDto projectBusinessDataDto : projectBusinessDataDtoList) {
                //保存项目
                String code = projectBusinessDataDto.getProject().getCode();
                try{
                    // Version and status are set before each save, not once before the loop. A
                    // failing project save is logged with its code and replaced by a
                    // BusinessException with a fixed message.
                    CurThreadInfoUtils.setAdpVersion(adpVersion);
                    CurThreadInfoUtils.setAdpStatus(VersionStatusEnum.DESIGN_STATE.getCode());
                    projectApplicationReplace.getAbstractBusinessDataOperate().saveBusinessData(projectBusinessDataDto);
                }catch (Exception e){
                    log.error("多版本创建项目异常：{},项目code:{}",e,code);
                    throw new BusinessException("多版本创建项目异常");
                }
            }

            // Reads switch back to the old version. Only tasks without a projectCode are listed,
            // so tasks that belong to a project are left out of this list.
            CurThreadInfoUtils.setAdpVersion(adpVersionOld);
            List<TaskVo> taskList = taskService.getTaskList(application,groupCode).stream().filter(task1 -> Objects.isNull(task1.getProjectCode())).collect(Collectors.toList());

            List<TaskBusinessDataDto> taskBusinessDataDtoList = new ArrayList<>();
            for (TaskVo taskVo : taskList) {
                AbstractBusinessDataOperate<String, TaskBusinessDataDto> abstractBusinessDataOperate = taskApplicationReplace.getAbstractBusinessDataOperate();
                TaskBusinessDataDto byCode = abstractBusinessDataOperate.findByCode(taskVo.getCode(), application);
                // Tasks that cannot be found in the old version are skipped silently.
                if(byCode !=null ){
                    taskBusinessDataDtoList.add(byCode);
                }
            }

            // Each task is prepared first by taskApplicationReplace and then by the local
            // businessDataHandle for its process data, which clears stored ids. All tasks are
            // prepared before any of them is saved.
            for (TaskBusinessDataDto taskBusinessDataDto : taskBusinessDataDtoList) {
                taskApplicationReplace.businessDataHandle(taskBusinessDataDto,params);
                ProcessDataBusinessDataDto processDataBusinessDataDto = taskBusinessDataDto.getProcessDataBusinessDataDto();
                businessDataHandle(processDataBusinessDataDto,params);
            }

            for (TaskBusinessDataDto taskBusinessDataDto : taskBusinessDataDtoList) {
                if(Objects.nonNull(taskBusinessDataDto)){
                    //保存任务
                    String code = taskBusinessDataDto.getTask().getCode();
                    try{
                        CurThreadInfoUtils.setAdpVersion(adpVersion);
                        CurThreadInfoUtils.setAdpStatus(VersionStatusEnum.DESIGN_STATE.getCode());
                        taskApplicationReplace.getAbstractBusinessDataOperate().saveBusinessData(taskBusinessDataDto);
                    }catch (Exception e){
                        log.error("多版本创建任务异常:{},任务code:{}",e,code);
                        throw e;
                    }
                }
            }

            //3.流程数据
            CurThreadInfoUtils.removeAdpStatus();
            // Status is removed and the old version restored so that data descriptions are read
            // from the source. This uses getDataList, which differs from the list used when
            // deleting a version.
            CurThreadInfoUtils.setAdpVersion(adpVersionOld);

            List<DataDescriptionBusinessDataDto> dataDescriptionBusinessDataList = new ArrayList<>();
            List<DataDescriptionAndStateDto> dataList = taskService.getDataList(application, groupCode);
            for (DataDescriptionAndStateDto dataDescriptionAndStateDto : dataList) {
                AbstractBusinessDataOperate<String, DataDescriptionBusinessDataDto> abstractBusinessDataOperate = dataDescriptionApplicationReplace.getAbstractBusinessDataOperate();
                DataDescriptionBusinessDataDto byCode = abstractBusinessDataOperate.findByCode(dataDescriptionAndStateDto.getDataDescription().getCode(), application);
                if(Objects.nonNull(byCode)){
                    dataDescriptionBusinessDataList.add(byCode);
                }
            }

            //数据描述处理
            for (DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto : dataDescriptionBusinessDataList) {
                // Each data description is prepared with the copy params before the save loop,
                // which then switches the thread to the new version.
                dataDescriptionApplicationReplace.businessDataHandle(dataDescriptionBusinessDataDto,params);
            }

            for (DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto : dataDescriptionBusinessDataList) {
                try{
                    CurThreadInfoUtils.setAdpVersion(adpVersion);
                    CurThreadInfoUtils.setAdpStatus(VersionStatusEnum.DESIGN_STATE.getCode());
                    dataDescriptionApplicationReplace.getAbstractBusinessDataOperate().saveBusinessData(dataDescriptionBusinessDataDto);
                }catch (Exception e){
                    log.error("多版本创建数据描述异常:{},数据:{}",e.getMessage(), JSON.toJSONString(dataDescriptionBusinessDataDto));
                    throw e;
                }
            }

            //创建资产中心
            List<AssetInfoDto> assetInfoDtoList = new ArrayList<>();
            // Asset center entries are created only for the standalone tasks copied above. Each
            // entry is tagged with the new remark number passed in by the caller.
            for (TaskBusinessDataDto taskBusinessDataDto : taskBusinessDataDtoList) {
                Task task = taskBusinessDataDto.getTask();
                assetInfoDtoList.add(AssetInfoDto.create(task));
            }
            for (AssetInfoDto assetInfoDto : assetInfoDtoList) {
                assetInfoDto.setAdpRemarkNumber(adpRemarkNumber);
                assetCenter.saveDTDAsset(assetInfoDto);
            }

        } catch (Exception e) {
            log.error("多版本复制失败：{}", e.getMessage(), e);
            throw new BusinessException("复制版本失败:"+e.getMessage());
        }
    }

    /**
     * Prepares a task's process data for saving as a new version. It nulls the objectId of the
     * process, each extend field, the event subscription and each wait node, so that saving
     * creates new documents instead of overwriting the source version's. It returns the same
     * mutated object, or null when given null.
     */
    public ProcessDataBusinessDataDto businessDataHandle(ProcessDataBusinessDataDto taskBusinessDataDto,Map params){
        if(taskBusinessDataDto==null){
            return null;
        }

        //清空 process中的id
        com.drarenor.athena.mongodb.domain.process.Process process = taskBusinessDataDto.getProcess();
        if(Objects.nonNull(process)){
            process.setObjectId(null);
        }

        //处理扩展字段 extendField中的 id
        List<ExtendField> extendField = taskBusinessDataDto.getExtendFields();
        if(!CollectionUtils.isEmpty(extendField)){
            for (ExtendField extendfield : extendField) {
                extendfield.setObjectId(null);
            }
        }
        //清空 EventSubscribe 中的id
        EventSubscribe eventSubscribe = taskBusinessDataDto.getEventSubscribe();
        if(Objects.nonNull(eventSubscribe)){
            eventSubscribe.setObjectId(null);
        }

        //注册页面复制处理入参
        List<PageViewBusinessDataDto> pageViewBusinessDataDtoList = taskBusinessDataDto.getPageViewBusinessDataDtoList();
        // Page views are handed to the page-view replace helper with the same params as the rest
        // of the copy.
        for (PageViewBusinessDataDto pageViewBusinessDataDto : pageViewBusinessDataDtoList) {
            pageViewApplicationReplace.businessDataHandle(pageViewBusinessDataDto,params);
        }

        //清空 waitNodeSimpleInfos 中的id
        List<WaitNodeSimpleInfo> waitNodeSimpleInfos = taskBusinessDataDto.getWaitNodeSimpleInfos();
        if(Objects.nonNull(waitNodeSimpleInfos) && !waitNodeSimpleInfos.isEmpty()){
            for (WaitNodeSimpleInfo waitNodeSimpleInfo : waitNodeSimpleInfos) {
                waitNodeSimpleInfo.setObjectId(null);
            }
        }

        return taskBusinessDataDto;
    }

    @Override
    public List<DataGroupHistory> getDataGroupHistory(String application, String code) {
        // Seeding runs only when the DAO returns null or an empty list. Any existing history, even
        // a single one, skips it.
        List<DataGroupHistory> dataGroupHistorys = dataGroupHistoryMongoDao.selectByApplicationAndGroupCode(application, code);
        try{
            if(Objects.isNull(dataGroupHistorys) || dataGroupHistorys.isEmpty()){
                //初始化数据
                DataGroup dataGroup = dataGroupMongoDao.selectByApplication(application);
                // The seeded version string is the adpVersion of the first task with a non-blank
                // value. Only when no task has one does it fall back to the current time.
                String adpVersion = DateTimeUtil.transDateToString(new Date());
                List<Task> tasks = taskMongoDao.selectByApplication(application);
                for (Task task : tasks) {
                    if(Objects.nonNull(task) && StringUtils.isNotBlank(task.getAdpVersion())){
                        adpVersion = task.getAdpVersion();
                        break;
                    }
                }
                String adpStatus = VersionStatusEnum.RUN_STATE.getCode();
                // Version and status are set only around the data group save and cleared straight
                // after. handlermulVersionData collects with them absent and sets them itself
                // before saving.
                CurThreadInfoUtils.setAdpVersion(adpVersion);
                CurThreadInfoUtils.setAdpStatus(adpStatus);
                dataGroup.setAdpRemarkNumber(1);
                dataGroup.setAdpStatus(adpStatus);
                dataGroupMongoDao.save(dataGroup);
                CurThreadInfoUtils.removeAdpVersion();
                CurThreadInfoUtils.removeAdpStatus();

                // Copies all current projects, tasks and data descriptions under the chosen
                // version in run state. The histories are then queried again so the caller
                // receives the freshly seeded records.
                handlermulVersionData(application, code, adpVersion, adpStatus);
                //返回新创建的内容
                dataGroupHistorys = dataGroupHistoryMongoDao.selectByApplicationAndGroupCode(application, code);
            }
        } catch (Exception e) {
            // Any seeding failure is logged and replaced by a BusinessException. The finally block
            // still clears the thread version and status.
            log.error("初始化数据异常:{},application:{}",e,application);
            throw new BusinessException("历史数据初始化异常");
        // 需要清除当前线程的 CurThreadInfoUtils 缓存
        } finally {
            CurThreadInfoUtils.removeAdpVersion();
            CurThreadInfoUtils.removeAdpStatus();
        }

        return dataGroupHistorys;
    }

    /**
     * Looks up histories by application; its only caller passes the application value.
     */
    private List<DataGroupHistory> findByCode(String code) {
        return dataGroupHistoryMongoDao.findByApplication(code);
    }
    /**
     * Returns the single history for an application and version. Callers treat null as "version
     * not found".
     */
    private DataGroupHistory queryDataGroupDetail(String application,String adpVersion) {
        return dataGroupHistoryMongoDao.selectByApplicationAndAdpVersion(application,adpVersion);
    }

    @Override
    public void handlermulVersionData(String application, String groupCode, String adpVersion, String adpStatus) {
        List<ProjectBusinessDataDto> projectBusinessDataDtoList = projectApplicationReplace.getAbstractBusinessDataOperate().doCollectAll(application);
        //过滤掉不为加入流程的项目
        projectBusinessDataDtoList.removeIf(dto -> dto == null || (dto.getProject() != null && dto.getProject().getProjectFrom() != null && "single".equals(dto.getProject().getProjectFrom())));

        List<TaskBusinessDataDto> taskBusinessDataDtoList = new ArrayList<>();
        List<TaskVo> taskList = taskService.getTaskList(application,groupCode);
        for (TaskVo taskVo : taskList) {
            AbstractBusinessDataOperate<String, TaskBusinessDataDto> abstractBusinessDataOperate = taskApplicationReplace.getAbstractBusinessDataOperate();
            TaskBusinessDataDto byCode = abstractBusinessDataOperate.findByCode(taskVo.getCode(), application);
            // Null lookups are added to the list here and skipped later in the save loops.
            taskBusinessDataDtoList.add(byCode);
        }

        List<DataDescriptionBusinessDataDto> dataDescriptionBusinessDataList = new ArrayList<>();
        List<DataDescriptionAndStateDto> dataList = taskService.getDataList(application, groupCode);
        for (DataDescriptionAndStateDto dataDescriptionAndStateDto : dataList) {
            AbstractBusinessDataOperate<String, DataDescriptionBusinessDataDto> abstractBusinessDataOperate = dataDescriptionApplicationReplace.getAbstractBusinessDataOperate();
            DataDescriptionBusinessDataDto byCode = abstractBusinessDataOperate.findByCode(dataDescriptionAndStateDto.getDataDescription().getCode(), application);
            dataDescriptionBusinessDataList.add(byCode);
        }

        // From this point on, every save in the three loops runs under the given version and
        // status.
        CurThreadInfoUtils.setAdpVersion(adpVersion);
        CurThreadInfoUtils.setAdpStatus(adpStatus);

        //保存项目
        for (ProjectBusinessDataDto projectBusinessDataDto : projectBusinessDataDtoList) {
            if(projectBusinessDataDto != null){
                String code = projectBusinessDataDto.getProject().getCode();
                try{
                    projectApplicationReplace.getAbstractBusinessDataOperate().saveBusinessData(projectBusinessDataDto);
                }catch (Exception e){
                    log.error("多版本初始化项目异常:{}，项目code:{}",e,code);
                    throw e;
                }
            }
        }
        //保存任务
        for (TaskBusinessDataDto taskBusinessDataDto : taskBusinessDataDtoList) {
            if(taskBusinessDataDto != null){
                //保存任务
                String code = taskBusinessDataDto.getTask().getCode();
                try {
                    // Each saved task also gets an asset center entry with remark number 1, the
                    // number given to the seeded first version.
                    taskApplicationReplace.getAbstractBusinessDataOperate().saveBusinessData(taskBusinessDataDto);
                    //创建资产中心
                    Task task = taskBusinessDataDto.getTask();
                    AssetInfoDto assetInfoDto = AssetInfoDto.create(task);
                    assetInfoDto.setAdpRemarkNumber(1);
                    assetCenter.saveDTDAsset(assetInfoDto);
                }catch (Exception e){
                    log.error("多版本初始化任务异常:{}，任务code:{}",e,code);
                    // Save errors are logged with the item's code and rethrown unchanged. In that
                    // case the clearing at the end of the method is skipped, and the caller must
                    // clear the thread values.
                    throw e;
                }
            }
        }
        //保存数据描述
        for (DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto : dataDescriptionBusinessDataList) {
            if (dataDescriptionBusinessDataDto != null) {
                String code = dataDescriptionBusinessDataDto.getDataDescription().getCode();
                try{
                    dataDescriptionApplicationReplace.getAbstractBusinessDataOperate().saveBusinessData(dataDescriptionBusinessDataDto);
                }catch(Exception e){
                    log.error("多版本初始化数据描述异常:{},数据描述ocde：{}",e,code);
                    throw e;
                }
            }
        }

        CurThreadInfoUtils.removeAdpVersion();
        CurThreadInfoUtils.removeAdpStatus();
    }

    @Override
    public List<DataGroupHistory> findList(String processId,String adpStatus,String timeType,String adpRemark) {
        // Filters are passed straight to the DAO, which decides how processId, timeType and
        // adpRemark are matched.
        return dataGroupHistoryMongoDao.find(processId,adpStatus,timeType,adpRemark);
    }

}
