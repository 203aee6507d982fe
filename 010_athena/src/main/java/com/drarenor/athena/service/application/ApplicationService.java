/*
 * Declares the central application operations. These cover querying and paging applications,
 * creating, updating, copying and deleting them, and compiling them with their logs and details.
 * They also cover syncing compiled data locally, home-page and overview data for each kind of
 * application, service codes, deploy and switch plans, solution permission checks, and visit
 * records. Several methods come in overloads that differ only by parameter type, so the argument's
 * static type chooses which one runs.
 */
package com.drarenor.athena.service.application;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.compile.CompileDetail;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.domain.compile.CompileLogParam;
import com.drarenor.athena.domain.compile.CompileParam;
import com.drarenor.athena.domain.pagedesign.TenantInfo;
import com.drarenor.athena.domain.publish.ModulePublishParam;
import com.drarenor.athena.domain.publish.pipeline.AppCompileDataResult;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.application.ApplicationBackServiceDetailVO;
import com.drarenor.athena.dto.application.ApplicationCompileDataDto;
import com.drarenor.athena.dto.application.ApplicationCompileDataReq;
import com.drarenor.athena.dto.application.ApplicationCopyDto;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.dto.application.ApplicationExperienceOverTimeRes;
import com.drarenor.athena.dto.application.ApplicationVO;
import com.drarenor.athena.dto.application.DeleteAppInfo;
import com.drarenor.athena.dto.application.QueryApplicationParamReqDto;
import com.drarenor.athena.dto.application.QueryApplicationParamReqV2Dto;
import com.drarenor.athena.dto.archive.ApplicationDto;
import com.drarenor.athena.dto.individualApp.AppAllJobsResDto;
import com.drarenor.athena.dto.individualApp.SearchStandardAppInfoReqDto;
import com.drarenor.athena.dto.individualApp.SearchStandardAppInfoResDto;
import com.drarenor.athena.dto.serverSource.ApplicationResourceVo;
import com.drarenor.athena.mongodb.domain.application.AgileApplicationOverView;
import com.drarenor.athena.mongodb.domain.application.AgileInquiryApplicationOverView;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationDTDFlow;
import com.drarenor.athena.mongodb.domain.application.ApplicationExample;
import com.drarenor.athena.mongodb.domain.application.ApplicationHomePageData;
import com.drarenor.athena.mongodb.domain.application.ApplicationOverView;
import com.drarenor.athena.mongodb.domain.application.ModelApplicationOverView;
import com.drarenor.athena.mongodb.domain.application.TenantApplication;
import com.drarenor.athena.proxy.cac.service.dto.TenantAppDTO;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ApplicationService {
    /**
     * Returns the raw Pagination type, so callers must cast its items. searchStandardAppInfo, by
     * contrast, types its page.
     */
    Pagination getApplications(QueryApplicationParamReqDto queryApplicationParamReqDto);

    /**
     * Takes the token, type, paging numbers and auths string as separate arguments rather than one
     * request object.
     */
    Pagination getAuthsApplications(String condition, String token, Integer appType, Integer pageNum, Integer pageSize, String auths);

    Application getApplication(String code);

    List<Application> getApplicationByCategory(String category);

    void deleteByCode(String code);

    void deleteHighAppByCode(Application application);

    void updateApplication(Application application, String token);

    void updateAppWithIam(Application application, String token);

    Integer addApplication(Application application);

    /**
     * The overload with iamToken lets callers supply the token explicitly; the other takes none.
     */
    Integer addApplication(Application application, String iamToken);

    ApplicationVO queryApplication(String code);

    List<ApplicationDto> getAllApplications();

    List<Application> getApplicationByGitlab();

    void appAuthUser(String appCode);

    /**
     * compile, moduleCompile, moduleCompileV1 and singleModelCompile all return a String for the
     * started compile.
     */
    String compile(CompileParam compileParam);

    String moduleCompile(CompileParam compileParam);

    List<JSONObject> queryCompileLog(String application, String token);

    Pagination queryCompileLogByPage(CompileLogParam compileLogParam);

    List<CompileDetail> queryCompileDetail(String compileCode);

    /**
     * The returned list of maps has the same shape as the appInfo parameter of iamCreateModule and
     * createCommodity, so its result can be passed on to them.
     */
    List<Map<String,Object>> iamCreateApplication(Application application, String iamToken, String appId);

    void iamCreateModule(Application application, List<Map<String, Object>> appInfo);

    void createCommodity(List<Map<String, Object>> appInfo, String appId, String tenantTeamId);

    boolean isMemberInApp(String appCode);

    /**
     * There are two copyApplication overloads: this one takes ApplicationCopyDto and the other
     * ApplicationCopyMappingDto.
     */
    void copyApplication(ApplicationCopyDto applicationCopyDto);

    void deleteAppByCodeAndBranch(String code, String branch);

    List<ApplicationExample> getExampleApplications(Integer appType);

    JSONObject installExampleApp(String code, String sourceCode, String token, String name, String description, Object lang, Boolean isFromNewbieTask);

    /**
     * Home pages share ApplicationHomePageData, parameterised by the overview type of each kind:
     * plain here, then model, agile and agile inquiry.
     */
    ApplicationHomePageData<ApplicationOverView> appHomePage(String appCode);

    ApplicationOverView appOverview(String appCode);

    ApplicationDTDFlow appDTDFlow(String appCode);

    /**
     * Returns a File for the compiled data directory described by the CompileDto.
     */
    File getCompiledDataDirector(CompileDto compileDto);

    void syncData2Local(CompileDto compileDto);

    /**
     * The V1 sync narrows the sync to one primary-key value in one collection and service. The
     * other version takes a whole CompileDto.
     */
    void syncData2LocalV1(String application, String branch, String gitClonePath, Object pkValue, String collectionName, String serviceCode);

    /**
     * relationTableMap is keyed by JSONObject, so lookups depend on JSONObject equality of the
     * keys.
     */
    String getNodeCypher(File nodeFile, String application, String version, String labelPK, Map<JSONObject, JSONArray> relationTableMap);

    Application getApplicationInAuth(String code);

    String moduleCompileV1(CompileParam compileParam, Object pkValue, String serviceCode, String collectionName);

    List<Application> getAllAppInTenant(String token);

    List<ApplicationCompileDataDto> getAppCompileData(ApplicationCompileDataReq applicationCompileDataReq);

    Application selectApplicationFromDevBranch(String code);

    String getAppToken(String code);

    void addApplicationServiceCode(List<String> serviceCode, Application application);

    void addBackendServiceCode(List<String> serviceCode);

    void editApplicationServiceCode(Collection<String> serviceCode, Application application);

    /**
     * Returns a Set, so duplicate service codes in the input collapse.
     */
    Set<String> validServiceCodesActive(List<String> serviceCode);

    ApplicationHomePageData<ModelApplicationOverView> modelAppHomePage(String appCode);

    void deleteAllAppInfoExcludeSpecify(DeleteAppInfo deleteAppInfo);

    void backupAllAppInfoExcludeSpecify(DeleteAppInfo deleteAppInfo);

    ApplicationHomePageData<AgileApplicationOverView> agileAppHomePage(String appCode);

    ApplicationHomePageData<AgileInquiryApplicationOverView> agileInquiryAppHomePage(String appCode);

    /**
     * Three getApplications overloads exist. Passing a List<String> selects the List overload
     * below, because it is more specific than Collection. Only other collections reach this one.
     */
    List<Application> getApplications(Collection<String> applicationCode);

    void findApplicationCreator();

    void accessRecord(String applicationCode);

    /**
     * num limits how many recent visits are returned; condition and appType narrow them.
     */
    List<Application> queryRecentVisit(String condition, int num, Integer appType);

    List<Application> queryRecentCreate(String condition, Integer appType);

    Application queryApplicationLatestCompileInfo(String application);

    List<AppCompileDataResult> queryCompileDataByEnv(List<String> applicationList, String envServiceId);

    void createModule(JSONObject request);

    List<Application> queryByEnv(String envServiceId, String operate);

    List<Application> queryByCodes(List<String> codes);

    List<ApplicationExperienceOverTimeRes> queryExperienceOverTime(List<String> codes);

    Map<String, MultiLanguageDTO> queryModuleExperienceOverTime();

    JSONObject queryApplicationHooks(String applicationCode);

    ApplicationBackServiceDetailVO queryApplicationBackServiceDetail(String applicationCode);

    Map<String, List<ApplicationResourceVo>> getResourceFromBackService(String applicationCode);

    List<TenantApplication> queryTenantApplications(String condition);

    Pagination<SearchStandardAppInfoResDto> searchStandardAppInfo(SearchStandardAppInfoReqDto searchStandardAppInfoReqDto);

    AppAllJobsResDto getAllJobs(String applicationCode);

    /**
     * The mapping variant of the copy, taking an ApplicationCopyMappingDto.
     */
    void copyApplication(ApplicationCopyMappingDto applicationCopyMappingDto);

    void publishDataSync(String collectDataFieldId, String application);

    List<JSONObject> getApplicationBaseInfo();

    String addDeployPlan(JSONObject jsonObject, String token);

    JSONObject addSwitchPlan(JSONObject jsonObject, String token);

    void getSolutionPermissionVerification(Integer appType, String token);

    Map<String, MultiLanguageDTO> querySolutionAuthorizeTimeoutReminder(String token);

    void toTagApplication(String application);

    void updateForExternalComponents(Application application);

    /**
     * Takes and returns the language map, adding entries built from name and description.
     */
    Map<String,MultiLanguageDTO> addLang(Map<String,MultiLanguageDTO> lang, String name, String description);

    List<TenantInfo> getTestUseTenantInfo(String appCode, String env);

    List<Application> queryIndividualAppStatus(List<String> appCodes);

    String singleModelCompile(CompileParam compileParam, ModulePublishParam modulePublishParam);

    void addProjectsInfo(List<Application> applicationList);

    /**
     * The V2 query returns a plain list, not a Pagination.
     */
    List<Application> getApplicationsV2(QueryApplicationParamReqV2Dto queryAppReq);

    List<Application> getApplications(List<String> relatedAppCodes);

    List<TenantAppDTO> getWorkBenchApplication();
}
