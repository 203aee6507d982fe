package com.drarenor.athena.service.application.impl;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpRequest;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.dataGroup.DataGroupHistoryMongoDao;
import com.drarenor.athena.dao.mongodao.presetData.PresetDataMongoDao;
import com.drarenor.athena.dao.mongodao.process.ProcessHistoryMongoDao;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoDao;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.domain.compile.CompileParam;
import com.drarenor.athena.domain.pagedesign.TenantInfo;
import com.drarenor.athena.domain.project.ProjectVersionInfo;
import com.drarenor.athena.domain.publish.ModulePublishParam;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.application.QueryApplicationParamReqV2Dto;
import com.drarenor.athena.enums.ModulePublishEnum;
import com.drarenor.athena.http.CacServiceApiHelper;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ProjectsInfo;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.data.DataGroupHistory;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.process.ProcessHistory;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.proxy.cac.service.CacService;
import com.drarenor.athena.proxy.cac.service.dto.TenantAppDTO;
import com.drarenor.athena.proxy.cac.service.dto.TenantAuthAppDTO;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.businessData.compileDataCollect.DataEntryCompileDataPersistent;
import com.drarenor.athena.service.businessData.compileDataCollect.ExtendConfigCompileDataPersistent;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.IamUtil;
import com.drarenor.athena.utils.MultiLanguageUtils;
import com.drarenor.athena.utils.SafeFileUtils;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.io.File;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

@Slf4j
public abstract class ApplicationServiceImpl implements ApplicationService {

    @Resource
    private CacService cacService;

    @Autowired
    public MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Value("${git-clone-path}")
    private String gitClonePathPrefix;

    @Autowired
    private DmcService dmcService;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    protected ModuleConfig moduleConfig;

    @Autowired
    private CacServiceApiHelper cacServiceApiHelper;

    @Value("${rest-url.appToken}")
    protected String appToken;

    @Autowired
    protected ApplicationMongoDao applicationMongoDao;

    @Autowired
    private ProcessHistoryMongoDao processHistoryMongoDao;


    private ExtendConfigCompileDataPersistent extendConfigCompileDataPersistent;

    private DataEntryCompileDataPersistent dataEntryCompileDataPersistent;

    @Autowired
    private TranslateService translateService;
    @Autowired
    private PresetDataMongoDao presetDataMongoDao;
    @Autowired
    private ProjectMongoDao projectMongoDao;

    @Autowired
    private DataGroupHistoryMongoDao dataGroupHistoryMongoDao;

    @Override
    public Map<String, MultiLanguageDTO> querySolutionAuthorizeTimeoutReminder(String token) {
        // 1.从预置数据查询需要校验授权的产品
        PresetData presetData = presetDataMongoDao.selectOneByKey("SolutionPermissionVerification");
        // With no preset entry, the method returns before the user lookup and before any remote
        // call.
        if (null == presetData || null == presetData.getValue()) {
            return new HashMap<>();
        }
        JSONObject verifyObject = JSONObject.parseObject(presetData.getValue());
        JSONArray solutionArray = verifyObject.getJSONArray("solution");
        if (solutionArray.size() <= 0) {
            return new HashMap<>();
        }
        // The user check runs only after a non-empty solution list is found, so a missing user
        // throws only when there is something to verify.
        UserPO currentUser = UserHelper.getCurrentUser();
        if (null == currentUser) {
            throw new BusinessException("获取用户信息异常");
        }
        // The user's name is what gets passed as userId to hasApplicationAuth.
        String userId = currentUser.getName();
        String tenantId = tenantService.getTenantByToken(token);
        // 按 {solutionCode:提示语} 收集待翻译的提示
        Map<String, String> stringStringMap = new HashMap<>();
        for (Object card : solutionArray) {
            JSONObject solution = (JSONObject) card;
            String solutionCode = solution.getString("solutionCode");
            String solutionName = solution.getString("solutionName");
            // The template takes two %s: the solution name, then the text from compareDate. The \n
            // stays in the string that is sent to translation.
            String content = "感谢您选择\"示例云平台-%s\"产品，\n您的授权将于%s后结束";

            // 2.用产品code查询租户下产品的授权到期时间(expiredTime)
            JSONObject jsonObject = cacServiceApiHelper.judgeGoodCodeByTenant(token, appToken, tenantId, solutionCode);
            //是否有权限
            Boolean userHasAuth = cacServiceApiHelper.hasApplicationAuth(solutionCode, userId, token, tenantId);
            // 3. 根据到期时间计算剩余小时数，剩余30天(720小时)以内才提醒
            if (null != jsonObject && userHasAuth) {
                String expiredDateTime = jsonObject.getString("expiredTime");
                if (StringUtils.isNotBlank(expiredDateTime)) {
                    LocalDateTime now = LocalDateTime.now();
                    // The expiry text must match this pattern exactly. Any other shape throws
                    // DateTimeParseException, which ends the whole call rather than skipping one
                    // product.
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    LocalDateTime expiredTime = LocalDateTime.parse(expiredDateTime, formatter);
                    long hours = ChronoUnit.HOURS.between(now, expiredTime);
                    // Expired products and those with less than one full hour left get no
                    // reminder, because HOURS.between truncates: 59 minutes left gives 0. Exactly
                    // 720 hours still qualifies, and 720 hours 59 minutes also counts as 720.
                    if (hours > 0 && hours <= 720) {
                        //4. 格式化提示语句
                        String value = String.format(content, solutionName, compareDate(now, expiredTime));
                        // The map is keyed by solutionCode, so a code listed twice in the preset
                        // array keeps only the last reminder.
                        stringStringMap.put(solutionCode, value);
                    }
                }
            }
        }
        // 多语言翻译
        if (MapUtils.isNotEmpty(stringStringMap)) {
            // Only a non-empty map is translated. Otherwise the caller gets a new, mutable empty
            // map.
            return translateService.getTranslateMultiLanguageDTO(stringStringMap);
        }
        return new HashMap<>();
    }

    /**
     * Downloads the zip for the given file id and extracts it next to the zip. For id "abc" under
     * "/tmp", it writes /tmp/abc.zip and extracts into /tmp/abc. It returns that folder's
     * top-level entries. File.listFiles gives null if the path is not a directory. Neither the zip
     * nor the folder is deleted here.
     */
    private File[] getCollectDataFiles(String collectDataFieldId, String collectDataZipPath) {
        // 将zip文件下载下来并解压
        String collectDataZip = String.format(collectDataZipPath + File.separator + "%s.zip", collectDataFieldId);
        String collectDataPath = collectDataZipPath + File.separator + collectDataFieldId;
        InputStream inputStream = dmcService.download(collectDataFieldId);
        FileUtil.writeFromStream(inputStream, collectDataZip);
        ZipUtil.unzip(collectDataZip, collectDataPath);
        File compileDataDirector = SafeFileUtils.createFile(collectDataPath);
        return compileDataDirector.listFiles();
    }

    /**
     * Pushes the application's code and name as the goods display name to each configured
     * extension environment.
     */
    private void updateExtendApplicationName(Application application, String iamToken) {
        //高代码应用不更新地端租户/扩充组件
        if (AppTypeEnum.TYPE_HIGH.getAppType().equals(application.getAppType())) {
            return;
        }

        //地端租户利用扩充组件配置动态配置的iam/gmc域名，处理更新名称
        List<ModuleConfig> iamGcmExtend = moduleConfig.getApp_env_extend();
        if (CollectionUtils.isEmpty(iamGcmExtend)) {
            return;
        }

        String tenantId = tenantService.getTenantByToken(iamToken);
        for (ModuleConfig config : iamGcmExtend) {
            // An environment is used only when both its IAM and GMC domains are non-empty. Others
            // are skipped without a log.
            if (StringUtils.isNoneEmpty(config.getIam().getDomain(), config.getGmc().getDomain())) {
                String iamDomain = config.getIam().getDomain();
                // Each environment gets its own IAM login for the tenant of the caller's token. An
                // empty token skips only that environment.
                String token = IamUtil.login(iamDomain, tenantId, appToken);
                if (StringUtils.isEmpty(token)) {
                    continue;
                }
                String gmcDomain = config.getGmc().getDomain();
                String api = "/api/cloudgoods/code";
                JSONObject param = new JSONObject();
                param.put("code", application.getCode());
                param.put("displayName", application.getName());
                // Failures are logged and swallowed per environment, so one failing domain does
                // not stop the rest and the caller never sees an error.
                try {
                    String response = HttpRequest.put(gmcDomain + api).header("digi-middleware-auth-user", token).header("digi-middleware-auth-app", appToken).body(JSON.toJSONString(param)).execute().body();
                    //成功不提示
                    JSONObject responseObj = JSON.parseObject(response);
                    Boolean success = responseObj.getBoolean("success");
                    if (!success) {
                        log.error("GMC修改商品名称失败，url:{}，参数:{}，返回:{}", gmcDomain + api, JSON.toJSONString(param), response);
                    }
                } catch (Exception e) {
                    log.error("修改商品名称失败:" + e.getMessage(), e);
                }
            }


        }
    }

    @Override
    public void toTagApplication(String application) {
        log.info("业务中台推送的应用code:{}", application);
        if (StrUtil.isBlank(application)) {
            throw new BusinessException("当前应用 code 不能为空");
        }

        Application app = this.applicationMongoDao.getApplication(application);
        if (app == null) {
            throw new BusinessException("当前应用不存在,请先去开发平台创建");
        }

        // update
        app.setTag(Collections.singletonMap("sourceComponent", "BC"));
        this.applicationMongoDao.save(app);
    }

    @Override
    public void updateForExternalComponents(Application application) {
        // Name and description translations are regenerated before saving, so they follow the
        // current name and description.
        application.setLang(addLang(application.getLang(),application.getName(),application.getDescription()));
        application.setExternalApp(true);
        this.updateApplication(application, CurThreadInfoUtils.getIamToken());
    }

    @Override
    public Map<String,MultiLanguageDTO> addLang(Map<String,MultiLanguageDTO> lang,String name,String description){
        Map<String, Map<String, String>> nameLang = translateService.getTranslateLang(name, "name");
        Map<String, Map<String, String>> descriptionLang = translateService.getTranslateLang(description, "description");
        MultiLanguageDTO nameMult = new MultiLanguageDTO<>().fromMap(nameLang.get("name"));
        MultiLanguageDTO descriptionMult = new MultiLanguageDTO<>().fromMap(descriptionLang.get("description"));
        if (lang == null) {
            Map<String, MultiLanguageDTO> languageDTOMap = new HashMap<>();
            languageDTOMap.put("name", nameMult);
            languageDTOMap.put("description", descriptionMult);
            return languageDTOMap;
        } else {
            lang.put("name", nameMult);
            lang.put("description", descriptionMult);
            return lang;
        }
    }

    @Override
    public List<TenantInfo> getTestUseTenantInfo(String appCode, String env) {
        Application application = applicationMongoDao.selectByCode(appCode);
        List<TenantInfo> useTenantInfos = application.getUseTenantInfos();
        if(CollectionUtils.isEmpty(useTenantInfos)){
            return new ArrayList<>();
        }
        // This is a prefix match: serviceId "test" also matches env "test2". Customer tenants are
        // always excluded.
        return useTenantInfos.stream().filter(t->(env.startsWith(t.getServiceId()) && !t.judgeCustomerTenant())).collect(Collectors.toList());
    }


    @Override
    public List<Application> queryIndividualAppStatus(List<String> appCodes) {
        // A null or empty list throws IllegalArgumentException before any query.
        Assert.isTrue(!CollectionUtils.isEmpty(appCodes), "应用code不能为空");
        return applicationMongoDao.selectByCodesAndIndividual(appCodes, true);
    }

    /**
     * Every call compiles in its own UUID-named folder under the clone path, so concurrent
     * compiles never share files. The persistents write under <folder>/<application>.
     */
    @Override
    public String singleModelCompile(CompileParam compileParam, ModulePublishParam modulePublishParam) {
        //编译数据目录
        String path = gitClonePathPrefix + File.separator + IdUtil.fastSimpleUUID();
        String localPath = path + File.separator + compileParam.getApplication();
        Map<String, Object> param = new HashMap<>();
        param.put("localPath", localPath);
        //应用信息
        Application app = applicationMongoDao.selectByCode(compileParam.getApplication());
        CompileDto compileDto = CompileDto.builder().application(compileParam.getApplication())
                .branch(compileParam.getBranch()).gitClonePath(path).token(compileParam.getToken())
                .appType(app.getAppType()).version(compileParam.getVersion()).build();
        //获取对应文件到编译数据文件夹
        File compiledDataFileZip = null;
        try {
            //资料录入模块单独收集编译数据
            if (ModulePublishEnum.DATA_ENTRY.getModule().equals(compileParam.getModule())) {
                // 采集数据
                extendConfigCompileDataPersistent.paginateProcessDataNoReturn(compileParam.getApplication(), param);
                // 资料录入数据
                dataEntryCompileDataPersistent.processOneDataNoReturn(modulePublishParam.getPkValue(), compileParam.getApplication(), param);
                // 生成打包文件
                compiledDataFileZip = getCompiledDataDirector(compileDto);
                // 上传数据
                return dmcService.uploadFile2Dmc(compiledDataFileZip);
            }
            // 其他模块走通用模块编译
            return moduleCompile(compileParam);
        } finally {
            //删除临时数据
            FileUtil.del(path);
            // Only the data-entry branch sets the zip, and it is deleted separately from the
            // folder.
            if (compiledDataFileZip != null) {
                FileUtil.del(compiledDataFileZip);
            }
        }
    }

    @Override
    public void addProjectsInfo(List<Application> applicationList) {
        if(CollectionUtils.isEmpty(applicationList)){
            return;
        }
        // Projects, data group histories and process histories are each fetched once for all
        // codes, then grouped by application code, instead of one query per app.
        List<String> appCodes = applicationList.stream().map(Application::getCode).collect(Collectors.toList());
        List<Project> projectList = projectMongoDao.selectProjectByApplications(appCodes);
        Map<String, List<Project>> appProjectsMap = CollectionUtils.isEmpty(projectList) ? new HashMap<>() : projectList.stream().collect(Collectors.groupingBy(Project::getApplication));
        List<DataGroupHistory> dataGroupHistoryList = dataGroupHistoryMongoDao.selectByApplications(appCodes);
        Map<String, List<DataGroupHistory>> appDataGroupHistoriesMap = CollectionUtils.isEmpty(dataGroupHistoryList) ? new HashMap<>() : dataGroupHistoryList.stream().collect(Collectors.groupingBy(DataGroupHistory::getApplication));
        List<ProcessHistory> processHistories = processHistoryMongoDao.findByApplicationCodes(appCodes);
        Map<String, List<ProcessHistory>> appProcessHistoriesMap = CollectionUtils.isEmpty(processHistories) ? new HashMap<>() : processHistories.stream().collect(Collectors.groupingBy(ProcessHistory::getApplication));
        for(Application app : applicationList){
            ProjectsInfo projectsInfo = new ProjectsInfo();
            // Every app gets a ProjectsInfo, even with no projects. In that case single and
            // combination are left unset rather than empty.
            app.setProjectsInfo(projectsInfo);
            String appCode = app.getCode();
            List<Project> projectsOfCurrApp = appProjectsMap.get(appCode);
            List<DataGroupHistory> dataGroupHistoriesOfCurrApp = appDataGroupHistoriesMap.get(appCode);
            List<ProcessHistory> processHistoriesOfCurrApp = appProcessHistoriesMap.get(appCode);

            if(!CollectionUtils.isEmpty(projectsOfCurrApp)){
                // projectFrom is compared case-insensitively. Projects with any other value land
                // in neither list.
                List<Project> singleProjects = projectsOfCurrApp.stream().filter(p -> "single".equalsIgnoreCase(p.getProjectFrom())).collect(Collectors.toList());
                projectsInfo.setSingle(packageSingleProjectEffectiveVersionInfos(singleProjects,processHistoriesOfCurrApp));
                List<Project> combinationProjects = projectsOfCurrApp.stream().filter(p -> "combination".equalsIgnoreCase(p.getProjectFrom())).collect(Collectors.toList());
                projectsInfo.setCombination(packageCombinProjectEffectiveVersionInfos(combinationProjects,dataGroupHistoriesOfCurrApp));
            }
        }
    }

    /**
     * Builds one entry per combination project. The version remark comes from data group
     * histories.
     */
    private List<ProjectVersionInfo> packageCombinProjectEffectiveVersionInfos(List<Project> projectList,List<DataGroupHistory> dataGroupHistoryList){
        List<ProjectVersionInfo> result = new ArrayList<>();
        if(CollectionUtils.isEmpty(projectList)){
            return result;
        }
        result = projectList.stream().map(p->{
            ProjectVersionInfo pvInfo = new ProjectVersionInfo();
            pvInfo.setProjectCode(p.getCode());
            pvInfo.setProjectName(MultiLanguageUtils.getValueBylocale(p.getLang(), "name"));
            String adpVersion = p.getAdpVersion();
            pvInfo.setVersion(adpVersion);
            if(StringUtils.isNotBlank(adpVersion) && !CollectionUtils.isEmpty(dataGroupHistoryList)){
                // Combination remarks match on version only, across all of the app's data group
                // histories, not per project. The first match wins, and no match leaves the remark
                // null.
                String adpRemark = dataGroupHistoryList.stream().filter(d -> adpVersion.equals(d.getAdpVersion())).findFirst().map(DataGroup::getAdpRemark).orElse(null);
                pvInfo.setVersionRemark(adpRemark);
            }
            return pvInfo;
        }).collect(Collectors.toList());
        return result;
    }

    /**
     * Builds one entry per single project. The version remark comes from process histories.
     */
    private List<ProjectVersionInfo> packageSingleProjectEffectiveVersionInfos(List<Project> projectList,List<ProcessHistory> processHistoryList){
        List<ProjectVersionInfo> result = new ArrayList<>();
        if(CollectionUtils.isEmpty(projectList)){
            return result;
        }
        result = projectList.stream().map(p->{
            ProjectVersionInfo pvInfo = new ProjectVersionInfo();
            pvInfo.setProjectCode(p.getCode());
            pvInfo.setProjectName(MultiLanguageUtils.getValueBylocale(p.getLang(), "name"));
            String adpVersion = p.getAdpVersion();
            pvInfo.setVersion(adpVersion);
            if(StringUtils.isNotBlank(adpVersion) && !CollectionUtils.isEmpty(processHistoryList)){
                // Single-project remarks must match both the project code and the version.
                String adpRemark = processHistoryList.stream().filter(h -> StringUtils.equals(p.getCode(), h.getCode()) && adpVersion.equals(h.getAdpVersion())).findFirst().map(com.drarenor.athena.mongodb.domain.process.Process::getAdpRemark).orElse(null);
                pvInfo.setVersionRemark(adpRemark);
            }
            return pvInfo;
        }).collect(Collectors.toList());

        return result;
    }

    @Override
    public List<Application> getApplicationsV2(QueryApplicationParamReqV2Dto queryAppReq) {
        return null;
    }

    @Override
    public List<Application> getApplications(List<String> relatedAppCodes) {
        // Only codes whose abandon is 0 are returned.
        Criteria criteriaApp = Criteria.where("abandon").is(0).and("code").in(relatedAppCodes);
        Query queryApp = new Query(criteriaApp);
        return mongoPrimaryRepositoryDecorator.find(queryApp, Application.class);
    }

    @Override
    public List<TenantAppDTO> getWorkBenchApplication() {
        // 查询租户已授权的应用
        TenantAuthAppDTO tenantAuthApp = cacService.queryTenantApp(0);
        // A null response or no authorizations gives an empty list, never null.
        if (null != tenantAuthApp && !CollectionUtils.isEmpty(tenantAuthApp.getAuthorizations())) {
            List<TenantAppDTO> authorizations = tenantAuthApp.getAuthorizations();
            return authorizations;
        }
        return new ArrayList<>();
    }
}
