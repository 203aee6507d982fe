/*
 * Exposes REST endpoints under /customConfig for managing custom controls at two levels:
 * application-level configs keyed by an application code, and system-level configs owned by the
 * tenant that is resolved from the current IAM token. Most handlers delegate to
 * ApplicationCustomConfigService, convert entities to DTOs and wrap the result in ResultBean or
 * ResultDto. The system-level detail, update and relation lookups loop over every branch,
 * temporarily switching the thread's branch key through CurThreadInfoUtils and restoring the
 * caller's key in a finally block. Relation queries keep only the current tenant's records, then
 * add application names and the name of the referencing activity, project or task.
 */
package com.drarenor.athena.controller.appCustomConfig;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.auth.annotation.FuncAuth;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.domain.pagedesign.CustomComponent;
import com.drarenor.athena.domain.pagedesign.CustomComponentDTO;
import com.drarenor.athena.dto.ResultDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.appCustomConfig.AppCustomConfigDetailResDto;
import com.drarenor.athena.dto.appCustomConfig.AppCustomConfigDto;
import com.drarenor.athena.dto.appCustomConfig.ControlRelatedInfoDto;
import com.drarenor.athena.dto.appCustomConfig.CustomControlResDto;
import com.drarenor.athena.dto.appCustomConfig.PublicPrivateCustomControlResDto;
import com.drarenor.athena.dto.appCustomConfig.SysAppCustomConfigDetailResDto;
import com.drarenor.athena.dto.appCustomConfig.SysAppCustomConfigDto;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.appCustomConfig.ApplicationCustomConfig;
import com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRelation;
import com.drarenor.athena.mongodb.domain.appCustomConfig.SysApplicationCustomConfig;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mysql.domain.archive.BranchPO;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.appCustomConfig.ApplicationCustomConfigService;
import com.drarenor.athena.service.appCustomConfig.CustomControlRelationService;
import com.drarenor.athena.service.appCustomConfig.event.CustomControlEventManager;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.archive.BranchService;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.task.ProjectService;
import com.drarenor.athena.service.task.TaskService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.DownloadUtils;
import com.drarenor.athena.validate.ValidateGroup;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.constraints.NotBlank;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.groups.Default;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/customConfig")
@Validated
@Tag(name = "自定义控件", description = "da91d384-3583-48b7-b1e9-7109dab0c3e2")
@Slf4j
public class ApplicationCustomConfigController {

    @Resource
    private ApplicationCustomConfigService applicationCustomConfigService;

    /**
     * Resolves the tenant id from the current IAM token. The system-level add and update endpoints
     * and the relation lookup depend on it.
     */
    @Resource
    private TenantService tenantService;

    @Autowired
    private CustomControlRelationService customControlRelationService;

    @Autowired
    private ApplicationService applicationService;

    /**
     * Supplies the branch list that the system-level endpoints iterate. Each branch's name becomes
     * the thread's branch key for one pass.
     */
    @Autowired
    private BranchService branchService;

    @Autowired
    private Neo4jActivityService neo4jActivityService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;

    /**
     * Generates the standard code used as the adpCode of a new system-level config. If generation
     * throws, addSysCustomConfig falls back to a UUID-based code.
     */
    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

    /**
     * Provides the per-locale translations that queryCustomComponents writes into each component's
     * lang map.
     */
    @Autowired
    private TranslateService translateService;

    /**
     * The handler assigns a fresh adpCode before saving, so any adpCode sent by the client is
     * discarded.
     */
    @PostMapping("/add")
    @FuncAuth(resourceType = "application", resourceId = "Var:AppCustomConfigDto#application", actions = ":*")
    @Operation(summary = "添加应用级控件")
    public ResultBean<AppCustomConfigDetailResDto> addCustomConfig(@RequestBody @Validated({ValidateGroup.Save.class, Default.class}) AppCustomConfigDto appCustomConfigDto) {
        // Prefixing the application code keeps codes grouped by application. For application
        // "app1" the code becomes "app1-" followed by a random UUID in its standard hyphenated
        // form.
        appCustomConfigDto.setAdpCode(appCustomConfigDto.getApplication() + "-" + IdUtil.fastUUID());
        AppCustomConfigDetailResDto appCustomConfigDetailResDto = applicationCustomConfigService.addCustomConfig(appCustomConfigDto.createApplicationCustomConfig());
        return ResultBean.success(appCustomConfigDetailResDto);
    }

    @PostMapping("/update")
    @FuncAuth(resourceType = "application", resourceId = "Var:AppCustomConfigDto#application", actions = ":*")
    @Operation(summary = "更新应用级控件")
    public ResultBean<AppCustomConfigDetailResDto> updateCustomConfig(@RequestBody @Validated({ValidateGroup.modify.class, Default.class}) AppCustomConfigDto appCustomConfigDto) {
        // The DTO is converted to the stored entity first. The service then returns the detail
        // view that is sent back.
        AppCustomConfigDetailResDto appCustomConfigDetailResDto = applicationCustomConfigService
                .updateCustomConfig(appCustomConfigDto.createApplicationCustomConfig());
        // Runs the reference search on the returned controls before responding, in the same way as
        // the detail query.
        applicationCustomConfigService.searchReferences(appCustomConfigDetailResDto.getCustomControl());
        return ResultBean.success(appCustomConfigDetailResDto);
    }

    @GetMapping("/queryCustomConfig/{application}")
    @Operation(summary = "查询应用级控件列表")
    public ResultBean<List<AppCustomConfigDto>> queryCustomConfig(@PathVariable("application") String application) {
        // Each stored config is converted one-to-one, so an empty result from the service yields
        // an empty list rather than an error.
        List<ApplicationCustomConfig> applicationCustomConfigList =
                applicationCustomConfigService.queryCustomConfig(application);
        List<AppCustomConfigDto> result = new ArrayList<>();
        applicationCustomConfigList.forEach((config) -> {
            result.add(AppCustomConfigDto.create(config));
        });
        return ResultBean.success(result);
    }

    @GetMapping("/queryCustomConfigShare/{application}")
    @Operation(summary = "查询应用级共享控件列表")
    public ResultBean<List<AppCustomConfigDto>> queryCustomConfigShare(@PathVariable("application") String application) {
        // System-level configs used by the application are returned through the same
        // AppCustomConfigDto shape as application-level ones, via the create overload that accepts
        // a SysApplicationCustomConfig.
        List<AppCustomConfigDto> result = new ArrayList<>();
        List<SysApplicationCustomConfig> sysApplicationCustomConfigList =
                applicationCustomConfigService.queryUsedSysCustomConfig(application);
        sysApplicationCustomConfigList.forEach((config) -> {
            result.add(AppCustomConfigDto.create(config));
        });
        return ResultBean.success(result);
    }

    @GetMapping("/queryCustomComponents/{application}")
    @Operation(summary = "查询应用下所有作业的自定义控件列表")
    public ResultBean<List<CustomComponentDTO>> queryCustomComponents(@PathVariable("application") String application) {
        // The application record is loaded up front because every CustomComponentDTO is built from
        // it. A missing application stops the request with a BusinessException before any
        // components are read.
        Application applicationData = this.applicationService.getApplication(application);
        if (Objects.isNull(applicationData)) {
            throw new BusinessException("应用不存在!");
        }
        List<CustomComponent> applicationCustomConfigList =
                applicationCustomConfigService.queryCustomComponents(application);

        List<CustomComponentDTO> result = new ArrayList<>();
        applicationCustomConfigList.forEach((config) -> {
            CustomComponentDTO customComponentDTO = CustomComponentDTO.create(config, applicationData);
            Map<String, MultiLanguageDTO> lang = customComponentDTO.getLang();
            // Translations are looked up by the component's name under the field key "name". The
            // returned map is keyed first by field and then by locale.
            Map<String, Map<String, String>> translateLang = this.translateService.getTranslateLang(config.getName(), "name");
            Map<String, String> name = translateLang.get("name");
            MultiLanguageDTO dto = new MultiLanguageDTO();
            // Only the en_US, zh_CN and zh_TW entries are copied. Other locales in the translation
            // map are ignored.
            dto.setEn_US(name.get("en_US"));
            dto.setZh_CN(name.get("zh_CN"));
            dto.setZh_TW(name.get("zh_TW"));
            lang.put("name", dto);
            // The lang map is changed in place and then set back, so the translated "name" entry
            // replaces whatever create put under that key.
            customComponentDTO.setLang(lang);
            result.add(customComponentDTO);
        });
        return ResultBean.success(result);
    }

    @PostMapping("/deleteCustomConfig")
    @FuncAuth(resourceType = "application", resourceId = "Var:AppCustomConfigDto#application", actions = ":*")
    @Operation(summary = "删除控件")
    public ResultBean deleteCustomConfig(@RequestBody @Validated({ValidateGroup.Delete.class}) AppCustomConfigDto appCustomConfigDto) {
        // The Delete validation group is the only group applied here, so the Default constraints
        // checked on save and update are not enforced for deletion.
        applicationCustomConfigService.deleteCustomConfig(appCustomConfigDto);
        return ResultBean.success();
    }

    @GetMapping("/queryRelateConfigActivity/{application}/{pluginName}")
    public ResultBean<List<String>> queryRelateConfigActivity(@PathVariable("application") String application,
                                                              @PathVariable("pluginName") String pluginName) {
        // Returns the service's list of strings for the application and plugin name unchanged.
        return ResultBean.success(applicationCustomConfigService.queryRelateConfigActivity(application, pluginName));
    }

    @GetMapping("/queryCustomConfigDetail")
    @Operation(summary = "查询控件详情")
    public ResultBean<AppCustomConfigDetailResDto> queryCustomConfigDetail(@NotBlank(message = "adpCode is empty") String adpCode) {
        // The detail is read by adpCode alone, and the controls then go through the same reference
        // search as after an update.
        AppCustomConfigDetailResDto appCustomConfigDetailResDto = applicationCustomConfigService
                .queryCustomConfigDetail(adpCode);
        applicationCustomConfigService.searchReferences(appCustomConfigDetailResDto.getCustomControl());
        return ResultBean.success(appCustomConfigDetailResDto);
    }

    @GetMapping("/querySysCustomConfig")
    @Operation(summary = "查询系统级控件列表")
    public ResultDto<List<SysAppCustomConfigDto>> querySysCustomConfig() {
        List<SysAppCustomConfigDto> sysAppCustomConfigDtos = applicationCustomConfigService.querySysCustomConfigList();
        return ResultDto.createSuccess(sysAppCustomConfigDtos);
    }

    @GetMapping("/queryRefAppInfo")
    @Operation(summary = "查询引用的应用信息")
    public ResultDto<List<com.drarenor.athena.mongodb.domain.application.Application>> queryRefAppInfo(@Schema(description = "定制包code") String adpCode) {
        // The boolean argument is passed straight to the service. The resulting application list
        // is wrapped in ResultDto, not ResultBean.
        List<com.drarenor.athena.mongodb.domain.application.Application> res = applicationCustomConfigService.queryRefAppInfo(adpCode, true);
        return ResultDto.createSuccess(res);
    }


    @GetMapping("/querySysCustomConfigShare")
    @Operation(summary = "查询系统级共享控件")
    public ResultDto<List<SysAppCustomConfigDto>> querySysCustomConfigShare() {
        List<SysAppCustomConfigDto> sysAppCustomConfigDtos = applicationCustomConfigService.querySysCustomConfigShare();
        return ResultDto.createSuccess(sysAppCustomConfigDtos);
    }


    @GetMapping("/querySysCustomConfigDetail")
    @Operation(summary = "查询系统级控件详情")
    public ResultBean<SysAppCustomConfigDetailResDto> querySysCustomConfigDetail(@NotBlank(message = "adpCode is empty") String adpCode) {
        SysAppCustomConfigDetailResDto sysAppCustomConfigDetailResDto = applicationCustomConfigService.querySysCustomConfigDetail(adpCode);
        //如果是系统级控件需要查询每个分支使用的作业数量，所有作业信息需要分支查找查询
        String curBranchKey = CurThreadInfoUtils.getBranchKey();
        // The same detail DTO is reused for every branch, so each searchReferences call sees the
        // controls as left by the previous branch's pass.
        List<BranchPO> allBranches = branchService.getAllBranches();
        try {
        for (BranchPO allBranch : allBranches) {
            // The branch name is used as the thread's branch key, so branch-scoped lookups inside
            // searchReferences read that branch's data.
            CurThreadInfoUtils.setBranchKey(allBranch.getName());
            applicationCustomConfigService.searchReferences(sysAppCustomConfigDetailResDto.getCustomControl());
            // Clearing the key after each pass means nothing from the previous branch is left on
            // the thread before the next key is set.
            CurThreadInfoUtils.removeBranchKey();
        }
        } finally {
        // Runs even if a branch pass throws, putting back the key the request arrived with so
        // later code in the same thread uses the caller's branch.
        CurThreadInfoUtils.setBranchKey(curBranchKey);
        }
        return ResultBean.success(sysAppCustomConfigDetailResDto);
    }

    @PostMapping("/addSysCustomConfig")
    @FuncAuth(resourceType = "result", resourceId = "Var:$tenantId", actions = ":*")
    @Operation(summary = "添加系统级控件")
    public ResultBean<SysAppCustomConfigDetailResDto> addSysCustomConfig(@RequestBody @Validated({Default.class}) SysAppCustomConfigDto sysAppCustomConfigDto) {
        // The tenant comes from the current IAM token, not from the request body. A client cannot
        // choose the owning tenant.
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        try {
            // The "CS" argument selects the code category for system-level controls.
            String standardCode = buildGeneratorCodeUtil.createStandardCodeConfig(tenantId, "CS");
            sysAppCustomConfigDto.setAdpCode(standardCode);
        } catch (Exception e) {
            // Any failure in code generation is swallowed, and the code falls back to the tenant
            // id plus "-" plus a random UUID. For tenant "t1" this gives "t1-" followed by the
            // UUID.
            sysAppCustomConfigDto.setAdpCode(tenantId + "-" + IdUtil.fastUUID());
        }
        // Ownership is stamped after the code is chosen, so both code paths produce a config owned
        // by the token's tenant.
        sysAppCustomConfigDto.setAdpTenantId(tenantId);
        SysAppCustomConfigDetailResDto sysAppCustomConfigDetailResDto = applicationCustomConfigService.addSysCustomConfig(sysAppCustomConfigDto);
        return ResultBean.success(sysAppCustomConfigDetailResDto);
    }

    @PostMapping("/deleteSysCustomConfig")
    @Operation(summary = "删除系统级控件")
    @FuncAuth(resourceType = "result", resourceId = "Var:$tenantId", actions = ":*")
    public ResultBean deleteSysCustomConfig(@RequestBody @Validated({ValidateGroup.Delete.class}) SysAppCustomConfigDto appCustomConfigDto) {
        // As with application-level deletion, only the Delete validation group is applied to the
        // body.
        applicationCustomConfigService.deleteSysCustomConfig(appCustomConfigDto);
        return ResultBean.success();
    }

    @PostMapping("/updateSysCustomConfig")
    @FuncAuth(resourceType = "result", resourceId = "Var:$tenantId", actions = ":*")
    @Operation(summary = "更新系统级控件")
    public ResultBean<SysAppCustomConfigDetailResDto> updateSysCustomConfig(@RequestBody @Validated({ValidateGroup.modify.class, Default.class}) SysAppCustomConfigDto sysAppCustomConfigDto) {
        // The tenant from the token overwrites any adpTenantId in the body before the entity is
        // built, keeping the owner fixed to the caller's tenant.
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        sysAppCustomConfigDto.setAdpTenantId(tenantId);
        // The share list travels as a separate argument because the entity built by
        // createSysApplicationCustomConfig is passed on its own, next to the tenant ids the config
        // is shared with.
        SysAppCustomConfigDetailResDto sysAppCustomConfigDetailResDto = applicationCustomConfigService.updateSysCustomConfig
                (sysAppCustomConfigDto.createSysApplicationCustomConfig(), sysAppCustomConfigDto.getShareTenantIdList());
        //如果是系统级控件需要查询每个分支使用的作业数量，所有作业信息需要分支查找查询
        List<BranchPO> allBranches = branchService.getAllBranches();
        // Unlike the detail endpoint, the caller's key is read after the branch list is fetched.
        // The finally block below restores it the same way.
        String curBranchKey = CurThreadInfoUtils.getBranchKey();
        try {
        for (BranchPO allBranch : allBranches) {
            CurThreadInfoUtils.setBranchKey(allBranch.getName());
            applicationCustomConfigService.searchReferences(sysAppCustomConfigDetailResDto.getCustomControl());
            CurThreadInfoUtils.removeBranchKey();
        }
        } finally {
        CurThreadInfoUtils.setBranchKey(curBranchKey);
        }
        return ResultBean.success(sysAppCustomConfigDetailResDto);
    }

    @GetMapping("/getCustomControlList")
    @Operation(summary = "获取开放私有控件列表")
    public ResultBean<List<PublicPrivateCustomControlResDto>> getCustomControlList(String application) {
        // The application parameter is an optional query parameter with no blank check, so it
        // reaches the service as null when omitted.
        List<PublicPrivateCustomControlResDto> customControlResDtoList = applicationCustomConfigService.getCustomControlList(application);
        return ResultBean.success(customControlResDtoList);
    }

    @GetMapping("/exportCustomControl")
    @Operation(summary = "导出应用级控件")
    public void exportCustomControl(@NotBlank(message = "adpCode is empty") String adpCode, HttpServletResponse response) throws IOException {
        // Export reuses the detail query but skips the reference search, and then clears
        // references explicitly.
        AppCustomConfigDetailResDto appCustomConfigDetailResDto = applicationCustomConfigService.queryCustomConfigDetail(adpCode);
        List<CustomControlResDto> customControl = appCustomConfigDetailResDto.getCustomControl();
        // Setting references to null keeps them out of the file, because fastjson's toJSONString
        // leaves out null fields by default.
        customControl.forEach((c) -> {
            c.setReferences(null);
        });
        // Only the control list is serialized, not the surrounding detail object. An import of
        // control.json therefore sees a bare JSON array.
        String jsonString = JSONObject.toJSONString(appCustomConfigDetailResDto.getCustomControl());
        // The whole JSON is held in memory as UTF-8 bytes and streamed to the response as an
        // attachment named control.json.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(jsonString.getBytes(StandardCharsets.UTF_8));
        DownloadUtils.download(response, inputStream, "control.json");
    }

    @GetMapping("/exportSysCustomControl")
    @Operation(summary = "导出系统级控件")
    public void exportSysCustomControl(@NotBlank(message = "adpCode is empty") String adpCode, HttpServletResponse response) throws IOException {
        // Works the same as the application-level export but reads the system-level detail. No
        // branch loop runs, so the current thread's branch key applies.
        SysAppCustomConfigDetailResDto sysAppCustomConfigDetailResDto = applicationCustomConfigService.querySysCustomConfigDetail(adpCode);
        List<CustomControlResDto> customControl = sysAppCustomConfigDetailResDto.getCustomControl();
        customControl.forEach((c) -> {
            c.setReferences(null);
        });
        String jsonString = JSONObject.toJSONString(sysAppCustomConfigDetailResDto.getCustomControl());
        ByteArrayInputStream inputStream = new ByteArrayInputStream(jsonString.getBytes(StandardCharsets.UTF_8));
        DownloadUtils.download(response, inputStream, "control.json");
    }

    @GetMapping("/getControlTypeRelatedInfo")
    @Operation(summary = "获取应用级控件被关联信息")
    public ResultBean<List<ControlRelatedInfoDto>> getControlTypeRelatedInfo(@Schema(description = "控件类型") @NotBlank(message = "customControlType is empty")
                                                                              String customControlType) {
        // Uses the current thread's branch key only. The system-level variant repeats this helper
        // once per branch.
        List<ControlRelatedInfoDto> res = getControlRelatedInfoDtos(customControlType);
        return ResultBean.success(res);
    }

    @NotNull
    private List<ControlRelatedInfoDto> getControlRelatedInfoDtos(String customControlType) {
        // The tenant is read on every call, so each pass in the per-branch loop resolves the
        // tenant again from the same token.
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        // Relation records are fetched for the control type across all tenants and narrowed to the
        // caller's tenant by the filter below.
        List<CustomControlRelation> relationInfo = customControlRelationService.getRelationInfoList(customControlType);
        List<ControlRelatedInfoDto> res = new ArrayList<>();
        // The map step has a side effect: each record that passes the tenant filter adds one DTO
        // to res and yields its application code. Duplicate codes collapse in the set, while res
        // keeps one entry per relation record.
        Set<String> applicationCode = relationInfo.stream().filter((e) -> e.getAdpTenantId().equals(tenantId)).map((r) -> {
            res.add(ControlRelatedInfoDto.create(r));
            return r.getAdpApplication();
        }).collect(Collectors.toSet());


        // The set is empty only when no record passed the filter, and then res is empty too.
        // Skipping the block therefore loses no enrichment.
        if (!CollectionUtils.isEmpty(applicationCode)) {
            List<Application> applicationList = applicationService.getApplications(applicationCode);
            // Indexing by application code lets each DTO find its application without another
            // lookup. A later duplicate code would overwrite an earlier entry.
            Map<String, Application> codeMapApplication = new HashMap<>();
            applicationList.forEach((a) -> {
                codeMapApplication.put(a.getCode(), a);
            });

            for (ControlRelatedInfoDto infoDto : res) {
                // Relations whose application is no longer returned by the service keep a null
                // application name but still get additionalInfo below.
                if (codeMapApplication.containsKey(infoDto.getApplication())) {
                    Application application = codeMapApplication.get(infoDto.getApplication());
                    infoDto.setApplicationName(application.getName());
                    // The application name is added to lang only when lang is already non-null at
                    // this point. additionalInfo creates an empty map only afterwards.
                    if (infoDto.getLang() != null) {
                        Map appLang = application.getLang();
                        infoDto.getLang().put("applicationName", appLang.get("name"));
                    }
                }
                // Runs for every DTO, matched or not, so the target's display name is filled in
                // even when the application lookup failed.
                additionalInfo(infoDto);
            }
        }
        return res;
    }

    /**
     * Fills in the name of the object that references the control, chosen by the relation's target
     * type. Types outside the four handled ones get only an empty lang map.
     */
    private void additionalInfo(ControlRelatedInfoDto infoDto) {
        // CollectionUtils.isEmpty covers both null and an empty map, so an empty but non-null map
        // is also replaced by a fresh HashMap.
        if (CollectionUtils.isEmpty(infoDto.getLang())) {
            infoDto.setLang(new HashMap<>());
        }
        // DATA_ENTRY and REPORT targets are both looked up as activities by target code. When the
        // lookup returns null the DTO keeps its current name.
        if (CustomControlEventManager.EvenType.DATA_ENTRY.getCode().equals(infoDto.getTargetType())) {
            Neo4jActivity neo4jActivity = neo4jActivityService.findNeo4jActivityByCode(infoDto.getTargetCode());
            if (neo4jActivity != null) {
                infoDto.getLang().put("name", Objects.nonNull(neo4jActivity.getLang()) ? neo4jActivity.getLang().get("name") : null);
                infoDto.setName(neo4jActivity.getName());
            }

        } else if (CustomControlEventManager.EvenType.PROJECT.getCode().equals(infoDto.getTargetType())) {
            // For PROJECT targets the target code is treated as a task code, and the project is
            // resolved from it.
            Project project = projectService.getProjectByTaskCode(infoDto.getTargetCode());
            if (project != null) {
                infoDto.getLang().put("name", Objects.nonNull(project.getLang()) ? project.getLang().get("name") : null);
                infoDto.setName(project.getName());
            }
        } else if (CustomControlEventManager.EvenType.TASK.getCode().equals(infoDto.getTargetType())) {
            // A TASK target is looked up directly by its code. A missing task leaves the name
            // unchanged.
            Task task = taskService.getTask(infoDto.getTargetCode());
            if (task != null) {
                infoDto.getLang().put("name", Objects.nonNull(task.getLang()) ? task.getLang().get("name") : null);
                infoDto.setName(task.getName());
            }
        } else if (CustomControlEventManager.EvenType.REPORT.getCode().equals(infoDto.getTargetType())) {
            // Same activity lookup as DATA_ENTRY. A null lang on the activity stores a null "name"
            // entry rather than leaving the key out.
            Neo4jActivity neo4jActivity = neo4jActivityService.findNeo4jActivityByCode(infoDto.getTargetCode());
            if (neo4jActivity != null) {
                infoDto.getLang().put("name", Objects.nonNull(neo4jActivity.getLang()) ? neo4jActivity.getLang().get("name") : null);
                infoDto.setName(neo4jActivity.getName());
            }
        }
    }

    @GetMapping("/getSysControlTypeRelatedInfo")
    @Operation(summary = "获取系统级控件被关联的信息")
    public ResultBean<List<ControlRelatedInfoDto>> getSysControlTypeRelatedInfo(@Schema(description = "控件类型") @NotBlank(message = "customControlType is empty")
                                                                                 String customControlType) {
        // As in the detail and update endpoints, the finally block restores the caller's branch
        // key even when a branch lookup throws.
        String curReqBranchKey = CurThreadInfoUtils.getBranchKey();
        // Results from all branches are appended in branch order with no de-duplication. A
        // relation present in two branches appears twice.
        List<ControlRelatedInfoDto> relationInfo = new ArrayList<>();
        try {
            // Fetching the branch list inside the try keeps the restore step in place even if this
            // call throws.
            List<BranchPO> allBranches = branchService.getAllBranches();
            for (BranchPO allBranch : allBranches) {
                CurThreadInfoUtils.setBranchKey(allBranch.getName());
                // No removeBranchKey is called between passes, because each iteration overwrites
                // the key before the helper runs.
                relationInfo.addAll(getControlRelatedInfoDtos(customControlType));
            }
        } finally {
            CurThreadInfoUtils.setBranchKey(curReqBranchKey);
        }
        return ResultBean.success(relationInfo);
    }

    @GetMapping("/checkCustomConfigIsRelated")
    public ResultBean<List<String>> checkCustomConfigIsRelated(@NotBlank(message = "adpCode is empty") String adpCode) {
        // Returns the control types under the given adpCode that have relation records, as
        // reported by the relation service.
        List<String> types = customControlRelationService.getUsedControlTypes(adpCode);
        return ResultBean.success(types);
    }

    @GetMapping("/checkTenantIfExists")
    public ResultBean<Boolean> checkTenantIfExists(@NotBlank(message = "tenantId is empty") String tenantId) {
        // The existence check is delegated to the IAM helper, and its Boolean is returned
        // unchanged, including a null value.
        Boolean flag = iamServiceApiHelper.checkTenantIfExists(tenantId);
        return ResultBean.success(flag);
    }
}
