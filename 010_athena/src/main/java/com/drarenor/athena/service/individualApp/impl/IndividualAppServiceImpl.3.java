package com.drarenor.athena.service.individualApp.impl;

import com.drarenor.athena.dto.businessData.ActionMetaDataBusinessDataDto;
import com.drarenor.athena.dto.businessData.ActivityVisibleConfigBusinessDataDto;
import com.drarenor.athena.dto.businessData.AdTemplateBusinessDataDto;
import com.drarenor.athena.dto.businessData.ApplicationParamBusinessDataDto;
import com.drarenor.athena.dto.businessData.DataDescriptionBusinessDataDto;
import com.drarenor.athena.dto.businessData.DataGroupBusinessDataDto;
import com.drarenor.athena.dto.businessData.MonitorRuleBusinessDataDto;
import com.drarenor.athena.dto.businessData.OpenWindowDefinitionBusinessDataDto;
import com.drarenor.athena.dto.businessData.ProjectBusinessDataDto;
import com.drarenor.athena.dto.businessData.TaskBusinessDataDto;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationLog;
import com.drarenor.athena.service.application.ApplicationLogService;
import com.drarenor.athena.service.businessData.individualApp.ActionApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ActivityVisibleConfigApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.AdTemplateApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ApplicationParamApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.DataDescriptionApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.DataGroupApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.MonitorRuleApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.OpenWindowDefinitionApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ProjectApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.TaskApplicationReplace;
import com.drarenor.athena.service.individualApp.IndividualAppService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class IndividualAppServiceImpl implements IndividualAppService {

    private ProjectApplicationReplace projectApplicationReplace;

    private TaskApplicationReplace taskApplicationReplace;

    private DataGroupApplicationReplace dataGroupApplicationReplace;

    private ActionApplicationReplace actionApplicationReplace;

    private ApplicationParamApplicationReplace applicationParamApplicationReplace;

    private ActivityVisibleConfigApplicationReplace activityVisibleConfigApplicationReplace;

    private OpenWindowDefinitionApplicationReplace openWindowDefinitionApplicationReplace;

    private MonitorRuleApplicationReplace monitorRuleApplicationReplace;

    private DataDescriptionApplicationReplace dataDescriptionApplicationReplace;

    private AdTemplateApplicationReplace adTemplateApplicationReplace;

    private ApplicationLogService applicationLogService;

    /**
     * Reads each kind of business data of the source application from the standard database of the branch
     * and inserts it, logging every item; individual actions already present are deleted before the actions are inserted.
     */
    private void openCustom(Application application, ApplicationLog applicationLog, Map<String, Object> params, String branch) {
        // The caller's individual-case flag is saved here so that the finally block can put it
        // back. It may be null, and then null is restored.
        Boolean individualCaseFlag = CurThreadInfoUtils.getIndividualCase();
        try {
            // The flag stays true for every read, delete and insert below, and is reset on both
            // normal return and exception.
            CurThreadInfoUtils.setIndividualCase(true);

            // Each kind is read from the standard database inside the branch switch, but inserted
            // after the switch returns, into whichever database was current when this method was
            // entered. The kinds run in a fixed order: monitor rules, projects, tasks, data
            // groups, application params, open-window definitions, visible configs, data
            // descriptions, templates and then actions. The first failing item stops all later
            // items and kinds. Items already inserted are not undone by this method. An empty list
            // inserts and logs nothing for that kind.
            List<MonitorRuleBusinessDataDto> monitorRuleBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch, () -> SwitchDatabaseUtils.switchStandardDatabase(() -> monitorRuleApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(), params)));
            for(MonitorRuleBusinessDataDto monitorRuleBusinessDataDto : monitorRuleBusinessDataDtoList) {
                // The code is taken before the try so the catch can name the item. A null nested
                // object throws here, outside the try, so no fail entry is logged for it.
                String code = monitorRuleBusinessDataDto.getMonitorRule().getCode();
                try {
                    // Each success is logged per item right after its insert. The log therefore
                    // records exactly which items landed before a failure.
                    monitorRuleApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(monitorRuleBusinessDataDto);
                    applicationLogService.saveApplicationLog(applicationLog, "success", code + "\u4fa6\u6d4b\u540c\u6b65\u5b8c\u6210");
                } catch(Exception e) {
                    log.error(String.format("%s\u4fa6\u6d4b\u540c\u6b65\u5f02\u5e38", code), e);
                    // Only the fail entry carries the extra 1.0 argument. It is written before the
                    // rethrow, so the log holds the failing code and message even though the
                    // exception propagates.
                    applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s\u4fa6\u6d4b\u540c\u6b65\u5f02\u5e38\uff1a%s", code, e.getMessage()), 1.0);
                    // 转交上级去track异常代码
                    throw e;
                }
            }

            // Same read-then-insert pattern as the monitor rules, keyed by the project code.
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

            // Same pattern, keyed by the task code.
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

            // Same pattern, keyed by the data group code.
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

            List<ApplicationParamBusinessDataDto> applicationParamBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch, () -> SwitchDatabaseUtils.switchStandardDatabase(() -> applicationParamApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(), params)));
            for(ApplicationParamBusinessDataDto applicationParamBusinessDataDto : applicationParamBusinessDataDtoList) {
                // Application params are identified by their param code rather than a plain code.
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

            List<OpenWindowDefinitionBusinessDataDto> openWindowDefinitionBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch, () -> SwitchDatabaseUtils.switchStandardDatabase(() -> openWindowDefinitionApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(), params)));
            for(OpenWindowDefinitionBusinessDataDto openWindowDefinitionBusinessDataDto : openWindowDefinitionBusinessDataDtoList) {
                // Open-window definitions are identified by their key.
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
                // Visible configs are identified by their key.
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

            // Same pattern, keyed by the data description code.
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

            List<AdTemplateBusinessDataDto> adTemplateBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch, () -> SwitchDatabaseUtils.switchStandardDatabase(() -> adTemplateApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(), params)));
            for (AdTemplateBusinessDataDto adTemplateBusinessDataDto : adTemplateBusinessDataDtoList) {
                // Templates are identified by their id.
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

            // Actions differ from the other kinds: existing individual actions for the same action
            // ids are deleted first, and only then are the standard ones inserted.
            List<ActionMetaDataBusinessDataDto> actionMetaDataBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(branch, () -> SwitchDatabaseUtils.switchStandardDatabase(() -> actionApplicationReplace.dealAllBusinessData(application.getSourceApplicationCode(), params)));
            // The lookups and deletes run in the individual database, unlike the inserts further
            // down.
            SwitchDatabaseUtils.switchIndividualDatabase(() -> {
                // The flag is set again inside the callback so the lookups and deletes run with it
                // true.
                CurThreadInfoUtils.setIndividualCase(true);

                List<ActionMetaDataBusinessDataDto> individualActionMetaDataBusinessDataDtoList = new ArrayList<>();
                // Ids come from the source application's standard actions. A duplicate id is
                // looked up twice and may be added to the delete list twice.
                List<String> actionIds = actionMetaDataBusinessDataDtoList.stream().map(actionDto -> actionDto.getActionMetaData().getActionId()).collect(Collectors.toList());
                for(String actionId : actionIds) {
                    // The lookup uses the target application code, not the source code used for
                    // the reads. Ids with no existing individual action return null and are
                    // skipped.
                    ActionMetaDataBusinessDataDto actionMetaDataBusinessDataDto = (ActionMetaDataBusinessDataDto) actionApplicationReplace.getAbstractBusinessDataOperate().findByCode(actionId, application.getCode());
                    if(actionMetaDataBusinessDataDto != null) {
                        individualActionMetaDataBusinessDataDtoList.add(actionMetaDataBusinessDataDto);
                    }
                }

                // All lookups finish before any delete starts. A failing delete leaves the earlier
                // deletes in place and stops the method before any action is inserted.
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
            // The inserts run after the individual-database callback has returned, in the database
            // current on entry, like every other kind. If an insert fails, the matching individual
            // actions have already been deleted.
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
            // Restoring the saved value rather than false keeps a caller that already had the flag
            // set unaffected.
            CurThreadInfoUtils.setIndividualCase(individualCaseFlag);
        }
    }

}
