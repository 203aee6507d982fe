/*
 * Serves the REST endpoints under "activityConfigs" for activities (作业): listing, reading,
 * creating, changing base info, deleting, copying and publishing statements, and issuing inner
 * tokens. Most handlers hand off to ActivityConfigsService. Several branch on pattern, category,
 * sourceType or the stored _pageModel and send designer-document records to the page-design
 * services instead. The controller keeps no mutable state of its own beyond the injected services.
 * modifyBaseInfo depends on its order of checks and updates, with the tenant id written last and
 * only when it changed.
 */
package com.drarenor.athena.controller.activity;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.lang.Assert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.auth.annotation.FuncAuth;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.constant.StatementConstant;
import com.drarenor.athena.domain.form.Form;
import com.drarenor.athena.domain.modeldesign.activity.ABIStatementPrintModifyRequest;
import com.drarenor.athena.domain.pagedesign.CustomComponent;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageDesignAddRequest;
import com.drarenor.athena.domain.pagedesign.PageDesignAddResponse;
import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.activity.ActivityConfigsDto;
import com.drarenor.athena.dto.activity.ActivityConfigsResp;
import com.drarenor.athena.dto.activity.ActivityCopyVo;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.dto.activity.GenerateLayoutRespVo;
import com.drarenor.athena.dto.activity.PageDesignGenerateLayoutRequest;
import com.drarenor.athena.dto.activity.QueryActivityReqDto;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.StatementServiceApiHelper;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.security.SecurityUtil;
import com.drarenor.athena.service.activity.ActivityConfigsService;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.appCustomConfig.ApplicationCustomConfigService;
import com.drarenor.athena.service.application.ApplicationRelationService;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.dataEntry.PageDesignDateEntryService;
import com.drarenor.athena.service.individualApp.IndividualAppService;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.service.pagedesign.PageUIElementService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.DslResolveUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import com.drarenor.athena.utils.TenantIdUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.constraints.NotEmpty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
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

@RestController
@RequestMapping("activityConfigs")
@Tag(name = "作业", description = "69aa90ce-4a70-4ec4-905d-2da55721a188")
@Slf4j
@Validated
public class ActivityConfigsController {
    /**
     * Main delegate; most endpoints pass their input straight to it and wrap the return value in
     * ResultBean.success.
     */
    @Autowired
    private ActivityConfigsService activityConfigsService;
    /**
     * Handles activities whose category is DESIGNER-DOCUMENT or DESIGNER-SIGN-DOCUMENT, which are
     * stored as page designs; used for listing, base-info changes and deletion of those records.
     */
    @Autowired
    private PageDesignService pageDesignService;
    /**
     * Used here only by getTbbInnerToken.
     */
    @Autowired
    StatementServiceApiHelper statementServiceApiHelper;
    /**
     * Called with the caller's IAM token, by getCustomId and getAbiInnerToken.
     */
    @Autowired
    IamServiceApiHelper iamServiceApiHelper;
    /**
     * Looks up the stored activity by code, which supplies the old tenant id in modifyBaseInfo and
     * the _pageModel that picks the read/save path.
     */
    @Autowired
    Neo4jActivityService neo4jActivityService;
    /**
     * Its checkPackageCode runs before any change in modifyBaseInfo.
     */
    @Resource
    ApplicationCustomConfigService applicationCustomConfigService;
    /**
     * Keeps the application-to-activity relation in step after a base-info change.
     */
    @Autowired
    private ApplicationRelationService applicationRelationService;
    /**
     * Translates the new report name in copyReport before the copy is built.
     */
    @Autowired
    TranslateService translateService;
    /**
     * Creates model-driven DATA_ENTRY page designs in addByPattern.
     */
    @Autowired
    PageDesignDateEntryService pageDesignDateEntryService;
    /**
     * Extracts custom components from the pages JSON in resolveCondition.
     */
    @Resource
    private DslResolveUtils dslResolveUtils;
    /**
     * Builds layouts from a data source for generateLayoutByDataSource.
     */
    @Autowired
    private PageUIElementService pageUIElementService;
    /**
     * Injected through its setter below; deleteByCode uses it to refuse deleting codes that exist
     * in an individual-case application.
     */
    private IndividualAppService individualAppService;

    /**
     * Injected through its setter; abiUpdateResid uses it to learn whether appCode names an
     * individual application.
     */
    private ApplicationService applicationService;

    @Autowired
    public void setApplicationService(ApplicationService applicationService) {
        this.applicationService = applicationService;
    }

    @Autowired
    public void setIndividualAppService(IndividualAppService individualAppService) {
        this.individualAppService = individualAppService;
    }

    /**
     * Lists activities for one pattern and application; queryActions is optional and passed
     * through as given, so it may be null.
     */
    @GetMapping("getActivityListByPatternAndApplication")
    public ResultBean<List> getActivityListByPatternAndApplication(@RequestParam String pattern, @RequestParam String application ,@RequestParam(required = false) Boolean queryActions) {
        List<ActivityDto> res = activityConfigsService.getActivityListByPatternAndApplication(pattern, application,queryActions);
        // A null or empty tenantId is reported as "SYSTEM"; for example "" becomes "SYSTEM" and
        // "t1" stays "t1". The DTOs in the returned list are changed in place.
        res.forEach(t-> t.setTenantId(StringUtils.isEmpty(t.getTenantId()) ? "SYSTEM" : t.getTenantId()));
        return ResultBean.success(res);
    }

    /**
     *     <h2>分类获取作业列表</h2>
     */
    @PostMapping("/getActivityList")
    @Operation(summary = "分类获取作业列表")
    public ResultBean<List<ActivityDto>> getActivityList(@RequestBody QueryActivityReqDto queryActivityReqDto) {
        List<ActivityDto> res = activityConfigsService.getActivityList(queryActivityReqDto);
        return ResultBean.success(res);
    }

    /**
     *     <h2>查询指定作业的基础信息</h2>
     */
    @GetMapping("/getActivityBasicInfo")
    @Operation(summary = "查询指定作业的基础信息")
    public ResultBean<List<Neo4jActivity>> getActivityBasicInfo(@NotEmpty(message = "codes不能为空") @Schema(description = "作业code，逗号分割") String codes) {
        // The codes string is split on commas with no trimming, so "A, B" asks for "A" and " B".
        // An empty value is rejected through the @NotEmpty constraint, which the class-level
        // @Validated enables.
        return ResultBean.success(activityConfigsService.getActivityBasicInfo(Arrays.asList(codes.split(","))));
    }

    @GetMapping("getSignDataEntryMetaData")
    public ResultBean<Object> getSignDataEntryMetaData(@RequestParam String code,@RequestHeader("locale") String locale) {
        // The locale comes from the required "locale" header, so a request without that header
        // does not reach the service.
        Object res = activityConfigsService.getSignDataEntryMetaData(code,locale);
        return ResultBean.success(res);
    }

    /**
     * <h2>根据code查询作业</h2>
     */
    @GetMapping("getActivityByCode")
    public ResultBean<?> getActivityByCode(@RequestParam String code,@RequestParam String application) {
        // Loads every DATA_ENTRY activity of the application, with actions not queried, and
        // filters by code in memory. Only the first match is used.
        List<ActivityDto> activityListByPatternAndApplication = activityConfigsService.getActivityListByPatternAndApplication("DATA_ENTRY", application,false);
        List<ActivityDto> dto = activityListByPatternAndApplication.stream().filter(e -> StringUtils.equals(e.getCode(),code)).collect(Collectors.toList());
        // When no activity matches, an empty ActivityDto is returned with success rather than an
        // error.
        ActivityDto activityDto = new ActivityDto();
        if(!CollectionUtils.isEmpty(dto)){
            activityDto = dto.get(0);
        }

        return ResultBean.success(activityDto);
    }

    @GetMapping("getDataEntryByApplication")
    public ResultBean<List> getDataEntryByApplication(@RequestParam String application, @RequestParam(required = false) Boolean queryActions) {
        // Merges the service's data-entry list with the page-design forms that were not added
        // model-driven.
        List activityListByPatternAndApplication = activityConfigsService.getDataEntryByApplication(application,queryActions);
        //非模型驱动方式添加的表单
        List<PageDesign> pageDesignList = pageDesignService.queryListExcludeModelDriven(application);
        // Turns each page design into an ActivityDto shaped like a DATA_ENTRY activity, so callers
        // can treat both sources alike.
        List<ActivityDto> collect = pageDesignList.stream().map(pageDesign -> {
            Form form = pageDesign.getForm();
            MultiLanguageDTO formName = form.getFormName();
            Map<String, Map<String, String>> lang = new HashMap<>();
            // The form name's language entries go through a JSON round trip into a Map and are
            // stored under "name". modifyBaseInfo reads back that same key.
            lang.put("name", JSON.parseObject(JSON.toJSONString(formName),Map.class));
            ActivityDto activityDto = new ActivityDto();
            activityDto.setPattern("DATA_ENTRY");
            // Category defaults to DESIGNER-DOCUMENT. Only type "DESIGNER-SIGN-DOCUMENT" keeps its
            // own value, so a type of "X" or null still yields DESIGNER-DOCUMENT. modifyBaseInfo
            // and deleteByCode route on these two values.
            String category = "DESIGNER-DOCUMENT";
            String type = pageDesign.getType();
            if("DESIGNER-SIGN-DOCUMENT".equals(type)){
                category = type;
            }

            activityDto.setCategory(category);
            activityDto.setDependOnGroundEnd(false);
            activityDto.setAuthorityPrefix("true");
            activityDto.setApplicationName(pageDesign.getApplication());
            // The display name is taken from the zh_CN entry only and stays null when that entry
            // is absent.
            activityDto.setName(formName.getZh_CN() == null ? null : (String) formName.getZh_CN());
            activityDto.setLang(lang);
            activityDto.setCode(pageDesign.getCode());
            return activityDto;
        }).collect(Collectors.toList());
        // A null service result is treated as an empty list.
        if(activityListByPatternAndApplication == null){
            activityListByPatternAndApplication = new ArrayList<>();
        }
        // An empty service list is replaced by the mapped page designs. Otherwise the page designs
        // are appended, so service activities come first in the response.
        if(CollectionUtils.isEmpty(activityListByPatternAndApplication)){
            activityListByPatternAndApplication = collect;
        }else{
            activityListByPatternAndApplication.addAll(collect);
        }
        return ResultBean.success(activityListByPatternAndApplication);
    }

    @GetMapping("getDataEntryUserTableName")
    public ResultBean<String> getDataEntryTableName(@RequestParam String code) {
        String userTableName = activityConfigsService.getDataEntryTableName(code);
        return ResultBean.success(userTableName);
    }

    @GetMapping("getActivityListByPattern")
    public ResultBean<List> getActivityListByPattern(@RequestParam String pattern) {

        return ResultBean.success(activityConfigsService.getActivityListByPattern(pattern));
    }

    /**
     * 目的：兼顾数据录入和其他作业的保存
     *
     * @param activityDto
     */
    @PostMapping("addByPattern")
    @FuncAuth(resourceType = "application", resourceId = "Var:ActivityDto#application", actions = "*")
    public ResultBean addByPattern(@RequestBody ActivityDto activityDto, @RequestHeader("locale") String locale,
                                    @RequestHeader("digi-middleware-auth-user") String token) {
        // Only DATA_ENTRY with sourceType MODEL_DRIVEN is created as a page design. Every other
        // combination, including DATA_ENTRY from another source, goes to addByPatternV2 with the
        // locale and auth-user token. The @FuncAuth check reads the resource id from the DTO's
        // application field.
        String pattern = activityDto.getPattern();
        String sourceType = activityDto.getSourceType();
        if("DATA_ENTRY".equals(pattern)&&"MODEL_DRIVEN".equals(sourceType)){
            PageDesignAddRequest pageDesignAddRequest = new PageDesignAddRequest();
            // Spring copies only properties whose names and types match between the two classes.
            // Request fields with no counterpart in ActivityDto stay at their defaults.
            BeanUtils.copyProperties(activityDto,pageDesignAddRequest);
            PageDesignAddResponse pageDesignAddResponse = pageDesignDateEntryService.pageDesignAdd(pageDesignAddRequest);
            return ResultBean.success(pageDesignAddResponse);
        }else{
            JSONObject jsonObject = activityConfigsService.addByPatternV2(activityDto,locale,token);
            return ResultBean.success(jsonObject);
        }
    }

    @PostMapping("modify/print/abiStatement")
    @Operation(summary = "更新打印模板信息，要把数据源名称和数据源参数一起带过来", description = "更新打印模板信息，要把数据源名称和数据源参数一起带过来")
    @FuncAuth(resourceType = "application", resourceId = "Var:ABIStatementPrintModifyRequest#application", actions = "*")
    public ResultBean modifyPrintStatement(@RequestBody ABIStatementPrintModifyRequest abiStatementPrintModifyRequest){
        // Per the operation summary, the request should carry both the data-source name and its
        // parameters.
        activityConfigsService.modifyPrintStatement(abiStatementPrintModifyRequest);
        return ResultBean.success();
    }

    /**
     * True only when the category is in the TBB category set and the pattern is in the TBB pattern
     * set.
     */
    private boolean isTbbStatement(String pattern,String category){
        return StatementConstant.getCATEGORY_TBB().contains(category)&&StatementConstant.getPATTERN_TBB().contains(pattern);
    }

    /**
     * Same test as isTbbStatement, against the ABI category and pattern sets.
     */
    private boolean isAbiStatement(String pattern,String category){
        return StatementConstant.getCATEGORY_ABI().contains(category)&&StatementConstant.getPATTERN_ABI().contains(pattern);
    }

    /**
     * 更新作业信息 basicInfo
     *
     * @param activityDto
     */
    @PostMapping("modifyBaseInfo")
    public ResultBean modifyBaseInfo(@RequestBody ActivityDto activityDto,@RequestHeader("digi-middleware-auth-user") String token) {
        // The code is checked before any lookup, since every later step finds records by it.
        if (StringUtils.isEmpty(activityDto.getCode())) {
            throw new BusinessException("Code cannot be empty");
        }

        // 检查应用是否属于当前套包
        applicationCustomConfigService.checkPackageCode(activityDto);

        //excel报表固定为系统租户
        if("EXCEL_FUNCTION".equals(activityDto.getPattern())){
            // EXCEL_FUNCTION activities are forced to tenant "SYSTEM" before the tenant assertion,
            // so such a request passes even without a tenantId.
            activityDto.setTenantId("SYSTEM");
        }

        Assert.isTrue(StringUtils.isNotBlank(activityDto.getTenantId()),"租户id不能为空");
        // The activity must already exist. Its stored tenant id, normalised by
        // processDefaultTenantId, becomes the baseline for the individual-case check and for the
        // change test at the end.
        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(activityDto.getCode());
        Assert.notNull(activity, String.format("%s 没查到对应的记录", activityDto.getCode()));
        String oldTenantId = TenantIdUtils.processDefaultTenantId(activity.getTenantId());
        // 检查个案报表租户变更
        TenantIdUtils.validateIndividualCaseTenantIdModification(oldTenantId, activityDto.getTenantId());
        // Designer documents are edited through their page design. All other categories go through
        // the activity service and need an application.
        String category = activityDto.getCategory();
        //设计器单据,包含数据录入,或其他code
        if("DESIGNER-DOCUMENT".equals(category) ||"DESIGNER-SIGN-DOCUMENT".equals(category)){
            // The page design is written only when lang has a "name" entry. With no name, nothing
            // is saved for it, but the relation and tenant steps below still run.
            Map<String, Map<String, String>> lang = activityDto.getLang();
            Map<String, String> name = lang.get("name");
            if(name!=null){
                // Loads the page design with the "model" argument; its Form gets the new
                // multilingual name through a JSON conversion of the map.
                PageDesign pageDesign = pageDesignService.queryByCode(activityDto.getCode(), "model");
                MultiLanguageDTO multiLanguageDTO = JSON.parseObject(JSON.toJSONString(name), MultiLanguageDTO.class);
                Form form = pageDesign.getForm();
                form.setFormName(multiLanguageDTO);
                pageDesign.setDependOnGroundEnd(activityDto.getDependOnGroundEnd());
                pageDesign.setAuthorityPrefix(activityDto.getAuthorityPrefix());
                // simpleModelCode is copied only when workType is "api". For other work types the
                // stored value is kept.
                if("api".equals(activityDto.getWorkType())){
                    pageDesign.setSimpleModelCode(activityDto.getSimpleModelCode());
                }
                pageDesignService.update(pageDesign,true);
            }
        }else{
            // Application is required only on this branch.
            if (StringUtils.isEmpty(activityDto.getApplication())) {
                throw new BusinessException("Application cannot be empty");
            }
            activityConfigsService.modifyBaseInfo(activityDto,token);
            // Model-driven activities also mirror the base info into their page design after the
            // activity itself is updated.
            if("MODEL_DRIVEN".equals(activityDto.getSourceType())){
                pageDesignService.updateBaseInfoInModelDriven(activityDto);
            }
        }
        // Runs for both branches and records the new name under relation type "activity".
        applicationRelationService.updateAppRelationWithSpecifyType(activityDto.getApplication(),activityDto.getCode(),activityDto.getName(),
                "activity");
        // The tenant update runs last and only on a real change, compared ignoring case. For
        // example, old "SYSTEM" with new "system" skips it, while old "SYSTEM" with new "t1" runs
        // it.
        if (!oldTenantId.equalsIgnoreCase(activityDto.getTenantId())) {
            activityConfigsService.updateTenantId(activityDto);
        }
        return ResultBean.success();
    }

    @PostMapping("saveByCode")
    public ResultBean saveByCode(@RequestBody ActivityConfigsDto activityConfigs) {
        // Saves the posted configs as sent; no checks are done here.
        activityConfigsService.saveConfigs(activityConfigs);
        return ResultBean.success();
    }

    @GetMapping("getActivityConfigByCode/{code}")
    public ResultBean getActivityConfigByCode(@PathVariable String code) {
        // Returns whatever the service finds for the path code, with no existence check in the
        // controller.
        return ResultBean.success(activityConfigsService.getActivityConfigByCode(code));
    }


    /**
     * 通过code删除作业
     *
     * @param code
     */
    @DeleteMapping("deleteByCode")
    @FuncAuth(resourceType = "application", resourceId = "RelatePrimaryKey:pageDesign#code#application" +
            "||neo4jActivity#code#nameSpace",primaryKey = "0", actions = "*")
    public ResultBean deleteByCode(@RequestParam String code,
                                   @RequestParam String pattern,
                                   @RequestParam(required = false) String category,
                                   @RequestParam(required = false) String resCode,
                                   @RequestHeader("digi-middleware-auth-user") String iamUserToken) {

        //个案检查
        Assert.isFalse(individualAppService.individualValidateNeo4jCode(code),"在个案应用中存在，禁止删除");

        //DESIGNER-SIGN-DOCUMENT,签核数据录入
        if("DESIGNER-DOCUMENT".equals(category) ||"DESIGNER-SIGN-DOCUMENT".equals(category)){
            // This runs only after the individual-case assertion passes. Designer categories are
            // deleted as page designs using only the code and token. Any other category, or none,
            // goes to the activity service with the pattern and the optional resCode.
            pageDesignService.delete(code,iamUserToken);
        }else{
            activityConfigsService.deleteByCode(code,pattern,iamUserToken,resCode);
        }
        return ResultBean.success();
    }

    @PostMapping("copyStatement")
    public ResultBean copyStatement(@RequestBody ActivityCopyVo activityCopyVo, @RequestHeader("digi-middleware-auth-user") String token) {
        // param validation
        String category = activityCopyVo.getCategory();
        // Checks run in order: a STATEMENT needs a category; a code is needed unless the category
        // is in the TBB or ABI category set; the application is always needed. For example,
        // category in the TBB set with a blank code passes, and an unlisted category with a blank
        // code fails.
        String pattern = activityCopyVo.getPattern();
        if ("STATEMENT".equals(pattern) && StringUtils.isEmpty(category)) {
            throw new BusinessException("Category cannot be empty");
        }
        if(!StatementConstant.getCATEGORY_TBB().contains(category) && !StatementConstant.getCATEGORY_ABI().contains(category)){
            if(StringUtils.isEmpty(activityCopyVo.getCode())){
                throw new BusinessException("Code cannot be empty");
            }
        }
        if (StringUtils.isEmpty(activityCopyVo.getApplication())) {
            throw new BusinessException("Application cannot be empty");
        }

        // The returned JSON from the service is passed to the client unchanged.
        JSONObject jsonObject = activityConfigsService.copyStatement(activityCopyVo);

        return ResultBean.success(jsonObject);
    }

    @PostMapping("publish")
    public ResultBean publishStatement(@RequestBody JSONObject jsonObject, @RequestHeader("digi-middleware-auth-user") String token) {
        // The raw JSON body and the auth-user token go to the service as they are.
        JSONObject reponseJson = activityConfigsService.publishStatement(jsonObject,token);
        return ResultBean.success(reponseJson);
    }

    @GetMapping("getResidByCodeAndLocale")
    public ResultBean getResidByCodeAndLocale(@RequestParam String application, @RequestParam String code,@RequestParam String locale, @RequestHeader("digi-middleware-auth-user") String token){
        // The service gets the arguments in a different order than the request: code, application,
        // token, locale.
        JSONObject jsonObject = activityConfigsService.getResidByCodeAndLocale(code,application,token,locale);
        return ResultBean.success(jsonObject);
    }

    @GetMapping("getCustomId")
    public ResultBean getCustomId(@RequestHeader("digi-middleware-auth-user") String token){
        // The custom id is fetched from IAM with the caller's own token.
        JSONObject reponseJson = iamServiceApiHelper.getCustomId(token);
        return ResultBean.success(reponseJson);
    }

    @PostMapping("abiUpdateResid")
    public ResultBean abiUpdateResid(@RequestBody JSONObject jsonObject){
        // resid, locale and code are required; appCode is optional and only chooses the database.
        String resid = jsonObject.getString("resid");
        String locale = jsonObject.getString("locale");
        String code = jsonObject.getString("code");
        String appCode = jsonObject.getString("appCode");
        if(StringUtils.isEmpty(resid) || StringUtils.isEmpty(locale) || StringUtils.isEmpty(code)){
            throw new BusinessException("Error in transferring parameters. Please check whether the parameters are correct");
        }
        // Only a non-blank appCode naming an individual application moves the update into the
        // individual database. A blank appCode or a standard application updates the default
        // database.
        if(StringUtils.isNotBlank(appCode)){
            Application application = applicationService.getApplication(appCode);
            if(application.isIndividual()){
                // 个案应用切换到个案库中更新
                SwitchDatabaseUtils.switchIndividualDatabase(() -> {
                    // The individual-case app code is set only for the update and removed in
                    // finally, so it is cleared even when the update throws.
                    try {
                        CurThreadInfoUtils.setIndividualCaseAppCode(appCode);
                        activityConfigsService.abiUpdateResid(code,locale,resid);
                    } finally {
                        CurThreadInfoUtils.removeIndividualCaseAppCode();
                    }
                });
            }else{
                activityConfigsService.abiUpdateResid(code,locale,resid);
            }
        }else{
            activityConfigsService.abiUpdateResid(code,locale,resid);
        }
        return ResultBean.success();
    }

    @GetMapping("/{code}")
    public ResultBean getActivityConfigsAllPropertyByCode(@PathVariable String code) {
        // The activity must exist. A _pageModel of "dsl" is read through getByDsl; any other
        // value, including null, uses the full-property read.
        Neo4jActivity neo4jActivity = neo4jActivityService.findNeo4jActivityByCode(code);
        Assert.notNull(neo4jActivity, String.format("%s 没查到对应的记录", code));
        String _pageModel = neo4jActivity.get_pageModel();
        if("dsl".equals(_pageModel)){
            ActivityConfigsResp activityConfig =activityConfigsService.getByDsl(code);
            return ResultBean.success(activityConfig);
        }
        ActivityConfigsResp reponseJson = activityConfigsService.getActivityConfigsAllPropertyByCode(code);
        return ResultBean.success(reponseJson);
    }

    @PostMapping("upsertActivityConfigs")
    public ResultBean getActivityConfigsAllPropertyByCode(@RequestBody ActivityConfigsResp activityConfig) {
        // Overloads the GET handler's name but is mapped to POST upsertActivityConfigs. The code
        // comes from the nested activityConfig, and that activity must already exist.
        String code = activityConfig.getActivityConfig().getCode();
        Neo4jActivity neo4jActivity = neo4jActivityService.findNeo4jActivityByCode(code);
        Assert.notNull(neo4jActivity, String.format("%s 没查到对应的记录", code));
        String _pageModel = neo4jActivity.get_pageModel();
        if("dsl".equals(_pageModel)){
            activityConfigsService.upsertActivityConfigsByDsl(activityConfig.getActivityConfig());
        }else{
            // For non-dsl activities the custom components are worked out from the pages before
            // the save, so the stored flag matches the pages sent.
            resolveCondition(activityConfig);
            activityConfigsService.saveActivityConfigsAllProperty(activityConfig);
        }
        return ResultBean.success("Save successfully");
    }

    /**
     * 通过应用code查询作业列表
     *
     * @param application 传入的应用名
     */
    @GetMapping("getActivityListByApplication")
    public ResultBean<List> getActivityListByApplication(@RequestParam("application") String application) {
        // Returns the service's list for the application as is.
        return ResultBean.success(activityConfigsService.getActivityListByApplication(application));
    }

    /**
     * 复制报表
     * @param caseCopyReqDto  报表原数据和复制后的新code、名字、描述
     * @return 复制后的报告code
     */
    @PostMapping("/copyReport")
    public ResultBean<String> copyReport(@RequestBody @Validated CaseCopyReqDto caseCopyReqDto) {
        // 校验租户合法性
        caseCopyReqDto.validateTenantIds().validateReportInfo();
        // 翻译复制后的报表名称
        translateService.translateCopyName(caseCopyReqDto, caseCopyReqDto.getNewReportName());
        // By this point the tenant ids and report info have been validated and the new name
        // translated. The source activity is then loaded by report code, turned into a copy
        // request and copied. The response is the new code taken from the request, not from the
        // copy result.
        Neo4jActivity neo4jActivityByCode = neo4jActivityService.findNeo4jActivityByCode(caseCopyReqDto.getReportCode());
        ActivityCopyVo activityCopyVo = caseCopyReqDto.createNewActivityCopyVo(neo4jActivityByCode);
        activityConfigsService.copyStatementOfUc(activityCopyVo);
        return ResultBean.success(caseCopyReqDto.getNewReportCode());
    }

    /**
     * 生成内部调用Token
     * @return token
     */
    @GetMapping("/getAbiInnerToken")
    public ResultBean<String> getAbiInnerToken(){
        // Looks up tenant info for the current thread's IAM token, serialises it to JSON and hands
        // that string to SecurityUtil.generateToken.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        return ResultBean.success(SecurityUtil.generateToken(JSONObject.toJSONString(iamTenantInfo)));
    }

    /**
     * 生成内部调用Token
     * @return token
     */
    @GetMapping("/getTbbInnerToken")
    public ResultBean<String> getTbbInnerToken(){
        // Uses the current thread's IAM token rather than a request header.
        return ResultBean.success(statementServiceApiHelper.generateTbbToken(CurThreadInfoUtils.getIamToken()));
    }

    /**
     * 根据应用recoveryTbbReport
     * @param appCode 应用code
     * @return 响应
     */
    @GetMapping("/recoveryTbbReport")
    @Operation(summary = "应用恢复tbb报表", description = "根据应用恢复tbb报表")
    public ResultBean<?> recoveryTbbReport(@RequestParam("appCode") @Parameter(description = "应用code", required = true) String appCode){
        // Takes only the application code; the service decides which reports to restore.
        activityConfigsService.recoveryTbbReport(appCode);
        return ResultBean.success();
    }

    @GetMapping("/validateExist")
    @Operation(summary = "校验报表和作业是否存在")
    public ResultBean<Neo4jActivity> validateExist(@Schema(description = "作业code或者是tbb报表的resCode") String code) {
        // Per the schema, the code may be an activity code or a TBB report resCode. The record
        // found is returned as the payload.
        Neo4jActivity neo4jActivity = neo4jActivityService.getByCode(code);
        return ResultBean.success(neo4jActivity);

    }

    /**
     * 解析组件并转化成定制化组件列表
     * @param activityConfig
     */
    private void resolveCondition(ActivityConfigsResp activityConfig) {
        // The flag is reset to false first. It becomes true, and the custom-component list is set,
        // only when the pages are non-empty and the DSL utility finds at least one component under
        // category "STATEMENT". Otherwise the existing customComponents value is left untouched.
        ActivityConfig activityConfigInfo = activityConfig.getActivityConfig();
        Map<String, Object> pages = activityConfigInfo.getPages();
        activityConfigInfo.setCustomComponentContainsFlag(false);
        if(CollectionUtil.isNotEmpty(pages)){
            JSONObject pagesJson = new JSONObject(pages);
            List<CustomComponent> customComponent4Dsl = dslResolveUtils.getCustomComponent4Dsl(activityConfigInfo.getName(), "STATEMENT", pagesJson,activityConfigInfo);
            if(CollectionUtil.isNotEmpty(customComponent4Dsl)){
                activityConfigInfo.setCustomComponentContainsFlag(true);
                activityConfigInfo.setCustomComponents(customComponent4Dsl);
            }
        }
    }

    @PostMapping("/generateLayoutByDataSource")
    @Operation(summary = "根据数据源生成layout部分表单功能")
    public ResultBean<List<GenerateLayoutRespVo>> generateLayoutByDataSource(@RequestBody PageDesignGenerateLayoutRequest pageDesignGenerateLayoutRequest){
        // The generated layouts are returned unchanged from the page UI element service.
        List<GenerateLayoutRespVo> layouts = pageUIElementService.generateLayoutByDataSource(pageDesignGenerateLayoutRequest);
        return ResultBean.success(layouts);
    }

}
