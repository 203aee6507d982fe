/*
 * Serves the /application REST endpoints that list, create, update, delete, compile, copy, export
 * and import applications, and hands almost every call to ApplicationService or a related service
 * before wrapping the result in ResultBean. The create paths addV2, addV3 and highCodeAdd follow
 * one order. They validate the request, reject a database id already bound to another backend
 * service unless the caller's token is in ignoreToken, and register the application through
 * addApplication. Only then do they open backend resources inside a try block whose failures are
 * just logged, so the created application is still returned. The update paths updateV2, updateV3
 * and highCodeEdit merge the stored BackendServicePO regions with the requested server resources
 * around the update of the application itself. Some endpoints read the caller's token from the
 * current thread through CurThreadInfoUtils, and others take it from the auth-user request header.
 */
package com.drarenor.athena.controller;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.synonym.service.impl.ExcelUtil;
import com.drarenor.athena.annotation.SolutionPermissionVerification;
import com.drarenor.athena.auth.annotation.FuncAuth;
import com.drarenor.athena.auth.domain.AuthQueryCondition;
import com.drarenor.athena.auth.domain.AuthSingleQuery;
import com.drarenor.athena.auth.metadata.enums.CombineTypeEnum;
import com.drarenor.athena.auth.service.AuthApiService;
import com.drarenor.athena.auth.service.UserService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.domain.compile.CompileDetail;
import com.drarenor.athena.domain.compile.CompileLogParam;
import com.drarenor.athena.domain.compile.CompileParam;
import com.drarenor.athena.domain.export.ApplicationExportParam;
import com.drarenor.athena.domain.export.ApplicationImportParam;
import com.drarenor.athena.domain.modeldesign.BackendServicePO;
import com.drarenor.athena.domain.publish.pipeline.AppCompileDataResult;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.application.ApplicationBackServiceDetailVO;
import com.drarenor.athena.dto.application.ApplicationCompileDataDto;
import com.drarenor.athena.dto.application.ApplicationCompileDataReq;
import com.drarenor.athena.dto.application.ApplicationCopyDto;
import com.drarenor.athena.dto.application.ApplicationExperienceOverTimeRes;
import com.drarenor.athena.dto.application.ApplicationVO;
import com.drarenor.athena.dto.application.QueryApplicationParamReqDto;
import com.drarenor.athena.dto.application.QueryApplicationParamReqV2Dto;
import com.drarenor.athena.dto.serverSource.ApplicationInfoReqVo;
import com.drarenor.athena.dto.serverSource.ApplicationResourceVo;
import com.drarenor.athena.enums.SolutionPermissionVerificationEnum;
import com.drarenor.athena.log.RequestWrapper;
import com.drarenor.athena.mongodb.domain.appCustomConfig.ApplicationCustomConfig;
import com.drarenor.athena.mongodb.domain.application.AgileApplicationOverView;
import com.drarenor.athena.mongodb.domain.application.AgileInquiryApplicationOverView;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationBaseInfoExportData;
import com.drarenor.athena.mongodb.domain.application.ApplicationHomePageData;
import com.drarenor.athena.mongodb.domain.application.ApplicationOverView;
import com.drarenor.athena.mongodb.domain.application.DeleteApplicationDetail;
import com.drarenor.athena.mongodb.domain.application.ModelApplicationOverView;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.proxy.cac.service.dto.TenantAppDTO;
import com.drarenor.athena.service.ServerSource.BackendService;
import com.drarenor.athena.service.ServerSource.ServiceDeployRecordService;
import com.drarenor.athena.service.appCustomConfig.ApplicationCustomConfigService;
import com.drarenor.athena.service.application.ApplicationConfigService;
import com.drarenor.athena.service.application.ApplicationDataManageService;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.applicationHandler.dto.QueryCompileData4AgileDto;
import com.drarenor.athena.service.applicationHandler.dto.QueryDeleteLogAndProcessDto;
import com.drarenor.athena.service.applicationHandler.service.ApplicationDeletionService;
import com.drarenor.athena.service.individualApp.IndividualAppService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.PatternUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.constraints.NotBlank;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.Assert;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/application")
@Slf4j
@Tag(name = "应用相关接口",description = "b3c6d2f0-0a45-4710-b35e-3ae5880c07ed")
public class ApplicationController {
    /**
     * Main delegate for nearly every endpoint; the controller itself keeps no per-request state
     * apart from the static ignoreToken set.
     */
    @Autowired
    private ApplicationService applicationService;
    /**
     * Resolves the caller's tenant from the current token when backend resources are opened or
     * edited.
     */
    @Autowired
    private TenantService tenantService;
    /**
     * Reads and writes the BackendServicePO records that tie an application to its database
     * resources, regions and deployment task id.
     */
    @Autowired
    private BackendService backendService;
    /**
     * Opens server resources and deploys projects, returning the task id that is later stored on
     * the BackendServicePO.
     */
    @Autowired
    private ServiceDeployRecordService serviceDeployRecordService;
    @Autowired
    private ApplicationDataManageService applicationDataManageService;
    @Autowired
    private PresetDataService presetDataService;
    /**
     * Static and shared by all requests. A token in this set skips the dbId-in-use check in addV2
     * and addV3, but not the resource opening. Nothing in this class adds to it; it is public, so
     * entries must come from elsewhere.
     */
    public static final Set<String> ignoreToken = new HashSet<>();

    @Autowired
    private ApplicationDeletionService applicationDeletionService;
    @Autowired
    private AuthApiService authApiService;

    /**
     * The qualifier picks the authUserService bean; compile uses it only to get the tenant id for
     * the DATASTANDARDS permission check.
     */
    @Autowired
    @Qualifier("authUserService")
    private UserService userService;

    @Autowired
    private ApplicationConfigService applicationconfigService;

    /**
     * Used only by saveCustomConfig to store the custom front-end config of TYPE_TTT applications.
     */
    @Resource
    private ApplicationCustomConfigService applicationCustomConfigService;

    /**
     * Set through the setter below instead of field injection; only deleteApplicationV2 reads it.
     */
    private IndividualAppService individualAppService;

    @Autowired
    public void setIndividualAppService(IndividualAppService individualAppService) {
        // Spring calls this once at startup, before any request can reach deleteApplicationV2.
        this.individualAppService = individualAppService;
    }

    @GetMapping("/all")
    public ResultBean<List> getAllApplications(){
        // Returns whatever list the service builds, with the raw List type, unfiltered by the
        // query parameters the other list endpoints take.
        return ResultBean.success(applicationService.getAllApplications());
    }

    @GetMapping("/get")
    @Operation(summary = "应用列表")
    public ResultBean<Pagination<Application>> getApplications(@RequestParam String condition,
                                            @RequestParam(required = false, defaultValue = "1") Integer pageNum,
                                            @RequestParam(required = false, defaultValue = "40") Integer pageSize,
                                            @RequestParam(required = false) Integer appType,
                                            @RequestParam(required = false)  String auth,
                                            @Schema(description = "使用租户id")
                                            @RequestParam(required = false) String tenantId) {
        // Packs the query parameters into one DTO. When they are absent, pageNum defaults to 1 and
        // pageSize to 40, while appType, auth and tenantId stay null; condition is required.
        QueryApplicationParamReqDto queryApplicationParamReqDto = new QueryApplicationParamReqDto(condition, pageNum, pageSize, appType, auth, tenantId);
        return ResultBean.success(applicationService.getApplications(queryApplicationParamReqDto));
    }

    /**
     * @param  reqV2Dto
     * @return 查询App|SaaS应用
     */
    @PostMapping("/get")
    @Operation(summary = "应用列表")
    public ResultBean<List<Application>> getApplicationsV2(@RequestBody QueryApplicationParamReqV2Dto reqV2Dto) {
        // POST variant of /get that takes its filter in the body and returns a plain list instead
        // of a Pagination.
        return ResultBean.success(applicationService.getApplicationsV2(reqV2Dto));
    }

    /**
     * @return 查询工作台应用列表
     */
    @PostMapping("queryWorkBench")
    public ResultBean<List<TenantAppDTO>> getWorkBenchApplication(){
        // Takes no input; the service decides whose workbench to list.
        return ResultBean.success(applicationService.getWorkBenchApplication());
    }

    @GetMapping("/getAuthsApplications")
    public ResultBean<Pagination> getAuthsApplications(@RequestParam String condition,
                                                     @RequestParam(required = false, defaultValue = "1") Integer pageNum,
                                                     @RequestParam(required = false, defaultValue = "40") Integer pageSize,
                                                     @RequestParam(required = false) Integer appType,
                                                     @RequestParam  String auths,
                                                     @RequestHeader("digi-middleware-auth-user") String token) {
        // The token comes from the auth-user header and is passed through with the required auths
        // value, so the service can filter by those permissions.
        return ResultBean.success(applicationService.getAuthsApplications(condition, token, appType, pageNum, pageSize, auths));
    }


    @GetMapping("/queryApplicationDetail")
    public ResultBean<ApplicationBackServiceDetailVO> queryApplicationBackServiceDetail(
            @NotBlank(message = "应用code不能为空")
            String applicationCode){
        // applicationCode is bound by name from the query string and passed straight through.
        return ResultBean.success(applicationService.queryApplicationBackServiceDetail(applicationCode));
    }

    @PostMapping("/add")
    public ResultBean<?> addApplication(@RequestBody Application application) {
        // addApplication signals a code clash by returning 1. Any other value, including 0, is
        // treated as success.
        Integer result = applicationService.addApplication(application);
        if (result == 1) {
            // Code -1 with this message tells the client the code already exists and an appToken
            // is needed to verify it.
            return ResultBean.fail(-1, "IAM application already exists, please enter appToken to verify");
        }
        return ResultBean.success("Save successfully");
    }


    /**
     * /application/add 接口的升级版本，新增参数改为传输对象
     * @param applicationInfoReqVo {application:{}, createType, serviceCode, dbId}
     * @return
     */
    @PostMapping("/addV2")
    @SolutionPermissionVerification(type = SolutionPermissionVerificationEnum.CREATE)
    public ResultBean<Application> addApplicationV2(@RequestBody ApplicationInfoReqVo applicationInfoReqVo) {
        // Runs before any lookup or write, so request-level checks come before the database-id
        // check and the insert.
        applicationInfoReqVo.validate();

        //  ---------------后端开通资源-------------------
        if(ApplicationInfoReqVo.CREATE_BACKEND_TYPE.equals(applicationInfoReqVo.getCreateType())
                && !ignoreToken.contains(CurThreadInfoUtils.getIamToken())){
            //先查询dbId是否已经被使用
            BackendServicePO backendServicePO = backendService.checkDBIdIsUsed(applicationInfoReqVo.getDbId());
            // A non-null record means another service already holds this dbId. Throwing here
            // aborts before the application is stored, and the message names the holding service
            // code.
            if(backendServicePO != null){
                throw new RuntimeException(String.format("数据库资源已被%s服务选用",backendServicePO.getServiceCode()));
            }
        }
        Application application = applicationInfoReqVo.getApplication();
        //----------------------------------------

        Integer result = applicationService.addApplication(application);
        if (result == 1) {
            return ResultBean.fail(-1, "代号已存在，请重新输入");
        }

        //  ---------------后端开通资源-------------------
        try {
            if(ApplicationInfoReqVo.CREATE_BACKEND_TYPE.equals(applicationInfoReqVo.getCreateType())) {
                // The app token registered for this code and the caller's tenant are set on the
                // request object before it is converted and passed to addDeployRecord, so both
                // calls see them.
                String appTokenInIam = applicationService.getAppToken(application.getCode());
                String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
                applicationInfoReqVo.setAppToken(appTokenInIam);
                applicationInfoReqVo.setTenantId(tenantId);

                //1、创建应用资源记录
                backendService.createServiceCode(applicationInfoReqVo.convertBackendServicePO());
                //2、设置部署服务记录
                serviceDeployRecordService.addDeployRecord(applicationInfoReqVo);
            }else if(ApplicationInfoReqVo.ALREADY_BACKEND_TYPE.equals(applicationInfoReqVo.getCreateType())){
                // For the already-exists backend type, the given service code is bound to the new
                // application instead of creating resources.
                applicationService.addApplicationServiceCode(applicationInfoReqVo.getServiceCode(), applicationInfoReqVo.getApplication());
            }
        }catch (Exception e){
            // The log prefix states that the application itself was created; only the resource
            // step failed.
            log.error("应用创建成功，" + e.getMessage(), e);
        }
        //----------------------------------------
        return ResultBean.success(applicationInfoReqVo.getApplication());
    }

    /**
     * @param applicationInfoReqVo 应用代号可由预置数据 PASS_APP_ID 指定
     * @return
     */
    @PostMapping("/addV3")
    @SolutionPermissionVerification(type = SolutionPermissionVerificationEnum.CREATE)
    public ResultBean<Application> addApplicationV3(@RequestBody ApplicationInfoReqVo applicationInfoReqVo) {
        // A non-blank preset PASS_APP_ID replaces the code sent by the client. This happens before
        // batchValidate, so validation sees the preset code.
        String paasAppId4OpenSource = getPaasAppId4OpenSource();
        if(StringUtils.isNotBlank(paasAppId4OpenSource)){
            applicationInfoReqVo.getApplication().setCode(paasAppId4OpenSource);
        }
        applicationInfoReqVo.batchValidate();

        //  ---------------后端开通资源-------------------
        if(ApplicationInfoReqVo.CREATE_BACKEND_TYPE.equals(applicationInfoReqVo.getCreateType())
                && !ignoreToken.contains(CurThreadInfoUtils.getIamToken())){
            //先查询dbId是否已经被使用
            for (ApplicationResourceVo resource : applicationInfoReqVo.getServerResources()) {
                BackendServicePO backendServicePO = backendService.checkDBIdIsUsed(resource.getDbId());
                if(backendServicePO != null){
                    throw new BusinessException(String.format("数据库资源已被%s服务选用",backendServicePO.getServiceCode()));
                }
            }
        }
        Application application = applicationInfoReqVo.getApplication();
        //----------------------------------------
        application.setAppTypes(Arrays.asList(application.getAppType()));
        //如果创建类型是后端资源，添加高代码类型
        if(ApplicationInfoReqVo.CREATE_BACKEND_TYPE.equals(applicationInfoReqVo.getCreateType())) {
            application.setAppTypes(Arrays.asList(application.getAppType(), AppTypeEnum.TYPE_HIGH.getAppType()));
        }
        // Unlike /add and /addV2, a code clash here throws a BusinessException instead of
        // returning a failure result.
        Integer result = this.applicationService.addApplication(application);
        if (result == 1) {
            throw new BusinessException(-1, "应用代号在IAM已存在，创建失败！");
        }

        //  --创建定制应用自定义配置--begin
        this.saveCustomConfig(application);
        //  --创建定制应用自定义配置--end

        //  ---------------后端开通资源-------------------
        try {
            if(ApplicationInfoReqVo.CREATE_BACKEND_TYPE.equals(applicationInfoReqVo.getCreateType())) {
                // Creates the BackendServicePO and starts opening the server resources; see
                // openBackedServiceResources.
                this.openBackedServiceResources(applicationInfoReqVo, application);
            }else if(ApplicationInfoReqVo.ALREADY_BACKEND_TYPE.equals(applicationInfoReqVo.getCreateType())){
                applicationService.addApplicationServiceCode(applicationInfoReqVo.getServiceCode(), applicationInfoReqVo.getApplication());
            }
        }catch (Exception e){
            // As in addV2, a failure while opening resources is logged and the created application
            // is still returned.
            log.error("应用创建成功，开通资源异常 ={}", e);
        }
        //----------------------------------------
        return ResultBean.success(applicationInfoReqVo.getApplication());
    }


    /**
     * 创建定制应用自定义配置
     * @param application
     */
    private void saveCustomConfig(Application application) {
        // Only TYPE_TTT applications get a custom config; every other type returns without writing
        // anything.
        if(!AppTypeEnum.TYPE_TTT.getAppType().equals(application.getAppType())){
            return;
        }
        ApplicationCustomConfig applicationCustomConfig = new ApplicationCustomConfig();
        //  基础配置
        applicationCustomConfig.setApplication(application.getCode());
        applicationCustomConfig.setAppId(application.getCode());

        applicationCustomConfig.setName(application.getCode());
        applicationCustomConfig.setDescription(application.getName());
        // Builds {"description": {zh_CN, zh_TW, en_US}} from the "name" entry of lang. If lang is
        // empty or has no name entry, an empty map is stored.
        Map<String, Map<String, String>> descriptionMap = new HashMap<>();
        Map<String, MultiLanguageDTO> lang = application.getLang();
        if(CollectionUtil.isNotEmpty(lang)){
            MultiLanguageDTO name = lang.get("name");
            if(Objects.nonNull(name)){
                Map<String,String> map = new HashMap<>();
                // Objects.toString with a null default keeps a missing translation as null instead
                // of the string "null".
                map.put("zh_CN",Objects.toString(name.getZh_CN(), null));
                map.put("zh_TW",Objects.toString(name.getZh_TW(), null));
                map.put("en_US",Objects.toString(name.getEn_US(), null));
                descriptionMap.put("description",map);
            }
        }
        applicationCustomConfig.setLang(descriptionMap);

        //  核心配置
        applicationCustomConfig.setPath("package-"+application.getCode());
        // Whatever transUpperCase returns from the code prefixes both names. If it returns R,
        // chunkName is R + "Module.js" and remoteName is R + "Module".
        String transUpperCase = PatternUtils.transUpperCase(application.getCode());
        applicationCustomConfig.setChunkName(transUpperCase + "Module.js");
        // 开启微前端
        applicationCustomConfig.setIsMF(true);
        applicationCustomConfig.setRemoteName(transUpperCase + "Module");
        applicationCustomConfig.setExposedModule("./"+application.getCode());

        //保存应用自定义配置
        applicationCustomConfigService.addCustomConfig(applicationCustomConfig);
    }

    @PostMapping("/highCodeAdd")
    public ResultBean<Application> highCodeApplicationAdd(@RequestBody ApplicationInfoReqVo applicationInfoReqVo) {
        // Both checks run before addApplication, so a failed request or repository check leaves
        // nothing stored.
        applicationInfoReqVo.batchValidate4highCodeApp();
        serviceDeployRecordService.checkRepository(applicationInfoReqVo);
        Application application = applicationInfoReqVo.getApplication();
        // High-code apps keep only their own appType; the high-code type is not added here as it
        // is in addV3.
        application.setAppTypes(Arrays.asList(application.getAppType()));
        Integer result = applicationService.addApplication(application);
        if (result == 1) {
            throw new BusinessException(-1, "应用代号已存在，请重新输入");
        }

        //  ---------------开通专案-------------------
        try {
            // A failed project deployment is logged only; the response still reports the created
            // application.
            this.deployAppAndSaveBackService(applicationInfoReqVo, application);
        }catch (Exception e){
            log.error("应用创建成功，开通专案异常 ={}", e);
        }
        //----------------------------------------
        return ResultBean.success(applicationInfoReqVo.getApplication());
    }


    /**
     * 从预置数据 PASS_APP_ID 获取paasAppId，不存在时返回null
     * @return
     */
    public String getPaasAppId4OpenSource() {
        // Each failure mode returns null: an exception while reading the preset is logged as a
        // warning, and a missing preset yields null as well. A blank value is returned as is, and
        // addV3 ignores it through isNotBlank.
        try {
            PresetData presetData = presetDataService.getPresetDataObject("PASS_APP_ID");
            if(!Objects.nonNull(presetData)){
                return null;
            }
            return presetData.getValue();
        } catch (Exception e) {
            log.warn("there is no PresetData key = 'PASS_APP_ID', please check!");
            return null;
        }
    }

    /**
     * 开通资源
     * @param applicationInfoReqVo
     * @param application
     */
    private void openBackedServiceResources(ApplicationInfoReqVo applicationInfoReqVo,Application application) {
        //1、创建应用资源记录
        String appTokenInIam = applicationService.getAppToken(application.getCode());
        // appToken and tenantId must be on the request before convertBackendServicePOV2 builds the
        // record from it.
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        applicationInfoReqVo.setAppToken(appTokenInIam);
        applicationInfoReqVo.setTenantId(tenantId);
        // opType "1" marks a create; addBackedServiceResources4Update uses "2" for a modify and
        // falls back to "1".
        applicationInfoReqVo.setOpType("1");
        BackendServicePO backendServicePO = applicationInfoReqVo.convertBackendServicePOV2();
        // The record is created before the server resources are opened, so it exists even if
        // openServerSourceV2 returns no task id.
        backendService.createServiceCode(backendServicePO);

        //2、设置部署服务记录
        String taskId = serviceDeployRecordService.openServerSourceV2(applicationInfoReqVo);
        if(StringUtils.isNotBlank(taskId)){
            backendServicePO.setTaskId(taskId);
            backendServicePO.setStatus("pending");
            backendService.updateServiceCode(backendServicePO);
        }
    }

    /**
     * 创建应用资源记录并开通专案
     * @param applicationInfoReqVo
     * @param application
     */
    private void deployAppAndSaveBackService(ApplicationInfoReqVo applicationInfoReqVo,Application application) {
        //1、创建应用资源记录
        String appTokenInIam = applicationService.getAppToken(application.getCode());
        // One tenant lookup supplies tenantId, tenantSid and the user's email, which the project
        // deployment needs in addition to the tenant id.
        JSONObject tenantJson = tenantService.getTenantInfoByToken(CurThreadInfoUtils.getIamToken());
        applicationInfoReqVo.setAppToken(appTokenInIam);
        applicationInfoReqVo.setTenantId(tenantJson.getString("tenantId"));
        applicationInfoReqVo.setTenantSid(tenantJson.getString("tenantSid"));
        applicationInfoReqVo.setUserEmail(tenantJson.getString("email"));
        // Marks the resource record as the high-code service type before conversion.
        applicationInfoReqVo.setServiceType(AppTypeEnum.TYPE_HIGH.getServiceType());
        BackendServicePO backendServicePO = applicationInfoReqVo.convertBackendServicePOV3();
        backendService.createServiceCode(backendServicePO);

        //2、创建专案
        applicationInfoReqVo.getApplication().setCode(application.getCode());
        // deployApp returns the project id. When it is non-blank it becomes the task id and the
        // record is marked "success", unlike the "pending" status set in
        // openBackedServiceResources.
        String id = serviceDeployRecordService.deployApp(applicationInfoReqVo,null);
        if(StringUtils.isNotBlank(id)){
            backendServicePO.setTaskId(id);
            backendServicePO.setStatus("success");
            backendService.updateServiceCode(backendServicePO);
        }
    }

    /**
     * 修改应用，判断修改后端资源
     * @param applicationInfoReqVo
     * @param application
     */
    private void addBackedServiceResources4Update(ApplicationInfoReqVo applicationInfoReqVo,Application application) {
        // No new server resources means nothing to open; updateV3 then goes on to update the
        // application's basic info.
        if(CollectionUtils.isEmpty(applicationInfoReqVo.getServerResources())){
            log.error("addBackedServiceResources4Update 无新增后端服务资源 applicationInfoReqVo.getServerResources is empty！");
            return;
        }
        //1、创建应用资源记录
        String appTokenInIam = applicationService.getAppToken(application.getCode());
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        applicationInfoReqVo.setAppToken(appTokenInIam);
        applicationInfoReqVo.setTenantId(tenantId);
        // Starts as a modify ("2") and switches to a create ("1") when no record exists for this
        // code and tenant.
        applicationInfoReqVo.setOpType("2");
        //查询当前应用是否创建后端服务资源
        BackendServicePO backendServicePO = backendService.selectBackendService(application.getCode(),tenantId);
        if(Objects.isNull(backendServicePO)){
            applicationInfoReqVo.setOpType("1");
            log.info("addBackedServiceResources4Update 当前应用创建的后端服务不存在 需要创建：applicationCode={}",application.getCode());
        }
        // An existing record without a task id was never opened successfully. For example, a
        // record found with taskId "" throws here, before any record is changed.
        if("2".equals(applicationInfoReqVo.getOpType())
                && Objects.nonNull(backendServicePO)
                && StringUtils.isEmpty(backendServicePO.getTaskId())){
            throw new BusinessException("当前应用创建的后端服务资源还未开通成功："+application.getCode()+",任务id为空，先前往创建日志重新创建");
        }
        // Create case: a new record is built from the request, just as in
        // openBackedServiceResources.
        if("1".equals(applicationInfoReqVo.getOpType())){
            backendServicePO = applicationInfoReqVo.convertBackendServicePOV2();
            backendService.createServiceCode(backendServicePO);
        }else if("2".equals(applicationInfoReqVo.getOpType()) && Objects.nonNull(backendServicePO)){ //新增后端资源服务
            List<BackendServicePO.Region> oldRegions = backendServicePO.getRegions();
            List<BackendServicePO.Region> updatesRegionList = applicationInfoReqVo.convertBackendServicePO4Update(oldRegions);
            backendServicePO.setRegions(updatesRegionList);
            backendService.updateServiceCode(backendServicePO);
        }

        //2、设置部署服务记录
        if(Objects.nonNull(backendServicePO)){
            //修改后端资源需要关联日志记录任务id
            applicationInfoReqVo.setTaskId(backendServicePO.getTaskId());
            String taskId = serviceDeployRecordService.openServerSourceV2(applicationInfoReqVo);
            if(StringUtils.isNotBlank(taskId)){
                backendServicePO.setTaskId(taskId);
                backendServicePO.setStatus("pending");
                backendService.updateServiceCode(backendServicePO);
            }
        }
    }

    @PostMapping("/update")
    public ResultBean updateApplication(@RequestBody Application application, @RequestHeader("digi-middleware-auth-user") String token) {
        try {
            // Any failure is rethrown as a BusinessException whose message starts with a fixed
            // prefix, so callers always see one exception type.
            applicationService.updateApplication(application,token);
            return ResultBean.success();
        } catch (Exception e) {
            throw new BusinessException("Updating the application failed. Error message:" + e.getMessage(), e);
        }
    }

    /**
     * 更新应用及其后端服务
     *
     * @param applicationInfoReqVo
     * @return
     */
    @PostMapping("/updateV2")
    public ResultBean<Boolean> updateApplicationV2(@RequestBody ApplicationInfoReqVo applicationInfoReqVo) {
        // Assert.isTrue throws IllegalArgumentException when the list of service codes is null or
        // empty.
        Assert.isTrue(CollectionUtils.isNotEmpty(applicationInfoReqVo.getServiceCode()), "后端服务不能为空");

        // editApplicationServiceCode receives the set this returns, not the raw list from the
        // request.
        Set<String> serviceCodeSet = applicationService.validServiceCodesActive(applicationInfoReqVo.getServiceCode());

        //1、先更新应用的基本信息
        applicationService.updateApplication(applicationInfoReqVo.getApplication(), CurThreadInfoUtils.getIamToken());

        //2、再更新应用的后端服务
        applicationService.editApplicationServiceCode(serviceCodeSet, applicationInfoReqVo.getApplication());
        return ResultBean.success(true);
    }

    /**
     * 更新应用，按创建类型处理后端资源
     *
     * @param applicationInfoReqVo {application:{}, serviceCode:[]}
     * @return
     */
    @PostMapping("/updateV3")
    public ResultBean<Boolean> updateApplicationV3(@RequestBody ApplicationInfoReqVo applicationInfoReqVo) {
        // The create-backend type replaces appTypes with just the high-code type, then adds or
        // modifies the backend resources.
        if(ApplicationInfoReqVo.CREATE_BACKEND_TYPE.equals(applicationInfoReqVo.getCreateType())) {
            applicationInfoReqVo.getApplication().setAppTypes(Arrays.asList(AppTypeEnum.TYPE_HIGH.getAppType()));
            //1、修改资源服务
            this.addBackedServiceResources4Update(applicationInfoReqVo, applicationInfoReqVo.getApplication());
        }else{
            // For any type other than create-backend or already-exists, this empty set is what
            // editApplicationServiceCode receives.
            Set<String> serviceCodeSet = new HashSet<>();
            if(ApplicationInfoReqVo.ALREADY_BACKEND_TYPE.equals(applicationInfoReqVo.getCreateType())) {
                Assert.isTrue(CollectionUtils.isNotEmpty(applicationInfoReqVo.getServiceCode()), "应用后端不能为空");
                // The service codes are registered before they are checked, and the set returned
                // by the check is what gets linked.
                applicationService.addBackendServiceCode(applicationInfoReqVo.getServiceCode());
                serviceCodeSet = applicationService.validServiceCodesActive(applicationInfoReqVo.getServiceCode());
            }
            //1、更新应用的后端服务
            applicationService.editApplicationServiceCode(serviceCodeSet, applicationInfoReqVo.getApplication());
        }
        //2、再更新应用的基本信息
        applicationService.updateApplication(applicationInfoReqVo.getApplication(), CurThreadInfoUtils.getIamToken());

        return ResultBean.success(true);
    }


    @PostMapping("/highCodeEdit")
    public ResultBean<Boolean> highCodeEdit(@RequestBody ApplicationInfoReqVo applicationInfoReqVo) {
        //1、检查已开通专案是否存在
        Application application = applicationInfoReqVo.getApplication();
        // appToken and tenantId are set on the request before it reaches
        // convertBackendServicePO4Update and deployApp4Update.
        String appTokenInIam = applicationService.getAppToken(application.getCode());
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        applicationInfoReqVo.setAppToken(appTokenInIam);
        applicationInfoReqVo.setTenantId(tenantId);
        BackendServicePO backendServicePO = backendService.selectBackendService(application.getCode(),tenantId);
        // A high-code application must already have a resource record for this code and tenant;
        // without one the edit stops here.
        if(Objects.isNull(backendServicePO)){
            throw new BusinessException("应用开通专案绑定的资源不存在,数据异常：applicationCode={}"+application.getCode());
        }
        // A record with regions but no task id was never fully opened. A record with no regions
        // passes this check even without a task id.
        if(CollectionUtils.isNotEmpty(backendServicePO.getRegions())
                && StringUtils.isEmpty(backendServicePO.getTaskId())){
            throw new BusinessException("当前应用创建的服务资源还未开通成功："+application.getCode()+",专案id为空，先前往创建日志重新创建");
        }
        //2、开通专案编辑
        if(!CollectionUtils.isEmpty(applicationInfoReqVo.getServerResources())){
            List<BackendServicePO.Region> oldRegions = backendServicePO.getRegions();
            List<BackendServicePO.Region> updatesRegionList = applicationInfoReqVo.convertBackendServicePO4Update(oldRegions);
            backendServicePO.setRegions(updatesRegionList);
            backendService.updateServiceCode(backendServicePO);
            applicationInfoReqVo.setTaskId(backendServicePO.getTaskId());
            serviceDeployRecordService.deployApp4Update(applicationInfoReqVo,backendServicePO.getTaskId());
        }
        // Runs whether or not resources were edited, keeping the IAM side of the application in
        // step.
        applicationService.updateAppWithIam(applicationInfoReqVo.getApplication(), CurThreadInfoUtils.getIamToken());
        return ResultBean.success(true);
    }

    @GetMapping("/delete/{code}")
    public ResultBean deleteApplication(@PathVariable("code") String code) {
        // A missing application returns code 1000 instead of throwing.
        Application application = applicationService.getApplication(code);
        if(Objects.isNull(application)){
            return ResultBean.fail(1000,"应用不存在");
        }
        // High-code applications go through deleteHighAppByCode with the loaded object; all others
        // are deleted by code alone.
        if(Objects.nonNull(application) && AppTypeEnum.TYPE_HIGH.getAppType().equals(application.getAppType())){
            applicationService.deleteHighAppByCode(application);
        }else{
            applicationService.deleteByCode(code);
        }
        return ResultBean.success("Delete successfully");
    }

    @GetMapping("/query")
    public ResultBean<ApplicationVO> queryApplication(String code){
        // code is bound from the query string by name.
        return ResultBean.success(applicationService.queryApplication(code));
    }

    @PostMapping("/save")
    public ResultBean saveApplication(@RequestBody Application application){
        // Always fails with -100; the body is read but ignored.
        return ResultBean.fail(-100,"Interface is deprecated!");
    }

    @GetMapping("/getApplicationByGitlab")
    public ResultBean getApplicationByGitlab(){
        return ResultBean.success(applicationService.getApplicationByGitlab());
    }

    @Deprecated
    @PostMapping("/appAuthUser")
    public ResultBean appAuthUser(@RequestBody Application application) {
        String appCode = application.getCode();
        // Only the code from the body is used; the other Application fields are ignored.
        applicationService.appAuthUser(appCode);
        return ResultBean.success();
    }

    @PostMapping("/compile")
    @SolutionPermissionVerification(type = SolutionPermissionVerificationEnum.COMPILE)
    public ResultBean<?> compile(@RequestBody CompileParam compileParam,@RequestHeader(required = false,value = "digi-middleware-auth-user")String token) {
        Boolean auth;
        // DATASTANDARDS is checked against resource type dataStandard with the tenant id as the
        // resource. Any other application is checked as resource type application with its own
        // code. Both need action ":*" on a single query combined with AND.
        if(compileParam.getApplication().equals("DATASTANDARDS")){
            AuthQueryCondition authQueryConditionData = new AuthQueryCondition().setCombineType(CombineTypeEnum.AND).setAuthSingleQueryList(Arrays.asList(new AuthSingleQuery()
                    .setResourceType("dataStandard")
                    .setResourceId(userService.getTenantId())
                    .setRequiredActions(new String[]{":*"})));
            auth = authApiService.funcAuthVerifySingle(authQueryConditionData);
        }else{
            //校验当前app是否有编译权限
            AuthQueryCondition authQueryCondition = new AuthQueryCondition().setCombineType(CombineTypeEnum.AND).setAuthSingleQueryList(Arrays.asList(new AuthSingleQuery()
                    .setResourceType("application")
                    .setResourceId(compileParam.getApplication())
                    .setRequiredActions(new String[]{":*"})));
            auth = authApiService.funcAuthVerifySingle(authQueryCondition);
        }

        // auth is unboxed here, so a false result returns -1 without compiling.
        if(!auth){
            return ResultBean.fail(-1, "无当前应用编译权限");
        }
        String compileDataCode;
        try {
            // The branch key is set on the thread only for the duration of compile. The finally
            // block removes it even on failure, so a pooled thread does not carry this branch into
            // its next request.
            CurThreadInfoUtils.setBranchKey(compileParam.getBranch());
            // The header is optional, so the token passed on may be null.
            compileParam.setToken(token);
            compileDataCode = applicationService.compile(compileParam);
        }finally {
            CurThreadInfoUtils.removeBranchKey();
        }
        // On success the result is the compile data code produced by the service.
        return ResultBean.success(compileDataCode);
    }

    @GetMapping("/queryCompileLog")
    public ResultBean<?> queryCompileLog(@RequestParam(required = false,value = "application")String application,@RequestHeader(required = false,value = "digi-middleware-auth-user")String token) {
        // application and token are both optional here, and either may be passed on as null.
        List<JSONObject> compileLogs = applicationService.queryCompileLog(application,token);
        return ResultBean.success(compileLogs);
    }

    @PostMapping("/compileLog")
    public ResultBean<?> queryCompileLogByPage(@RequestBody CompileLogParam compileLogParam) {
        // Paging and filters come from the request body instead of query parameters.
        Pagination compileLogs = applicationService.queryCompileLogByPage(compileLogParam);
        return ResultBean.success(compileLogs);
    }

    @GetMapping("/queryCompileDetail")
    public ResultBean<?> queryCompileDetail(@RequestParam("compileCode")String compileCode) {
        // compileCode is required and passed through unchanged.
        List<CompileDetail> compileDetailList = applicationService.queryCompileDetail(compileCode);
        return ResultBean.success(compileDetailList);
    }

    /**
     * 同一应用不同版本之间复制功能
     * @param applicationCopyDto
     * @return
     */
    @PostMapping("/copy")
    public ResultBean<?> copy(@RequestBody ApplicationCopyDto applicationCopyDto) {
        // Copies between versions of the same application; the success message is fixed and
        // carries no new identifiers.
        applicationService.copyApplication(applicationCopyDto);
        return ResultBean.success("Application copied successfully!");
    }

    /**
     * 删除应用某分支数据
     */
    @DeleteMapping("/{appCode}/{branchName}")
    public ResultBean<?> copy(@PathVariable("appCode") String appCode,
                              @PathVariable("branchName") String branchName) {
        // A separate overload of copy mapped to DELETE. It removes the data of one branch of the
        // application, and the branch name is echoed in the message.
        applicationService.deleteAppByCodeAndBranch(appCode, branchName);
        return ResultBean.success("Application branch: "+branchName+" data deleted successfully!");
    }

    /**
     * 获取模板应用
     */
    @GetMapping("/getExampleApp")
    public ResultBean<?> getExampleApp(@RequestParam(value="appType",required = false) Integer appType) {
        // appType is optional and passed on as null when absent.
        return ResultBean.success(applicationService.getExampleApplications(appType));
    }

    /**
     * 安装模板应用
     */
    @PostMapping("/installExampleApp")
    public ResultBean<JSONObject> installExampleApp(@RequestBody JSONObject jsonObject, @RequestHeader("digi-middleware-auth-user") String token){
        // fastjson getString returns null for a missing key, so any field left out of the body
        // reaches installExampleApp as null.
        String code = jsonObject.getString("code");
        String name = jsonObject.getString("name");
        String description = jsonObject.getString("description");
        Object lang = jsonObject.get("lang");
        String sourceCode = jsonObject.getString("sourceCode");
        // The final false is passed as a fixed flag; the JSON the service returns is sent back as
        // the payload.
        JSONObject uuidJson = applicationService.installExampleApp(code, sourceCode, token, name, description, lang, false);
        return ResultBean.success(uuidJson);
    }

    @GetMapping("/appHomePage")
    public ResultBean<ApplicationHomePageData> appHomePage(@RequestParam("appCode") String appCode,@RequestParam(required = false) Integer appType) {
        // appType 5 selects the model overview, 6 the agile one and 12 the agile-inquiry one. For
        // example, appType=6 calls agileAppHomePage.
        if(Objects.nonNull(appType) && appType.intValue() == 5){
            ApplicationHomePageData<ModelApplicationOverView> applicationHomePageData= applicationService.modelAppHomePage(appCode);
            return ResultBean.success(applicationHomePageData);
        } else if(Objects.nonNull(appType) && appType.intValue() == 6){
            ApplicationHomePageData<AgileApplicationOverView> applicationHomePageData= applicationService.agileAppHomePage(appCode);
            return ResultBean.success(applicationHomePageData);
        } else if(Objects.nonNull(appType) && appType.intValue() == 12){
            ApplicationHomePageData<AgileInquiryApplicationOverView> applicationHomePageData= applicationService.agileInquiryAppHomePage(appCode);
            return ResultBean.success(applicationHomePageData);
        }
        // A null or any other appType falls through to the general overview.
        ApplicationHomePageData<ApplicationOverView> applicationHomePageData= applicationService.appHomePage(appCode);
        return ResultBean.success(applicationHomePageData);
    }

    @GetMapping("/authAppInfo/{appCode}")
    @Operation(summary = "查询应用信息")
    public ResultBean<Application> getAuthAppInfo(@PathVariable("appCode") String appCode) {
        // Looks the application up through the auth path by its path code.
        Application application = applicationService.getApplicationInAuth(appCode);
        return ResultBean.success(application);
    }

    @GetMapping("/allAppInTenant")
    public ResultBean<List<Application>> getallAppInTenant(@RequestHeader("digi-middleware-auth-user") String token)  {
        // Lists all applications in the tenant of the token from the auth-user header.
        List<Application> application = applicationService.getAllAppInTenant(token);
        return ResultBean.success(application);
    }

    @GetMapping("/queryByEnv")
    public ResultBean<List<Application>> queryByEnv(@RequestParam String envServiceId,@RequestParam String operate){
        // Both envServiceId and operate are required and passed through unchanged.
        List<Application> application = applicationService.queryByEnv(envServiceId,operate);
        return ResultBean.success(application);
    }

    @PostMapping("/appCompileData")
    public ResultBean<List<ApplicationCompileDataDto>> getAppCompileData(@RequestBody ApplicationCompileDataReq applicationCompileDataReq) {
        // The filter comes from the request body; the service builds the compile data for each
        // matched application.
        List<ApplicationCompileDataDto> application = applicationService.getAppCompileData(applicationCompileDataReq);
        return ResultBean.success(application);
    }

    @PostMapping("/export")
    public ResultBean export(@RequestBody ApplicationExportParam param) {
        // The export happens inside the service; the response carries no data, only success.
        applicationDataManageService.export(param);
        return ResultBean.success();
    }

    @PostMapping("/leadInto")
    public ResultBean leadInto(@RequestBody ApplicationImportParam param) {
        // Imports the application data described by the parameter; only success is returned.
        applicationDataManageService.leadInto(param);
        return ResultBean.success();
    }

    @GetMapping("/exportActivity")
    public void exportActivity(@RequestParam String application, HttpServletResponse response) throws IOException {
        // Returns void because the service writes the file straight into the servlet response.
        applicationDataManageService.exportActivity(application,response);
    }

    @GetMapping("/exportAdTemplate")
    public void exportAdTemplate(@RequestParam String application, HttpServletResponse response) throws IOException {
        // Same pattern as exportActivity: the service streams the file into the response.
        applicationDataManageService.exportAdTemplate(application,response);
    }

    @PostMapping("/importActivity")
    public ResultBean importActivity(@RequestBody MultipartFile file,@RequestParam String application) throws IOException {
        // The upload's input stream is handed to the service, which reads the activity data for
        // the given application.
        applicationDataManageService.importActivity(application,file.getInputStream());
        return ResultBean.success();
    }

    @PostMapping("/importAdTemplate")
    public ResultBean importAdTemplate(@RequestBody MultipartFile file,@RequestParam String application) throws IOException {
        // Same pattern as importActivity, for ad templates.
        applicationDataManageService.importAdTemplate(application,file.getInputStream());
        return ResultBean.success();
    }

    @GetMapping("/accessRecord")
    public ResultBean accessRecord(@RequestParam String application) {
        // Records a visit to the application; recent-visit queries read these records.
        applicationService.accessRecord(application);
        return ResultBean.success();
    }

    @GetMapping("/queryRecentVisit")
    public ResultBean<?> queryRecentVisit(@RequestParam(required = false) String condition,
                                          @RequestParam(required = false,defaultValue = "20") Integer num,
                                          @RequestParam(required = false) Integer appType) {
        // num defaults to 20 when absent, while condition and appType may be null.
        List<Application> applications = applicationService.queryRecentVisit(condition,num,appType);
        return ResultBean.success(applications);
    }

    @GetMapping("/queryRecentCreate")
    public ResultBean<?> queryRecentCreate(@RequestParam(required = false) String condition,@RequestParam(required = false)Integer appType) {
        // Both filters are optional and passed on as null when absent.
        List<Application> applications = applicationService.queryRecentCreate(condition,appType);
        return ResultBean.success(applications);
    }

    @PostMapping("/queryByCodes")
    public ResultBean queryByCodes(@RequestBody List<String> codes) {
        List<Application> applications = applicationService.queryByCodes(codes);
        //补充专案信息
        applicationService.addProjectsInfo(applications);
        return ResultBean.success(applications);
    }

    @PostMapping("/queryCompileData")
    public ResultBean queryCompileData(@RequestParam String envServiceId,@RequestBody List<String> applicationList) {
        // envServiceId comes from the query string and the application list from the body.
        List<AppCompileDataResult> result = applicationService.queryCompileDataByEnv(applicationList,envServiceId);
        return ResultBean.success(result);
    }

    @PostMapping("/queryCompileData4Agile")
    public ResultBean queryCompileData4Agile(@RequestBody QueryCompileData4AgileDto dto) {
        // Same lookup as /queryCompileData, with both inputs read from one body DTO.
        List<AppCompileDataResult> result = applicationService.queryCompileDataByEnv(dto.getApplicationList(),dto.getEnvServiceId());
        return ResultBean.success(result);
    }

    @GetMapping("/queryApplicationLatestCompileInfo")
    public ResultBean queryApplicationLatestCompileInfo(@RequestParam String application) {
        // Returns the application with its latest compile info as the service builds it.
        Application app = applicationService.queryApplicationLatestCompileInfo(application);
        return ResultBean.success(app);
    }

    @GetMapping("/queryApplicationHooks")
    public ResultBean<JSONObject> queryApplicationHooks(String applicationCode) {
        // applicationCode is bound from the query string by name.
        return ResultBean.success(applicationService.queryApplicationHooks(applicationCode));
    }

    @PostMapping("/createAgileModules")
    public ResultBean createModule(@RequestBody JSONObject request) {
        // The raw JSON body is passed to createModule unchanged.
        applicationService.createModule(request);
        return ResultBean.success();
    }

    @PostMapping("/queryExperienceOverTime")
    public ResultBean<?> queryExperienceOverTime(@RequestBody  List<String> codes) {
        // Takes a list of codes in the body and returns one result per matched application as the
        // service builds them.
        List<ApplicationExperienceOverTimeRes> applications = applicationService.queryExperienceOverTime(codes);
        return ResultBean.success(applications);
    }

    @Operation(summary = "应用删除",description = "应用删除")
    @GetMapping("/delete/v2/{code}")
    @FuncAuth(resourceType = "application",
            resourceId = "Var:0",
            actions = ":mgr")
    public ResultBean<String> deleteApplicationV2(@PathVariable("code") String code) {
        //如果在个案应用中存在不允许删除该应用
        Assert.isTrue(!individualAppService.individualValidateApplicationCode(code),"在个案应用中存在，禁止删除");
        // Reached only when the code is not used by an individual application. The deletion number
        // the service returns is sent back to the caller.
        String deleteNo=applicationDeletionService.deleteApplication(code);
        return ResultBean.success(deleteNo);
    }
   @Operation(summary = "查询应用删除日志详情",description = "查询应用删除日志详情")
    @PostMapping("/queryDeleteLogDetail")
   public ResultBean<List<DeleteApplicationDetail>> queryDeleteLogDetail(@RequestBody @Validated QueryDeleteLogAndProcessDto dto) {
      List<DeleteApplicationDetail> deleteApplicationDetails= applicationDeletionService.queryDeleteLogDetail(dto);
       return ResultBean.success(deleteApplicationDetails);
   }
    @Operation(summary = "查询应用删除进度信息",description = "查询应用删除进度信息")
    @PostMapping("/queryDeleteProgress")
    public ResultBean<?> queryDeleteProgress(@RequestBody @Validated QueryDeleteLogAndProcessDto dto) {
        // Uses the same DTO type as the log query, validated the same way.
        return ResultBean.success(applicationDeletionService.queryDeleteProgress(dto));
    }

    @GetMapping("/tenant/queryApplications")
    public ResultBean<?> queryTenantApplications(@RequestParam String condition){

        // condition is required and passed through unchanged.
        return ResultBean.success(applicationService.queryTenantApplications(condition));
    }

    /**
     * 查询solution卡片
     * popular （是否热门）
     */
    @GetMapping("/querySolutionCards")
    public ResultBean<?> querySolutionCards(@RequestParam(required = false) Integer popular) {
        // popular is optional and passed on as null when absent.
        return ResultBean.success(applicationconfigService.querySolutionCards(popular));
    }

    /**
     * 查询solution设计器
     */
    @GetMapping("/querySolutionDesigner")
    public ResultBean<?> querySolutionDesigner() {
        // Takes no input; the config service returns the designer list.
        return ResultBean.success(applicationconfigService.querySolutionDesigner());
    }


    /**
     * 查询solution配置导航栏 (使用appCode查询)
     */
    @GetMapping("/queryNavigationBar")
    public ResultBean<?> queryNavigationBar(@RequestParam String appCode) {
        // Looks up the navigation bar by the required appCode.
        return ResultBean.success(applicationconfigService.queryNavigationBar(appCode));
    }


    //应用基础数据导出接口
    @GetMapping(value = "/getApplicationBaseInfo")
    public void getApplicationBaseInfo(HttpServletResponse response) {
        // Content type and attachment header are set before any data is written; the file name is
        // always export.xlsx.
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setHeader("Content-Disposition", "attachment; filename=" + "export.xlsx");
        List<JSONObject> result = applicationService.getApplicationBaseInfo();
        // Logs the whole result list at info level.
        log.info("getApplicationBaseInfo" + result);
        List<ApplicationBaseInfoExportData> exportDataList = new ArrayList<>();
        for (JSONObject jsonObject : result) {
            // Each JSON row is mapped onto ApplicationBaseInfoExportData by matching field names.
            ApplicationBaseInfoExportData exportData = jsonObject.toJavaObject(ApplicationBaseInfoExportData.class);
            exportDataList.add(exportData);
        }
        //根据tenantId排序
        exportDataList = exportDataList.stream()
                .sorted(Comparator.comparing(ApplicationBaseInfoExportData::getTenantId))
                .collect(Collectors.toList());
        // Writes the workbook into the response; the method returns nothing.
        ExcelUtil.downloadExcel(exportDataList, response, "export.xlsx", ApplicationBaseInfoExportData.class);
    }

    /**
     * 新增部署计划
     *
     * @param jsonObject
     * @param token
     * @return
     */
    @PostMapping("/addDeployPlan")
    @SolutionPermissionVerification(type = SolutionPermissionVerificationEnum.PUBLISH)
    public ResultBean<?> addDeployPlan(@RequestBody JSONObject jsonObject, @RequestHeader("digi-middleware-auth-user") String token) {
        try {
            // Any exception is caught and turned into a -1 result carrying the exception message,
            // so this endpoint never throws to the client.
            return ResultBean.success(applicationService.addDeployPlan(jsonObject, token));
        } catch (Exception e) {
            log.error("addDeployPlan error:" + e.getMessage(), e);
            return ResultBean.fail(-1, e.getMessage());
        }
    }

    /**
     * (跳转发布)新增部署计划
     * @param jsonObject
     * @param token
     * @return
     */
    @PostMapping("/addSwitchPlan")
    @SolutionPermissionVerification(type = SolutionPermissionVerificationEnum.SWITCH)
    public ResultBean<?> addSwitchPlan(@RequestBody JSONObject jsonObject, @RequestHeader("digi-middleware-auth-user") String token) {
        try {
            // Same error handling as addDeployPlan, for the switch-publish plan.
            return ResultBean.success(applicationService.addSwitchPlan(jsonObject, token));
        } catch (Exception e) {
            log.error("addSwitchPlan error:" + e.getMessage(), e);
            return ResultBean.fail(-1, e.getMessage());
        }
    }

    /**
     * 获取解决方案应用的权限验证信息
     */
    @GetMapping("/verifySolutionPermission")
    public ResultBean<?> verifySolutionPermission(@RequestParam Integer appType, @RequestHeader("digi-middleware-auth-user") String token) {
        // The service's return value is discarded; a failed check can reach the client only as an
        // exception.
        applicationService.getSolutionPermissionVerification(appType, token);
        return ResultBean.success();
    }

    /**
     * 查询解决方案授权即将到期的提醒信息
     */
    @GetMapping("/querySolutionAuthorizeTimeoutReminder")
    public ResultBean<?> querySolutionAuthorizeTimeoutReminder(@RequestHeader("digi-middleware-auth-user") String token) {
        // The token from the auth-user header selects whose reminders are returned.
        return ResultBean.success(applicationService.querySolutionAuthorizeTimeoutReminder(token));
    }

    /**
     * 临时备份应用
     * @param code 被复制应用code
     * @return copyApplicationName
     */
    @Operation(summary = "临时备份应用",description = "临时备份应用")
    @GetMapping("/tempCopyApp/{code}")
    public ResultBean<String> tempCopyApp(@PathVariable("code") String code){
        // Returns the code of the backup copy the deletion service creates.
        String appCode=applicationDeletionService.tempCopyApp(code);
        return ResultBean.success(appCode);
    }

    @GetMapping("/{appCode}/exist")
    public ResultBean<?> queryAppExistInAdp(@PathVariable String appCode) {

        // If getApplication returns null, the response is still a success with no application
        // data.
        Application application = applicationService.getApplication(appCode);
        return ResultBean.success(application);
    }

    /**
     * 给外部组件调用，补全应用信息后转发到 /application/addV3 创建应用
     *
     * @param application
     * @param request
     * @param response
     */
    @PostMapping("/addForExternalComponents")
    public ResultBean<Object> addApplicationForExternalComponents(@RequestBody Application application, HttpServletRequest request, HttpServletResponse response) {
        try {
            // Fills in defaults the external caller does not send: lang built from name and
            // description, a fixed icon and colour, commonApp false and appType 5.
            application.setLang(applicationService.addLang(application.getLang(), application.getName(), application.getDescription()));
            application.setIconName("1.png");
            application.setIconBgcolor("#0189FF");
            application.setCommonApp(false);
            application.setAppType(5);
            // Tags the application with sourceComponent "BC" to mark where it was created from.
            Map<String, String> tag = new HashMap<>();
            //  source component
            tag.put("sourceComponent", "BC");
            application.setTag(tag);

            ApplicationInfoReqVo applicationInfoReqVo = new ApplicationInfoReqVo();
            applicationInfoReqVo.setApplication(application);
            // Wraps the application as addV3 expects it, with createType 3.
            applicationInfoReqVo.setCreateType(3);
            // The request is forwarded inside the server to /application/addV3, so addV3's preset
            // code, validation and resource logic all apply.
            RequestDispatcher dispatcher = request.getRequestDispatcher("/application/addV3");

            // RequestWrapper replaces the body with the JSON of the wrapper object, because the
            // original body held only the Application.
            RequestWrapper wrappedRequest = new RequestWrapper(request);
            //修改body
            wrappedRequest.setBody(JSONObject.toJSONString(applicationInfoReqVo).getBytes(StandardCharsets.UTF_8));
            // addV3 handles the forwarded request and writes its own response. The success value
            // returned here is produced only after forward returns without throwing.
            dispatcher.forward(wrappedRequest, response);

            return ResultBean.success("应用创建成功!");
        } catch (Exception e) {
            // Any exception, including one raised during the forward, is logged and returned as a
            // -1 failure with its message.
            log.error("应用创建失败：" + e.getMessage(), e);
            return ResultBean.fail(-1, "应用创建失败：" + e.getMessage());
        }
    }

    /**
     * 外部组件修改应用
     *
     * @param application
     * @return
     */
    @PostMapping("/updateForExternalComponents")
    public ResultBean<Object> updateForExternalComponents(@RequestBody Application application) {
        // All update logic for external components lives in the service; the reply is a fixed
        // message.
        applicationService.updateForExternalComponents(application);
        return ResultBean.success("修改成功!");
    }

    /**
     * 为应用打标签
     *
     * @param application
     * @return
     */
    @GetMapping("/addTag")
    public ResultBean<?> tagApplication(@RequestParam("application") String application) {
        // The application is given as a required query parameter; only success is returned.
        applicationService.toTagApplication(application);
        return ResultBean.success();
    }
}
