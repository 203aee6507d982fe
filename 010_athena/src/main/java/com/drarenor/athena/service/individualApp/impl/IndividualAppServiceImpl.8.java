package com.drarenor.athena.service.individualApp.impl;

import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ValidateException;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.process.ProcessHistoryMongoDao;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.project.ProjectInfo;
import com.drarenor.athena.domain.project.ProjectVersionInfo;
import com.drarenor.athena.domain.project.VersionInfo;
import com.drarenor.athena.dto.businessData.ActionMetaDataBusinessDataDto;
import com.drarenor.athena.dto.businessData.BusinessDataDto;
import com.drarenor.athena.dto.businessData.BusinessDirBusinessDataDto;
import com.drarenor.athena.dto.individualApp.AddBusinessReqDto;
import com.drarenor.athena.dto.individualApp.AddBusinessResDto;
import com.drarenor.athena.dto.individualApp.BusinessInfoDto;
import com.drarenor.athena.dto.individualApp.BusinessProjectsDto;
import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.process.ProcessHistory;
import com.drarenor.athena.service.businessData.businessDir.AdTemplateDealBusinessDirHandle;
import com.drarenor.athena.service.businessData.businessDir.DataViewDealBusinessDirHandle;
import com.drarenor.athena.service.businessData.businessDir.EventDealBusinessDirHandle;
import com.drarenor.athena.service.businessData.businessDir.MonitorDealBusinessDirHandle;
import com.drarenor.athena.service.businessData.businessDir.PageDesignDealBusinessDirHandle;
import com.drarenor.athena.service.businessData.businessDir.PageDesignModelDealBusinessDirHandle;
import com.drarenor.athena.service.businessData.businessDir.ProcessDealBusinessDirHandle;
import com.drarenor.athena.service.businessData.businessDir.ProjectDealBusinessDirHandle;
import com.drarenor.athena.service.businessData.individualApp.ActionApplicationReplace;
import com.drarenor.athena.service.businessData.individualApp.BusinessDirApplicationReplace;
import com.drarenor.athena.service.dataView.BusinessAssignService;
import com.drarenor.athena.service.individualApp.IndividualAppService;
import com.drarenor.athena.utils.MultiLanguageUtils;
import com.drarenor.athena.utils.SwitchAdpVersionUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class IndividualAppServiceImpl implements IndividualAppService {

    private ApplicationMongoDao applicationMongoDao;
    private ActionApplicationReplace actionApplicationReplace;
    private BusinessMongoDao businessMongoDao;
    private ProcessHistoryMongoDao processHistoryMongoDao;
    private BusinessDirApplicationReplace businessDirApplicationReplace;
    private PageDesignModelDao pageDesignModelDao;
    private PageDesignModelDealBusinessDirHandle pageDesignModelDealBusinessDirHandle;
    private PageDesignDealBusinessDirHandle pageDesignDealBusinessDirHandle;
    private DataViewDealBusinessDirHandle dataViewDealBusinessDirHandle;
    private EventDealBusinessDirHandle eventDealBusinessDirHandle;
    private MonitorDealBusinessDirHandle monitorDealBusinessDirHandle;
    private AdTemplateDealBusinessDirHandle adTemplateDealBusinessDirHandle;
    private ProcessDealBusinessDirHandle processDealBusinessDirHandle;
    private ProjectDealBusinessDirHandle projectDealBusinessDirHandle;
    private BusinessAssignService businessAssignService;

    @Override
    public List<BusinessInfoDto> getStandardAppBusinessInfo(String application, String businessCode) {
        Application individualApp = applicationMongoDao.getApplication(application);
        if(null == individualApp || !Boolean.TRUE.equals(individualApp.getIndividual())){
            //不是个案
            throw new BusinessException("There is no such individual application!");
        }
        Boolean individualAll = individualApp.getIndividualAll();
        String sourceApplicationCode = individualApp.getSourceApplicationCode();
        String individualComeFromBranch = individualApp.getIndividualComeFromBranch();
        // Both lookups run in the standard database of the branch the individual app was created
        // from. They query the source application's code, not the individual app's own code.
        Map<String, Object> stdBusinessesAndProjectHistories = SwitchDatabaseUtils.switchBranchDatabase(individualComeFromBranch,
                () -> SwitchDatabaseUtils.switchStandardDatabase(
                        () -> {
                            Map<String, Object> map = new HashMap<>();
                            List<BusinessDirModel> businessDirModelList = null;
                            if(StringUtils.isBlank(businessCode)) {
                                businessDirModelList = businessMongoDao.findByApplication(sourceApplicationCode);
                            } else {
                                businessDirModelList = businessMongoDao.findByApplicationAndBusinessCode(sourceApplicationCode, businessCode);
                            }
                            //业务对象目录需过滤
                            List<BusinessDirModel> businessList = CollectionUtils.isEmpty(businessDirModelList) ? null :
                                    businessDirModelList.stream().filter(b -> !businessAssignService.judgeBusinessDirEmpty(b.getBusinessCode()))
                                            .collect(Collectors.toList());
                            map.put("businessList", businessList);
                            // Process histories are only loaded when individualAll is TRUE and at
                            // least one directory survived the filter. Otherwise
                            // "processHistoryList" is absent from the map and reads back as null.
                            if(Boolean.TRUE.equals(individualAll) && !CollectionUtils.isEmpty(businessList)) {
                                //处理项目
                                List<String> businessCodes = businessList.stream().map(BusinessDirModel::getBusinessCode)
                                        .collect(Collectors.toList());
                                List<ProcessHistory> processHistoryList = processHistoryMongoDao.findByApplicationCodeAndBusinessCodes(sourceApplicationCode, businessCodes);
                                map.put("processHistoryList", processHistoryList);
                            }
                            return map;
                        }
                )
        );
        // These keys must match the ones put into the map inside the lambda. The casts are
        // unchecked, so a mismatch surfaces as null data, not a compile error.
        List<BusinessInfoDto> result =  packageBusinessInfoDto((List<BusinessDirModel>)stdBusinessesAndProjectHistories.get("businessList"),
                (List<ProcessHistory>)stdBusinessesAndProjectHistories.get("processHistoryList"), individualAll);

        return result;
    }

    private List<BusinessInfoDto> packageBusinessInfoDto(List<BusinessDirModel> businessList, List<ProcessHistory> processHistoryList, Boolean individualAll) {
        List<BusinessInfoDto> result = new ArrayList<>();
        if(CollectionUtils.isEmpty(businessList)) {
            return result;
        }
        // Histories are grouped by business code. Collectors.groupingBy rejects a null key, so
        // every history here must carry a business code.
        Map<String, List<ProcessHistory>> businessCodeProcessHistoriesMap = CollectionUtils.isEmpty(processHistoryList) ? new HashMap<>() : processHistoryList.stream().collect(Collectors.groupingBy(com.drarenor.athena.mongodb.domain.process.Process::getBusinessCode));
        for(BusinessDirModel business : businessList) {
            BusinessInfoDto businessInfoDto = new BusinessInfoDto();
            String businessCode = business.getBusinessCode();
            businessInfoDto.setBusinessCode(business.getBusinessCode());
            businessInfoDto.setBusinessName(MultiLanguageUtils.getValueBylocale(business.getLang(), "name"));
            result.add(businessInfoDto);

            // When individualAll is not TRUE, projects is left unset on the DTO instead of being
            // set to an empty list.
            if(Boolean.TRUE.equals(individualAll) && !CollectionUtils.isEmpty(processHistoryList)) {
                // A business with no histories gets null from the map, and packageProjectInfo
                // turns that into an empty project list.
                List<ProcessHistory> processHistoriesOfCurrBusiness = businessCodeProcessHistoriesMap.get(businessCode);
                List<ProjectInfo> projects = packageProjectInfo(processHistoriesOfCurrBusiness);
                businessInfoDto.setProjects(projects);
            }

        }
        return result;
    }

    private List<ProjectInfo> packageProjectInfo(List<ProcessHistory> processHistories) {
        List<ProjectInfo> result = new ArrayList<>();
        if(CollectionUtils.isEmpty(processHistories)) {
            return result;
        }
        // One ProjectInfo is produced per processId. Project order follows HashMap iteration, so
        // callers must not rely on it.
        Map<String, List<ProcessHistory>> processCodeHistoryMap = processHistories.stream().collect(Collectors.groupingBy(com.drarenor.athena.mongodb.domain.process.Process::getProcessId));
        processCodeHistoryMap.forEach((k, v) -> {
            ProjectInfo projectInfo = new ProjectInfo();
            projectInfo.setProjectCode(k);
            // The project name comes from the first history of the group only. Later histories
            // with a different name are ignored.
            projectInfo.setProjectName(MultiLanguageUtils.getValueBylocale(v.get(0).getLang(), "processName"));
            // Versions are listed oldest first by createDate. Comparator.comparing fails on a null
            // createDate, so every history needs one.
            projectInfo.setVersions(v.stream().sorted(Comparator.comparing(MongoBaseDto::getCreateDate)).map(p -> {
                VersionInfo versionInfo = new VersionInfo();
                versionInfo.setVersion(p.getAdpVersion());
                versionInfo.setVersionRemark(p.getAdpRemark());
                // A version counts as effective only when adpStatus equals "effect" ignoring case.
                // A null status gives false.
                versionInfo.setEffective("effect".equalsIgnoreCase(p.getAdpStatus()));
                return versionInfo;
            }).collect(Collectors.toList()));
            result.add(projectInfo);
        });
        return result;
    }

    @Override
    public List<BusinessInfoDto> geIndividualCaseAppBusinessInfo(String application, String businessCode) {
        Application app = applicationMongoDao.getApplication(application);
        if (null == app) {
            throw new BusinessException("There is no application!");
        }
        Boolean individualAll = app.getIndividualAll();
        Map<String, Object> stdBusinessesAndProjectHistories =  SwitchDatabaseUtils.switchIndividualDatabase(
                () -> {
                    Map<String, Object> map = new HashMap<>();
                    List<BusinessDirModel> businessList = null;
                    if(StringUtils.isBlank(businessCode)) {
                        businessList = businessMongoDao.findByApplication(application);
                    } else {
                        businessList = businessMongoDao.findByApplicationAndBusinessCode(application, businessCode);
                    }
                    map.put("businessList", businessList);
                    if(Boolean.TRUE.equals(individualAll) && !CollectionUtils.isEmpty(businessList)) {
                        //处理项目
                        List<String> businessCodes = businessList.stream().map(BusinessDirModel::getBusinessCode)
                                .collect(Collectors.toList());
                        List<ProcessHistory> processHistoryList = processHistoryMongoDao.findByApplicationCodeAndBusinessCodes(application, businessCodes);
                        map.put("processHistoryList", processHistoryList);
                    }
                    return map;
                }
        );
        List<BusinessInfoDto> result = packageBusinessInfoDto((List<BusinessDirModel>)stdBusinessesAndProjectHistories.get("businessList"),
                (List<ProcessHistory>)stdBusinessesAndProjectHistories.get("processHistoryList"), individualAll);

        return result;
    }

    @Override
    public List<AddBusinessResDto> addBusiness(AddBusinessReqDto addBusinessReqDto) {
        List<AddBusinessResDto> addBusinessResDtoList = new ArrayList<>();
        String application = addBusinessReqDto.getApplication();
        List<BusinessProjectsDto> businessList = addBusinessReqDto.getBusinessList();
        if(StringUtils.isBlank(application) || CollectionUtils.isEmpty(businessList)) {
            throw new ValidateException("Application code and businessList are all mandatory!");
        }

        Application app = applicationMongoDao.selectByCode(application);
        if(null == app) {
            throw new BusinessException("No such application.");
        }

        //必须先判断是不是都没有添加过
        List<BusinessDirModel> businessDirModels = businessMongoDao.findByApplication(application);
        // Existing directories are checked before anything is written. If any requested code
        // already exists in the app, the whole request is rejected and nothing is copied.
        List<String> businessCodeList = businessList.stream().map(BusinessProjectsDto::getBusinessCode).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(businessDirModels)) {
            Optional<BusinessDirModel> existBusinessDirModel = businessDirModels.stream().filter(b -> businessCodeList.contains(b.getBusinessCode())).findAny();
            if(existBusinessDirModel.isPresent()) {
                throw new BusinessException("Some business object is aready in individual application.");
            }
        }

        // The copy reads from the source application in this branch's standard database and writes
        // under the individual application.
        String individualComeFromBranch = app.getIndividualComeFromBranch();
        // 1、业务对象目录相关操作

        createIndividualBusinessDirSync(addBusinessReqDto, app.getSourceApplicationCode(), app.getIndividualAll(), individualComeFromBranch);

        // This runs only after the copy step, and it is not wrapped in a database switch.
        List<PageDesignModel> pageDesignModels = pageDesignModelDao.findByBusinessCodes(businessCodeList);
        // If several models share a business code, the first one is kept. Business codes without a
        // page design model get no entry in the response.
        Map<String, PageDesignModel> businessCodePageDesignModelMap = CollectionUtils.isEmpty(pageDesignModels) ?
                null : pageDesignModels.stream().collect(Collectors.toMap(PageDesignModel::getRelateBusinessCode, p -> p, (p1, p2) -> p1));

        //3、 最后把新增的业务对象主档模型信息给出 , 返回结果中必须对modelPath字段处理成正确的值
        if(!CollectionUtils.isEmpty(businessCodePageDesignModelMap)) {
            businessCodePageDesignModelMap.forEach((k, v) -> {
                AddBusinessResDto addBusinessResDto = new AddBusinessResDto();
                addBusinessResDto.setBusinessCode(k);
                // For business "B1", model code "M1" and service code "S1", the path is the MODEL
                // prefix followed by "B1/M1/S1".
                addBusinessResDto.setModelPath(BusinessDirEnum.MODEL.getPath() + k + "/" + v.getCode() + "/" + v.getServiceCode());
                addBusinessResDtoList.add(addBusinessResDto);
            });
        }
        return addBusinessResDtoList;
    }

    /**
     * Businesses are processed one by one, with no surrounding try/catch. An exception stops the
     * loop, and businesses already handled stay written. The same params map, holding only
     * targetApplication, is shared by every step and every business.
     */
    private void createIndividualBusinessDirSync(AddBusinessReqDto addBusinessReqDto, String sourceApplication, Boolean individualAll,
                                                 String individualComeFromBranch) {
        List<BusinessProjectsDto> businessList = addBusinessReqDto.getBusinessList();
        Map<String, Object> params = new HashMap<>();
        String application = addBusinessReqDto.getApplication();
        params.put("targetApplication", application);
        for(BusinessProjectsDto businessProjectsDto : businessList) {
            String businessCode = businessProjectsDto.getBusinessCode();
            log.info("个案新增业务对象--->开始处理业务对象");
            // 2.1 处理业务对象数据

            BusinessDataDto businessDataDto = SwitchDatabaseUtils.switchBranchDatabase(individualComeFromBranch,
                    () -> SwitchDatabaseUtils.switchStandardDatabase(
                            () -> (BusinessDirBusinessDataDto) businessDirApplicationReplace.dealOneBusinessData(businessCode, sourceApplication,
                                    params)
                    )
            );
            // If the source has no data for this business code, every dependent step below is
            // skipped for that code.
            if(Objects.nonNull(businessDataDto)) {
                businessDirApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(businessDataDto);
                //2.2 主档模型数据操作
                pageDesignModelDealBusinessDirHandle.replaceData(businessCode, application,
                        params, sourceApplication, individualComeFromBranch);

                //2.3 主档页面数据操作
                pageDesignDealBusinessDirHandle.replaceData(businessCode, application,
                        params, sourceApplication, individualComeFromBranch);

                //2.4 页面配置数据操作
                dataViewDealBusinessDirHandle.replaceData(businessCode, application,
                        params, sourceApplication, individualComeFromBranch);

                //2.5 行动项目处理
                dealActionMetaData(application, sourceApplication, params, individualComeFromBranch);

                // Projects, processes, events, monitors and templates are copied only for apps
                // created with individualAll TRUE.
                if(Boolean.TRUE.equals(individualAll)) {
                    //2.6 项目
                    List<ProjectVersionInfo> projects = businessProjectsDto.getProjects();
                    if(!CollectionUtils.isEmpty(projects)) {
                        for(ProjectVersionInfo project : projects) {
                            String projectCode = project.getProjectCode();
                            String singleAdpVersion = project.getVersion();
                            // Each project is copied with the run state and the exact version the
                            // caller picked. The project record is handled before its process
                            // data, each under its own switch.
                            SwitchAdpVersionUtils.switchAdpStatus(VersionStatusEnum.RUN_STATE.getCode(), () -> {
                                SwitchAdpVersionUtils.switchAdpVersion(singleAdpVersion, () -> {
                                    projectDealBusinessDirHandle.replaceBusinessData(projectCode, application, params,
                                            sourceApplication, individualComeFromBranch);
                                });
                            });

                            //2.7 处理项目数据
                            SwitchAdpVersionUtils.switchAdpStatus(VersionStatusEnum.RUN_STATE.getCode(), () -> {
                                SwitchAdpVersionUtils.switchAdpVersion(singleAdpVersion, () -> {
                                    processDealBusinessDirHandle.replaceBusinessData(projectCode, application, params,
                                            sourceApplication, individualComeFromBranch);
                                });
                            });

                        }
                    }

                    //2.8 事件数据操作
                    eventDealBusinessDirHandle.replaceData(businessCode, application,
                            params, sourceApplication, individualComeFromBranch);

                    //2.9 监控数据操作
                    monitorDealBusinessDirHandle.replaceData(businessCode, application,
                            params, sourceApplication, individualComeFromBranch);

                    //2.10 模板数据操作
                    adTemplateDealBusinessDirHandle.replaceData(businessCode, application, params, sourceApplication,
                            individualComeFromBranch);
                }
            }
        }
    }

    /**
     * This copies every action of the source application, not just those of one business. It is
     * called once per business, so the same actions are re-synced on every iteration. The source
     * list must be non-null, because it is streamed without a check.
     */
    private void dealActionMetaData(String targetApplication, String sourceApplication, Map<String, Object> params,
                                    String individualComeFromBranch) {
        List<ActionMetaDataBusinessDataDto> actionMetaDataBusinessDataDtoList = SwitchDatabaseUtils.switchBranchDatabase(individualComeFromBranch,
                () -> SwitchDatabaseUtils.switchStandardDatabase(
                        () -> actionApplicationReplace.dealAllBusinessData(sourceApplication, params)
                ));
        List<ActionMetaDataBusinessDataDto> individualActionMetaDataBusinessDataDtoList = new ArrayList<>();
        List<String> actionIds = actionMetaDataBusinessDataDtoList.stream().map(a -> a.getActionMetaData().getActionId()).collect(Collectors.toList());
        for (String actionId : actionIds) {
            // The lookup has no database switch, so it finds actions that already exist under the
            // target application.
            ActionMetaDataBusinessDataDto actionMetaDataBusinessDataDto = (ActionMetaDataBusinessDataDto) actionApplicationReplace.getAbstractBusinessDataOperate().findByCode(actionId, targetApplication);
            if (actionMetaDataBusinessDataDto != null) {
                individualActionMetaDataBusinessDataDtoList.add(actionMetaDataBusinessDataDto);
            }
        }
        // Existing copies are deleted first so that the inserts below replace them instead of
        // adding to them. A failed delete is only logged, and the insert for that action is still
        // attempted.
        for (ActionMetaDataBusinessDataDto actionMetaDataBusinessDataDto : individualActionMetaDataBusinessDataDtoList) {
            String actionId = actionMetaDataBusinessDataDto.getActionMetaData().getActionId();
            try {
                actionApplicationReplace.getAbstractBusinessDataOperate().deleteBusinessData(actionMetaDataBusinessDataDto);
            } catch (Exception e) {
                log.error(String.format("%s行动删除异常", actionId), e);
            }
        }
        // Insert failures are logged per action and swallowed. One bad action never stops the
        // others or the caller.
        for (ActionMetaDataBusinessDataDto actionMetaDataBusinessDataDto : actionMetaDataBusinessDataDtoList) {
            String actionId = actionMetaDataBusinessDataDto.getActionMetaData().getActionId();
            try {
                actionApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(actionMetaDataBusinessDataDto);
                log.info("行动同步完成，actionId:{}", actionId);
            } catch (Exception e) {
                log.error(String.format("%s行动同步异常", actionId), e);
            }
        }
    }

}
