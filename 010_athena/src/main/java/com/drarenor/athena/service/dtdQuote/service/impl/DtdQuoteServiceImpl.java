/*
 * Takes data a business platform pushes for one application and stores it as a new version: the
 * first push becomes a run-state version and later pushes become design-state versions.
 * acceptBusinessPlatformData checks where the application came from, then prepares the dto in
 * dealParamBefore, which decides first versus later push, picks the remark number and builds
 * lookup maps. It then saves through the per-type handlers, runs the copy handlers when asked,
 * notifies a listener, queues user projects and asks the deploy service to add the version.
 * Application, version, status, branch key, remark number and the lookup maps pass to the handlers
 * through CurThreadInfoUtils thread-locals, which are cleared in a finally block. Two more entry
 * points backfill version history for existing applications and rebuild task from/to sets from
 * their state maps.
 */
package com.drarenor.athena.service.dtdQuote.service.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.asset.AssetRelationMongoDao;
import com.drarenor.athena.dao.mongodao.dataGroup.DataGroupHistoryMongoDao;
import com.drarenor.athena.dao.mongodao.dataGroup.DataGroupMongoDao;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.listener.addDtoV2Component.AddDto2ComponentEvent;
import com.drarenor.athena.listener.addDtoV2Component.AddDto2ComponentListener;
import com.drarenor.athena.listener.addDtoV2Component.AddDtoEvent;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.Asset;
import com.drarenor.athena.mongodb.domain.application.AssetRelation;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.data.DataGroupHistory;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.StateMap;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.security.SecurityUtil;
import com.drarenor.athena.service.applicationHandler.service.ApplicationDeletionService;
import com.drarenor.athena.service.asset.AssetService;
import com.drarenor.athena.service.dataGroupHistory.DataGroupHistoryService;
import com.drarenor.athena.service.dataGroupHistory.impl.DataGroupHistoryServiceImpl;
import com.drarenor.athena.service.dtdQuote.copy.DataDescriptionCopyHandler;
import com.drarenor.athena.service.dtdQuote.copy.ProjectCopyHandler;
import com.drarenor.athena.service.dtdQuote.copy.TaskCopyHandler;
import com.drarenor.athena.service.dtdQuote.dto.BusinessPlatformDealHistoryDto;
import com.drarenor.athena.service.dtdQuote.dto.BusinessPlatformPushDto;
import com.drarenor.athena.service.dtdQuote.dto.DataDescriptionCopyDto;
import com.drarenor.athena.service.dtdQuote.handler.AssetHandler;
import com.drarenor.athena.service.dtdQuote.handler.DataDescriptionHandler;
import com.drarenor.athena.service.dtdQuote.handler.DataStateHandler;
import com.drarenor.athena.service.dtdQuote.handler.ProjectHandler;
import com.drarenor.athena.service.dtdQuote.handler.TaskHandler;
import com.drarenor.athena.service.dtdQuote.service.DtdQuoteService;
import com.drarenor.athena.service.task.projectSchedule.LinkedBlockingQueueService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service that wires the save, update and copy handlers to the Mongo DAOs they depend on.
 */
@Slf4j
@Service
public class DtdQuoteServiceImpl implements DtdQuoteService {
    @Autowired
    private DataStateHandler dataStateHandler;

    @Autowired
    private DataDescriptionHandler dataDescriptionHandler;

    @Autowired
    private TaskHandler taskHandler;

    @Autowired
    private ProjectHandler projectHandler;

    @Autowired
    private AssetHandler assetHandler;

    @Resource
    private ProjectMongoDao projectMongoDao;

    @Resource
    private AssetService assetService;

    @Resource
    private DataGroupHistoryMongoDao dataGroupHistoryMongoDao;

    @Resource
    private DataGroupMongoDao dataGroupMongoDao;

    @Resource
    private DataGroupHistoryService dataGroupHistoryService;

    @Resource
    private AddDto2ComponentListener addDto2ComponentListener;

    @Resource
    private DeployServiceApiHelper deployServiceApiHelper;

    @Resource
    private AssetRelationMongoDao assetRelationMongoDao;

    @Resource
    private ApplicationMongoDao applicationMongoDao;

    /**
     * Used for dealCreateMultiVersion in notFirstPushData; the interface-typed
     * dataGroupHistoryService field serves handlermulVersionData in dealHistorySingleData.
     */
    @Autowired
    private DataGroupHistoryServiceImpl dataGroupHistoryServiceImpl;

    @Autowired
    private DataDescriptionCopyHandler dataDescriptionCopyHandler;
    @Autowired
    private ProjectCopyHandler projectCopyHandler;
    @Autowired
    private TaskCopyHandler taskCopyHandler;

    @Autowired
    private ApplicationDeletionService applicationDeletionService;

    @Autowired
    private TaskMongoDao taskMongoDao;

    @Override
    public void acceptBusinessPlatformData(BusinessPlatformPushDto businessPlatformPushDto) {
        try {
            log.info("receive business platform data,推送应用:{} businessPlatformPushDto:{}", businessPlatformPushDto.getApplication(), JSON.toJSONString(businessPlatformPushDto));
            //设置当前的应用code
            String application = businessPlatformPushDto.getApplication();
            //是否是业务中台创建
            boolean comeFromBc = assetService.appIsComeFromBc(application);
            // Rejects applications the business platform did not create before anything is
            // written. The finally block still runs its removals, which is harmless because no
            // thread-local has been set yet.
            if (!comeFromBc) {
                log.error("当前应用不是来自于业务中台创建,当前应用code:{}", application);
                throw new BusinessException("当前应用不是来自于业务中台创建,应用code: " + application);
            }
            // 处理传入数据
            dealParamBefore(businessPlatformPushDto);
            // Set after dealParamBefore because that method computes the remark number. The branch
            // key is fixed to "develop" for every push.
            CurThreadInfoUtils.setAdpRemarkNumber(businessPlatformPushDto.getAdpRemarkNumber());
            CurThreadInfoUtils.setCurApplication(application);
            CurThreadInfoUtils.setBranchKey("develop");
            // dealParamBefore sets isFirst to true when the application has no history. Otherwise
            // the value sent in the request is used unchanged.
            if (businessPlatformPushDto.getIsFirst()) {
                //针对第一次推送数据，生成的adpStatus为运行态
                firstPushData(businessPlatformPushDto);
            } else {
                //针对不是第一次推送的数据，生成的adpStatus为设计态
                notFirstPushData(businessPlatformPushDto);
            }
            // The copy handlers run after saving and read the dataDescriptionCopyList built in
            // dealParamBefore. Tasks and projects are passed in full, not filtered.
            if (businessPlatformPushDto.getIsMultiVersion() || businessPlatformPushDto.getIsNeedRefToCopy()) {
                log.info("开始处理多分支引用转复制数据逻辑");
                //针对状态机进行复制
                dataDescriptionCopyHandler.copyBatch(businessPlatformPushDto.getDataDescriptionCopyList());
                //针对任务进行复制
                taskCopyHandler.copyBatch(businessPlatformPushDto.getTasks());
                //针对项目进行复制
                projectCopyHandler.copyBatch(businessPlatformPushDto.getProjects());
            }
            // Follow-up steps run only after a successful save: the listener event, the project
            // queue, then the deploy service request.
            sendMsg(businessPlatformPushDto);
            // 事件控制项目任务变动任务队列
            addLinkedBlockingQueue(businessPlatformPushDto.getApplication());
            // deploy添加多版本设计态
            requestDeployAddMulVersion(businessPlatformPushDto.getApplication(), businessPlatformPushDto.getAdpVersion());
        } finally {
            //处理完之后清除threadlocal
            CurThreadInfoUtils.removeAdpVersion();
            CurThreadInfoUtils.removeAdpStatus();
            CurThreadInfoUtils.removeBranchKey();
            CurThreadInfoUtils.removeAdpRemarkNumber();
            CurThreadInfoUtils.removeCurApplication();
            CurThreadInfoUtils.removeDataStateMap();
            CurThreadInfoUtils.removeIsRefCopy();
            CurThreadInfoUtils.removeTaskSourceTargetMap();
        }
    }

    /**
     * @apiNote 发送消息通知
     * @param businessPlatformPushDto
     */
    private void sendMsg(BusinessPlatformPushDto businessPlatformPushDto) {
        // The event uses the application code as its resourceId and the pushed version as
        // adpVersion.
        log.info("dtd新增版本,开始发送消息通知");
        String resourceId = businessPlatformPushDto.getApplication();
        String adpVersion = businessPlatformPushDto.getAdpVersion();
        AddDtoEvent addDtoEvent = new AddDtoEvent();
        addDtoEvent.setAdpVersion(adpVersion);
        addDtoEvent.setResourceId(resourceId);
        AddDto2ComponentEvent addDto2ComponentEvent = new AddDto2ComponentEvent(addDtoEvent);
        addDto2ComponentListener.sendMsg(addDto2ComponentEvent);
        log.info("dtd新增版本,发送消息通知结束");
    }

    /**
     * The data group and its history are saved before the thread-local version and status are set.
     * The handlers called by doSavePushData then run with RUN_STATE and the pushed version.
     */
    private void firstPushData(BusinessPlatformPushDto businessPlatformPushDto) {
        log.info("第一次推送数据，开始处理业务逻辑");
        //保存数据集历史
        dealFirstPushSaveDataGroup(businessPlatformPushDto.getApplication(), businessPlatformPushDto.getAdpVersion());
        CurThreadInfoUtils.setAdpVersion(businessPlatformPushDto.getAdpVersion());
        CurThreadInfoUtils.setAdpStatus(VersionStatusEnum.RUN_STATE.getCode());
        //完成数据的保存
        doSavePushData(businessPlatformPushDto);
    }

    /**
     * @apiNote 针对不同的数据去进行保存操作
     * @param businessPlatformPushDto
     */
    private void doSavePushData(BusinessPlatformPushDto businessPlatformPushDto) {
        // Saves in a fixed order: assets, data states, data descriptions, tasks, projects. Each
        // handler gets only its list from the dto.
        assetHandler.doSave(businessPlatformPushDto.getAssets());
        dataStateHandler.doSave(businessPlatformPushDto.getDataStates());
        dataDescriptionHandler.doSave(businessPlatformPushDto.getDataDescriptions());
        taskHandler.doSave(businessPlatformPushDto.getTasks());
        projectHandler.doSave(businessPlatformPushDto.getProjects());
    }

    /**
     * @apiNote 针对非第一次推送的数据进行保存或更新操作
     * @param businessPlatformPushDto
     */
    private void doSaveOrUpdate(BusinessPlatformPushDto businessPlatformPushDto) {
        String application = businessPlatformPushDto.getApplication();
        Integer adpRemarkNumber = businessPlatformPushDto.getAdpRemarkNumber();
        List<Asset> assets = businessPlatformPushDto.getAssets();
        List<DataState> dataStates = businessPlatformPushDto.getDataStates();
        List<DataDescription> dataDescriptions = businessPlatformPushDto.getDataDescriptions();
        List<Task> tasks = businessPlatformPushDto.getTasks();
        List<Project> projects = businessPlatformPushDto.getProjects();
        // Same order as doSavePushData, but the handlers use their update path and get the
        // application and remark number as arguments.
        assetHandler.dealDtdQuoteDataHandler(assets, application, adpRemarkNumber);
        dataStateHandler.dealDtdQuoteDataHandler(dataStates, application, adpRemarkNumber);
        dataDescriptionHandler.dealDtdQuoteDataHandler(dataDescriptions, application, adpRemarkNumber);
        taskHandler.dealDtdQuoteDataHandler(tasks, application, adpRemarkNumber);
        projectHandler.dealDtdQuoteDataHandler(projects, application, adpRemarkNumber);
    }

    private void notFirstPushData(BusinessPlatformPushDto businessPlatformPushDto) {
        log.info("非第一次推送并且无需处理历数据");
        //存储数据集历史，状态为设计态
        DataGroup dataGroup = dataGroupMongoDao.selectByAppCode(businessPlatformPushDto.getApplication());
        dataGroup.setAdpRemarkNumber(businessPlatformPushDto.getAdpRemarkNumber());
        DataGroupHistory dataGroupHistory = new DataGroupHistory();
        BeanUtils.copyProperties(dataGroup, dataGroupHistory);
        dataGroupHistory.setAdpRemark("DTD多版本" + businessPlatformPushDto.getAdpVersion());
        // copyProperties also copies the group's objectId. Clearing it lets insert create a
        // separate history document instead of reusing the group's id.
        dataGroupHistory.setObjectId(null);
        dataGroupHistory.setAdpStatus(VersionStatusEnum.DESIGN_STATE.getCode());
        dataGroupHistory.setAdpVersion(businessPlatformPushDto.getAdpVersion());
        dataGroupHistory.setRelationshipData(null);
        dataGroupHistoryMongoDao.insert(dataGroupHistory);
        String application = businessPlatformPushDto.getApplication();
        // The group's adpVersion is still the version in effect, because it is not changed here.
        // It is passed as the effective version next to the new one, for example effective V1.0
        // and new V1.1.
        String effectAdpVersion = dataGroup.getAdpVersion();
        dataGroupHistoryServiceImpl.dealCreateMultiVersion(application, businessPlatformPushDto.getAdpVersion(), application, businessPlatformPushDto.getAdpRemarkNumber(), effectAdpVersion);
        // 针对第二次开始推送的数据，需要在这里进行处理
        CurThreadInfoUtils.setAdpStatus(VersionStatusEnum.DESIGN_STATE.getCode());
        CurThreadInfoUtils.setAdpVersion(businessPlatformPushDto.getAdpVersion());
        doSaveOrUpdate(businessPlatformPushDto);
    }

    /**
     * @apiNote 请求生成设计态版本
     * @param application
     * @param adpVersion
     */
    private void requestDeployAddMulVersion(String application, String adpVersion) {
        // 请求生成设计态版本
        log.info("开始保存或者更新deploy服务应用和版本信息");
        // Passes only the application code and the pushed version; no result is checked.
        deployServiceApiHelper.addMulVersion(application,adpVersion);
    }

    /**
     * @apiNote 项目任务变动任务保存消息队列
     * @param application
     */
    private void addLinkedBlockingQueue(String application){
        //保存到LinkedBlockingQueue队列中
        UserPO currentUser = UserHelper.getCurrentUser();
        // A Java assert only runs when the JVM has assertions enabled.
        assert currentUser != null;
        // One token, built from the current user's name, is shared by every queued entry for this
        // push.
        String token = SecurityUtil.generateToken(currentUser.getName());

        log.info("项目任务变动加入队列,当前应用:{}",application );
        // Only projects of this application whose executeType is "user" are queued; each one
        // becomes a map with token and project code.
        List<Project> projectLists = projectMongoDao.findByApplicationAndExecuteType(application,"user");
        projectLists.forEach(p -> {
            Map<String, String> pro = new HashMap<>();
            pro.put("token", token);
            pro.put("code", p.getCode());
            LinkedBlockingQueueService.saveToUniqueProjectCodeQueue(pro);
        });
    }

    /**
     * @apiNote 存储数据集历史
     * @param application
     * @param adpVersion
     */
    private void dealFirstPushSaveDataGroup(String application, String adpVersion) {
        // 存储数据集状态
        DataGroup dataGroup = dataGroupMongoDao.selectByApplication(application);
        // The first version always starts at remark number 1 in run state with the given version.
        // These values are set before the copy so the history entry gets them too.
        dataGroup.setAdpRemarkNumber(1);
        dataGroup.setAdpStatus(VersionStatusEnum.RUN_STATE.getCode());
        dataGroup.setAdpVersion(adpVersion);
        // 存储数据集历史
        DataGroupHistory dataGroupHistory = new DataGroupHistory();
        BeanUtils.copyProperties(dataGroup, dataGroupHistory);
        dataGroupHistory.setAdpRemark("DTD多版本" + adpVersion);
        // The group is saved first, then the history snapshot taken from it is inserted as a new
        // document.
        dataGroupMongoDao.save(dataGroup);
        dataGroupHistoryMongoDao.insert(dataGroupHistory);
    }

    /**
     * @apiNote 处理一下传递进来的数据
     * @param businessPlatformPushDto
     */
    private void dealParamBefore(BusinessPlatformPushDto businessPlatformPushDto) {
        // Mutates the dto and sets thread-locals for later steps: isFirst, adpRemarkNumber, asset
        // names, the copied-task map, the data state map and dataDescriptionCopyList.
        String application = businessPlatformPushDto.getApplication();
        //是否需要复制的参数，体现到threadLocal中
        CurThreadInfoUtils.setIsRefCopy(businessPlatformPushDto.getIsNeedRefToCopy());
        // Whether any data group history exists for the application decides first push (remark
        // number 1) versus a later push, which handleExistingDataScenario numbers.
        List<DataGroupHistory> dataGroupHistoryList = dataGroupHistoryMongoDao.selectByApplication(application);
        // 判断数据历史是否为空
        if (CollectionUtils.isEmpty(dataGroupHistoryList)) {
            // 历史数据为空 第一次推送
            businessPlatformPushDto.setIsFirst(Boolean.TRUE);
            businessPlatformPushDto.setAdpRemarkNumber(1);
        } else {
            // 历史数据不为空 判断当前推送的应用版本号和当前应用是否重复
            handleExistingDataScenario(businessPlatformPushDto, application, dataGroupHistoryList);
        }
        List<Task> tasks = businessPlatformPushDto.getTasks();
        // 任务名称赋值给资产的资产名称
        if (!CollectionUtils.isEmpty(tasks)) {
            // Each asset whose code equals a task's code takes that task's name. For example, task
            // code T1 named "Order" renames asset T1 to "Order"; assets without a matching task
            // keep their names.
            if (!CollectionUtils.isEmpty(businessPlatformPushDto.getAssets())) {
                List<Asset> assets = businessPlatformPushDto.getAssets();
                for (Task task : tasks) {
                    for (Asset asset : assets) {
                        if (asset.getCode().equals(task.getCode())) {
                            asset.setAssetName(task.getName());
                        }
                    }
                }
            }
        }
        if (!CollectionUtils.isEmpty(tasks)) {
            // Only tasks carrying a copy map add an entry: the key is the "code" value in that map
            // and the value is the pushed task's own code. When the task list is empty this
            // thread-local is not set at all.
            Map<String, String> targetCodeSourceCodeTaskMap = new HashMap<>();
            tasks.forEach(task -> {
                if (task.getCopy() != null) {
                    targetCodeSourceCodeTaskMap.put((String) task.getCopy().get("code"), task.getCode());
                }
            });
            CurThreadInfoUtils.setTaskSourceTargetMap(targetCodeSourceCodeTaskMap);
        }
        //从pushDto中取出datastat数据
        Map<String, DataState> projectDataStateMap = new HashMap<>();
        List<DataState> dataStates = businessPlatformPushDto.getDataStates();
        if (CollectionUtils.isEmpty(dataStates)) {
            log.info("当前推送数据状态为空，应用code：{}", businessPlatformPushDto.getApplication());
        } else {
            // Keyed by data state code. On a duplicate code the first state wins. An empty map is
            // still stored when no states are pushed.
            projectDataStateMap = dataStates.stream().collect(Collectors.toMap(DataState::getCode, dataState -> dataState, (oldValue, newValue) -> oldValue));
        }
        CurThreadInfoUtils.setDataStateMap(projectDataStateMap);
        //处理状态机
        List<DataDescription> dataDescriptions = businessPlatformPushDto.getDataDescriptions();
        // Returning here leaves dataDescriptionCopyList as it came in the request, so the copy
        // step in the caller sees that value.
        if (CollectionUtils.isEmpty(dataDescriptions)) {
            log.warn("当前推送数据描述为空，应用code：{}", businessPlatformPushDto.getApplication());
            return;
        }
        //提取出来所有有引用的数据
        Map<String, List<DataState>> collect = CollectionUtils.isEmpty(dataStates) ? new HashMap<>()
                : dataStates.stream().filter(dataState -> dataState.getCopy() != null && !dataState.getCopy().isEmpty()).collect(Collectors.groupingBy(DataState::getDataCode));
        //存储想要复制的数据
        List<DataDescriptionCopyDto> dataDescriptionCopyList = new ArrayList<>();
        // Every description is first marked as not needing a copy, then marked true if any copied
        // state points at its code. Those descriptions become copy dtos that carry the matching
        // states.
        dataDescriptions.forEach(ds -> {
            ds.setIsNeedCopy(Boolean.FALSE);
            if (collect.containsKey(ds.getCode())) {
                List<DataState> lists = collect.get(ds.getCode());
                ds.setIsNeedCopy(Boolean.TRUE);
                DataDescriptionCopyDto dataDescriptionCopyDto = new DataDescriptionCopyDto();
                BeanUtils.copyProperties(ds, dataDescriptionCopyDto);
                dataDescriptionCopyDto.setDataStateList(lists);
                dataDescriptionCopyList.add(dataDescriptionCopyDto);
            }
        });
        businessPlatformPushDto.setDataDescriptionCopyList(dataDescriptionCopyList);
    }

    /**
     * @apiNote 针对已经推送过的数据进行处理
     * @param dto
     * @param application
     * @param historyList
     */
    private void handleExistingDataScenario(BusinessPlatformPushDto dto, String application, List<DataGroupHistory> historyList) {
        // 查询当前推送的版本号对应的历史信息
        DataGroupHistory existingVersion = dataGroupHistoryMongoDao.selectByCodeAndAdpVersion(application, dto.getAdpVersion());
        // 当前应用的版本号是否重复
        if (existingVersion != null) {
            // A version number that already has a history entry for this application is refused,
            // so each push needs a new adpVersion.
            String errorMessage = String.format("当前推送版本号重复，请检查对应版本号！当前应用: %s，当前版本号: %s", application, dto.getAdpVersion());
            log.error(errorMessage);
            throw new BusinessException(errorMessage);
        }
        // The new remark number is the highest non-null one plus one. For example, histories
        // numbered 1, 3 and null give 4. If every number is null, the remark number sent in the
        // request is kept.
        historyList.stream()
                .filter(history -> history.getAdpRemarkNumber() != null)
                .mapToInt(DataGroup::getAdpRemarkNumber)
                .max()
                .ifPresent(max -> dto.setAdpRemarkNumber(max + 1));
    }

    @Override
    public void dealHistoryData(BusinessPlatformDealHistoryDto dto) {
        log.info("开始刷新业务中台历史数据");
        String application = dto.getApplication();
        if (application != null) {
            boolean comeFromBc = assetService.appIsComeFromBc(application);
            if (!comeFromBc) {
                throw new BusinessException("当前应用不属于业务中台推送应用");
            }
            dealHistorySingleData(application);
        } else {
            List<Application> applications = applicationMongoDao.selectAllBusinessApplication();
            applications.forEach(app -> {
                try {
                    dealHistorySingleData(app.getCode());
                } catch (BusinessException e) {
                    log.warn("跳过处理失败的应用:{}", app.getCode());
                }
            });
        }
    }

    private void dealHistorySingleData(String application) {
        log.info("开始处理历史数据");
        // An application that already has a history whose group code equals its own code is left
        // alone, which makes repeated calls skip applications already backfilled.
        List<DataGroupHistory> dataGroupHistory = dataGroupHistoryMongoDao.selectByApplicationAndGroupCode(application, application);
        if (!CollectionUtils.isEmpty(dataGroupHistory)) {
            log.info("当前应用无需处理历史数据,当前应用:{}", application);
            return;
        }
        try {
            String version;
            //查询当前应用对应的资产数据，获取语义版本号
            AssetRelation ar = assetRelationMongoDao.findOneAssetRelation(application);
            if (ar != null) {
                version = ar.getAdpVersion();
            } else {
                version = "V1.0";
            }
            //首先存储数据集历史，数据状态为运行态
            dealFirstPushSaveDataGroup(application, version);
            // Runs after the data group and its first history are saved, using the same version in
            // run state.
            dataGroupHistoryService.handlermulVersionData(application, application, version, VersionStatusEnum.RUN_STATE.getCode());
        } catch (Exception e) {
            // The error is logged and rethrown; when all applications are processed, the loop
            // catches it so one failure does not stop the others.
            log.error("处理业务中台历史数据异常：{},当前应用:{}", e.getMessage(), application, e);
            throw new BusinessException("处理业务中台历史数据异常,当前应用: " + application);
        }
    }

    @Override
    public void repairTaskFromAndToData(BusinessPlatformDealHistoryDto dto) {
        try {
            if (dto.getApplication() == null) {
                throw new BusinessException("应用code不能为空");
            }
            Query query = new Query(Criteria.where("application").is(dto.getApplication()));
            if (dto.getTaskCode() != null) {
                query.addCriteria(Criteria.where("code").is(dto.getTaskCode()));
            }
            List<Task> tasks = taskMongoDao.find(query);
            if (CollectionUtils.isEmpty(tasks)) {
                log.info("当前应用下面没有任务");
                return;
            }
            for (Task task : tasks) {
                // 只处理没有projectCode的任务，由stateMaps重新计算from和to
                if (task.getProjectCode() == null) {
                    Set<String> inputList = new HashSet<>();
                    Set<String> outList = new HashSet<>();
                    List<StateMap> stateMaps = task.getStateMaps();
                    if (!CollectionUtils.isEmpty(stateMaps)) {
                        for (StateMap stateMap : stateMaps) {
                            String input = stateMap.getInput();
                            inputList.add(input);
                            Map<String, String> outputMap = stateMap.getOutput();
                            if (!CollectionUtils.isEmpty(outputMap)) {
                                outputMap.forEach((key, value) -> outList.add(value));
                            }
                        }
                        task.setFrom(inputList);
                        task.setTo(outList);
                    }
                    log.info("开始保存任务");
                    // The task is saved even when it has no state maps, in which case its from and
                    // to stay as they were.
                    taskMongoDao.save(task);
                    log.info("保存任务成功");
                }
            }
        } finally {
            // Only the status and version thread-locals are cleared here.
            CurThreadInfoUtils.removeAdpStatus();
            CurThreadInfoUtils.removeAdpVersion();

        }
    }
}
