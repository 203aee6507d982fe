package com.drarenor.athena.service.individualApp.impl;

import com.drarenor.athena.dao.mongodao.event.EventSubscribeMongoDao;
import com.drarenor.athena.domain.event.EventSubscribe;
import com.drarenor.athena.dto.businessData.ActionMetaDataBusinessDataDto;
import com.drarenor.athena.dto.businessData.ActivityVisibleConfigBusinessDataDto;
import com.drarenor.athena.dto.businessData.AdTemplateBusinessDataDto;
import com.drarenor.athena.dto.businessData.ApplicationParamBusinessDataDto;
import com.drarenor.athena.dto.businessData.DataDescriptionBusinessDataDto;
import com.drarenor.athena.dto.businessData.DataGroupBusinessDataDto;
import com.drarenor.athena.dto.businessData.EventBusinessDataDto;
import com.drarenor.athena.dto.businessData.MonitorRuleBusinessDataDto;
import com.drarenor.athena.dto.businessData.OpenWindowDefinitionBusinessDataDto;
import com.drarenor.athena.dto.businessData.ProjectBusinessDataDto;
import com.drarenor.athena.dto.businessData.TaskBusinessDataDto;
import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationLog;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.service.application.ApplicationLogService;
import com.drarenor.athena.service.businessData.individualApp.ActionApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ActivityVisibleConfigApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.AdTemplateApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ApplicationParamApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.DataDescriptionApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.DataGroupApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.EventApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.MonitorRuleApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.OpenWindowDefinitionApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ProjectApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.TaskApplicationReplace;
import com.drarenor.athena.service.individualApp.IndividualAppService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.SwitchAdpVersionUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Copies an application's business data into its individual counterpart. Each item gets a success
 * or fail entry in the application log.
 */
@Slf4j
@Service
public class IndividualAppServiceImpl implements IndividualAppService {

    private ApplicationLogService applicationLogService;

    private OpenWindowDefinitionApplicationReplace openWindowDefinitionApplicationReplace;

    private ActivityVisibleConfigApplicationReplace activityVisibleConfigApplicationReplace;

    private ProjectApplicationReplace projectApplicationReplace;

    private TaskApplicationReplace taskApplicationReplace;

    private ApplicationParamApplicationReplace applicationParamApplicationReplace;

    private DataDescriptionApplicationReplace dataDescriptionApplicationReplace;

    private DataGroupApplicationReplace dataGroupApplicationReplace;

    private MonitorRuleApplicationReplace monitorRuleApplicationReplace;

    private AdTemplateApplicationReplace adTemplateApplicationReplace;

    private ActionApplicationReplace actionApplicationReplace;

    private EventApplicationReplace eventApplicationReplace;

    private EventSubscribeMongoDao eventSubscribeMongoDao;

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
        // Remember the thread's individual-case flag so the finally block can put it back. Every
        // read and write below runs with the flag forced to true, and the caller's value returns
        // even when a section throws.
        Boolean individualCaseFlag = CurThreadInfoUtils.getIndividualCase();
        try {
            CurThreadInfoUtils.setIndividualCase(true);
            //监测规则维护
            monitorRuleBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->monitorRuleApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(),params)));
            // The first failing item is logged and rethrown. The exception ends the whole copy, so
            // no later item or section runs, and items already inserted stay in place.
            for (MonitorRuleBusinessDataDto monitorRuleBusinessDataDto : monitorRuleBusinessDataDtoList) {
                String code = monitorRuleBusinessDataDto.getMonitorRule().getCode();
                try {
                    monitorRuleApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(monitorRuleBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success",code+"侦测同步完成");
                } catch (Exception e){
                    log.error(String.format("%s侦测同步异常",code),e);
                    // The failure entry carries the exception message and is saved before the
                    // rethrow, so the log shows which item stopped the copy.
                    applicationLogService.saveApplicationLog(applicationLog, "fail",String.format("%s侦测同步异常：%s",code,e.getMessage()),1D);
                    throw e;
                }
            }
            //单一项目
            if(!CollectionUtils.isEmpty(singeProjects)){
                for (Map<String, String> singeProject : singeProjects) {
                    String projectCode= singeProject.get("code");
                    String singleAdpVersion = singeProject.get("adpVersion");
                    // First read the single project under its own adpVersion from the map entry.
                    // If that yields no DTO or a DTO with no project, the next line reads it again
                    // without the version switch, under whatever version the thread already has.
                    ProjectBusinessDataDto projectBusinessDataDto = SwitchAdpVersionUtils.switchAdpVersion(singleAdpVersion,()->SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->(ProjectBusinessDataDto)projectApplicationReplace.dealOneBusinessData(projectCode,application.getSourceApplicationCode(),params))));
                    if (projectBusinessDataDto == null || projectBusinessDataDto.getProject() == null){
                        // The fallback read keeps the branch and standard-database switches and
                        // drops only the version switch.
                        projectBusinessDataDto = SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->(ProjectBusinessDataDto)projectApplicationReplace.dealOneBusinessData(projectCode,application.getSourceApplicationCode(),params)));
                    }
                    if (Objects.nonNull(projectBusinessDataDto)) {
                        // 去除单一项目提供的细流程信息
                        projectBusinessDataDto.setProcessDataBusinessDataDto(null);
                        // This final copy is needed because projectBusinessDataDto may be
                        // reassigned by the fallback above, and the lambda can only capture an
                        // effectively final variable.
                        final ProjectBusinessDataDto projectBusinessDataDtoNew = projectBusinessDataDto;
                        Project project = projectBusinessDataDto.getProject();
                        if (Objects.nonNull(project)) {
                            String code = project.getCode();
                            try {
                                // Inserts for single projects use that project's own adpVersion,
                                // not the method's adpVersion.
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
                    // The process step runs for every entry in singeProjects, even when neither
                    // read found the project and nothing was inserted above.
                    this.dealProcess(singleAdpVersion,branch,projectCode,application,applicationLog,params);
                }

            }
            //组合项目
            projectBusinessDataDtoList = SwitchAdpVersionUtils.switchAdpVersion(adpVersion,()->SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->projectApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(),params))));
            // A null or empty list of combined projects is tolerated. The task, canvas and later
            // lists are iterated directly.
            if (!CollectionUtils.isEmpty(projectBusinessDataDtoList)) {
                for (ProjectBusinessDataDto projectBusinessDataDto : projectBusinessDataDtoList) {
                    // Unlike the single-project branch, getProject() is not null-checked here.
                    String code = projectBusinessDataDto.getProject().getCode();
                    // Projects marked "single" were already copied above under their own
                    // adpVersion, so they are skipped here. A null projectFrom is not equal to
                    // "single", so such a project is copied as a combined project.
                    if(!Objects.equals(projectBusinessDataDto.getProject().getProjectFrom(),"single")){
                        try {
                            // Combined projects are written under the method-wide adpVersion with
                            // the run-state status.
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
            for (DataGroupBusinessDataDto dataGroupBusinessDataDto : dataGroupResourceDtoList) {
                String code = dataGroupBusinessDataDto.getDataGroup().getCode();
                try {

                    // Here the run-state status switch wraps the version switch, which is the
                    // reverse nesting of the other sections. Both switches are in effect for the
                    // insert.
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
                // Canvas conversion runs under the same version and run-state switches as the
                // canvas inserts.
                SwitchAdpVersionUtils.switchAdpVersion(adpVersion,()->{
                SwitchAdpVersionUtils.switchAdpStatus(VersionStatusEnum.RUN_STATE.getCode(),()->{
                dealDtdCanvas(needReplaceMap,application.getCode());
                });
                });
            }
            //应用参数
            applicationParamBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch,()->SwitchDatabaseUtils.switchStandardDatabase(()->applicationParamApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(),params)));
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
                // The key of the open-window definition is used as the code in log messages.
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
                // The template id is used as the code in log messages.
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
                // The flag is re-set here so the lookups and deletes in this block see
                // individual-case mode.
                CurThreadInfoUtils.setIndividualCase(true);
                List<ActionMetaDataBusinessDataDto> individualActionMetaDataBusinessDataDtoList = new ArrayList<>();
                // Action ids come from the source list. Each one is looked up under the target
                // application's code, and ids with no existing copy are skipped, so an empty
                // source list deletes nothing.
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
            // Inserts happen only after the delete block has returned. A failed delete throws out
            // of the switched block, so no action is inserted.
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
            for (EventBusinessDataDto eventBusinessDataDto : eventBusinessDataDtos) {
                // Null DTOs, and DTOs without an event, are skipped silently with no log entry.
                if (Objects.nonNull(eventBusinessDataDto) && Objects.nonNull(eventBusinessDataDto.getEvent())) {
                    String code = eventBusinessDataDto.getEvent().getEventId();
                    try {
                        // The target application's subscriptions for this event are removed before
                        // the event is inserted. A failure while removing aborts the copy just as
                        // an insert failure does.
                        List<EventSubscribe> eventSubscribes = eventSubscribeMongoDao.findByEventIdAndApplication(eventBusinessDataDto.getEvent().getEventId(), application.getCode());
                        if (!CollectionUtils.isEmpty(eventSubscribes)) {
                            eventSubscribes.forEach(eventSubscribeMongoDao::remove);
                        }
                        // The event is inserted only after its old subscriptions are gone.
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
            SwitchAdpVersionUtils.switchAdpStatus(VersionStatusEnum.RUN_STATE.getCode(),()->{
            // Runs with the target application's code.
            refToCopyDealProject(needReplaceMap,application.getCode());
            });
            });
        }finally {
            // Restores the flag saved on entry, including a null value, whether the copy finished
            // or threw.
            CurThreadInfoUtils.setIndividualCase(individualCaseFlag);
        }
    }

}
