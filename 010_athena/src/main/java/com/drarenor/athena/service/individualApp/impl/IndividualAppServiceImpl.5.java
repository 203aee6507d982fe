package com.drarenor.athena.service.individualApp.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.mongodb.MongodbConfig;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoDao;
import com.drarenor.athena.dto.businessData.ActivityVisibleConfigBusinessDataDto;
import com.drarenor.athena.dto.businessData.AdTemplateBusinessDataDto;
import com.drarenor.athena.dto.businessData.ApplicationParamBusinessDataDto;
import com.drarenor.athena.dto.businessData.DataDescriptionBusinessDataDto;
import com.drarenor.athena.dto.businessData.DataGroupBusinessDataDto;
import com.drarenor.athena.dto.businessData.EventBusinessDataDto;
import com.drarenor.athena.dto.businessData.MonitorRuleBusinessDataDto;
import com.drarenor.athena.dto.businessData.OpenWindowDefinitionBusinessDataDto;
import com.drarenor.athena.dto.businessData.ProcessDataBusinessDataDto;
import com.drarenor.athena.dto.businessData.ProjectBusinessDataDto;
import com.drarenor.athena.dto.businessData.TaskBusinessDataDto;
import com.drarenor.athena.dto.individualApp.ModifyProjectTaskCustomReqDto;
import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationLog;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.service.application.ApplicationLogService;
import com.drarenor.athena.service.businessData.individualApp.ActivityVisibleConfigApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.AdTemplateApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ApplicationParamApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.DataDescriptionApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.DataGroupApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.EventApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.MonitorRuleApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.OpenWindowDefinitionApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ProcessApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ProjectApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.TaskApplicationReplace;
import com.drarenor.athena.service.individualApp.IndividualAppService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.SwitchAdpVersionUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.extern.slf4j.Slf4j;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
@Slf4j
public class IndividualAppServiceImpl implements IndividualAppService {


    private ApplicationMongoDao applicationMongoDao;

    private ProjectApplicationReplace projectApplicationReplace;

    private TaskApplicationReplace taskApplicationReplace;

    private DataGroupApplicationReplace dataGroupApplicationReplace;

    private ApplicationParamApplicationReplace applicationParamApplicationReplace;

    private ActivityVisibleConfigApplicationReplace activityVisibleConfigApplicationReplace;

    private OpenWindowDefinitionApplicationReplace openWindowDefinitionApplicationReplace;

    private MongodbConfig mongodbConfig;

    private MonitorRuleApplicationReplace monitorRuleApplicationReplace;

    private ProjectMongoDao projectMongoDao;

    private DataDescriptionApplicationReplace dataDescriptionApplicationReplace;

    private AdTemplateApplicationReplace adTemplateApplicationReplace;

    private ThreadPoolExecutor businessTaskProcessPool;

    private ApplicationLogService applicationLogService;

    private EventApplicationReplace eventApplicationReplace;

    private ProcessApplicationReplace processApplicationReplace;


    /**
     * Rewrites the target application's projects whose source is "combination", mapping each old
     * code (key) to its new code (value). A null or empty map changes nothing. Each project is
     * saved on its own, so if a later one fails, the earlier ones stay rewritten. Any failure is
     * rethrown as a BusinessException.
     */
    private void refToCopyDealProject(Map<String, String> needReplaceMap, String targetApplication) {
        try {
            if (needReplaceMap != null && !needReplaceMap.isEmpty()) {
                log.info("引用转复制开始替换项目中的数据");
                List<Project> projects = projectMongoDao.selectByApplicationAndProjectFrom(targetApplication, "combination");
                log.info("当前应用:{}查询项目数量为:{}", targetApplication, projects.size());
                if (!projects.isEmpty()) {
                    for (Project project : projects) {
                        if (Objects.nonNull(project)) {
                            // 以JSON文本形式替换所有被引用的编码
                            String projectString = JSONObject.toJSONString(project);
                            for (Map.Entry<String, String> entry : needReplaceMap.entrySet()) {
                                // The quotes around both sides limit the match to a whole JSON
                                // string value. With {"A1" → "B1"}, "A1" becomes "B1", but "A10"
                                // is left alone. Entries are applied one after another to the
                                // already rewritten text.
                                projectString = projectString.replaceAll("\"" + entry.getKey() + "\"", "\"" + entry.getValue() + "\"");
                            }
                            // Parsing the edited text back into a Project is what carries the
                            // replaced codes into the saved document.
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
     * Reads one process for projectCode from the source application, under the given ADP version
     * in the branch's standard database. It then inserts it in run state under the same version.
     * If nothing is found, nothing is inserted and nothing is logged.
     */
    private void dealProcess(String singleAdpVersion, String branch, String projectCode, Application application,
            ApplicationLog applicationLog, Map<String, Object> params) {
        ProcessDataBusinessDataDto processDataBusinessDataDto = SwitchAdpVersionUtils.switchAdpVersion(singleAdpVersion,
                () -> SwitchDatabaseUtils.switchBranchDatabase(branch,
                () -> SwitchDatabaseUtils.switchStandardDatabase(() -> (ProcessDataBusinessDataDto) processApplicationReplace.dealOneBusinessData(projectCode,
                application.getSourceApplicationCode(), params))));
        if (Objects.nonNull(processDataBusinessDataDto)) {
            com.drarenor.athena.mongodb.domain.process.Process process = processDataBusinessDataDto.getProcess();
            String code = process.getCode();
            try {
                SwitchAdpVersionUtils.switchAdpVersion(singleAdpVersion, () -> {
                    SwitchAdpVersionUtils.switchAdpStatus(VersionStatusEnum.RUN_STATE.getCode(), () -> {
                        processApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(processDataBusinessDataDto);
                    });
                });
                // Success is logged only after the insert returns, so a failed insert never leaves
                // a success entry.
                applicationLogService.saveApplicationLog(applicationLog, "success", code + "流程同步完成");
            } catch (Exception e) {
                log.error(String.format("%s项目同步异常", code), e);
                applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s流程同步异常：%s", code, e.getMessage()), 1.0);
                // The exception is rethrown after the fail log so the caller can stop the sync.
                // Logging alone would swallow it.
                throw e;
            }
        }
    }

    /**
     * Clears customised business data in every branch listed in the MongoDB config, then turns
     * individualAll off. The flag is saved only after every branch is cleaned. If any branch
     * throws, the application keeps individualAll = true and the remaining branches are not
     * touched.
     */
    @Override
    public void cancelProjectTaskCustom(ModifyProjectTaskCustomReqDto modifyProjectTaskCustomReqDto) {
        Application application = applicationMongoDao.selectByCode(modifyProjectTaskCustomReqDto.getCode());
        Assert.notNull(application, modifyProjectTaskCustomReqDto.getCode() + "不存在");
        Map<String, String> branchDBNameMap = mongodbConfig.getBranchDBNameMap();
        Set<String> branchKeyList = branchDBNameMap.keySet();
        for (String branch : branchKeyList) {
            // Set for each branch before its database is switched, so work done in that branch
            // sees the matching branch key.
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

        application.setIndividualAll(false);
        UserHelper.fillEditInfo(application);
        applicationMongoDao.save(application);
        // The record is built from a JSON round trip of the saved application, so it reflects the
        // state after save, including edit info.
        RecordCommitLocal.add(new OperationRecordWrapper(application.getCode(), "application", JSON.parseObject(JSON.toJSONString(application)), "update"));
    }

    /**
     * Deletes every business-data record that doCollectAll returns for the application code in the
     * current database. It covers monitor rules, projects, tasks, data groups, application params,
     * open windows, activity visibility, data descriptions, AD templates, events and processes, in
     * that order. An empty list for a kind skips that kind.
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
     * Removes all history versions, but only for projects, tasks, data groups, data descriptions
     * and processes. The other kinds are handled by cleanCustom alone.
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
     * Turns project and task customisation on and starts the copy on the thread pool. The method
     * returns before the copy finishes. A failure inside the pool task does not reach this caller.
     */
    @Override
    public void openProjectTaskCustom(ModifyProjectTaskCustomReqDto modifyProjectTaskCustomReqDto) {
        log.info("个案-开启项目定制入参:{}", JSONObject.toJSONString(modifyProjectTaskCustomReqDto));
        Application application = applicationMongoDao.selectByCode(modifyProjectTaskCustomReqDto.getCode());
        Assert.notNull(application, modifyProjectTaskCustomReqDto.getCode() + "不存在");
        // Opening twice is rejected, so two copies of the same application never run at the same
        // time from this entry point.
        Assert.isTrue(!application.getIndividualAll(), "已经是项目任务定制启用中");

        // The application is marked updating and individualAll is set before the async work
        // starts. A second request therefore fails the check above even while the copy is still
        // running.
        application.setAppStatus("updating");
        application.setIndividualAll(true);
        UserHelper.fillEditInfo(application);
        applicationMongoDao.save(application);
        RecordCommitLocal.add(new OperationRecordWrapper(application.getCode(), "application", JSON.parseObject(JSON.toJSONString(application)), "update"));

        // Thread-local values and the security context are read here on the request thread. A pool
        // thread does not have them, and the sync needs the same case, token and user.
        String individualCaseAppCode = CurThreadInfoUtils.getIndividualCaseAppCode();
        Boolean individualCase = CurThreadInfoUtils.getIndividualCase();
        String iamToken = CurThreadInfoUtils.getIamToken();
        SecurityContext context = SecurityContextHolder.getContext();

        // The application object passed in is the one just saved, including the updating status.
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

}
