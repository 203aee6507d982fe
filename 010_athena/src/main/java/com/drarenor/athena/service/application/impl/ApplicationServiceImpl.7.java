package com.drarenor.athena.service.application.impl;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ZipUtil;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.compile.CompileCodeCache;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.CompiledDataMongoDao;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.domain.compile.CompileParam;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.dto.application.ApplicationCopyDto;
import com.drarenor.athena.mongodb.domain.CompiledData;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationCopyCodeMapping;
import com.drarenor.athena.mongodb.domain.application.ApplicationDTDFlow;
import com.drarenor.athena.mongodb.domain.application.ApplicationHomePageData;
import com.drarenor.athena.mongodb.domain.application.ApplicationInstallRecord;
import com.drarenor.athena.mongodb.domain.application.ApplicationOverView;
import com.drarenor.athena.mongodb.domain.application.ApplicationParam;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.application.MonitorRuleDTDFlow;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.mechanism.Mechanism;
import com.drarenor.athena.mongodb.domain.mechanism.MechanismGroup;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.paradigm.Paradigm;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.service.activity.ActivityConfigsService;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.newbieTask.NewbieTaskService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.applicationCopy.ApplicationCopyLocal;
import com.drarenor.athena.utils.user.UserHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

/**
 * Application-level operations shared by concrete services: overview counts, monitor-rule flows,
 * example-app install and compile-data saving.
 */
public abstract class ApplicationServiceImpl implements ApplicationService {

    @Autowired
    private ActivityConfigsService activityConfigsService;

    @Autowired
    public MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    @Autowired
    public MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    private DmcService dmcService;

    @Autowired
    protected TenantService tenantService;

    private CompiledDataMongoDao compiledDataMongoDao;

    @Autowired
    private NewbieTaskService newbieTaskService;

    /**
     * Installs a copy of application sourceCode under the new code for the tenant behind token.
     * The copy can optionally be renamed, re-described and given new language texts. Returns
     * "SUCCESS" whenever nothing throws.
     */
    private String installExampleApp(String code, String sourceCode, String token,String uuid,String name,String description, Object lang,Boolean isFromNewbieTask) {
        Application application = getApplication(sourceCode);
        application.setCode(code);
        if (StringUtils.isNotBlank(name)) {
            application.setName(name);
        }
        if (StringUtils.isNotBlank(description)) {
            application.setDescription(description);
        }
        if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(lang)) {
            // The JSON round trip turns whatever shape lang arrives in into a map of
            // MultiLanguageDTO values.
            Gson gson = new Gson();
            String json = gson.toJson(lang);
            Type mapType = new TypeToken<Map<String, MultiLanguageDTO>>() {
            }.getType();
            application.setLang(gson.fromJson(json, mapType));
        }
        ApplicationCopyDto applicationCopyDto = new ApplicationCopyDto();
        applicationCopyDto.setTargetApplication(sourceCode);
        applicationCopyDto.setApplication(application);
        // Must run before copyApplication, because handleAppCopyMapping reads back through
        // ApplicationCopyLocal.get() the mappings collected from here on.
        ApplicationCopyLocal.init();
        JSONObject tenantInfo = tenantService.getTenantInfoByToken(token);
        String tenantId = tenantInfo.getString("tenantId");
        // Set before the copy so the copied application carries the caller's tenant.
        application.setTenantId(tenantId);
        copyApplication(applicationCopyDto);
        handleAppCopyMapping(uuid,tenantId);
        //若從新手任務上點選試用或新手任務，記錄狀態
        if(null != isFromNewbieTask && isFromNewbieTask){
            newbieTaskService.updateTaskStatusByApplication(sourceCode, 1,
                    code, AppTypeEnum.getCodeByType(application.getAppType()));
        }
        return "SUCCESS";
    }

    /**
     * Stores the code mappings gathered during the copy on the install record for uuid. They are
     * shaped as collection name to (source code to new code), plus a "system" entry with the
     * current user's name and the tenant id. Nothing is saved when no record matches uuid or no
     * mapping was gathered. Example: mappings (task, A->B), (task, C->D), (project, P->Q) give
     * {task: {A: B, C: D}, project: {P: Q}, system: {userId, tenantId}}.
     */
    private void handleAppCopyMapping(String uuid,String tenantId) {
        ApplicationInstallRecord applicationInstallRecord = mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(uuid), ApplicationInstallRecord.class,"applicationInstallRecord");
        if(applicationInstallRecord==null){
            return;
        }
        List<ApplicationCopyCodeMapping> applicationCopyCodeMappings = ApplicationCopyLocal.get();
        if(CollectionUtils.isEmpty(applicationCopyCodeMappings)){
            return;
        }
        Map<String,Map<String,String>> map = new HashMap<>();
        for(ApplicationCopyCodeMapping applicationCopyCodeMapping:applicationCopyCodeMappings){
            String collectionName = applicationCopyCodeMapping.getCollectionName();
            if(map.containsKey(collectionName)){
                Map<String, String> mappingMap = map.get(collectionName);
                // A repeated source code within one collection keeps the last new code.
                mappingMap.put(applicationCopyCodeMapping.getSourceCode(),applicationCopyCodeMapping.getCode());
            }else {
                Map<String, String> mappingMap = new HashMap<>();
                mappingMap.put(applicationCopyCodeMapping.getSourceCode(),applicationCopyCodeMapping.getCode());
                map.put(collectionName,mappingMap);
            }
        }
        Map<String, String> systemMap = new HashMap<>();
        // String.valueOf stores a missing name as the text "null".
        systemMap.put("userId",String.valueOf(UserHelper.getCurrentUser().getName()));
        systemMap.put("tenantId",tenantId);
        // Written after the loop, so this entry replaces any mappings for a collection named
        // "system".
        map.put("system",systemMap);
        applicationInstallRecord.setCodeMapping(map);
        mongoPrimaryRepositoryDecorator.save(applicationInstallRecord,"applicationInstallRecord");
    }

    @Override
    public ApplicationHomePageData<ApplicationOverView> appHomePage(String appCode) {
        ApplicationHomePageData<ApplicationOverView> applicationHomePageData = new ApplicationHomePageData<>(appOverview(appCode));
        applicationHomePageData.setApplicationDTDFlow(appDTDFlow(appCode));
        List<ActivityDto> dataEntryList = activityConfigsService.getActivityListByPatternAndApplication("DATA_ENTRY", appCode, false);
        applicationHomePageData.setDataEntryList(dataEntryList);
        List<ActivityDto> reportList = activityConfigsService.getActivityListByPatternAndApplication("STATEMENT", appCode, false);
        applicationHomePageData.setReportList(reportList);
        return applicationHomePageData;
    }

    @Override
    public ApplicationOverView appOverview(String appCode) {
        Query query = QueryUtils.findByApplication(appCode);
        // Data entries are page designs not sourced from MODEL_DRIVEN plus the relations of
        // DATA_ENTRY activities.
        Query queryLcdp = new Query(Criteria.where("application").is(appCode).and("sourceType").ne("MODEL_DRIVEN"));
        Long lcdpCount = this.mongoMultiRepositoryDecorator.count(queryLcdp, PageDesign.class);

        List<Neo4jActivity> uibotList = mongoMultiRepositoryDecorator.find(QueryUtils.findByNameSpace(appCode).addCriteria(Criteria.where("pattern").is("DATA_ENTRY")), Neo4jActivity.class);
        List<String> uibotCodes = uibotList.stream().map(uibot -> uibot.getCode()).collect(Collectors.toList());
        // Counts relation records, not activities: an activity with no relation adds 0, and one
        // with several relations adds each of them. An empty code list matches nothing and gives
        // 0.
        Long uibotCount = this.mongoMultiRepositoryDecorator.count(Query.query(Criteria.where("type").is("activity").and("code").in(uibotCodes)), ApplicationRelation.class);

        // Pattern STATEMENT or MOBI-STATEMENT with category STATEMENT counts as tbb.
        List<Neo4jActivity> tbbList = mongoMultiRepositoryDecorator.find(QueryUtils.findByNameSpace(appCode).addCriteria(Criteria.where("pattern").in(Arrays.asList("STATEMENT", "MOBI-STATEMENT")).and("category").is("STATEMENT")), Neo4jActivity.class);
        List<String> tbbCodes = tbbList.stream().map(tbb -> tbb.getCode()).collect(Collectors.toList());
        Long tbbCount = this.mongoMultiRepositoryDecorator.count(Query.query(Criteria.where("type").is("activity").and("code").in(tbbCodes)), ApplicationRelation.class);

        // STATEMENT activities with any other category count as reports, so no activity is counted
        // as both tbb and report. The ne condition also matches documents that have no category
        // field.
        List<Neo4jActivity> reportList = mongoMultiRepositoryDecorator.find(QueryUtils.findByNameSpace(appCode).addCriteria(Criteria.where("pattern").is("STATEMENT").and("category").ne("STATEMENT")), Neo4jActivity.class);
        List<String> reportCodes = reportList.stream().map(report -> report.getCode()).collect(Collectors.toList());
        Long reportCount = this.mongoMultiRepositoryDecorator.count(Query.query(Criteria.where("type").is("activity").and("code").in(reportCodes)), ApplicationRelation.class);

        Long dataCount = 0L;
        List<DataGroup> dataGroupList = this.mongoMultiRepositoryDecorator.find(query, DataGroup.class);
        if (!CollectionUtils.isEmpty(dataGroupList)) {
            for (DataGroup dataGroup : dataGroupList) {
                String code = dataGroup.getCode();
                // Descriptions whose groupCode matches no group of this application are left out
                // of the total.
                Long dataGroupCount = this.mongoMultiRepositoryDecorator.count(QueryUtils.findByApplication(appCode).addCriteria(Criteria.where("groupCode").is(code)), DataDescription.class);
                dataCount += dataGroupCount;
            }
        }
        Long projectCount = this.mongoMultiRepositoryDecorator.count(query, Project.class);
        Long taskCount = this.mongoMultiRepositoryDecorator.count(query, Task.class);
        // EspAction entries are left out of the action count.
        Long actionCount = this.mongoMultiRepositoryDecorator.count(QueryUtils.findByApplication(appCode).addCriteria(Criteria.where("label").ne("EspAction")), ActionMetaData.class);
        Long monitorRulesCount = this.mongoMultiRepositoryDecorator.count(query, com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule.class);
        // Templates are matched on applicationCode, not on application.
        Long templateCount = this.mongoMultiRepositoryDecorator.count(new Query(Criteria.where("applicationCode").is(appCode)), AdTemplate.class);
        Long paradigmCount = this.mongoMultiRepositoryDecorator.count(query, Paradigm.class);
        Long mgCount = 0L;
        List<MechanismGroup> mgList = this.mongoMultiRepositoryDecorator.find(query, MechanismGroup.class);
        if (!CollectionUtils.isEmpty(mgList)) {
            for (MechanismGroup mechanismGroup : mgList) {
                String code = mechanismGroup.getCode();
                Long mCount = this.mongoMultiRepositoryDecorator.count(QueryUtils.findByApplication(appCode).addCriteria(Criteria.where("mechanismGroupCode").is(code)), Mechanism.class);
                mgCount += mCount;
            }
        }
        Long paramCount = this.mongoMultiRepositoryDecorator.count(QueryUtils.findByAppCode(appCode), ApplicationParam.class);

        ApplicationOverView applicationOverView = new ApplicationOverView();
        applicationOverView.setDataEnterCount(lcdpCount + uibotCount)
                .setTbbCount(tbbCount).setReportCount(reportCount)
                .setDataCount(dataCount).setProjectCount(projectCount)
                .setTaskCount(taskCount).setActionCount(actionCount)
                .setMonitorRulesCount(monitorRulesCount).setTemplateCount(templateCount)
                .setParadigmCount(paradigmCount).setMgCount(mgCount)
                .setParamCount(paramCount);
        return applicationOverView;
    }

    @Override
    public ApplicationDTDFlow appDTDFlow(String appCode) {
        ApplicationDTDFlow applicationDTDFlow = new ApplicationDTDFlow();
        List<List<MonitorRuleDTDFlow>> list = new ArrayList<>();
        Query query = QueryUtils.findByApplication(appCode);
        List<MonitorRule> monitorRules = mongoMultiRepositoryDecorator.find(query, MonitorRule.class);
        if (!CollectionUtils.isEmpty(monitorRules)) {
            for (MonitorRule monitorRule : monitorRules) {
                List<MonitorRuleDTDFlow> monitorRuleDTDFlows = new ArrayList<>();
                handleDTDFlow(monitorRule, "monitorRule", monitorRuleDTDFlows);
                list.add(monitorRuleDTDFlows);
            }
        }
        List<Project> projects = mongoMultiRepositoryDecorator.find(query, Project.class);
        List<Project> manualAbleProject = new ArrayList<>();
        projects.forEach(project -> {
            // A null manualAble counts as not manual.
            if (project.getManualAble() != null && project.getManualAble()) {
                manualAbleProject.add(project);
            }
        });
        applicationDTDFlow.setMonitorRuleDTDFlows(list);
        applicationDTDFlow.setProjects(manualAbleProject);
        return applicationDTDFlow;
    }

    /**
     * Appends one node per step of a monitor rule's flow. Each node is added before recursing, so
     * the list reads in flow order. A project always ends the chain, so a chain has at most four
     * nodes: monitorRule, action, template, project. A type not listed here adds nothing.
     */
    private void handleDTDFlow(Object object, String type, List<MonitorRuleDTDFlow> monitorRuleDTDFlows) {
        MonitorRuleDTDFlow monitorRuleDTDFlow = new MonitorRuleDTDFlow();
        switch (type) {
            case "monitorRule":
                MonitorRule monitorRule = (MonitorRule) object;
                String actionType = monitorRule.getActionType();
                monitorRuleDTDFlow.setCode(monitorRule.getCode()).setName(monitorRule.getName()).setType("monitorRule");
                // An empty actionType or "action" follows the rule's trigger action. "task" and
                // "serviceComposer" follow actionCommonId to a project or a template. Any other
                // value adds no node, which leaves the rule's chain empty.
                if (!StringUtils.isEmpty(actionType) && !"action".equals(actionType)) {
                    if ("task".equals(actionType)) {
                        String projectCode = monitorRule.getActionCommonId();
                        Project project = this.mongoMultiRepositoryDecorator.findOne(QueryUtils.findByApplicationAndCode(monitorRule.getApplication(), projectCode), Project.class);
                        if (project != null) {
                            monitorRuleDTDFlow.setNextType("project").setNextCode(project.getCode());
                            monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                            handleDTDFlow(project, "project", monitorRuleDTDFlows);
                        } else {
                            // When the target is not found, the node is still added with no next
                            // type or code, and the chain ends there.
                            monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                        }
                    } else if ("serviceComposer".equals(actionType)) {
                        String templateId = monitorRule.getActionCommonId();
                        AdTemplate adTemplate = this.mongoMultiRepositoryDecorator.findOne(QueryUtils.findByApplicationCodeAndId(monitorRule.getApplication(), templateId), AdTemplate.class);
                        if (adTemplate != null) {
                            monitorRuleDTDFlow.setNextType("template").setNextCode(adTemplate.getId());
                            monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                            handleDTDFlow(adTemplate, "template", monitorRuleDTDFlows);
                        } else {
                            monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                        }
                    }
                } else {
                    String actionId = monitorRule.getTriggerAction();
                    ActionMetaData actionMetaData = this.mongoMultiRepositoryDecorator.findOne(QueryUtils.findByApplication(monitorRule.getApplication()).addCriteria(Criteria.where("actionId").is(actionId)), ActionMetaData.class);
                    if (actionMetaData != null) {
                        monitorRuleDTDFlow.setNextType("action").setNextCode(actionMetaData.getActionId());
                        monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                        handleDTDFlow(actionMetaData, "action", monitorRuleDTDFlows);
                    } else {
                        monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                    }
                }
                break;
            case "action":
                ActionMetaData actionMetaData = (ActionMetaData) object;
                String label = actionMetaData.getLabel();
                monitorRuleDTDFlow.setCode(actionMetaData.getActionId()).setName(actionMetaData.getActionName()).setType("action");
                if ("StartDataEventAction".equals(label)) {
                    String projectCode = actionMetaData.getProjectCode();
                    Project project = this.mongoMultiRepositoryDecorator.findOne(QueryUtils.findByApplicationAndCode(actionMetaData.getApplication(), projectCode), Project.class);
                    if (project != null) {
                        monitorRuleDTDFlow.setNextType("project").setNextCode(project.getCode());
                        monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                        handleDTDFlow(project, "project", monitorRuleDTDFlows);
                    } else {
                        monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                    }
                } else if ("StartServiceComposerAction".equals(label)) {
                    String templateId = actionMetaData.getServiceComposerId();
                    AdTemplate adTemplate = this.mongoMultiRepositoryDecorator.findOne(QueryUtils.findByApplicationCodeAndId(actionMetaData.getApplication(), templateId), AdTemplate.class);
                    if (adTemplate != null) {
                        monitorRuleDTDFlow.setNextType("template").setNextCode(adTemplate.getId());
                        monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                        handleDTDFlow(adTemplate, "template", monitorRuleDTDFlows);
                    } else {
                        monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                    }
                } else {
                    monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                }
                break;
            case "project":
                Project project = (Project) object;
                monitorRuleDTDFlow.setCode(project.getCode()).setName(project.getName()).setType("project");
                monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                break;
            case "template":
                AdTemplate adTemplate = (AdTemplate) object;
                monitorRuleDTDFlow.setCode(adTemplate.getId()).setName(adTemplate.getName()).setType("template");
                String projectCode = getProjectByTemplate(adTemplate);
                if (StringUtils.isEmpty(projectCode)) {
                    monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                } else {
                    Project temp2Project = this.mongoMultiRepositoryDecorator.findOne(QueryUtils.findByApplicationAndCode(adTemplate.getApplicationCode(), projectCode), Project.class);
                    if (temp2Project != null) {
                        monitorRuleDTDFlow.setNextType("project").setNextCode(projectCode);
                        monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                        handleDTDFlow(temp2Project, "project", monitorRuleDTDFlows);
                    } else {
                        monitorRuleDTDFlows.add(monitorRuleDTDFlow);
                    }
                }
                break;
        }
    }

    /**
     * Finds a project code in single quotes inside the template's JSON text, written as
     * projectCode: 'X' or 'projectCode': 'X', with exactly one whitespace character after the
     * colon. The unquoted-key form is tried first, and the first match wins. An empty result means
     * none, which callers treat as no project. For example, a string field holding "projectCode:
     * 'P01'" gives P01, while "projectCode:'P01'" gives nothing.
     */
    private String getProjectByTemplate(AdTemplate adTemplate) {
        String regex1 = "(?<=projectCode:\\s')[^']+(?=')";
        String regex2 = "(?<='projectCode':\\s')[^']+(?=')";
        String adTemplateStr = JSONObject.toJSONString(adTemplate);
        Pattern pattern1 = Pattern.compile(regex1);
        Matcher matcher1 = pattern1.matcher(adTemplateStr);
        if (matcher1.find()) {
            return matcher1.group();
        }
        Pattern pattern2 = Pattern.compile(regex2);
        Matcher matcher2 = pattern2.matcher(adTemplateStr);
        if (matcher2.find()) {
            return matcher2.group();
        }
        return "";
    }

    /**
     * Archives and uploads the application's design source, then compiles and uploads the result.
     * Both file ids are recorded with the version data as a new CompiledData, whose code is
     * returned.
     */
    public String saveCompileData(CompileDto compileDto,CompileParam compileParam) {
        String description = compileParam.getDescription();
        String version = compileParam.getVersion();
        List<String> versionNum = compileParam.getVersionNum();
        String versionLetter = compileParam.getVersionLetter();
        String application = compileDto.getApplication();
        String gitClonePath = compileDto.getGitClonePath();
        // This code identifies the compile run. It goes into CompileCodeCache before any compile
        // step, is stored on the saved record, and is returned to the caller.
        String code = IdUtil.fastSimpleUUID();
        CompileCodeCache.set(code);
        File designDataFileZip = null;
        File compiledDataFileZip = null;
        try {
            //git原始檔壓縮檔名
            designDataFileZip = ZipUtil.zip(gitClonePath + File.separator + application, IdUtil.fastSimpleUUID() + ".zip", false);
            String designDataFilId = dmcService.uploadFile2Dmc(designDataFileZip);
            //設置編譯資料的版本
            compileDto.setVersion(version);
            //編譯 解壓檔名
            compiledDataFileZip = getCompiledDataDirector(compileDto);
            String compiledDataFileId = dmcService.uploadFile2Dmc(compiledDataFileZip);
            CompiledData compiledData = new CompiledData();
            compiledData.setCompiledDataFileId(compiledDataFileId);
            compiledData.setDesignDataFileId(designDataFilId);
            compiledData.setVersion(version);
            compiledData.setVersionNum(versionNum);
            compiledData.setVersionLetter(versionLetter);
            compiledData.setApplication(application);
            compiledData.setCode(code);
            compiledData.setTime(new Date());
            compiledData.setDescription(description);
            compiledData.setAllowCustomPublish(true);
            compiledData.setAppType(compileDto.getAppType());
            compiledData.setBranch(CurThreadInfoUtils.getBranchKey());
            compiledData.setPublishMode("new");
            UserHelper.fillCreateInfo(compiledData);
            UserHelper.fillEditInfo(compiledData);
            compiledDataMongoDao.insert(compiledData);
        } finally {
            if (compiledDataFileZip != null) {
                FileUtil.del(compiledDataFileZip);
            }
            if (designDataFileZip != null) {
                FileUtil.del(designDataFileZip);
            }
            FileUtil.del(gitClonePath);
        }
        return code;
    }

}
