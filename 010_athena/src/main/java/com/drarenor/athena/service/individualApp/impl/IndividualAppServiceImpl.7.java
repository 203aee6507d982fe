package com.drarenor.athena.service.individualApp.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.Neo4jActivityMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.monitorRule.MonitorRuleMongoDao;
import com.drarenor.athena.dao.mongodao.process.ProcessHistoryMongoDao;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoDao;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoHistoryDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.TenantInfo;
import com.drarenor.athena.domain.project.ProjectBasicInfo;
import com.drarenor.athena.domain.project.ProjectInfo;
import com.drarenor.athena.domain.project.VersionInfo;
import com.drarenor.athena.domain.publish.pipeline.Group;
import com.drarenor.athena.domain.publish.pipeline.Node;
import com.drarenor.athena.domain.publish.pipeline.TenantPipeLine;
import com.drarenor.athena.dto.businessData.PageDesignModelBusinessDataDto;
import com.drarenor.athena.dto.individualApp.AllUseTenantInfoResDto;
import com.drarenor.athena.dto.individualApp.CombinationProjectInfoDto;
import com.drarenor.athena.dto.individualApp.ModifyBasicInfoReqDto;
import com.drarenor.athena.dto.individualApp.QueryEnvParamResDto;
import com.drarenor.athena.dto.individualApp.SearchTenantInfoReqDto;
import com.drarenor.athena.dto.individualApp.StandardProjectsInfoDto;
import com.drarenor.athena.dto.individualApp.ValidTenantOnlyReqDto;
import com.drarenor.athena.dto.individualApp.ValidTenantOnlyResDto;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.iam.dto.BuyApplicationReqDto;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.http.iam.dto.TenantInfoDto;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.data.DataGroupHistory;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.process.ProcessHistory;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.ProjectHistory;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.service.businessData.individualApp.PageDesignModelApplicationReplace;
import com.drarenor.athena.service.dataGroupHistory.DataGroupHistoryService;
import com.drarenor.athena.service.individualApp.IndividualAppService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.MultiLanguageUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class IndividualAppServiceImpl implements IndividualAppService {

    private ApplicationMongoDao applicationMongoDao;
    public IamServiceApiHelper iamServiceApiHelper;
    private DeployServiceApiHelper deployServiceApiHelper;
    private Neo4jActivityMongoDao neo4jActivityMongoDao;
    private MonitorRuleMongoDao monitorRuleMongoDao;
    private ProjectMongoDao projectMongoDao;
    private TaskMongoDao taskMongoDao;
    private PresetDataService presetDataService;
    private ProjectMongoHistoryDao projectMongoHistoryDao;
    private DataGroupHistoryService dataGroupHistoryService;

    private ProcessHistoryMongoDao processHistoryMongoDao;

    private PageDesignDao pageDesignDao;

    private PageDesignModelApplicationReplace pageDesignModelApplicationReplace;

    private PageDesignModelDao pageDesignModelDao;

    /**
     * Copies the models referenced by the listed page designs for the given application. This only
     * happens when the application is of type TYPE_TTT and dataEntries is non-empty. A page design
     * lacking either simpleModelCode or serviceCode is skipped. Any exception is logged and
     * swallowed, so the caller never sees a failed copy.
     */
    private void updatePageDesignModel(Application application, String branch, List<String> dataEntries, String standardAppCode) {
        try {
            //新增模型,application为新增的application。模型新增特殊处理
            if (Objects.equals(application.getAppType(), AppTypeEnum.TYPE_TTT.getAppType())) {
                Map<String, Object> params = new HashMap<>();
                params.put("targetApplication", application.getCode());//当前应用的code
                log.info("开始新增模型,当前应用code:{}",application.getCode());
                if (!CollectionUtils.isEmpty(dataEntries)) {
                    List<PageDesign> pageDesignLists = SwitchDatabaseUtils.switchBranchDatabase(branch,
                            () -> SwitchDatabaseUtils.switchStandardDatabase(() -> pageDesignDao.findByCodesAndApplication(dataEntries, standardAppCode)));
                    if (!CollectionUtils.isEmpty(pageDesignLists)) {
                        for (PageDesign pageDesign : pageDesignLists) {
                            String simpleModelCode = pageDesign.getSimpleModelCode();
                            String serviceCode = pageDesign.getServiceCode();
                            if (Objects.nonNull(simpleModelCode) && Objects.nonNull(serviceCode)) {
                                // The existence check reads the individual database, while the
                                // source model is read from the branch's standard database. A
                                // model that already exists there is never copied again, so
                                // repeated runs do not duplicate it.
                                PageDesignModel pageDesignModel = SwitchDatabaseUtils.switchIndividualDatabase(() -> pageDesignModelDao.queryByCodeAndServiceCode(simpleModelCode, serviceCode));
                                if (pageDesignModel == null) {
                                    PageDesignModelBusinessDataDto pageDesignModelBusinessDataDto = SwitchDatabaseUtils.switchBranchDatabase(branch,
                                            () -> SwitchDatabaseUtils.switchStandardDatabase(() -> (PageDesignModelBusinessDataDto) pageDesignModelApplicationReplace.dealOneBusinessData(simpleModelCode, serviceCode, params)));
                                    //数据替换完成之后需要进行插入数据
                                    if (pageDesignModelBusinessDataDto != null) {
                                        // This insert runs outside every switch call, unlike the
                                        // lookups before it. Moving it inside one of those lambdas
                                        // changes which database receives the model.
                                        pageDesignModelApplicationReplace.getAbstractBusinessDataOperate().insertBusinessData(pageDesignModelBusinessDataDto);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("更新模型异常：{},应用code:{}", e.getMessage(), application.getCode(), e);
        }
    }

    @Override
    
    public List<TenantInfo> buyAppTenants(SearchTenantInfoReqDto tenantInfoReqDto) {
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        BuyApplicationReqDto buyApplicationReqDto = new BuyApplicationReqDto();
        buyApplicationReqDto.setGoodsCode(tenantInfoReqDto.getCode());
        buyApplicationReqDto.setQueryExpire("1");
        buyApplicationReqDto.setPageNum(1);
        // A single page of 999999 is requested so that all tenants come back in one call.
        buyApplicationReqDto.setPageSize(999999L);
        buyApplicationReqDto.setTenantId(iamTenantInfo.getTenantId());
        List<TenantInfoDto> tenantInfoDtoList = deployServiceApiHelper.buyApplicationTenantInfos(buyApplicationReqDto, tenantInfoReqDto.getServiceId(), CurThreadInfoUtils.getIamToken());
        return tenantInfoDtoList.stream().map(TenantInfo::create).collect(Collectors.toList());
    }

    @Override
    public Boolean individualValidateNeo4jCode(String code) {

        // In an individual case every one of these code checks reports false without querying.
        if (CurThreadInfoUtils.getIndividualCase()){
            return false;
        }

        // Read outside the switch so the comparison uses the caller's branch.
        String branch = CurThreadInfoUtils.getBranchKey();
        // The lookup always runs in the develop branch's individual database, whatever the
        // caller's branch. It returns true only when the activity exists, names a namespace, and
        // that application came from the caller's branch.
        Boolean existFlag = SwitchDatabaseUtils.switchBranchDatabase("develop", () ->
                SwitchDatabaseUtils.switchIndividualDatabase(() -> {
                    Neo4jActivity neo4jActivity = neo4jActivityMongoDao.selectByCode(code);
                    if (null != neo4jActivity && !StringUtils.isBlank(neo4jActivity.getNameSpace())) {
                        Application indApplication = applicationMongoDao.selectByCode(neo4jActivity.getNameSpace());
                        return null != indApplication && StringUtils.equals(branch, indApplication.getIndividualComeFromBranch());
                    }
                    return Boolean.FALSE;
                }));
        return existFlag;
    }

    @Override
    public Boolean individualValidateApplicationCode(String code) {

        if (CurThreadInfoUtils.getIndividualCase()){
            return false;
        }

        // True when any individual application in develop has this code as its source application
        // code.
        return SwitchDatabaseUtils.switchBranchDatabase("develop", () ->
                SwitchDatabaseUtils.switchIndividualDatabase(() -> applicationMongoDao.existBySourceApplicationCode(code)));
    }

    @Override
    public Boolean individualValidateMonitorRuleCode(String code) {
        if (CurThreadInfoUtils.getIndividualCase()){
            return false;
        }

        // Unlike the sibling checks, this one does not switch to develop, so it reads the
        // individual database of the current branch.
        return SwitchDatabaseUtils.switchIndividualDatabase(() -> monitorRuleMongoDao.existByCode(code));
    }

    @Override
    public Boolean individualValidateProjectCode(String code) {
        if (CurThreadInfoUtils.getIndividualCase()){
            return false;
        }

        String branch = CurThreadInfoUtils.getBranchKey();
        Boolean existFlag = SwitchDatabaseUtils.switchBranchDatabase("develop", () ->
                SwitchDatabaseUtils.switchIndividualDatabase(() -> {
                    Project project = projectMongoDao.selectProjectByCode(code);
                    if (null != project && !StringUtils.isBlank(project.getApplication())) {
                        Application indApplication = applicationMongoDao.selectByCode(project.getApplication());
                        return null != indApplication && StringUtils.equals(branch, indApplication.getIndividualComeFromBranch());
                    }
                    return Boolean.FALSE;
                }));
        return existFlag;
    }

    @Override
    public Boolean individualValidateTestCode(String code) {
        if (CurThreadInfoUtils.getIndividualCase()){
            return false;
        }

        String branch = CurThreadInfoUtils.getBranchKey();
        Boolean existFlag = SwitchDatabaseUtils.switchBranchDatabase("develop", () ->
                SwitchDatabaseUtils.switchIndividualDatabase(() -> {
                    Task task = taskMongoDao.selectByCode(code);
                    if (null != task && !StringUtils.isBlank(task.getApplication())) {
                        Application indApplication = applicationMongoDao.selectByCode(task.getApplication());
                        return null != indApplication && StringUtils.equals(branch, indApplication.getIndividualComeFromBranch());
                    }
                    return Boolean.FALSE;
                }));
        return existFlag;
    }

    @Override
    public void modifyBasicInfo(ModifyBasicInfoReqDto modifyBasicInfoReqDto) {
        Application application = applicationMongoDao.selectByCode(modifyBasicInfoReqDto.getCode());
        Assert.notNull(application, modifyBasicInfoReqDto.getCode() + "不存在");

        List<TenantInfo> useTenantInfos = modifyBasicInfoReqDto.getUseTenantInfos();
        Set<String> errorTenantIds = new HashSet<>();
        // An empty or null list skips every tenant check and is still stored as the application's
        // use tenants.
        if (! CollectionUtils.isEmpty(useTenantInfos)){
            Set<String> updateTenantIdSet = useTenantInfos.stream().map(TenantInfo::getTenantId).collect(Collectors.toSet());
            PresetData presetDataObject = presetDataService.getPresetDataObject("useTenantCount");
            // Duplicate tenant ids are rejected. For example, three entries with two distinct ids
            // fail this check.
            Assert.isTrue(updateTenantIdSet.size() == useTenantInfos.size(), "存在相同的使用租户id");
            // The limit comes from the preset "useTenantCount", whose value must parse as an
            // integer. With a limit of 5, six tenants are rejected and five pass.
            Assert.isTrue(useTenantInfos.size() <= Integer.valueOf(presetDataObject.getValue()), String.format("使用租户数量超过%s个",presetDataObject.getValue()));

            List<Application> applicationList = applicationMongoDao.selectBySourceApplicationCodeAndIndividual(application.getSourceApplicationCode());
            for (Application app : applicationList) {
                // Skips the application being edited so that its own tenants never count as
                // conflicts.
                if(app.getCode().equals(application.getCode())){
                    continue;
                }
                List<TenantInfo> uti = app.getUseTenantInfos();
                // This also appends to the list held by the loaded sibling. Only the sibling's
                // in-memory object changes, because siblings are not saved here.
                uti.add(app.getBelongTenantInfo());//在其他应用下也不能是案主租户
                for (TenantInfo tenantInfo : uti) {
                    if(updateTenantIdSet.contains(tenantInfo.getTenantId())){
                        errorTenantIds.add(tenantInfo.getTenantId());
                    }
                }
            }
        }
        // All conflicting tenant ids are reported in one message rather than failing on the first.
        Assert.isTrue(errorTenantIds.isEmpty(),String.join(",",errorTenantIds) + " 已经存在其他个案应用下");

        application.setUseTenantInfos(useTenantInfos);
        application.setDescription(modifyBasicInfoReqDto.getDescription());
        application.setIconName(modifyBasicInfoReqDto.getIconName());
        application.setIconBgcolor(modifyBasicInfoReqDto.getIconBgcolor());
        application.setLang(modifyBasicInfoReqDto.getLang());
        UserHelper.fillEditInfo(application);
        applicationMongoDao.save(application);
        // The snapshot is taken after save, so the record holds the edited fields and the edit
        // info.
        RecordCommitLocal.add(new OperationRecordWrapper(application.getCode(),
                        "application",
                        JSON.parseObject(JSON.toJSONString(application)),
                        "update"));
    }

    @Override
    public ValidTenantOnlyResDto tenantOnlyValid(ValidTenantOnlyReqDto tenantInfoReqDto) {
        // 判断租户是否已经存在
        ValidTenantOnlyResDto validTenantOnlyResDto = new ValidTenantOnlyResDto();
        List<Application> applicationList = applicationMongoDao.selectBySourceApplicationCodeAndIndividual(tenantInfoReqDto.getSourceApplicationCode());
        // When a code is given, that application is excluded from the siblings. Its own use
        // tenants are checked, but its belong tenant is not.
        if(! StringUtils.isEmpty(tenantInfoReqDto.getCode())){
            Application application = applicationMongoDao.selectByCode(tenantInfoReqDto.getCode());
            Assert.notNull(application, tenantInfoReqDto.getCode() + " 不存在");

            applicationList = applicationList.stream().filter(a -> ! a.getCode().equals(tenantInfoReqDto.getCode())).collect(Collectors.toList());

            List<TenantInfo> useTenantInfos = application.getUseTenantInfos();
            for (TenantInfo useTenantInfo : useTenantInfos) {
                if(useTenantInfo.getTenantId().equals(tenantInfoReqDto.getTenantId())){
                    validTenantOnlyResDto.getCodes().add(application.getCode());
                }
            }

            // Nothing else to compare against, so only the edited application's match, if any, is
            // returned.
            if(applicationList.isEmpty()){
                return validTenantOnlyResDto;
            }
        }
        // Matches are added to the DTO's own list, so the returned object carries them.
        List<String> appCodes = validTenantOnlyResDto.getCodes();
        for (Application application : applicationList) {
            List<TenantInfo> useTenantInfos = application.getUseTenantInfos();
            // For the other individual applications, the belong tenant counts as taken too.
            useTenantInfos.add(application.getBelongTenantInfo());
            Set<String> tenantIds = useTenantInfos.stream().map(TenantInfo::getTenantId).collect(Collectors.toSet());
            if(tenantIds.contains(tenantInfoReqDto.getTenantId())){
                appCodes.add(application.getCode());
            }
        }

        return validTenantOnlyResDto;
    }

    @Override
    public List<TenantInfo> queryTenantsByArea(String serviceId, String code) {
        Application application = applicationMongoDao.selectByCode(code);
        List<TenantInfo> useTenantInfos = application.getUseTenantInfos();
        // Tenants with a null serviceId never match. serviceId itself must not be null.
        return useTenantInfos.stream().filter(t -> serviceId.equals(t.getServiceId())).collect(Collectors.toList());
    }

    @Override
    public List<AllUseTenantInfoResDto> queryAllUseTenantInfos() {
        List<AllUseTenantInfoResDto> res = new ArrayList<>();
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        List<Application> applicationList = applicationMongoDao.selectIndividualAppByTenantId(iamTenantInfo.getTenantId());
        Map<String, String> map = new HashMap<>();
        // Tenants are deduplicated by id. When two applications name the same tenant differently,
        // the later application's name wins. The result order follows the HashMap, so it is
        // unspecified.
        for (Application application : applicationList) {
            application.getUseTenantInfos().forEach(u -> map.put(u.getTenantId(), u.getTenantName()));
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            AllUseTenantInfoResDto allUseTenantInfoResDto = new AllUseTenantInfoResDto();
            allUseTenantInfoResDto.setTenantId(entry.getKey());
            allUseTenantInfoResDto.setTenantName(entry.getValue());
            res.add(allUseTenantInfoResDto);
        }
        return res;
    }

    @Override
    public List<QueryEnvParamResDto> queryEnvParam() {
        Set<String> prodEnvs = new HashSet<>();
        prodEnvs.add("AzureProd");
        prodEnvs.add("HuaweiProd");

        List<QueryEnvParamResDto> res = new ArrayList<>();
        // Every group's node tree is flattened into one list. The prod flag is set afterwards by
        // matching serviceId against prodEnvs.
        TenantPipeLine tenantPipeLine = deployServiceApiHelper.queryTenantPipeline(null);
        List<Group> groups = tenantPipeLine.getGroups();
        for (Group group : groups) {

            Node node = group.getNode();
            getEnvInfo(node, res);
        }
        res.forEach(q -> q.setProdEnvFlag(prodEnvs.contains(q.getServiceId())));
        return res;
    }

    /**
     * Pre-order walk, so a parent is added before its children. A null node adds nothing.
     */
    private static void getEnvInfo(Node node, List<QueryEnvParamResDto> res) {
        if (node != null) {
            QueryEnvParamResDto queryEnvParamResDto = new QueryEnvParamResDto();
            queryEnvParamResDto.setServiceId(node.getServiceId());
            queryEnvParamResDto.setServiceName(node.getServiceName());
            res.add(queryEnvParamResDto);
            List<Node> children = node.getChildren();
            if (CollectionUtils.isEmpty(children)) {
                return;
            }
            for (Node child : children) {
                getEnvInfo(child, res);
            }
        }

    }

    @Override
    public StandardProjectsInfoDto getStandardProjectsInfo(String application) {
        StandardProjectsInfoDto result = new StandardProjectsInfoDto();
        // 设置单项目的项目和版本信息
        List<Project> projects = projectMongoDao.selectSingleProjectByApplication(application);
        if (!CollectionUtils.isEmpty(projects)){
            List<ProcessHistory> processHistoryList = processHistoryMongoDao.findByApplicationCode(application);

            Map<String, List<ProcessHistory>> processIdProcessHistoriesMap = CollectionUtils.isEmpty(processHistoryList) ? new HashMap<>() :
                    processHistoryList.stream().collect(Collectors.groupingBy(com.drarenor.athena.mongodb.domain.process.Process::getProcessId));

            // Process histories are grouped by processId and matched by project code. A project
            // without history gets null versions, not an empty list.
            List<ProjectInfo> single = projects.stream().map(p -> {
                ProjectInfo projectInfo = new ProjectInfo();
                projectInfo.setProjectCode(p.getCode());
                projectInfo.setProjectName(MultiLanguageUtils.getValueBylocale(p.getLang(),"name"));
                List<ProcessHistory> processHistories = processIdProcessHistoriesMap.get(p.getCode());
                // Versions are listed oldest first by creation date. A version counts as effective
                // when its status is "effect", ignoring case.
                projectInfo.setVersions(CollectionUtils.isEmpty(processHistories) ? null : processHistories.stream().sorted(Comparator.comparing(MongoBaseDto::getCreateDate)).map(h -> {
                    VersionInfo versionInfo = new VersionInfo();
                    versionInfo.setVersion(h.getAdpVersion());
                    versionInfo.setVersionRemark(h.getAdpRemark());
                    versionInfo.setEffective("effect".equalsIgnoreCase(h.getAdpStatus()));
                    return versionInfo;
                }).collect(Collectors.toList()));
                return projectInfo;
            }).collect(Collectors.toList());
            result.setSingle(single);
        }
        // 设置组合项目信息
        List<ProjectHistory> combinationProjectHistories = projectMongoHistoryDao.findCombinationProjectHistoryByApplication(application);
        if (!CollectionUtils.isEmpty(combinationProjectHistories)) {
            List<CombinationProjectInfoDto> combination = new ArrayList<>();
            result.setCombination(combination);

            // 根据版本分组，并根据版本排序
            List<DataGroupHistory> dataGroupHistoryList = dataGroupHistoryService.getDataGroupHistory(application, application);
            // For duplicate versions, the first remark is kept. A version missing here yields a
            // null remark.
            Map<String, String> versionCodeNameMap = CollectionUtils.isEmpty(dataGroupHistoryList) ? new HashMap<>() : dataGroupHistoryList.stream().collect(Collectors.toMap(d -> d.getAdpVersion(), d -> d.getAdpRemark(), (v1, v2) -> v1));
            // groupingBy rejects a null key, so every combination history needs an adpVersion.
            Map<String, List<ProjectHistory>> projectVersionHistoryMap = combinationProjectHistories.stream().collect(Collectors.groupingBy(Project::getAdpVersion));
            projectVersionHistoryMap.forEach((k,v) -> {
                CombinationProjectInfoDto combinationProjectInfoDto = new CombinationProjectInfoDto();
                combinationProjectInfoDto.setVersion(k);
                combinationProjectInfoDto.setVersionRemark(versionCodeNameMap.get(k));
                combinationProjectInfoDto.setProjects(v.stream().map(p -> {
                    ProjectBasicInfo projectBasicInfo = new ProjectBasicInfo();
                    projectBasicInfo.setProjectCode(p.getCode());
                    projectBasicInfo.setProjectName(MultiLanguageUtils.getValueBylocale(p.getLang(),"name"));
                    return projectBasicInfo;
                }).collect(Collectors.toList()));
                combination.add(combinationProjectInfoDto);
            });
            // Versions are compared as strings, so "10" sorts before "9".
            Collections.sort(combination, Comparator.comparing(CombinationProjectInfoDto::getVersion));
        }
        return result;
    }

}
