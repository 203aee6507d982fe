package com.drarenor.athena.service.individualApp.impl;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.mongodb.MongodbConfig;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.dao.mongodao.dataGroup.DataGroupMongoDao;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.businessData.BusinessDataDto;
import com.drarenor.athena.dto.businessData.BusinessDirBusinessDataDto;
import com.drarenor.athena.dto.businessData.DataEntryBusinessDataDto;
import com.drarenor.athena.dto.businessData.ReportBusinessDataDto;
import com.drarenor.athena.dto.individualApp.ModifyProjectTaskCustomReqDto;
import com.drarenor.athena.dto.individualApp.UpdateIndividualReqDto;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationLog;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.service.application.ApplicationLogService;
import com.drarenor.athena.service.businessData.individualApp.BusinessDirApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.DataEntryApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ReportApplicationReplace;
import com.drarenor.athena.service.individualApp.IndividualAppService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import java.util.HashMap;
import java.util.HashSet;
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
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class IndividualAppServiceImpl implements IndividualAppService {

    private ApplicationMongoDao applicationMongoDao;

    private DataEntryApplicationReplace dataEntryApplicationReplace;

    private ReportApplicationReplace reportApplicationReplace;


    private MongodbConfig mongodbConfig;

    private DataGroupMongoDao dataGroupMongoDao;

    private ThreadPoolExecutor businessTaskProcessPool;

    private ApplicationLogService applicationLogService;

    private BusinessDirApplicationReplace businessDirApplicationReplace;
    private PageDesignDao pageDesignDao;


    /**
     * Clears the project-task customisation in every configured branch, re-syncs it from the
     * source branch, and then copies the canvas data into every branch except develop. Whatever
     * status the steps leave is saved in the finally block.
     */
    private void openProjectTaskCustomSync(ModifyProjectTaskCustomReqDto modifyProjectTaskCustomReqDto, Application application) {
        //让现有项目任务在各个分支库中都被消灭
        try {

            ApplicationLog applicationLog = applicationLogService.addNewApplicationLogInfo(application, "individual", "更新个案应用:");

            // allStep is a double so that 1 / allStep is fractional: 1 / 3.0 ≈ 0.333, 2 / 3.0 ≈
            // 0.667, 3 / 3.0 = 1.0. With an int divisor these would truncate to 0, 0 and 1.
            double allStep = 3.0;
            //多分支数据库
            applicationLogService.saveApplicationLog(applicationLog, "begin", "数据清除");

            Map<String, String> branchDBNameMap = mongodbConfig.getBranchDBNameMap();

            // Each branch is cleaned on its own. A failure marks the application updateFailed and
            // logs it, and the loop moves on to the next branch.
            for (String branch : branchDBNameMap.keySet()) {
                try {
                    // TTT apps get the V2 cleanup in addition to the standard cleanup. Both run
                    // inside the same branch switch.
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
            // Progress after step one is 1 / 3.0 ≈ 0.333.
            applicationLogService.saveApplicationLog(applicationLog, "end", "数据清除", 1 / allStep);

            Map<String, Object> params = new HashMap<>();
            params.put("targetApplication", application.getCode());
            try {
                applicationLogService.saveApplicationLog(applicationLog, "begin", "项目任务同步");
                // Only DTD and TTT apps are synced. Other app types skip this step and still go on
                // to the canvas step.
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
                DataGroup dataGroup = dataGroupMongoDao.selectByApplication(application.getCode());
                // The DataGroup is read once and the same object, with relationship data blanked,
                // is inserted into every branch except develop. If no DataGroup exists for the
                // application, the resulting NullPointerException is caught below and the status
                // becomes updateFailed.
                dataGroup.setRelationshipData("");
                applicationLogService.saveApplicationLog(applicationLog, "begin", "DTD画布补充");
                for (String branch : branchDBNameMap.keySet()) {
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
            application.setAppStatus("success");
        } catch (Exception e) {
            // This catches failures outside the per-step handlers, such as creating the log entry
            // or reading the branch map.
            log.error("openProjectTaskCustomSync exception" + e.getMessage(), e);
            application.setAppStatus("updateFailed");
        } finally {
            applicationMongoDao.save(application);
        }
    }

    @Override
    public void updateProjectTaskCustom(ModifyProjectTaskCustomReqDto modifyProjectTaskCustomReqDto) {
        Application application = applicationMongoDao.selectByCode(modifyProjectTaskCustomReqDto.getCode());
        Assert.notNull(application, modifyProjectTaskCustomReqDto.getCode() + "不存在");
        // The "updating" status is saved before the work is handed to the pool, so it is visible
        // as soon as this method returns. The async task later overwrites it with success or
        // updateFailed.
        application.setAppStatus("updating");
        applicationMongoDao.save(application);


        // For TTT apps the request's branch is replaced by the branch the individual app came
        // from, and all later reads use that branch.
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

                // Two steps here: progress is 0.5 after cleanup and 1.0 after sync.
                double allStep = 2.0;
                applicationLogService.saveApplicationLog(applicationLog, "begin", "数据清除");
                try {
                    if(Objects.equals(application.getAppType(), AppTypeEnum.TYPE_TTT.getAppType())){
                        // Unlike the multi-branch variant, this cleanup runs only in develop, and
                        // any failure stops the whole update.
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

                    if (Objects.equals(application.getAppType(), AppTypeEnum.TYPE_DTD.getAppType())) {
                        // The sync is forced into develop regardless of which branch the request
                        // names. The request branch is passed on as a parameter only.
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
                // Every return inside the try still reaches this finally, so the status set on the
                // failure path is always persisted.
                applicationMongoDao.save(application);
                CurThreadInfoUtils.removeIndividualCaseAppCode();
                CurThreadInfoUtils.removeIndividualCase();
                CurThreadInfoUtils.removeIamToken();
                SecurityContextHolder.clearContext();
            }
        });
    }


    @Override
    public void syncUpdateIndividual(UpdateIndividualReqDto updateIndividualReqDto) {
        log.info("个案-更新作业入参:{}", JSONObject.toJSONString(updateIndividualReqDto));
        Application application = applicationMongoDao.selectByCode(updateIndividualReqDto.getCode());
        Assert.notNull(application, updateIndividualReqDto.getCode() + "不存在");
        application.setAppStatus("updating");
        applicationMongoDao.save(application);

        if (AppTypeEnum.TYPE_TTT.getAppType().equals(application.getAppType())) {
            updateIndividualReqDto.setBranch(application.getIndividualComeFromBranch());
        }

        Boolean individualCase = CurThreadInfoUtils.getIndividualCase();
        String individualCaseAppCode = CurThreadInfoUtils.getIndividualCaseAppCode();
        String iamToken = CurThreadInfoUtils.getIamToken();
        SecurityContext context = SecurityContextHolder.getContext();

        //异步执行更新任务
        businessTaskProcessPool.execute(() -> {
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
     * Replaces the listed data entries and then the listed reports with fresh copies from the
     * source application. An empty or null list skips that group, but its begin and end log
     * entries are still written.
     */
    private void updateIndividualSync(UpdateIndividualReqDto updateIndividualReqDto, Application application) {
        Map<String, Object> params = new HashMap<>();
        params.put("targetApplication", application.getCode());
        try {
            ApplicationLog applicationLog = applicationLogService.addNewApplicationLogInfo(application, "individual", "更新个案应用:");

            // Progress is 0.5 after data entries and 1.0 after reports.
            double allStep = 2.0;

            applicationLogService.saveApplicationLog(applicationLog, "begin", "基础资料同步");
            if (!CollectionUtils.isEmpty(updateIndividualReqDto.getDataEntries())) {
                // For TTT apps the standard app code is needed by the business-object and
                // page-model refresh below. The BusinessException is handled by the outer catch,
                // which sets updateFailed without writing a fail entry to the application log.
                if(Objects.equals(application.getAppType(), AppTypeEnum.TYPE_TTT.getAppType())){
                    if(updateIndividualReqDto.getStandardAppCode()==null)
                    {
                        throw new BusinessException("个案2.0-标准应用不能为空");
                    }
                }
                // Entries are handled one at a time, and the first failure returns at once.
                // Entries not yet reached keep their previous data, and the log records only the
                // failing code.
                for (String dataEntryCode : updateIndividualReqDto.getDataEntries()) {
                    try {
                        BusinessDataDto oldBusinessDataDto = dataEntryApplicationReplace.getAbstractBusinessDataOperate().findByCode(dataEntryCode, application.getCode());
                        dataEntryApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(oldBusinessDataDto);

                        // The replacement is read from the standard database of the request
                        // branch. The find, delete and insert around it run against the current
                        // database. The old copy is deleted before the new one is fetched.
                        DataEntryBusinessDataDto dataEntryBusinessDataDto = (DataEntryBusinessDataDto) SwitchDatabaseUtils.switchBranchDatabase(
                                updateIndividualReqDto.getBranch(),
                                () -> SwitchDatabaseUtils.switchStandardDatabase(
                                        () -> dataEntryApplicationReplace.dealOneBusinessData(dataEntryCode,
                                                application.getSourceApplicationCode(), params)));

                        dataEntryApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(
                                dataEntryBusinessDataDto);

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
            applicationLogService.saveApplicationLog(applicationLog, "end", "基础资料同步完成", 1 / allStep);
            applicationLogService.saveApplicationLog(applicationLog, "begin", "报表同步");
            if (!CollectionUtils.isEmpty(updateIndividualReqDto.getReports())) {
                for (String report : updateIndividualReqDto.getReports()) {
                    try {
                        // Same order as data entries: delete the current report, read the
                        // replacement from the branch's standard database, then insert it. The
                        // first failure stops the remaining reports.
                        BusinessDataDto oldBusinessDataDto = reportApplicationReplace.getAbstractBusinessDataOperate().findByCode(report, application.getCode());
                        reportApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(oldBusinessDataDto);

                        ReportBusinessDataDto reportBusinessDataDto = (ReportBusinessDataDto) SwitchDatabaseUtils.switchBranchDatabase(
                                updateIndividualReqDto.getBranch(),
                                () -> SwitchDatabaseUtils.switchStandardDatabase(
                                        () -> reportApplicationReplace.dealOneBusinessData(report,
                                                application.getSourceApplicationCode(), params)));

                        reportApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(
                                reportBusinessDataDto);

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
            // Reached only when every data entry and report succeeded. The business-object refresh
            // cannot block it, because its errors are swallowed.
            application.setAppStatus("success");
        } catch (Exception e) {
            log.error("updateIndividualSync exception:" + e.getMessage(), e);
            application.setAppStatus("updateFailed");
        } finally {
            applicationMongoDao.save(application);
        }
    }

    /**
     * Refreshes the business objects behind the synced data entries. This applies only to TTT
     * apps. Any exception is logged and swallowed, so a failure here never changes the application
     * status.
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
                        // A set, so a business code shared by several page designs is replaced
                        // only once. Page designs without a business code are skipped.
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
                                                () -> (BusinessDirBusinessDataDto) businessDirApplicationReplace.dealOneBusinessData(newBusinessCode,
                                                        application.getSourceApplicationCode(), params)
                                        )
                                );
                                // A null result means nothing was produced for this code, and the
                                // existing business object is left as it is. Otherwise it is
                                // replaced by deleting and then inserting.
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
    

}
