package com.drarenor.athena.service.individualApp.impl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.dataGroup.DataGroupMongoDao;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.businessData.BusinessDirBusinessDataDto;
import com.drarenor.athena.dto.businessData.DataEntryBusinessDataDto;
import com.drarenor.athena.dto.businessData.ExtendConfigBusinessDataDto;
import com.drarenor.athena.dto.businessData.PageDesignModelBusinessDataDto;
import com.drarenor.athena.dto.businessData.ReportBusinessDataDto;
import com.drarenor.athena.dto.individualApp.AppJobInfo;
import com.drarenor.athena.dto.individualApp.CreateIndividualAppReqDto;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationLog;
import com.drarenor.athena.mongodb.domain.application.Asset;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.service.application.ApplicationLogService;
import com.drarenor.athena.service.asset.AssetService;
import com.drarenor.athena.service.businessData.individualApp.BusinessDirApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.DataEntryApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ExtendConfigApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.PageDesignModelApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.ReportApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.individualRefToCopy.AssetRefToCopy;
import com.drarenor.athena.service.individualApp.IndividualAppService;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class IndividualAppServiceImpl implements IndividualAppService {

    private ApplicationMongoDao applicationMongoDao;
    private DataEntryApplicationReplace dataEntryApplicationReplace;
    private ReportApplicationReplace reportApplicationReplace;
    private ExtendConfigApplicationReplace extendConfigApplicationReplace;

    private DataGroupMongoDao dataGroupMongoDao;
    private ApplicationLogService applicationLogService;
    private AssetService assetService;
    private BusinessDirApplicationReplace businessDirApplicationReplace;
    private PageDesignModelApplicationReplace pageDesignModelApplicationReplace;
    private AssetRefToCopy assetRefToCopy;


    /**
     * 创建个案应用时同步报表、基础资料、扩展配置，按需同步项目任务
     * 结束时保存应用状态
     *
     * @param createIndividualAppReqDto 创建入参
     * @param application               应用信息
     */
    private void createIndividualAppSync(CreateIndividualAppReqDto createIndividualAppReqDto, Application application) {
        String targetApplication = application.getCode();
        Map<String, Object> params = new HashMap<>();
        params.put("targetApplication", targetApplication);
        try {
            //创建日志对象
            ApplicationLog applicationLog = applicationLogService.addNewApplicationLogInfo(application, "individual", "创建个案应用:");
            // Declared as double so that 1 / allStep is a fraction and not integer division. With
            // getIndividualAll() true the step ends report 0.25, 0.5, 0.75 and 1.0; with false
            // they report about 0.33, 0.67 and 1.0. The Boolean is unboxed here, so it must not be
            // null.
            double allStep = createIndividualAppReqDto.getIndividualAll() ? 4 : 3;
            applicationLogService.saveApplicationLog(applicationLog, "begin", "报表同步");
            //1. 报表同步
            if (!CollectionUtils.isEmpty(createIndividualAppReqDto.getReports())) {
                // Collected into a Set, so a report code requested twice is synced once.
                Set<String> codes = createIndividualAppReqDto.getReports().stream().map(AppJobInfo::getCode).collect(Collectors.toSet());
                for (String c : codes) {
                    try {
                        // The read runs with the branch database switched, then the standard
                        // database inside it. The insert on the next lines runs after both
                        // switches have returned, so it writes to whatever database is current
                        // outside them.
                        ReportBusinessDataDto reportBusinessDataDto = SwitchDatabaseUtils.switchBranchDatabase(createIndividualAppReqDto.getBranch(), () -> {
                            return SwitchDatabaseUtils.switchStandardDatabase(() -> (ReportBusinessDataDto) reportApplicationReplace.dealOneBusinessData(c, application.getSourceApplicationCode(), params));
                        });
                        // A null result is skipped but still logged as a success below.
                        if (reportBusinessDataDto != null) {
                            reportApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(reportBusinessDataDto);
                        }
                        applicationLogService.saveApplicationLog(applicationLog, "success", c + "报表同步完成");
                    } catch (Exception e) {
                        log.error(String.format("%s报表同步异常", c), e);
                        // The first failing code stops the whole creation. Codes after it are not
                        // synced and later steps do not run.
                        application.setAppStatus("creationFailed");
                        // Failures report progress 1.0, the same value the last step ends with.
                        applicationLogService.saveApplicationLog(applicationLog, "fail", String.format("%s报表同步异常：%s", c, e.getMessage()), 1.0);
                        return;
                    }
                }
            }
            applicationLogService.saveApplicationLog(applicationLog, "end", "报表同步", 1 / allStep);

            //2. 基础资料同步
            applicationLogService.saveApplicationLog(applicationLog, "begin", "基础资料同步");
            if (!CollectionUtils.isEmpty(createIndividualAppReqDto.getDataEntries())) {
                // Collected into a List, so duplicate data entry codes are synced once per
                // occurrence.
                List<String> codes = createIndividualAppReqDto.getDataEntries().stream().map(AppJobInfo::getCode).collect(Collectors.toList());
                Set<String> businessCodes = new HashSet<>();
                Set<String> modelCodes = new HashSet<>();
                Map<String, Set<String>> map = new HashMap<>();
                for (String c : codes) {
                    try {
                        DataEntryBusinessDataDto dataEntryBusinessDataDto = SwitchDatabaseUtils.switchBranchDatabase(createIndividualAppReqDto.getBranch(), () -> {
                            return SwitchDatabaseUtils.switchStandardDatabase(() -> (DataEntryBusinessDataDto) dataEntryApplicationReplace.dealOneBusinessData(c, application.getSourceApplicationCode(), params));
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
                                if (serviceCode != null) {
                                    map.put(serviceCode, modelCodes);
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
                // These loops have no per-item catch, so an exception leaves the method through
                // the finally block.
                if (Objects.equals(application.getAppType(), AppTypeEnum.TYPE_TTT.getAppType())) {
                    for (String businessCode : businessCodes) {
                        BusinessDirBusinessDataDto businessDirBusinessDataDto = SwitchDatabaseUtils.switchBranchDatabase(createIndividualAppReqDto.getBranch(), () -> {
                            return SwitchDatabaseUtils.switchStandardDatabase(() -> (BusinessDirBusinessDataDto) businessDirApplicationReplace.dealOneBusinessData(businessCode, application.getSourceApplicationCode(), params));
                        });
                        if (businessDirBusinessDataDto != null) {
                            businessDirApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(businessDirBusinessDataDto);
                        }
                    }
                    //构件基础资料同步
                    if (!CollectionUtils.isEmpty(map)) {
                        map.forEach((k, listCodes) -> {
                            for (String modelCode : listCodes) {
                                PageDesignModelBusinessDataDto pageDesignModelBusinessDataDto = SwitchDatabaseUtils.switchBranchDatabase(createIndividualAppReqDto.getBranch(), () -> {
                                    return SwitchDatabaseUtils.switchStandardDatabase(() -> (PageDesignModelBusinessDataDto) pageDesignModelApplicationReplace.dealOneBusinessData(modelCode, k, params));
                                });
                                if (pageDesignModelBusinessDataDto != null) {
                                    pageDesignModelApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(pageDesignModelBusinessDataDto);
                                }
                            }
                        });
                    }
                }
            }
            applicationLogService.saveApplicationLog(applicationLog, "end", "基础资料同步", 2 / allStep);
            //3. 扩展配置同步
            applicationLogService.saveApplicationLog(applicationLog, "begin", "扩展配置同步");
            // Unlike reports and data entries, extend configs are not chosen by the request. Every
            // extend config of the source application is fetched in one call.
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
                try {
                    applicationLogService.saveApplicationLog(applicationLog, "begin", "项目任务同步");
                    // Only DTD and TTT types get project task sync. Any other type does nothing
                    // here but still logs the step end at 4 / allStep.
                    if (Objects.equals(application.getAppType(),AppTypeEnum.TYPE_DTD.getAppType())) {
                        openCustom(application, applicationLog, params, createIndividualAppReqDto.getBranch());
                    }else if(Objects.equals(application.getAppType(),AppTypeEnum.TYPE_TTT.getAppType())){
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
            // Reached only when no step returned early and no exception escaped.
            application.setAppStatus("success");
        } finally {
            // This runs on every exit, including the early returns after a failure, so the
            // creationFailed status set just before each return is what gets persisted. An
            // exception that is not caught inside the steps (for example from the business dir,
            // model or extend config fetch) still reaches this save, with the status unchanged.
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
        // When there are no referenced assets the result is null, not an empty map.
        if (CollectionUtils.isEmpty(assets)) {
            log.info("当前项目任务版本没有引用的资产，应用:{} 版本：{}", application, adpVersion);
            return null;
        }
        //只处理第一个引用资产
        for(Asset asset : assets){
            try {
                // Any failure is rethrown as BusinessException carrying the asset's business data,
                // so the caller's flow stops.
                return assetRefToCopy.refToDtdAsset(asset, targetCode, adpVersion);
            } catch (Exception e) {
                log.error("资产复制异常:资产：{} 应用code:{}, 异常原因：{}", asset.getAssetId(), application, e.getMessage(), e);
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
        try {
            log.info("开始处理画布数据");
            DataGroup dataGroup = dataGroupMongoDao.selectByApplication(targetApplication);
            if (Objects.nonNull(dataGroup)) {
                Object relationshipData = dataGroup.getRelationshipData();
                if (Objects.nonNull(relationshipData)) {
                    // The canvas is rewritten and saved only when there is something to replace.
                    // With a missing data group, missing relationship data or an empty map,
                    // nothing is stored.
                    if (!needReplaceMap.isEmpty()) {
                        //如果需要替换的有信息
                        String relationshipDataString = JSONObject.toJSONString(relationshipData);
                        // Keys are matched only as whole quoted JSON strings. With key A1 mapped
                        // to B1, "A1" becomes "B1", but "A12" is left alone. After the loop every
                        // "bcReference":true is turned into false. That match relies on fastjson's
                        // default serialization, which writes no space after the colon.
                        for (Map.Entry<String, String> entry : needReplaceMap.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            // 替换 所有 key 为 value
                            relationshipDataString = relationshipDataString.replaceAll("\"" + key + "\"", "\"" + value + "\"");
                        }
                        // 更新"bcReference": false
                        relationshipDataString = relationshipDataString.replace("\"bcReference\":true", "\"bcReference\":false");
                        // After this line the stored relationship data is a JSONObject, whatever
                        // type it had before.
                        relationshipData = JSONObject.parseObject(relationshipDataString);

                        dataGroup.setRelationshipData(relationshipData);
                        dataGroupMongoDao.save(dataGroup);
                        log.info("处理画布数据结束");
                    }

                }
            }
        } catch (Exception e) {
            log.error("引用转复制处理画布异常:{}", e.getMessage(), e);
            // Every failure, including one from the save, surfaces as a BusinessException.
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
            // An exception is thrown only when at least one part was appended. The parts always
            // appear in the order reports, data entries, extend configs, then project task. A null
            // errorOpenCustom counts as not failed.
            throw new BusinessException(1, msg);
        }
    }
}
