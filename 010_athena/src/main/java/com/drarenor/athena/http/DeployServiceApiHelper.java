/*
 * Forwards publish, deploy, delete, cache-reset and query requests from page design and app
 * management to remote deployer services over HTTP, and maps their JSON replies back into Java
 * values or exceptions. Each method builds a URL from a domain in ModuleConfig (the test deploy
 * service, deploy service or deploy module) or from an environment URI that DeployerApiHelper
 * looks up. It sends the call through Hutool HttpUtil or the Spring RestTemplate, with user tokens
 * passed in or read from CurThreadInfoUtils and the configured app token. It then parses the
 * fastjson envelope, whose "code" and "data" fields it either hands to the inherited parseResponse
 * or checks itself. Calls share only injected configuration, so they can be made in any order and
 * carry no state from one to the next.
 */
package com.drarenor.athena.http;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.athena.auth.metadata.domain.TenantUserResult;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.config.ModuleConfig.Module;
import com.drarenor.athena.domain.form.DeleteFormSchemaParam;
import com.drarenor.athena.domain.form.Form;
import com.drarenor.athena.domain.pagedesign.ActionMetaDataToApimgmtInfo;
import com.drarenor.athena.domain.pagedesign.PageDesignData;
import com.drarenor.athena.domain.pagedesign.TenantInfo;
import com.drarenor.athena.domain.publish.CustomPublishParam;
import com.drarenor.athena.domain.publish.PublishJobAndModelDataParam;
import com.drarenor.athena.domain.publish.PublishSyncDataParam;
import com.drarenor.athena.domain.publish.pipeline.AppCompileDataResult;
import com.drarenor.athena.domain.publish.pipeline.EnvApp;
import com.drarenor.athena.domain.publish.pipeline.TenantPipeLine;
import com.drarenor.athena.domain.workbench.WorkbenchDeleteAppReqDto;
import com.drarenor.athena.domain.workbench.WorkbenchDeletePortalReqDto;
import com.drarenor.athena.http.deployService.DeployLogDto;
import com.drarenor.athena.http.deployService.TenantDeployParamDto;
import com.drarenor.athena.http.deployer.DeployerApiHelper;
import com.drarenor.athena.http.deployer.EnvDto;
import com.drarenor.athena.http.iam.dto.BuyApplicationReqDto;
import com.drarenor.athena.http.iam.dto.IamTenantCustomInfo;
import com.drarenor.athena.http.iam.dto.TenantInfoDto;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationLatestVersion;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import com.drarenor.athena.service.applicationHandler.dto.DeleteModelDto;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.user.UserHelper;
import com.google.common.collect.Lists;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * A Spring singleton whose fields are all injected once at startup and never reassigned by its
 * methods, so concurrent callers do not affect each other through this object.
 */
@Component
@Slf4j
public class DeployServiceApiHelper  extends BaseApiHelper{



    /**
     * Supplies the domain for almost every request: getTest_deploy_service for the pageDesign and
     * custom publish endpoints, getDeploy_service for tenant-level and integration-token calls,
     * getDeploy for the athenadeployer paths, and getApimgmt only as a value placed in the
     * deleteActionMetaData body.
     */
    @Autowired
    private ModuleConfig moduleConfig;
    /**
     * Sent as the digi-middleware-auth-app header on the athenadeployer calls that need app-level
     * authentication, together with the user token under both "token" and
     * "digi-middleware-auth-user".
     */
    @Value("${rest-url.appToken}")
    private String appToken;
    /**
     * The bean named httpRestTemplate, used by the methods that need the HTTP status, typed
     * ResultBean bodies or HttpEntity requests instead of Hutool's raw string bodies.
     */
    @Resource(name = "httpRestTemplate")
    RestTemplate restTemplate;

    /**
     * Resolves environment URIs for buyApplicationTenantInfos and kmCheckApp, so those two methods
     * can reach a deployer service other than the configured domains.
     */
    private DeployerApiHelper deployerApiHelper;

    /**
     * Setter injection; the field stays null if this bean is built outside Spring, and only the
     * two environment-lookup methods would then fail.
     */
    @Autowired
    public void setDeployerApiHelper(DeployerApiHelper deployerApiHelper) {
        this.deployerApiHelper = deployerApiHelper;
    }

    /**
     * Public property value sent as "env" by addAdTemplateTenantIdToRecord; it is read from
     * configuration once and is not changed by this class.
     */
    @Value("${singleModelPublishEnv}")
    public String singleModelPublishEnv;


    /**
     * KM交付
     * @param pageDesignDataList
     * @param application
     * @param tenantIds
     * @return
     */
    public JSONObject pageDesignKmPublish(List<PageDesignData> pageDesignDataList,Application application, List<String> tenantIds){

        // The km publish goes to the test deploy service domain, not the deploy_service one used
        // by the tenant-level methods further down.
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String kmPublishApiUrl = deployServiceDomain + "/athena-deployer-service/pageDesign/kmPublish";

        // 版本号固定为1.0
        application.setVersion("1.0");

        // The body carries the caller's Application object after the version overwrite above, so
        // the caller's instance keeps version "1.0" once this method returns.
        JSONObject param = new JSONObject();
        param.put("pageDesignDataList",pageDesignDataList);
        param.put("tenantIds",tenantIds);
        param.put("application",application);
        // Hutool's execute().body() returns the response text whatever the HTTP status, so
        // failures are detected only from the JSON envelope, not from the status line.
        String response = HttpUtil.createPost(kmPublishApiUrl)
                .body(JSON.toJSONString(param))
                .header("Content-Type", "application/json")
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        // The whole envelope, not just its data field, is returned after parseResponse has run, so
        // callers read "data" themselves.
        parseResponse(responseObj);
        return responseObj;
    }


    /**
     * schema交付
     * @param token
     * @param targetTenantIds
     * @param form
     * @return
     */
    public JSONObject pageDesignSchemaPublish(String token,String appToken, List<String> targetTenantIds, Form form,JSONObject params){
        // The appToken parameter shadows the injected field, so the value sent is whatever the
        // caller passes, not the configured application token.
        JSONObject param = new JSONObject();
        param.put("token",token);

        param.put("appToken",appToken);

        param.put("targetTenantIds",targetTenantIds);
        param.put("form",form);
        param.put("params",params);
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        // Logs only the domain; the token and form contents are not written to the log here.
        log.info("deployServiceDomain:{}", deployServiceDomain);
        String schemaPublishApiUrl = deployServiceDomain + "/athena-deployer-service/pageDesign/schemaPublish";

        String response = HttpUtil.createPost(schemaPublishApiUrl)
                .body(JSON.toJSONString(param))
                .header("Content-Type", "application/json")
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);

        return responseObj;
    }

    /**
     * iam交付
     * @param token
     * @param application
     * @param tenantSids
     * @param activityList
     * @return
     */
    public JSONObject pageDesignIamPublish(String token, JSONObject application, List<Long> tenantSids, List<JSONObject> activityList,String moduleId){
        // Unlike the km publish, tenants are identified here by numeric sids (List<Long>), and the
        // moduleId tells the remote side which module the activities belong to.
        JSONObject param = new JSONObject();
        param.put("token",token);
        param.put("application",application);
        param.put("tenantSids",tenantSids);
        param.put("activityList",activityList);
        param.put("moduleId",moduleId);
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        // The request carries the user token only in the JSON body; no auth header is added.
        String iamPublishApiUrl = deployServiceDomain + "/athena-deployer-service/pageDesign/iamPublish";
        String response = HttpUtil.createPost(iamPublishApiUrl)
                .body(JSON.toJSONString(param))
                .header("Content-Type", "application/json")
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);

        return responseObj;
    }


    /**
     * Posts the caller's parameter object unchanged to deleteFormSchema and returns nothing; the
     * outcome is visible to callers only through what parseResponse does with the envelope.
     */
    public void deleteFormSchema(DeleteFormSchemaParam deleteFormSchemaParam){
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String iamPublishApiUrl = deployServiceDomain + "/athena-deployer-service/pageDesign/deleteFormSchema";
        String response = HttpUtil.createPost(iamPublishApiUrl)
                .body(JSON.toJSONString(deleteFormSchemaParam))
                .header("Content-Type", "application/json")
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);


    }

    /**
     * 页面设计中台发布tbb
     * @param token
     * @param application
     * @return
     */
    public JSONObject pageDesignTbbPublish(String token, String level,String application,List<JSONObject> tableinfo){
        // The application argument is sent under the key "appCode", and the table info list under
        // "tableInfo" with a capital I.
        JSONObject param = new JSONObject();
        param.put("token",token);
        param.put("level",level);
        param.put("appCode",application);
        param.put("tableInfo",tableinfo);
        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String iamPublishApiUrl = deployServiceDomain + "/athena-deployer-service/pageDesign/tbbPublish";
        String response = HttpUtil.createPost(iamPublishApiUrl)
                .body(JSON.toJSONString(param))
                .addHeaders(headers)
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);
        // Two levels of success: the outer code from the deployer service and an inner status and
        // success flag from the tbb side. Only the outer one throws; for example
        // {"code":0,"data":{"status":500,...}} is logged as an error and the data object is still
        // returned.
        Integer code = responseObj.getInteger("code");
        if(code != null && code == 0){
            JSONObject returnJson = responseObj.getJSONObject("data");
            // A null status short-circuits the condition before the nested response object is
            // read.
            Integer status = returnJson.getInteger("status");
            if(status == null || status != 200 || !returnJson.getJSONObject("response").getBoolean("success")){
                log.error("发布到tbb失败---"+response);
            }
            // Callers get the inner data object, not the envelope, and must inspect its status
            // themselves if they need to know whether tbb accepted the publish.
            return returnJson;
        }else{
            // A missing code is treated the same as a non-zero one, because the check above only
            // accepts a code equal to 0.
            log.error("发布tbb失败--"+response);
            throw new BusinessException("Failed to publish to tbb" );
        }
    }
    /**
     * 页面设计爆款/样板店授权应用给用户
     * @param token
     * @param applicationPO
     * @return
     */
    public JSONObject pageDesignIamAuthUser(String token, ApplicationPO applicationPO, List<String> tenantIds){
        // Only the current user's name is authorised; the same single-element user list is reused
        // for every tenant.
        String user = UserHelper.getCurrentUser().getName();
        JSONObject applicationData = new JSONObject();
        applicationData.put("appId", applicationPO.getCode());
        // Exactly one application entry is sent, keyed by the PO's code under "appId".
        List<JSONObject> applicationDatas = Arrays.asList(applicationData);
        List<JSONObject> tenantUsers = new ArrayList<>();
        // Each tenant costs one extra remote call before the main request, so N tenant ids mean N
        // membership checks plus at most one authorisation call.
        for(String tenantId:tenantIds){
            // Tenants the current user does not belong to are skipped rather than rejected, so a
            // partial list can be authorised silently.
            if(!currentUserExistInTenant(tenantId,token)){
                continue;
            }
            JSONObject tenantUser = new JSONObject();
            tenantUser.put("tenantId", tenantId);
            tenantUser.put("userIdList", Arrays.asList(user));
            // Every tenant entry carries option 2 and the same user list.
            tenantUser.put("option", 2);
            tenantUsers.add(tenantUser);
        }
        // When no tenant passes the membership check, or tenantIds is empty, no request is sent
        // and null is returned, so callers must handle a null result.
        if(CollectionUtils.isEmpty(tenantUsers))return null;
        Map<String,String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        // The user token goes in the digi-middleware-auth-user header rather than in the body.
        header.put("digi-middleware-auth-user", token);
        JSONObject param = new JSONObject();
        param.put("applicationDataList",applicationDatas);
        param.put("tenantUsers",tenantUsers);
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String iamAuthApiUrl = deployServiceDomain + "/athena-deployer-service/tenant/authTenantUser";
        String response = HttpUtil.createPost(iamAuthApiUrl)
                .body(JSON.toJSONString(param))
                .addHeaders(header)
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);
        return responseObj;
    }

    /**
     * 修改页面后添加页面权限点执行
     * @param token
     * @param applicationPO
     * @return
     */
    public JSONObject pageDesignPolicyAdd(String token, ApplicationPO applicationPO, List<TenantInfo> targetTenantInfos, List<JSONObject> activityList, String moduleId){
        // Same tenant filtering as pageDesignIamAuthUser, but driven by TenantInfo objects so each
        // entry can also carry its tenantSid.
        String user = UserHelper.getCurrentUser().getName();
        JSONObject applicationData = new JSONObject();
        applicationData.put("appId", applicationPO.getCode());
        List<JSONObject> applicationDatas = Arrays.asList(applicationData);
        List<JSONObject> tenantUsers = new ArrayList<>();
        for(TenantInfo tenantInfo:targetTenantInfos){
            String tenantId = tenantInfo.getTenantId();
            // One membership call per TenantInfo; excluded tenants are skipped without any error.
            if(!currentUserExistInTenant(tenantId,token)){
                continue;
            }
            JSONObject tenantUser = new JSONObject();
            tenantUser.put("tenantId", tenantId);
            tenantUser.put("userIdList", Arrays.asList(user));
            tenantUser.put("option", 2);
            tenantUser.put("tenantSid",tenantInfo.getTenantSid());
            tenantUsers.add(tenantUser);
        }
        // Returns null without calling policyBatchAdd when no tenant remains after filtering.
        if(CollectionUtils.isEmpty(tenantUsers))return null;
        Map<String,String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("digi-middleware-auth-user", token);
        JSONObject param = new JSONObject();
        param.put("applicationDataList",applicationDatas);
        param.put("tenantUsers",tenantUsers);
        // activityList and moduleId are added to the same body as the tenant users, so the remote
        // call both authorises the users and adds the policies for those activities.
        param.put("activityList",activityList);
        param.put("moduleId",moduleId);
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String iamAuthApiUrl = deployServiceDomain + "/athena-deployer-service/tenant/policyBatchAdd";
        String response = HttpUtil.createPost(iamAuthApiUrl)
                .body(JSON.toJSONString(param))
                .addHeaders(header)
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);
        return responseObj;
    }


    /**
     * GET with no token header and no parameters; any failure is surfaced only through
     * parseResponse.
     */
    public void kmCacheClear(){
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/deploy/kmCacheReset";
        String response = HttpUtil.createGet(url)
                .header("Content-Type", "application/json")
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);
    }

    /**
     * Unlike kmCacheClear, the caller's token is forwarded in a "token" header.
     */
    public void atmcCacheClear(String token){
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/deploy/atmcCacheReset";
        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("token", token);
        String response = HttpUtil.createGet(url)
                .addHeaders(headers)
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);
        parseResponse(responseObj);
    }


    /**
     * The code is appended to the query string as given, and only the data part of the envelope is
     * returned after parseResponse has run.
     */
    public JSONObject queryActivity(String code){
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/pageDesign/queryActivity?code="+code;
        String response = HttpUtil.createGet(url)
                .header("Content-Type", "application/json")
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);
        return responseObj.getJSONObject("data");
    }
    /**
     * Asks the deploy module whether the token's user belongs to the tenant; the env query value
     * is fixed and does not follow singleModelPublishEnv or any parameter.
     */
    private boolean currentUserExistInTenant(String tenantId,String token) {
        String param = String.format("?tenantId=%s&env=HuaweiTest-TEST",tenantId);
        String queryUserInTenantsUrl = "/athenadeployer/tenant/currentUserExistInTenant" + param;
        // This check uses the deploy module domain, not the test deploy service domain used by the
        // authorisation calls that rely on it.
        Module deploy = moduleConfig.getDeploy();
        Map<String, String> headers = new HashMap<>();
        headers.put("digi-middleware-auth-app", appToken);
        headers.put("token", token);
        // The same user token is sent under both "token" and "digi-middleware-auth-user",
        // alongside the configured app token.
        headers.put("digi-middleware-auth-user", token);
        String response = HttpUtil.createGet(deploy.getDomain() + queryUserInTenantsUrl)
                .addHeaders(headers)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        parseResponse(responseObj);
        // The boxed Boolean from "data" is unboxed into a primitive before being returned.
        boolean exist = responseObj.getBoolean("data");
        return exist;
    }

    /**
     * Sends the code list and env as a JSON body with only the user token header, and returns the
     * data object after parseResponse.
     */
    public JSONObject queryAllowCustomPublishApplication(List<String> applicationList,String env,String token){
        String url = "/athenadeployer/application/queryAllowCustomPublishApplication";
        Module deploy = moduleConfig.getDeploy();
        Map<String, String> headers = new HashMap<>();
        headers.put("token", token);
        JSONObject param = new JSONObject();
        param.put("appCodeList",applicationList);
        param.put("env",env);
        String response = HttpUtil.createPost(deploy.getDomain()+url)
                .body(JSON.toJSONString(param))
                .addHeaders(headers)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        parseResponse(responseObj);
        return responseObj.getJSONObject("data");
    }

    /**
     * Wraps the single application in a one-element list so the request has the same appCodeList
     * shape as the multi-application queries.
     */
    public JSONArray queryWorkbenchDeployReocrd(String application,String env,String token){
        String url = "/athenadeployer/application/queryWorkbenchDeployReocrd";
        Module deploy = moduleConfig.getDeploy();
        Map<String, String> headers = new HashMap<>();
        headers.put("token", token);
        JSONObject param = new JSONObject();
        param.put("appCodeList",Lists.newArrayList(application));
        param.put("env",env);
        String response = HttpUtil.createPost(deploy.getDomain()+url)
                .body(JSON.toJSONString(param))
                .addHeaders(headers)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        parseResponse(responseObj);
        return responseObj.getJSONArray("data");
    }


    /**
     * Converts "data" to text and re-parses it as a list of DeployLogDto, which turns the untyped
     * JSON array into typed objects.
     */
    public List<DeployLogDto> queryPublishApplication(List<String> applicationList,String env,String token){
        String url = "/athenadeployer/application/queryPublishApplication";
        Module deploy = moduleConfig.getDeploy();
        Map<String, String> headers = new HashMap<>();
        headers.put("token", token);
        JSONObject param = new JSONObject();
        param.put("appCodeList",applicationList);
        param.put("env",env);
        String response = HttpUtil.createPost(deploy.getDomain()+url)
                .body(JSON.toJSONString(param))
                .addHeaders(headers)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        parseResponse(responseObj);
        return JSONArray.parseArray(String.valueOf(responseObj.get("data")),DeployLogDto.class);
    }

    /**
     * Posts a caller-built plan unchanged with app and user auth headers, and returns "data" as a
     * string; fastjson's getString yields the JSON text if data is not a plain string.
     */
    public String deployApplication(JSONObject jsonObject,String token){
        String url = "/athenadeployer/deploy/v3/addDeployPlan";
        Module deploy = moduleConfig.getDeploy();
        Map<String, String> headers = new HashMap<>();
        headers.put("digi-middleware-auth-app", appToken);
        headers.put("token", token);
        headers.put("digi-middleware-auth-user", token);
        String response = HttpUtil.createPost(deploy.getDomain()+url)
                .body(jsonObject.toJSONString())
                .addHeaders(headers)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        parseResponse(responseObj);
        return responseObj.getString("data");
    }


    /**
     * Same request shape and headers as deployApplication, but returns "data" as a JSON object
     * instead of a string.
     */
    public JSONObject switchApplication(JSONObject jsonObject,String token){
        String url = "/athenadeployer/deploy/v3/addSwitchPlan";
        Module deploy = moduleConfig.getDeploy();
        Map<String, String> headers = new HashMap<>();
        headers.put("digi-middleware-auth-app", appToken);
        headers.put("token", token);
        headers.put("digi-middleware-auth-user", token);
        String response = HttpUtil.createPost(deploy.getDomain()+url)
                .body(jsonObject.toJSONString())
                .addHeaders(headers)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        parseResponse(responseObj);
        return responseObj.getJSONObject("data");
    }

    /**
     * Same header set as the v3 deploy calls; only the path under paradigm/deploy differs, and
     * data is returned as a string.
     */
    public String addCommonParadigmDeployPlan(JSONObject jsonObject, String token){
        String url = "/athenadeployer/paradigm/deploy/addCommonParadigmDeployPlan";
        Module deploy = moduleConfig.getDeploy();
        Map<String, String> headers = new HashMap<>();
        headers.put("digi-middleware-auth-app", appToken);
        headers.put("token", token);
        headers.put("digi-middleware-auth-user", token);
        String response = HttpUtil.createPost(deploy.getDomain()+url)
                .body(jsonObject.toJSONString())
                .addHeaders(headers)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        parseResponse(responseObj);
        return responseObj.getString("data");
    }
    /**
     * Posts the caller's query object and returns the log data as a string, so callers parse any
     * structure themselves.
     */
    public String queryDeployLog(JSONObject jsonObject,String token){
        String url = "/athenadeployer/deploy/v3/queryDeployLog";
        Module deploy = moduleConfig.getDeploy();
        Map<String, String> headers = new HashMap<>();
        headers.put("digi-middleware-auth-app", appToken);
        headers.put("token", token);
        headers.put("digi-middleware-auth-user", token);
        String response = HttpUtil.createPost(deploy.getDomain()+url)
                .body(jsonObject.toJSONString())
                .addHeaders(headers)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        parseResponse(responseObj);
        return responseObj.getString("data");
    }

    /**
     * The appCode forms the last path segment; getBoolean returns null when "data" is absent,
     * which the Boolean return type passes through.
     */
    public Boolean getAppPublishStatus(String appCode){
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/deploy/appPublishStatus/"+appCode;
        String response = HttpUtil.createGet(url)
                .header("Content-Type", "application/json")
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);
        return responseObj.getBoolean("data");
    }

    /**
     * 页面设计中台发布模型
     * @param customPublishParam
     */
    public void customPublish(CustomPublishParam customPublishParam){
        // Overwrites the caller's branch with the value CurThreadInfoUtils.getBranchKey returns on
        // the calling thread, so this must run on the thread that holds that context; the caller's
        // object keeps the new branch afterwards.
        customPublishParam.setBranch(CurThreadInfoUtils.getBranchKey());

        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/deploy/customPublish";
        String response = HttpUtil.createPost(url)
                .header("Content-Type", "application/json")
                .body(JSON.toJSONString(customPublishParam))
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);
    }

    /**
     * Notifies the km side of a monitor rule change; objectType is always "monitorRule", and
     * beginOrEnd is sent as "timeOn".
     */
    public void monitorChange(String tenantId,String application,String changeType,String beginOrEnd,String version){
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String deployApiUrl = deployServiceDomain + "/athena-deployer-service/km/monitorChange";
        Map<String,Object> param = new HashMap<>();
        param.put("appCode", application);
        param.put("version", version);
        param.put("type", changeType);
        param.put("objectType", "monitorRule");
        param.put("timeOn", beginOrEnd);
        param.put("tenantId", tenantId);
        // The only call in this class with an explicit timeout, 120000 ms or two minutes; the body
        // is read and dropped, so this method returns no result and raises nothing for a non-zero
        // code.
        HttpUtil.createPost(deployApiUrl).body(JSON.toJSONString(param))
                .header("Content-Type", "application/json")
                .timeout(120000)
                .execute().body();
    }


    /**
     * 页面设计中台发布,单模型
     * @param customPublishParam
     */
    public void customModelPublish(CustomPublishParam customPublishParam){

        // Unlike customPublish, no branch is set, so the parameter is sent exactly as the caller
        // filled it.
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/deploy/customModelPublish";
        String response = HttpUtil.createPost(url)
                .header("Content-Type", "application/json")
                .body(JSON.toJSONString(customPublishParam))
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);
    }

    public void deleteKitAssign(JSONObject kitAssign,String token) {

    }

    /**
     * 页面设计中台发布,套件
     * @param customPublishParam
     */
    public void customKitPublish(CustomPublishParam customPublishParam){

        // Same flow as customModelPublish: serialise the parameter, post it to the test deploy
        // service and pass the envelope to parseResponse.
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/deploy/customKitPublish";
        String response = HttpUtil.createPost(url)
                .header("Content-Type", "application/json")
                .body(JSON.toJSONString(customPublishParam))
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);
    }

    /**
     * 数据视图发布
     * @param customPublishParam
     */
    public void customDataViewPublish(CustomPublishParam customPublishParam){

        // Posts the data view publish to the test deploy service; nothing is returned, so only
        // parseResponse can stop the caller.
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/deploy/customDataViewPublish";
        String response = HttpUtil.createPost(url)
                .header("Content-Type", "application/json")
                .body(JSON.toJSONString(customPublishParam))
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);
    }

    /**
     * 同步数据视图到Lcdp数据视图
     * @param publishSyncDataParam
     */
    public void syncDataViewToLcdpDataView(PublishSyncDataParam publishSyncDataParam){

        // The response body is read and not parsed, so this sync returns normally whatever the
        // server answers, as long as the HTTP call itself completes.
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/publish/sync/syncDataViewToLcdpDataView";
        HttpUtil.createPost(url)
                .header("Content-Type", "application/json")
                .body(JSON.toJSONString(publishSyncDataParam))
                .execute().body();

    }

    /**
     * 移动端 单模型发布
     * @param customPublishParam
     */
    public void customMobilePageDesignPublish(CustomPublishParam customPublishParam){

        // Mobile page designs use their own endpoint but the same body type and response handling
        // as the other custom publishes.
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/deploy/customMobilePageDesignPublish";
        String response = HttpUtil.createPost(url)
                .header("Content-Type", "application/json")
                .body(JSON.toJSONString(customPublishParam))
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);
    }



    /**
     * Uses the deploy_service domain and delegates, so the token comes from the configured
     * environment rather than a caller-chosen one.
     */
    public ResultBean<String> getIntegrationToken(String tenantId) {
        Module deployService = moduleConfig.getDeploy_service();
        return getIntegrationTokenBySpecifyEnv(deployService.getDomain(),tenantId);
    }


    /**
     * Lets callers choose the domain, which allows fetching an integration token from another
     * environment; the tenantId is appended unencoded as the only query parameter.
     */
    public ResultBean<String> getIntegrationTokenBySpecifyEnv(String domain,String tenantId) {
        String url = domain+
                "/athena-deployer-service/tenant/getIntegrationToken?tenantId="+tenantId ;
        log.info("getIntegrationTokenBySpecifyEnv url:"+url );
        // A non-200 status is turned into a BusinessException carrying the status value, before
        // any attempt to read the body.
        ResponseEntity<String> response = restTemplate.getForEntity(url,String.class);
        if (!HttpStatus.OK.equals(response.getStatusCode())) {
            log.error("Http请求异常:" + response.getStatusCodeValue() + " responseEntity:" + response);
            throw new BusinessException("Http请求异常:" + response.getStatusCodeValue());
        }

        // The anonymous TypeReference keeps the generic type, so data is read as a String rather
        // than left as an untyped JSON value.
        ResultBean<String> res = JSONObject.parseObject(response.getBody(), new TypeReference<ResultBean<String>>() {});

        // Only a code equal to 0 is accepted; the whole ResultBean is returned, and callers take
        // the token from its data.
        if(!res.getCode().equals(0)){
            throw new BusinessException(String.format("TenantId: %s 获取集成token失败", tenantId));
        }

        return res;
    }


    /**
     * 发布流程模板
     * @param customPublishParam
     */
    public void customProcessPublish(CustomPublishParam customPublishParam) {

        // Same single-request flow as the other custom publishes, aimed at the process template
        // endpoint on the test deploy service.
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/deploy/customProcessPublish";
        String response = HttpUtil.createPost(url)
                .header("Content-Type", "application/json")
                .body(JSON.toJSONString(customPublishParam))
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);
    }


    /**
     * 事件订阅发布
     * @param customPublishParam
     */
    public void customEventPublish(CustomPublishParam customPublishParam) {

        // Event subscription publish; after posting, only parseResponse decides whether a failure
        // reaches the caller.
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/deploy/customEventPublish";
        String response = HttpUtil.createPost(url)
                .header("Content-Type", "application/json")
                .body(JSON.toJSONString(customPublishParam))
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);
    }

    /**
     * 租户撤版
     * @param tenantDeployParamDto
     */
    public void kmRevokeDeployTenant(TenantDeployParamDto tenantDeployParamDto){
        // Uses the deploy_service domain, not the test one, and sends the DTO through RestTemplate
        // with empty headers.
        Module deployService = moduleConfig.getDeploy_service();
        String url = deployService.getDomain()+"/athena-deployer-service/deploy/kmRevokeDeployTenant";
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<TenantDeployParamDto> httpEntity = new HttpEntity<>(tenantDeployParamDto,httpHeaders);
        ResponseEntity<String> response = restTemplate.postForEntity(url,httpEntity,String.class);
        // Two checks in order: first the HTTP status, then the envelope code against
        // ResultBean.SUCCESS_CODE; both failures log and include the raw body in the
        // BusinessException.
        if(!response.getStatusCode().equals(HttpStatus.OK)){
            log.error("/athena-deployer-service/deploy/kmRevokeDeployTenant 请求异常:" + response.getStatusCodeValue()+" body:"+ response.getBody());
            throw new BusinessException("/athena-deployer-service/deploy/kmRevokeDeployTenant 请求异常:" +  response.getBody());
        }

        ResultBean resultDto = JSONObject.parseObject(response.getBody(),ResultBean.class);
        if(!ResultBean.SUCCESS_CODE.equals(resultDto.getCode())){
            log.error("/athena-deployer-service/deploy/kmRevokeDeployTenant 响应异常:" +  response.getBody());
            throw new BusinessException("/athena-deployer-service/deploy/kmRevokeDeployTenant 响应异常："+  response.getBody());
        }
    }


    /**
     * 数据沉淀
     * @param customPublishParam
     */
    public void customDataFlowPublish(CustomPublishParam customPublishParam) {
        // Data flow publish to the test deploy service; response handling is the same as the other
        // custom publishes.
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/deploy/customDataFlowPublish";
        String response = HttpUtil.createPost(url)
                .header("Content-Type", "application/json")
                .body(JSON.toJSONString(customPublishParam))
                .execute()
                .body();
        JSONObject responseObj = JSON.parseObject(response);
        parseResponse(responseObj);
    }

    /**
     * Fetches one page of a tenant's users from the deploy_service domain using only the user auth
     * header.
     */
    public TenantUserResult allUserInTenant(String tenantId,String token,Integer pageSize,Integer pageNum){
        Module deployService = moduleConfig.getDeploy_service();
        String deployServiceDomain = deployService.getDomain();
        String allUserApiUrl = deployServiceDomain + "/athena-deployer-service/tenant/allUserInTenant?tenantId={}&pageSize={}&pageNum={}";
        // StrUtil.format fills the {} placeholders in order, e.g. tenantId "t1", pageSize 20,
        // pageNum 1 gives "...allUserInTenant?tenantId=t1&pageSize=20&pageNum=1".
        allUserApiUrl = StrUtil.format(allUserApiUrl, tenantId, pageSize, pageNum);
        Map<String,String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("digi-middleware-auth-user", token);
        String response = HttpUtil.createGet(allUserApiUrl)
                .addHeaders(header)
                .execute().body();
        TenantUserResult tenantUserResult;
        // No code check is made; any body that parses is mapped as it stands, and a parse
        // exception is logged with the tenant id and turns into a null return.
        try {
            tenantUserResult = JSON.parseObject(response, TenantUserResult.class);
        }catch (Exception e){
            log.error("allUserInTenant 解析返回失败, tenantId:{}", tenantId, e);
            return null;
        }
        return tenantUserResult;
    }


    /**
     * 页面设计中台发布,场景
     * @param customPublishParam
     */
    public void customScenePublish(CustomPublishParam customPublishParam){

        // Scene publish to the test deploy service; the flow matches the other custom publishes.
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/deploy/customScenePublish";
        String response = HttpUtil.createPost(url)
                .header("Content-Type", "application/json")
                .body(JSON.toJSONString(customPublishParam))
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);
    }

    /**
     * Looks up environments for a region on the deploy module, with the region appended as given,
     * and returns the whole envelope after parseResponse.
     */
    public JSONObject envByRegion(String region,String token) {
        Module deployService = moduleConfig.getDeploy();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athenadeployer/env/envByRegion?region="+region;
        Map<String, String> headers = new HashMap<>();
        headers.put("token", token);
        String response = HttpUtil.createGet(url).addHeaders(headers)
                .execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        parseResponse(responseObj);
        return responseObj;
    }


    /**
     * 租户流程模板
     * @param customPublishParam
     */
    public void customTenantProcessPublish(CustomPublishParam customPublishParam) {

        // Sends to the deploy_service domain and reads the body straight into a ResultBean, so no
        // raw-string parse step is needed.
        Module deployService = moduleConfig.getDeploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/deploy/customTenantProcessPublish";
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<CustomPublishParam> httpEntity = new HttpEntity<>(customPublishParam,httpHeaders);
        try {
            ResponseEntity<ResultBean> response = restTemplate.postForEntity(url,httpEntity, ResultBean.class);
            ResultBean body = response.getBody();
            // A code other than SUCCESS_CODE becomes a RuntimeException carrying the remote
            // message.
            if(!body.getCode().equals(ResultBean.SUCCESS_CODE)){
                throw new RuntimeException("/athena-deployer-service/deploy/customTenantProcessPublish 请求结果异常:"+body.getMsg());
            }
        }catch (Exception e){
            log.error("请求异常:"+e.getMessage(),e);
            throw e;
        }
    }


    /**
     * 单模块 发布
     * @param customPublishParam
     */
    public void workbenchSinglePublish(CustomPublishParam customPublishParam) {

        // Same typed-ResultBean pattern as customTenantProcessPublish, aimed at
        // workbenchSinglePublish on the deploy_service domain.
        Module deployService = moduleConfig.getDeploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/deploy/workbenchSinglePublish";
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<CustomPublishParam> httpEntity = new HttpEntity<>(customPublishParam,httpHeaders);
        try {
            ResponseEntity<ResultBean> response = restTemplate.postForEntity(url,httpEntity, ResultBean.class);
            ResultBean body = response.getBody();
            if(!body.getCode().equals(ResultBean.SUCCESS_CODE)){
                throw new RuntimeException("/athena-deployer-service/deploy/workbenchSinglePublish 请求结果异常:"+body.getMsg());
            }
        }catch (Exception e){
            log.error("请求异常:"+e.getMessage(),e);
            throw e;
        }
    }


    /**
     * Third copy of the tenant-level RestTemplate pattern, for the customTenantDtdPublish
     * endpoint; it raises a RuntimeException on any non-success code and logs everything before
     * rethrowing.
     */
    public void customTenantDtdPublish(CustomPublishParam customPublishParam) {

        Module deployService = moduleConfig.getDeploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/deploy/customTenantDtdPublish";
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<CustomPublishParam> httpEntity = new HttpEntity<>(customPublishParam,httpHeaders);
        try {
            ResponseEntity<ResultBean> response = restTemplate.postForEntity(url,httpEntity, ResultBean.class);
            ResultBean body = response.getBody();
            if(!body.getCode().equals(ResultBean.SUCCESS_CODE)){
                throw new RuntimeException("/athena-deployer-service/deploy/customTenantDtdPublish 请求结果异常:"+body.getMsg());
            }
        }catch (Exception e){
            log.error("请求异常:"+e.getMessage(),e);
            throw e;
        }
    }

    /**
     * The body is a bare JSON array of application codes, not an object; envServiceId goes into
     * the URL through the {} placeholder, and the token comes from the current thread.
     */
    public List<AppCompileDataResult> queryTestEnvCompileCodeList(List<String> applicationList, String envServiceId) {
        Module deploy = moduleConfig.getDeploy();
        String deployDomain = deploy.getDomain();
        String url = deployDomain+"/athenadeployer/releasePipeline/queryTestEnvCompileCodeList?envServiceId={}";
        url = StrUtil.format(url,envServiceId);
        Map<String, String> headers = new HashMap<>();
        headers.put("token", CurThreadInfoUtils.getIamToken());
        String response = HttpUtil.createPost(url).body(JSON.toJSONString(applicationList))
                .addHeaders(headers)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        parseResponse(responseObj);
        // The data array is converted to typed AppCompileDataResult objects after parseResponse
        // has checked the envelope.
        return responseObj.getJSONArray("data").toJavaList(AppCompileDataResult.class);
    }

    /**
     * GET with two placeholders filled in order, e.g. envServiceId "s1" and operate "publish" give
     * "...?envServiceId=s1&operate=publish".
     */
    public List<EnvApp> queryAppListByEnvServiceId(String envServiceId, String operate) {
        Module deploy = moduleConfig.getDeploy();
        String deployDomain = deploy.getDomain();
        String url = deployDomain+"/athenadeployer/releasePipeline/queryAppListByEnvServiceId?envServiceId={}&operate={}";
        url = StrUtil.format(url,envServiceId,operate);
        Map<String, String> headers = new HashMap<>();
        headers.put("token", CurThreadInfoUtils.getIamToken());
        String response = HttpUtil.createGet(url)
                .addHeaders(headers)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        parseResponse(responseObj);
        return responseObj.getJSONArray("data").toJavaList(EnvApp.class);
    }

    /**
     * 同步任务和模型到Lcdp
     * @param publishJobAndModelDataParam
     */
    public void syncActivityAndModelToDap(PublishJobAndModelDataParam publishJobAndModelDataParam){

        // The method name says Dap while the path says Lcdp; the response body is read and
        // ignored, so no result or error code reaches the caller.
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/publish/sync/syncActivityAndModelToLcdp";
        HttpUtil.createPost(url)
                .header("Content-Type", "application/json")
                .body(JSON.toJSONString(publishJobAndModelDataParam))
                .execute().body();

    }

    /**
     * 删除集团调用用例
     * @param tenantId 租户ID
     * @param token 用户token
     * @param apimgmtIntegrationToken APIMGMT generate token
     * @param deleteActionMetaDataInfo 待删除用例信息
     */
    public void deleteActionMetaData(String tenantId, String token, String apimgmtIntegrationToken, ActionMetaDataToApimgmtInfo deleteActionMetaDataInfo) {
        // Uses the deploy_service domain and sends the apimgmt domain in the body, so the remote
        // service calls apimgmt itself with the integration token supplied here.
        Module deployService = moduleConfig.getDeploy_service();
        String deployServiceDomain = deployService.getDomain();
        String allUserApiUrl = deployServiceDomain + "/athena-deployer-service/pageDesign/deleteActionMetaData";
        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("digi-middleware-auth-user", token);
        Map<String, Object> params = new HashMap<>();
        params.put("tenantId", tenantId);
        params.put("deleteActionMetaDataInfo", deleteActionMetaDataInfo);
        params.put("apimgmtUrl", moduleConfig.getApimgmt().getDomain());
        params.put("apimgmtIntegrationToken", apimgmtIntegrationToken);
        // 日志中不输出集成token
        Map<String, Object> logParams = new HashMap<>(params);
        logParams.remove("apimgmtIntegrationToken");
        log.info("请求/athena-deployer-service/pageDesign/deleteActionMetaData入参为:{}",JSON.toJSONString(logParams));
        String response = HttpUtil.createPost(allUserApiUrl)
                .body(JSON.toJSONString(params))
                .addHeaders(headers)
                .execute().body();

        JSONObject jsonResponse = JSON.parseObject(response);
        // Reads the code as a primitive int; any non-zero code becomes a BusinessException quoting
        // the code and the remote "message".
        int code = jsonResponse.getInteger("code");
        if (code != 0) {
            throw new BusinessException("删除失败，错误代码："+code+"，消息："+jsonResponse.getString("message"));
        }
    }

    /**
     * Asks the deploy module to remove the application's km data by way of its deploy logs; the
     * full response is logged before the code check.
     */
    public void kmDeleteApplication(String application){
        Module deploy = moduleConfig.getDeploy();
        String deployDomain = deploy.getDomain();
        String url = deployDomain+"/athenadeployer/delete/app/queryDeployLogByAppDeleteKm";
        Map<String, String> headers = new HashMap<>();
        headers.put("digi-middleware-auth-app",appToken);
        headers.put("token", CurThreadInfoUtils.getIamToken());
        Map<String,Object> paramMap = new HashMap<>();
        paramMap.put("application",application);
        String response = HttpUtil.createPost(url)
                .body(JSON.toJSONString(paramMap))
                .addHeaders(headers)
                .execute().body();
        log.info("调用/athenadeployer/delete/app/queryDeployLogByAppDeleteKm 返回:{}",response);
        JSONObject responseObj = JSON.parseObject(response);
        // Only code 0 counts as success; the exception text embeds the whole response body.
        int code = responseObj.getInteger("code");
        if (code != 0) {
            throw new BusinessException("调用/athenadeployer/delete/app/queryDeployLogByAppDeleteKm异常: "+response);
        }

    }


    /**
     * Returns the environment names the application was deployed to, taken from data as a list of
     * strings.
     */
    public List<String> queryDeployEnvByApp(String application) {
        Module deploy = moduleConfig.getDeploy();
        String deployDomain = deploy.getDomain();
        String url = deployDomain+"/athenadeployer/delete/app/queryDeployEnvByApp";
        Map<String, String> headers = new HashMap<>();
        headers.put("digi-middleware-auth-app",appToken);
        headers.put("token", CurThreadInfoUtils.getIamToken());
        Map<String,Object> paramMap = new HashMap<>();
        paramMap.put("application",application);
        String response = HttpUtil.createPost(url)
                .body(JSON.toJSONString(paramMap))
                .addHeaders(headers)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);

                log.info("请求/athenadeployer/delete/app/queryDeployEnvByApp返回:{}",response);
        int code = responseObj.getInteger("code");

        // Failures throw a generic RuntimeException without the remote message; the response
        // itself has already been logged just above.
        if (code != 0) {
            throw new RuntimeException("查询athenadeployer服务异常");
        }

        JSONArray dataArray = responseObj.getJSONArray("data");
        List<String> envs = dataArray.toJavaList(String.class);
        return envs;
    }


    /**
     * Posts the caller's DeleteModelDto unchanged with app and user headers, and treats any
     * non-zero code as a failure whose message contains the response.
     */
    public void deleteModel(DeleteModelDto deleteModelDto) {

        Module deploy = moduleConfig.getDeploy();
        String deployDomain = deploy.getDomain();
        String url = deployDomain+"/athenadeployer/delete/app/deleteModel";
        Map<String, String> headers = new HashMap<>();
        headers.put("digi-middleware-auth-app",appToken);
        headers.put("token", CurThreadInfoUtils.getIamToken());
        String response = HttpUtil.createPost(url)
                .body(JSON.toJSONString(deleteModelDto))
                .addHeaders(headers)
                .execute().body();
        log.info("请求/athenadeployer/delete/app/deleteModel接口返回:{}",response);
        JSONObject responseObj = JSON.parseObject(response);
        int code = responseObj.getInteger("code");

        if (code != 0) {
            throw new RuntimeException("请求/athenadeployer/delete/app/deleteModel异常,异常信息为: "+response);
        }

    }

    /**
     * Same pattern as queryDeployEnvByApp but as a GET with the application in the query string,
     * returning the formal zone list from data.
     */
    public List<String> queryFormalZoneList(String application) {

        Module deploy = moduleConfig.getDeploy();
        String deployDomain = deploy.getDomain();
        String url = deployDomain+"/athenadeployer/delete/app/queryFormalZoneList?application="+application;
        Map<String, String> headers = new HashMap<>();
        headers.put("digi-middleware-auth-app",appToken);
        headers.put("token", CurThreadInfoUtils.getIamToken());

        String response = HttpUtil.createGet(url)
                .addHeaders(headers)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        log.info("请求/athenadeployer/delete/app/queryFormalZoneList返回:{}",response);
        int code = responseObj.getInteger("code");

        if (code != 0) {
            throw new RuntimeException("查询athenadeployer服务异常");
        }

        JSONArray dataArray = responseObj.getJSONArray("data");
        List<String> envs = dataArray.toJavaList(String.class);
        return envs;
    }

    /**
     * The body is a bare JSON array of codes; the response is not logged, and a non-zero code
     * throws before data is converted to ApplicationLatestVersion objects.
     */
    public List<ApplicationLatestVersion>queryApplicationLatestVersion(List<String> applicationCodeList) {
        Module deploy = moduleConfig.getDeploy();
        String deployDomain = deploy.getDomain();
        String url = deployDomain+"/athenadeployer/application/queryApplicationLatestVersion";
        Map<String, String> headers = new HashMap<>();
        headers.put("digi-middleware-auth-app",appToken);
        headers.put("token", CurThreadInfoUtils.getIamToken());

        String response = HttpUtil.createPost(url).addHeaders(headers).body(JSON.toJSONString(applicationCodeList))
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);

        int code = responseObj.getInteger("code");

        if (code != 0) {
            throw new RuntimeException("查询athenadeployer服务异常");
        }

        JSONArray dataArray = responseObj.getJSONArray("data");
        return dataArray.toJavaList(ApplicationLatestVersion.class);
    }


    /**
     * Issues the deletion as a GET with the application in the query string; a non-zero code
     * throws with both the code and the remote message.
     */
    public void deleteDeployLogByApplication(String application) {

        Module deploy = moduleConfig.getDeploy();
        String deployDomain = deploy.getDomain();
        String url = deployDomain+"/athenadeployer/delete/app/deleteDeployLogByApplication?application="+application;
        Map<String, String> headers = new HashMap<>();
        headers.put("digi-middleware-auth-app",appToken);
        headers.put("token", CurThreadInfoUtils.getIamToken());

        String response = HttpUtil.createGet(url)
                .addHeaders(headers)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        log.info("请求/athenadeployer/delete/app/deleteDeployLogByApplication返回:{}",response);

        int code = responseObj.getInteger("code");
        if (code != 0) {
            throw new RuntimeException("deleteDeployLogByApplication，错误代码："+code+"，消息："+responseObj.getString("message"));
        }
    }


    /**
     * An empty or null application is sent as an empty value, so the URL ends with "application="
     * and no parameter value.
     */
    public TenantPipeLine queryTenantPipeline(String application) {
        String url = moduleConfig.getDeploy().getDomain() + "/athenadeployer/releasePipeline/queryTenantPipeline?application="
                + (StringUtils.isEmpty(application)?"":application);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("token", CurThreadInfoUtils.getIamToken());
        HttpEntity<String> httpEntity = new HttpEntity<>(httpHeaders);
        // Uses exchange rather than getForEntity because a custom "token" header is needed on a
        // GET.
        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class);

        ResultBean<TenantPipeLine> res =JSONObject.parseObject(response.getBody(), new TypeReference<ResultBean<TenantPipeLine>>() {});
        // Any code other than 0 throws with the remote message; on success only the typed
        // TenantPipeLine from data is returned.
        if(!res.getCode().equals(0)){
            throw new RuntimeException("/queryTenantPipeline 请求有误:"+res.getMsg());
        }
        return res.getData();
    }



    /**
     * Resolves the environment for serviceId first, then calls that environment's deployer service
     * instead of a configured domain.
     */
    public List<TenantInfoDto> buyApplicationTenantInfos(BuyApplicationReqDto buyApplicationReqDto,String serviceId,String token) {
        List<EnvDto> envs = deployerApiHelper.queryEnvByServiceId(serviceId, token);
        // Assert.isTrue throws IllegalArgumentException with the given message when no environment
        // is found; when several are found, only the first one's URI is used.
        Assert.isTrue(!envs.isEmpty(),"没有查询到对应的环境");
        String url= envs.get(0).getUri()
                + "/athena-deployer-service/iam/buyApplicationTenantInfos";
        HttpEntity<BuyApplicationReqDto> httpEntity = new HttpEntity<>(buyApplicationReqDto);
        ResponseEntity<String> response = restTemplate.postForEntity(url, httpEntity, String.class);

        ResultBean<List<TenantInfoDto>> resultBean = JSONObject.parseObject(response.getBody(), new TypeReference<ResultBean<List<TenantInfoDto>>>() {});
        // The non-zero check logs the full body but throws a message without it, and on success
        // returns data as a typed list of TenantInfoDto.
        if (resultBean.getCode() != 0) {
            log.error(String.format("buyApplicationTenantInfos 请求异常:%s", response.getBody()));
            throw new BusinessException("buyApplicationTenantInfos 请求异常");
        }
        return resultBean.getData();
    }

    /**
     * Lists customer tenants from the test deploy service, sending the app token and the current
     * thread's IAM token.
     */
    public List<IamTenantCustomInfo> queryCustomerTenants(String tenantId) {
        Module deployService = moduleConfig.getTest_deploy_service();
        String url = deployService.getDomain() + "/athena-deployer-service/tenant/allTenant?tenantId="+tenantId;
        Map<String, String> headers = new HashMap<>();
        headers.put("digi-middleware-auth-app",appToken);
        headers.put("digi-middleware-auth-user", CurThreadInfoUtils.getIamToken());
        try {
            String response = HttpUtil.createGet(url)
                    .addHeaders(headers)
                    .execute().body();

            JSONObject responseObj = JSON.parseObject(response);
            // Success here is code 200, not 0 as elsewhere; any other code gives an empty list
            // instead of an error, and data is re-serialised so the TypeReference can yield typed
            // objects.
            if(responseObj.getInteger("code").equals(200))return JSONObject.parseObject(
                    responseObj.getJSONArray("data").toJSONString(),
                    new TypeReference<List<IamTenantCustomInfo>>() {});
            return new ArrayList<>();
        }catch (Exception e){
            throw new BusinessException("请求/athena-deployer-service/tenant/allTenant?tenantId出错，返回信息："+e.getMessage(),e);
        }
    }

    /**
     * Records template deploy info on the deploy module; the routerKey header carries curTenantId,
     * and env comes from the singleModelPublishEnv property.
     */
    public void addAdTemplateTenantIdToRecord(String application, String token, List<JSONObject> tenantUsers, List<AdTemplate> adTemplateList,
                                              String curTenantId,List<AdTemplate> ucAdTemplateList) {
        String url = moduleConfig.getDeploy().getDomain() + "/athenadeployer/deploy/v3/recordAdTemplateTenantDeployInfo";
        Map<String,String> httpHeaders = new HashMap<>();
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("token", token);
        httpHeaders.put("routerKey", curTenantId);

        Map<String, Object> body = new HashMap<>();
        body.put("env",singleModelPublishEnv);
        body.put("application",application);
        body.put("adTemplateList",adTemplateList);
        body.put("tenantUsers",tenantUsers);
        body.put("ucAdTemplateList",ucAdTemplateList);
        // WriteMapNullValue keeps null entries in the body, e.g. a null ucAdTemplateList is sent
        // as "ucAdTemplateList":null instead of being left out.
        String bodyStr = JSON.toJSONString(body,SerializerFeature.WriteMapNullValue);
        log.info("addAdTemplateTenantIdToRecord url:{}",url);
        log.info("addAdTemplateTenantIdToRecord body:{}",bodyStr);

        String response = HttpUtil.createPost(url).addHeaders(httpHeaders)
                .body(bodyStr)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        log.info("addAdTemplateTenantIdToRecord response:{}",responseObj);
        Integer code = responseObj.getInteger("code");
        // A missing code counts as success here; only a present, non-zero code throws, and the
        // whole response object becomes the exception message.
        if(code != null && code != 0){
            log.error("记录租户级服务编排失败："+response);
            throw new BusinessException(responseObj.toString());
        }

    }


    /**
     * The envName default is used only in the log and in the "not published" error text; the query
     * itself is driven by serviceId and env.
     */
    public JSONObject getLastedPublishedVersion(String application, String serviceId, String env, String envName) {
        if(StringUtils.isEmpty(envName)) {
            envName = "测试区";
        }
        log.info("查询测试区最新发版过的版本，envName:{}",envName);
        String url = moduleConfig.getDeploy().getDomain() + "/athenadeployer/releasePipeline/queryDeployLogByEnv";

        Map<String, String> headers = new HashMap<>();
        headers.put("digi-middleware-auth-app",appToken);
        headers.put("token", CurThreadInfoUtils.getIamToken());
        Map<String, Object> body = new HashMap<>();
        body.put("application",application);
        Map<String, Object> envParam = new HashMap<>();
        envParam.put("serviceId",serviceId);
        envParam.put("env",env);
        envParam.put("operate","publish");
        // Filters the deploy logs to one environment entry with operate "publish" and to result
        // "success", so only successful publishes are considered.
        body.put("envs", ListUtil.of(envParam));
        body.put("result",ListUtil.of("success"));
        String bodyStr = JSON.toJSONString(body,SerializerFeature.WriteMapNullValue);
        log.info("getLastedPublishedVersion url:{}",url);
        log.info("getLastedPublishedVersion body:{}",bodyStr);

        String response = HttpUtil.createPost(url).addHeaders(headers)
                .body(bodyStr)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        log.info("getLastedPublishedVersion response:{}",responseObj);
        Integer code = responseObj.getInteger("code");
        // A null code passes, as in addAdTemplateTenantIdToRecord; a non-zero code throws with the
        // whole response as the message.
        if(code != null && code != 0){
            log.error("查询最新发布版本失败："+response);
            throw new BusinessException(responseObj.toString());
        }
        JSONArray data = responseObj.getJSONArray("data");
        // An empty or missing data array means the application was never published successfully in
        // that environment, and the error names envName, e.g. "测试区" when none was given.
        if(CollectionUtils.isEmpty(data))throw new BusinessException("当前应用在"+envName+"未发版，无法配置");

        // Takes the first log entry as the latest publish, relying on the server's ordering, and
        // renames its compileCode to compileDataCode in the result.
        JSONObject deployData = data.getJSONObject(0);
        JSONObject result = new JSONObject();
        result.put("compileDataCode", deployData.getString("compileCode"));
        result.put("compileVersion",deployData.getString("compileVersion"));

        return result;
    }

    /**
     * 查询用户可发布的环境
     * @param operate
     * @return
     */
    public JSONArray queryEnvsByOperate(String operate){
        Module deploy = moduleConfig.getDeploy();
        String deployDomain = deploy.getDomain();
        String url = deployDomain+"/athenadeployer/releasePipeline/queryEnvsByOperate?operate="+operate;
        Map<String, String> headers = new HashMap<>();
        headers.put("digi-middleware-auth-app",appToken);
        headers.put("token", CurThreadInfoUtils.getIamToken());
        // The try also covers the BusinessException thrown for a non-zero code, so that error is
        // caught again and rewrapped with the URL in the message and the original as its cause.
        try {
            String response = HttpUtil.createGet(url)
                    .addHeaders(headers)
                    .execute().body();
            JSONObject responseObj = JSON.parseObject(response);
            Integer code = responseObj.getInteger("code");
            if(code != null && code != 0){
                log.error("查询用户可发布的环境失败："+response);
                throw new BusinessException(responseObj.toString());
            }
            return responseObj.getJSONArray("data");
        }catch (Exception e){
            throw new BusinessException("请求+"+url+"出错，返回信息："+e.getMessage(),e);
        }
    }

    /**
     * Returns the names of the environments whose km service reports the app for the tenant; with
     * no deployed environments the result is an empty list and no request is made.
     */
    public List<String> kmCheckApp(String appCode,String tenantId,String token){
        List<String> res = new ArrayList<>();

        List<EnvDto> envDtos = deployerApiHelper.getAppAllDeployService(appCode,token);
        if(CollectionUtils.isEmpty(envDtos))return res;
        // Environments are grouped by URI, keeping the first EnvDto for each; e.g. A(u1), B(u1),
        // C(u2) produce requests to u1 and u2 only, and only A or C can be listed.
        Map<String,EnvDto> domains = envDtos.stream().collect(Collectors.toMap(e->e.getUri(),e->e,(existingValue, newValue) -> existingValue));
        // Collectors.toMap builds a HashMap, so the order of the names returned follows hash
        // iteration rather than the order DeployerApiHelper returned.
        for (Map.Entry<String, EnvDto> entry : domains.entrySet()) {
            String domain = entry.getKey();
            String url=domain+"/athena-deployer-service/km/kmCheckApp/?sourceId="+appCode+"&tenantId="+tenantId;
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.set("token",token);
            HttpEntity<Object> entity = new HttpEntity<>(httpHeaders);
            ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

            ResultBean<Boolean> response = JSONObject.parseObject(responseEntity.getBody(), new TypeReference<ResultBean<Boolean>>() {});
            // One failing environment aborts the whole loop with a RuntimeException, and names
            // already collected are discarded.
            if(!response.getCode().equals(0)){
                log.error(String.format("kmCheckApp 异常:%s",responseEntity.getBody()));
                throw new RuntimeException(String.format("kmCheckApp 异常:%s",responseEntity.getBody()));
            }
            // Boolean data is unboxed directly; only environments answering true add their
            // EnvDto's name.
            if(response.getData()) {
                res.add(entry.getValue().getEnvName());
            }
        }
        return res;
    }

    /**
     * 单模块请求
     * @param customPublishParam
     */
    public void singleModulePublish(CustomPublishParam customPublishParam) {

        // Posts to the test deploy service through RestTemplate and reads a ResultBean<Boolean>,
        // but only the code matters; the data value is not used.
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/deploy/singleModulePublish";
        HttpEntity<CustomPublishParam> httpEntity = new HttpEntity<>(customPublishParam);
        ResponseEntity<String> response = restTemplate.postForEntity(url, httpEntity, String.class);

        ResultBean<Boolean> resultBean = JSONObject.parseObject(response.getBody(), new TypeReference<ResultBean<Boolean>>() {});
        // A non-zero code logs the raw body and throws a BusinessException with a fixed message.
        if (resultBean.getCode() != 0) {
            log.error(String.format("singleModulePublish 请求异常:%s", response.getBody()));
            throw new BusinessException("单模块请求请求异常");
        }
    }


    /**
     * Registers an application version on the deploy module with app and user auth headers; the
     * response is logged before the code check.
     */
    public void addMulVersion(String application, String adpVersion) {
        Module deploy = moduleConfig.getDeploy();
        String deployDomain = deploy.getDomain();
        String url = deployDomain+"/athenadeployer/dtdMulVersion/addMulVersion";
        Map<String, String> headers = new HashMap<>();
        headers.put("digi-middleware-auth-app",appToken);
        headers.put("token", CurThreadInfoUtils.getIamToken());
        Map<String,Object> paramMap = new HashMap<>();
        paramMap.put("application",application);
        paramMap.put("adpVersion",adpVersion);
        String response = HttpUtil.createPost(url)
                .body(JSON.toJSONString(paramMap))
                .addHeaders(headers)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);

        log.info("请求/athenadeployer/dtdMulVersion/addMulVersion返回:{}",response);
        int code = responseObj.getInteger("code");

        // Any non-zero code throws a RuntimeException with a fixed message; the remote message is
        // only in the log line above.
        if (code != 0) {
            throw new RuntimeException("请求/athenadeployer/dtdMulVersion/addMulVersion服务异常");
        }
    }

    /**
     * Posts the delete request and ignores the response body, so this method reports nothing
     * beyond what RestTemplate itself throws.
     */
    public void deleteWorkbenchApp(String application, String tenantId) {
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/work-bench/deleteApp";

        // 创建请求体
        WorkbenchDeleteAppReqDto deleteAppReqDto = new WorkbenchDeleteAppReqDto();
        deleteAppReqDto.setApplication(application);
        deleteAppReqDto.setTenantId(tenantId);

        // 创建请求实体
        HttpEntity<WorkbenchDeleteAppReqDto> httpEntity = new HttpEntity<>(deleteAppReqDto);
        restTemplate.postForEntity(url, httpEntity, String.class);
    }

    /**
     * Runs on Spring's async executor only when called through the bean's proxy with async
     * processing enabled; a call from inside this class runs synchronously, and callers never
     * receive a result or a thrown exception from the executor thread.
     */
    @Async
    public void deleteWorkbenchAppPortal(String application, String tenantId,Long portalId) {
        Module deployService = moduleConfig.getTest_deploy_service();
        String deployServiceDomain = deployService.getDomain();
        String url = deployServiceDomain + "/athena-deployer-service/work-bench/deletePortal";

        // 创建请求体
        WorkbenchDeletePortalReqDto deletePortalReqDto = new WorkbenchDeletePortalReqDto();
        deletePortalReqDto.setApplication(application);
        deletePortalReqDto.setTenantId(tenantId);
        deletePortalReqDto.setPortalId(portalId);

        // 创建请求实体
        HttpEntity<WorkbenchDeletePortalReqDto> httpEntity = new HttpEntity<>(deletePortalReqDto);
        restTemplate.postForEntity(url, httpEntity, String.class);
    }
}
