/*
 * Wraps the HTTP calls this module makes to two report back ends, TBB and ABI, and to a deployer
 * service that publishes their reports, with every base URL read from ModuleConfig. Most TBB calls
 * first fetch an inner token through getTbbToken, which is fed by IAM tenant info and the team id
 * from IamServiceApiHelper and by a branch key from the current thread. Most ABI calls instead
 * sign the JSON of the IAM tenant info locally with SecurityUtil. Each method builds a JSON body
 * and sends it through Hutool HTTP or the named RestTemplate. It parses the reply with fastjson
 * and returns it or part of it; some methods first throw when status fields report failure.
 */
package com.drarenor.athena.http;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.http.Method;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.domain.tbb.SyncTbbRequest;
import com.drarenor.athena.dto.activity.ActivityCopyVo;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.http.statement.dto.CopyAbiReqDto;
import com.drarenor.athena.http.statement.dto.CopyTbbReqDto;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.security.SecurityUtil;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 报表服务调用
 */
@Component
@Slf4j
public class StatementServiceApiHelper {

    /**
     * Supplies the base domains: getTbb for TBB endpoints, getAbi for ABI endpoints and
     * getTest_deploy_service for both publish calls.
     */
    @Autowired
    private ModuleConfig moduleConfig;

    /**
     * Resolves IAM tenant info and the tenant team id from the user token; every TBB and ABI token
     * built in this class starts from these lookups.
     */
    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;

    /**
     * Used only by getTbbToken, the two DTO-based copy overloads and deleteTbbStatement; all other
     * requests go through Hutool's HttpUtil or HttpRequest, so settings on this bean do not affect
     * them.
     */
    @Resource(name = "httpRestTemplate")
    RestTemplate restTemplate;

    /**
     * 调用TBB获取内部token
     * @param iamTenantInfo 用户信息
     * @param tenantTeamId teamId
     * @param branch 分支
     * @param token 用户令牌
     * @return String 内部认证token
     */
    public String getTbbToken(IamTenantInfo iamTenantInfo, String tenantTeamId, String branch, String token) {
        // Exchanges the user's identity for a TBB inner token: the body carries the tenant and
        // user sids and ids, the team id, the branch and the raw user token, and the result is the
        // data string of TBB's reply. Most TBB methods and hasAbiReport reach this through
        // generateTbbToken, and checkoutTbbBranch calls it directly with an explicit branch, so
        // each such operation costs an extra round trip here first.
        String url = moduleConfig.getTbb().getDomain() + "/tbb-system/permission/getInnerToken";
        HttpHeaders httpHeaders = new HttpHeaders();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("tenantSid", iamTenantInfo.getTenantSid());
        paramMap.put("tenantId", iamTenantInfo.getTenantId());
        paramMap.put("userSid", iamTenantInfo.getSid());
        paramMap.put("userId", iamTenantInfo.getId());
        paramMap.put("teamId", tenantTeamId);
        paramMap.put("branch", branch);
        paramMap.put("userToken", token);

        // 日志中不输出用户令牌
        Map<String, Object> logParamMap = new HashMap<>(paramMap);
        logParamMap.remove("userToken");
        log.info("get tbb innerToken request:{}", JSON.toJSONString(logParamMap));
        log.info("get tbb innerToken url:{}", url);
        // The map becomes the request body and the headers object adds nothing, so this call sends
        // no inner token; the user token travels in the body instead.
        HttpEntity<Map<String, Object>> mapHttpEntity = new HttpEntity<>(paramMap, httpHeaders);
        ResponseEntity<String> response = restTemplate.postForEntity(url, mapHttpEntity, String.class);
        log.info("get tbb innerToken response status:{}", response.getStatusCode());
        // A non-200 HTTP status fails before the body is parsed, and the message names the TBB
        // path and the numeric code.
        if (response.getStatusCode() != HttpStatus.OK) {
            log.error("Http请求异常:" + response.getStatusCodeValue() + " responseEntity:" + response);
            throw new BusinessException("/restful/standard/tbb-system/permission/getInnerToken Http请求异常:" + response.getStatusCodeValue());
        }
        // Success needs three checks in turn: HTTP 200, a ResultDto status equal to
        // SUCCESS_STATUE, and the nested response's success flag. Only then is the data string
        // returned as the token.
        com.drarenor.athena.http.statement.dto.ResultDto<String> resultDto = JSONObject.parseObject(response.getBody(), new TypeReference<com.drarenor.athena.http.statement.dto.ResultDto<String>>() {});
        if (!com.drarenor.athena.http.statement.dto.ResultDto.SUCCESS_STATUE.equals(resultDto.getStatus())) {
            throw new BusinessException("/restful/standard/tbb-system/permission/getInnerToken 结果异常:" + response.getBody());
        }
        com.drarenor.athena.http.statement.dto.ResultDto.Response<String> dtoResponse = resultDto.getResponse();
        if (!dtoResponse.getSuccess()) {
            throw new BusinessException("/restful/standard/tbb-system/permission/getInnerToken 结果异常:" + response.getBody());
        }
        return dtoResponse.getData();
    }

    /**
     * 生成tbb内部token
     * @param token 用户令牌
     */
    public String generateTbbToken(String token){
        // Tenant info and team id come from the same user token, and the branch comes from the
        // current thread, so the inner token follows whatever branch key the calling thread holds.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(token);
        String tenantTeamId = iamServiceApiHelper.getTenantTeamId(token);
        String tbbToken = getTbbToken(iamTenantInfo, tenantTeamId, CurThreadInfoUtils.getBranchKey(), token);
        return tbbToken;
    }

    /**
     * 生成abi内部token
     * @param iamTenantInfo
     * @return
     */
    public String generateAbiToken(IamTenantInfo iamTenantInfo){
        // Builds the ABI inner token locally by passing the fastjson string of the whole tenant
        // info to SecurityUtil.generateToken and returning its result unchanged. Unlike the TBB
        // token, this makes no remote call.
        String abiToken = SecurityUtil.generateToken(JSONObject.toJSONString(iamTenantInfo));
        return abiToken;
    }

    /**
     * 调用tbb新建接口
     * @param activityDto 要新建的报表
     * @param application 关联的应用
     * @param token 用户令牌
     * @param tbbCode tbb报表code
     * @return id
     */

    public String createStatementTbb(ActivityDto activityDto, Application application, String token, String tbbCode){
        // Creates one TBB report and returns the id TBB assigns to it, read from response.data.id
        // in the reply.
        String tbbToken = generateTbbToken(token);
        String tbbServiceUrl = moduleConfig.getTbb().getDomain() + "/tbb-system/platform_integration/create_report";

        JSONObject param = new JSONObject();
        param.put("name", activityDto.getName());
        param.put("mode", activityDto.getPattern());
        param.put("resCode", tbbCode);
        // For an individual application, appCode is the source application's code, self is true
        // and the application's own code goes in ucAppCode. Otherwise appCode is the application's
        // own code, self is false and ucAppCode is null. Example: individual app X built from
        // source S sends appCode S, self true and ucAppCode X.
        param.put("appCode", application.isIndividual()?application.getSourceApplicationCode():application.getCode());
        param.put("self", application.isIndividual());
        param.put("ucAppCode", application.isIndividual()?application.getCode():null);

        // JSON content type plus the innerToken header is the header pair used by the Hutool-based
        // TBB calls.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("innerToken", tbbToken);
        log.info("请求tbb报表接口入参:{}", JSON.toJSONString(param));
        // The body is read as a string whatever the HTTP status, so failure is detected only from
        // the parsed fields below.
        String response = HttpUtil.createPost(tbbServiceUrl).body(JSON.toJSONString(param)).addHeaders(headers).execute().body();

        JSONObject jsonObject = JSON.parseObject(response);
        // Both a top-level status of 200 and response.success true are required. Otherwise the raw
        // reply is logged and the exception carries the reply's errorMessage field.
        if (jsonObject.getInteger("status") != 200 || !jsonObject.getJSONObject("response").getBoolean("success")) {
            log.error(String.format("创建tbb报表失败:%s", response));
            throw new BusinessException("Failed to create tbb report:" + jsonObject.getString("errorMessage"));
        }

        return jsonObject.getJSONObject("response").getJSONObject("data").getString("id");
    }

    /**
     * 调用tbb编辑接口
     * @param activityDto
     * @param token 用户令牌
     * @return
     */

    public JSONObject updateStatementTbb(ActivityDto activityDto, String token){
        // Sends updated report info to TBB: id is the report's resCode, appCode its application
        // and info the DTO's lang value. The parsed reply is returned unchecked, so callers must
        // inspect status and success themselves.
        String tbbToken = generateTbbToken(token);
        String tbbServiceUrl = moduleConfig.getTbb().getDomain() + "/tbb-system/platform_integration/update_report_info";

        JSONObject param = new JSONObject();
        param.put("id", activityDto.getResCode());
        param.put("appCode", activityDto.getApplication());
        param.put("info", activityDto.getLang());

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("innerToken", tbbToken);

        String response = HttpUtil.createPost(tbbServiceUrl).body(JSON.toJSONString(param)).addHeaders(headers).execute().body();

        JSONObject responseObj = JSON.parseObject(response);

        return responseObj;
    }

    /**
     * 调用tbb删除接口
     * @param code
     * @param token 用户令牌
     * @return
     */

    public JSONObject deleteStatementTbb(String code, String token){
        String tbbToken = generateTbbToken(token);
        // The report code fills StrUtil.format's {} placeholder in the path, so code R1 gives
        // .../delete_report/R1. The DELETE reply is returned unchecked.
        String tbbServiceUrl = moduleConfig.getTbb().getDomain() + StrUtil.format("/tbb-system/platform_integration/delete_report/{}", code);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("innerToken", tbbToken);

        String response = HttpRequest.delete(tbbServiceUrl).addHeaders(headers).execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        return responseObj;
    }

    /**
     * 调用tbb复制接口
     * @param activityCopyVo 要复制的报表
     * @return
     */

    public JSONObject copyStatementTbb(ActivityCopyVo activityCopyVo, String token){
        // Copies one TBB report: sourceId is the existing report's resCode, and name and resCode
        // are the new ones taken from the copy request.
        String tbbToken = generateTbbToken(token);
        String tbbServiceUrl = moduleConfig.getTbb().getDomain() + "/tbb-system/platform_integration/copy_report";

        JSONObject param = new JSONObject();
        param.put("sourceId", activityCopyVo.getResCode());
        param.put("appCode", activityCopyVo.getApplication());
        param.put("name", activityCopyVo.getNewName());
        param.put("resCode", activityCopyVo.getNewCode());
        // self is sent only as true and only when getIsUcTbb is true; in other cases the key is
        // absent rather than false.
        if(activityCopyVo.getIsUcTbb()){
            param.put("self", true);
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("innerToken", tbbToken);
        log.info("调用tbb报表/platform_integration/copy_report入参:{}",JSON.toJSONString(param));
        String response = HttpUtil.createPost(tbbServiceUrl).body(JSON.toJSONString(param)).addHeaders(headers).execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        // Success needs status 200 and response.success true. Any other reply raises a plain
        // RuntimeException carrying the reply's message field, not the BusinessException used by
        // the other methods.
        if (responseObj.getInteger("status") == 200 && responseObj.getJSONObject("response").getBoolean("success")) {
            return responseObj;
        }
        throw new RuntimeException("Failed to copy the tbb report:" + responseObj.getString("message"));
    }

    /**
     * Same TBB copy endpoint, but the caller's CopyTbbReqDto is sent as the body through
     * RestTemplate with only the inner token header. The parsed body is returned without any
     * status check.
     */
    public JSONObject copyStatementTbb(CopyTbbReqDto copyTbbReqDto, String token) {
        String tbbToken = generateTbbToken(token);

        String tbbServiceUrl = moduleConfig.getTbb().getDomain() + "/tbb-system/platform_integration/copy_report";

        HttpHeaders headers = new HttpHeaders();
        headers.set("innerToken", tbbToken);
        HttpEntity<CopyTbbReqDto> httpEntity = new HttpEntity<>(copyTbbReqDto, headers);
        ResponseEntity<String> response = restTemplate.postForEntity(tbbServiceUrl, httpEntity, String.class);
        JSONObject responseObj = JSON.parseObject(response.getBody());
        return responseObj;
    }

    /**
     * 调用tbb发布接口
     * @param activityDto 要发布的报表
     * @param token 用户令牌
     * @param tenantIdList
     * @return 响应中的data
     */

    public JSONObject publishStatementTbb(ActivityDto activityDto, String token, List<String> tenantIdList){
        // Publishing goes to the deployer service, not to TBB, and no inner token is made; the
        // user token and the thread's branch key travel in the body. reportList is a one-element
        // list holding the report's resCode, and only the reply's data object is returned.
        String tbbServiceUrl = moduleConfig.getTest_deploy_service().getDomain() + "/athena-deployer-service/deploy/tbbStatementPublish";

        JSONObject param = new JSONObject();
        param.put("tenantIdList", tenantIdList);
        param.put("appCode", activityDto.getApplication());
        param.put("reportList", Arrays.asList(activityDto.getResCode()));
        param.put("token", token);
        param.put("branch", CurThreadInfoUtils.getBranchKey());

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        String response = HttpUtil.createPost(tbbServiceUrl).body(JSON.toJSONString(param)).addHeaders(headers).execute().body();

        JSONObject responseObj = JSON.parseObject(response);
        JSONObject returnJson = responseObj.getJSONObject("data");

        return returnJson;
    }

    /**
     * 调用abi新建接口
     * @param activityDto 要新建的报表
     * @param token 用户令牌
     * @param isvCode
     * @param locale
     * @param tenantId
     * @return 响应结果
     */
    public JSONObject createStatementAbi(ActivityDto activityDto, String token, String isvCode, String locale, String tenantId){
        // Tenant info is fetched only to sign the ABI inner token; the tenant id used for routing
        // is the caller's tenantId argument.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(token);
        String abiToken = generateAbiToken(iamTenantInfo);
        // tenantId becomes @routerKey and the application code becomes @ReportKey, filled in order
        // by StrUtil.format. For example, tenant T1 and app A1 give
        // .../abi/lcdp.rpt.create?@routerKey=T1&@ReportKey=A1.
        String abiServiceUrl = moduleConfig.getAbi().getDomain() + StrUtil.format("/abi/lcdp.rpt.create?@routerKey={}&@ReportKey={}", tenantId, activityDto.getApplication());

        JSONObject param = new JSONObject();
        param.put("isvcode", isvCode);
        param.put("rptcaption", activityDto.getName());
        param.put("program_code", activityDto.getCode());
        param.put("app_id", activityDto.getApplication());
        param.put("rptlocale", locale);
        param.put("category", activityDto.getCategoryAbi());


        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // ABI requests carry the raw user token under digi-middleware-auth-user alongside the
        // signed innerToken.
        headers.put("digi-middleware-auth-user", token);
        headers.put("innerToken", abiToken);

        log.info("abiServiceUrl---"+abiServiceUrl);
        log.info("param---"+JSON.toJSONString(param));
        // Only header names are logged, so neither token value reaches the log; the full response
        // is logged after the call.
        log.info("headers---"+JSON.toJSONString(headers.keySet()));
        String response = HttpUtil.createPost(abiServiceUrl).body(JSON.toJSONString(param)).addHeaders(headers).execute().body();
        log.info("response---"+response);
        JSONObject responseObj = JSON.parseObject(response);
        return responseObj;
    }

    /**
     * 调用abi修改接口
     * @param activityDto 要修改的报表
     * @param token 用户令牌
     * @return
     */
    public JSONObject updateStatementAbi(ActivityDto activityDto, String token, String isvCode, List<String> resids,String tenantId){
        // Sends the DTO name as the new ABI caption, with resids listing the ABI resources
        // involved. The reply is returned without checks.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(token);
        String abiToken = generateAbiToken(iamTenantInfo);
        String abiServiceUrl = moduleConfig.getAbi().getDomain() + StrUtil.format("/abi/lcdp.rpt.update.caption?@routerKey={}&@ReportKey={}", tenantId, activityDto.getApplication());

        JSONObject param = new JSONObject();
        param.put("isvcode", isvCode);
        param.put("caption", activityDto.getName());
        param.put("program_code", activityDto.getCode());
        param.put("app_id", activityDto.getApplication());
        param.put("resids", resids);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("digi-middleware-auth-user", token);
        headers.put("innerToken", abiToken);

        String response = HttpUtil.createPost(abiServiceUrl).body(JSON.toJSONString(param)).addHeaders(headers).execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        return responseObj;
    }

    /**
     * 调用abi删除接口
     * @param code
     * @param token 用户令牌
     * @return
     */
    public JSONObject deleteStatementAbi(String code, String token, String isvCode, List<String> resids ,String appCode,String tenantId){
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(token);
        String abiToken = generateAbiToken(iamTenantInfo);
        // Here the appCode argument fills both @ReportKey and app_id, so delete routing depends on
        // the caller's app code rather than on a DTO.
        String abiServiceUrl = moduleConfig.getAbi().getDomain() + StrUtil.format("/abi/lcdp.rpt.delete?@routerKey={}&@ReportKey={}", tenantId, appCode);
        JSONObject param = new JSONObject();
        param.put("isvcode", isvCode);
        param.put("resids", resids);
        param.put("program_code", code);
        param.put("app_id",appCode);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("digi-middleware-auth-user", token);
        headers.put("innerToken", abiToken);

        String jsonParam = JSON.toJSONString(param);
        log.info("/abi/lcdp.rpt.delete request is {}",jsonParam);
        log.info("/abi/lcdp.rpt.delete abiServiceUrl is {}",abiServiceUrl);
        String response = HttpUtil.createPost(abiServiceUrl).body(jsonParam).addHeaders(headers).execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        return responseObj;
    }

    /**
     * 调用abi复制接口
     * @param activityCopyVo 要复制的报表
     * @param token 用户令牌
     * @param isvCode
     * @param resid
     * @param locale
     * @return
     */
    @Deprecated
    public JSONObject copyStatementAbi(ActivityCopyVo activityCopyVo, String token, String isvCode, String resid, String locale,String tenantId){
        // Uses the same lcdp.rpt.clone endpoint as the DTO overload and copyAppStatementAbi. This
        // variant sends the new code, name and locale and returns the reply unchecked.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(token);
        String abiToken = generateAbiToken(iamTenantInfo);
        String abiServiceUrl = moduleConfig.getAbi().getDomain() + StrUtil.format("/abi/lcdp.rpt.clone?@routerKey={}&@ReportKey={}", tenantId, activityCopyVo.getApplication());

        JSONObject param = new JSONObject();
        param.put("isvcode", isvCode);
        param.put("resid", resid);
        param.put("program_code", activityCopyVo.getNewCode());
        param.put("app_id", activityCopyVo.getApplication());
        param.put("rptlocale", locale);
        param.put("rptcaption", activityCopyVo.getNewName());

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("digi-middleware-auth-user", token);
        headers.put("innerToken", abiToken);

        String response = HttpUtil.createPost(abiServiceUrl).body(JSON.toJSONString(param)).addHeaders(headers).execute().body();
        JSONObject responseObj = JSON.parseObject(response);

        return responseObj;
    }

    public JSONObject copyStatementAbi(CopyAbiReqDto copyAbiReqDto, String token ){
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(token);
        String abiToken = generateAbiToken(iamTenantInfo);
        // The routing tenant id comes from the IAM tenant info rather than from a parameter, and
        // @ReportKey comes from the request DTO's app_id.
        String abiServiceUrl = moduleConfig.getAbi().getDomain() + StrUtil.format("/abi/lcdp.rpt.clone?@routerKey={}&@ReportKey={}", iamTenantInfo.getTenantId(), copyAbiReqDto.getApp_id());
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add("innerToken",abiToken);
        httpHeaders.add("digi-middleware-auth-user",token);
        HttpEntity<CopyAbiReqDto> httpEntity = new HttpEntity<>(copyAbiReqDto, httpHeaders);
        ResponseEntity<String> responseEntity = restTemplate.postForEntity(abiServiceUrl, httpEntity, String.class);

        JSONObject responseObj = JSON.parseObject(responseEntity.getBody());
        // Only the body's status field is checked; a status of 200 is accepted without looking at
        // any success flag.
        if (responseObj.getInteger("status") != 200) {
            throw new BusinessException("Failed to copy abi report:" + responseObj.getString("message"));
        }

        return responseObj;

    }

    /**
     * 调用abi发布接口
     * @param activityDto 要发布的报表
     * @param token 用户令牌
     * @param isvCode
     * @param resid
     * @param tenantId
     * @return 响应中的data
     */

    public JSONObject publishStatementAbi(ActivityDto activityDto, String token, String isvCode, String resid, String tenantId){
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(token);
        generateAbiToken(iamTenantInfo);
        // Publishing goes to the deployer service with the user token and tenant id in the body.
        // No inner token header is sent, and only the reply's data object is returned.
        String abiServiceUrl = moduleConfig.getTest_deploy_service().getDomain() + "/athena-deployer-service/deploy/abiStatementPublish";

        JSONObject param = new JSONObject();
        param.put("isvCode", isvCode);
        param.put("resid", resid);
        param.put("program_code", activityDto.getCode());
        param.put("app_id", activityDto.getApplication());
        param.put("tenantId", tenantId);
        param.put("token", token);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        String response = HttpUtil.createPost(abiServiceUrl).body(JSON.toJSONString(param)).addHeaders(headers).execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        JSONObject returnJson = responseObj.getJSONObject("data");

        return returnJson;
    }


    /**
     * Asks TBB to copy the reports of one application code into another and returns response.data,
     * the array TBB sends back.
     */
    public JSONArray copyAppStatementTbb(String sourceAppCode, String targetAppCode, String token) {
        String tbbToken = generateTbbToken(token);
        String tbbServiceUrl = moduleConfig.getTbb().getDomain() + "/tbb-system/platform_integration/copy_appcode";

        JSONObject param = new JSONObject();
        param.put("sourceAppCode", sourceAppCode);
        param.put("targetAppCode", targetAppCode);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("innerToken", tbbToken);
        String response = HttpUtil.createPost(tbbServiceUrl).body(JSON.toJSONString(param)).addHeaders(headers).execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        int status = responseObj.getInteger("status");
        // Three checks must pass: status 200, statusDescription exactly OK, and response.success
        // true. Each failure path puts the whole raw reply into the exception message.
        if (status != 200) {
            throw new BusinessException("Failed to copy report:" + response);
        }
        String statusDescription = responseObj.getString("statusDescription");
        JSONObject response1 = responseObj.getJSONObject("response");
        boolean success = response1.getBoolean("success");
        if(!"OK".equals(statusDescription) || ! success){
            throw new BusinessException("Failed to copy report:" + response);
        }

        //解析数据
        return response1.getJSONArray("data");
    }

    /**
     * Deletes the TBB reports of an application code appended directly to the path. It uses the
     * same three checks as copyAppStatementTbb and returns the whole parsed reply on success.
     */
    public JSONObject deleteAppStatementTbb(String appCode, String token) {
        String tbbToken = generateTbbToken(token);
        String tbbServiceUrl = moduleConfig.getTbb().getDomain() + "/tbb-system/platform_integration/delete_appcode/" + appCode;

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("innerToken", tbbToken);
        String response = HttpRequest.delete(tbbServiceUrl).addHeaders(headers).execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        int status = responseObj.getInteger("status");

        String statusDescription = responseObj.getString("statusDescription");
        if (status != 200) {
            throw new BusinessException("Failed to delete report:" + response);
        }
        JSONObject response1 = responseObj.getJSONObject("response");
        boolean success = response1.getBoolean("success");
        if (!"OK".equals(statusDescription) || !success) {
            throw new BusinessException("Failed to delete report:" + response);
        }

        return responseObj;
    }

    public JSONObject copyAppStatementAbi(ActivityCopyVo activityCopyVo, String token, String isvCode,String tenantId , String resid, String locale,String appCode){
        //租户信息
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(token);
        //生成abi的内部token
        String abiToken = generateAbiToken(iamTenantInfo);

        //调用abi的主体接口
        String abiServiceUrl = moduleConfig.getAbi().getDomain() + StrUtil.format("/abi/lcdp.rpt.clone?@routerKey={}&@ReportKey={}", tenantId, activityCopyVo.getApplication());

        // 请求param参数
        JSONObject param = new JSONObject();
        param.put("isvcode", isvCode);
        param.put("resid", resid);
        param.put("program_code", activityCopyVo.getNewCode());
        param.put("rptlocale", locale);
        param.put("app_id", appCode);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("token", token);
        headers.put("innerToken", abiToken);
        String response = HttpUtil.createPost(abiServiceUrl).body(JSON.toJSONString(param)).addHeaders(headers).execute().body();
        JSONObject responseObj = JSON.parseObject(response);

        return responseObj;
    }

    /**
     * 同步报表数据源信息(关联实体)
     * @param modelCode 实体名称
     * @param request tbb同步报表数据源信息(关联实体)请求参数
     * @param token 用户认证信息
     */
    public void syncTbb(String modelCode, SyncTbbRequest request, String token){
        // Pushes data source info for a model to TBB with a PUT; modelCode only labels the log
        // lines and is not sent.
        String tbbToken = generateTbbToken(token);
        String tbbServiceUrl = moduleConfig.getTbb().getDomain() + "/tbb-system/platform_integration/update_dataSourceInfo";
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("innerToken", tbbToken);
        log.info("sync to tbb request:{}", JSON.toJSONString(request));
        String response = HttpUtil.createRequest(Method.PUT, tbbServiceUrl).addHeaders(headers).body(JSON.toJSONString(request)).execute().body();
        log.info("sync to tbb response:{}", response);
        JSONObject responseObj = JSON.parseObject(response);
        int status = responseObj.getInteger("status");
        // A non-200 status fails before statusDescription and success are read.
        if (status != 200) {
            throw new BusinessException("Failed to copy report:" + response);
        }
        String statusDescription = responseObj.getString("statusDescription");
        JSONObject response1 = responseObj.getJSONObject("response");
        boolean success = response1.getBoolean("success");
        // A 200 whose description or success flag reports failure is logged and then throws, so
        // callers can tell it failed.
        if("OK".equals(statusDescription) && success) {
            log.info("{}:sync tbb success", modelCode);
        } else {
            log.error("{}:sync tbb failed", modelCode);
            throw new BusinessException("Failed to sync tbb:" + response);
        }
    }

    /**
     * 免登接口切换TBB分支
     * @param token 用户认证信息
     * @param application 应用code
     * @param sourceBranch 原分支
     * @param targetBranch 目标分支
     */
    public void checkoutTbbBranch(String token, String application, String sourceBranch, String targetBranch){
        // Unlike generateTbbToken, this requests the inner token for the sourceBranch argument
        // rather than the thread's branch key; targetBranch goes in the body.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(token);
        String tenantTeamId = iamServiceApiHelper.getTenantTeamId(token);

        String url = moduleConfig.getTbb().getDomain() + "/tbb-system/platform_integration/checkout_branch";

        JSONObject param = new JSONObject();
        param.put("appCode", application);
        param.put("targetBranch", targetBranch);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("innerToken", getTbbToken(iamTenantInfo, tenantTeamId, sourceBranch, token));

        log.info("checkout tbb branch request:{}", JSON.toJSONString(param));
        String response = HttpUtil.createPost(url).addHeaders(headers).body(JSON.toJSONString(param)).execute().body();
        log.info("checkout tbb branch response:{}", response);
        JSONObject responseObj = JSON.parseObject(response);
        // Only the top-level status is checked, not the response's success flag, and the exception
        // carries no reply detail.
        int status = responseObj.getInteger("status");
        if (status != 200) {
            throw new BusinessException("Failed to checkout tbb branch");
        }
    }
    /**
     * 获取tbb权限配置的导航栏信息
     * @param appCode 应用code
     * @param token 用户认证令牌
     */
    public List<JSONObject> getTbbNavigationBar(String appCode, String token) {
        // Reads the TBB navigation entries for an application. Besides the inner token, the user
        // token is also sent under both digi-middleware-auth-user and token.
        String tbbToken = generateTbbToken(token);
        String tbbServiceUrl = moduleConfig.getTbb().getDomain() + "/tbb-system/platform_integration/checkPermission";

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("innerToken", tbbToken);
        headers.put("digi-middleware-auth-user", token);
        headers.put("token", token);


        Map<String, String> body = new HashMap<>();
        body.put("application", appCode);

        String tbbResponse =  HttpUtil.createPost(tbbServiceUrl).addHeaders(headers).body(JSON.toJSONString(body)).execute().body();
        log.info("getTbbNavigationBar response:{}", tbbResponse);
        JSONObject responseObj = JSON.parseObject(tbbResponse);
        Integer status = responseObj.getInteger("status");

        // 检测状态是否是200
        if (200 != status) {
            throw new BusinessException("Failed to getTbbNavigationBar :" + status);
        }

        JSONObject response = responseObj.getJSONObject("response");

        Boolean state = response.getBoolean("success");
        // 检测状态是否为true，Data数据是否为空
        if (null != state && state) {
            JSONArray jsonArray = response.getJSONArray("data");
            // 组装返回数据
            if (null != jsonArray && jsonArray.size() > 0) {
                List<JSONObject> jsonList = new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    jsonList.add(jsonObject);
                }
                return jsonList;
            } else {
                return new ArrayList<>();
            }
        }
        // Reached when success is false or null; the exception carries response.message.
        throw new BusinessException("Failed to getTbbNavigationBar :" + response.getString("message"));
    }


    /**
     * 根据应用删除ABI报表
     * @param token 用户令牌
     * @param isvCode
     * @param application 关联的应用
     * @param tenantId 租户ID
     */

    public void deleteAbiStatement(String token, String isvCode, String application, String tenantId){
        // Asks ABI to delete reports by application: tenantId is both @routerKey and a body field,
        // and application is both @ReportKey and app_id. Only a body status other than
        // HttpStatus.OK's value raises, and nothing is returned.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(token);
        String abiToken = generateAbiToken(iamTenantInfo);
        String abiServiceUrl = moduleConfig.getAbi().getDomain() + StrUtil.format("/abi/lcdp.rpt.deleteApp?@routerKey={}&@ReportKey={}", tenantId, application);

        JSONObject param = new JSONObject();
        param.put("isvcode", isvCode);
        param.put("app_id", application);
        param.put("tenantId", tenantId);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("digi-middleware-auth-user", token);
        headers.put("innerToken", abiToken);
        log.info("调用abi报表删除接口/abi/lcdp.rpt.deleteApp入参{}",JSON.toJSONString(param));
        String response = HttpUtil.createPost(abiServiceUrl).body(JSON.toJSONString(param)).addHeaders(headers).execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        int status = responseObj.getInteger("status");

        if (status != HttpStatus.OK.value()) {
            throw new BusinessException("请求/abi/lcdp.rpt.deleteApp失败:" + response);
        }
    }

    /**
     * 根据应用删除TBB报表
     * @param application 应用
     * @param token 用户令牌
     */
    public void deleteTbbStatement(Application application, String token){
        // Removes the TBB reports tied to an application. It picks code and ucAppCode the same way
        // as createStatementTbb for individual applications and adds appType.
        String tbbToken = generateTbbToken(token);

        JSONObject requestBody = new JSONObject();
        requestBody.put("code", application.isIndividual()?application.getSourceApplicationCode():application.getCode());
        requestBody.put("ucAppCode", application.isIndividual()?application.getCode():null);
        requestBody.put("appType", application.getAppType());

        log.info("调用/tbb-system/platform_integration/remove_appcode入参为:{}",JSON.toJSONString(requestBody));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("innerToken",tbbToken);

        // The body is a pre-serialized string, so the content type is set explicitly to JSON on
        // the headers.
        HttpEntity<String> entity = new HttpEntity<>(requestBody.toString(), headers);
        String tbbServiceUrl = moduleConfig.getTbb().getDomain() + "/tbb-system/platform_integration/remove_appcode";

        ResponseEntity<String> responseStr;
        // Any exception from the exchange is wrapped in BusinessException with the cause kept,
        // after its message is logged.
        try {
            responseStr = restTemplate.exchange(tbbServiceUrl, HttpMethod.DELETE, entity, String.class);
        } catch (Exception e) {
            String errorMsg = "调用/platform_integration/remove_appcode删除tbb报表接口时发生异常:" + e.getMessage();
            log.error(errorMsg);
            throw new BusinessException(errorMsg, e);
        }
        // A non-200 HTTP status fails with the body and the numeric code in the message.
        if(responseStr.getStatusCode() != HttpStatus.OK){
            String errMsg = String.format("调用/platform_integration/remove_appcode删除tbb报表删除失败: %s 状态码为: %d",responseStr.getBody(),responseStr.getStatusCode().value());
            log.error(errMsg);
            throw new BusinessException(errMsg);
        }

        JSONObject responseObj = JSON.parseObject(responseStr.getBody());
        String statusDescription = responseObj.getString("statusDescription");
        // Only statusDescription OK is required here; the response's success flag is not checked,
        // unlike deleteAppStatementTbb and recoveryTbbReportOfApp.
        if("OK".equals(statusDescription)){
            log.info("tbb报表删除成功");
            return;
        }
        log.error("tbb报表删除失败/platform_integration/remove_appcode,失败信息为:{}",JSON.toJSONString(responseStr));
        throw new BusinessException("tbb报表删除失败/platform_integration/remove_appcode" + JSON.toJSONString(responseStr));
    }
    /**
     * 根据应用查询是否有abi报表
     * @param token 用户令牌
     * @param isvCode
     * @param tenantId 租户ID
     * @param appCode
     */
    public boolean hasAbiReport(String isvCode, String token, String tenantId, String appCode) {
        // Checks for ABI reports with a GET to the ABI domain, sending the TBB inner token from
        // generateTbbToken. The query is concatenated without encoding: isvCode A1, tenant T1 and
        // app app1 give project=ISV_A1&subjectset=T1&group=/app1.
        String tbbToken = generateTbbToken(token);

        String project = "ISV_" + isvCode;
        String group = "/" + appCode;
        String tbbServiceUrl = moduleConfig.getAbi().getDomain() + "/abi/analyse/attribute.do?project=" + project + "&subjectset=" + tenantId + "&group=" + group;
        log.warn("根据应用查询是否有abi报表 rul:{}", tbbServiceUrl);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("innerToken", tbbToken);
        String response = HttpUtil.createGet(tbbServiceUrl).addHeaders(headers).execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        JSONArray data = responseObj.getJSONArray("data");

        // True only when the reply has a non-empty data array; a missing data key counts as no
        // reports.
        return data != null && !data.isEmpty();
    }


    /**
     * 根据应用恢复TBB报表
     * @param app 应用
     * @param token 用户令牌
     */
    public void recoveryTbbReportOfApp(Application app, String token) {
        // Restores the TBB reports of an application. Its body picks code, ucAppCode and appType
        // the same way as deleteTbbStatement.
        String tbbToken = generateTbbToken(token);
        String url = moduleConfig.getTbb().getDomain() + "/tbb-system/platform_integration/recover_appcode";
        JSONObject param = new JSONObject();
        param.put("code", app.isIndividual() ? app.getSourceApplicationCode() : app.getCode());
        param.put("ucAppCode", app.isIndividual() ? app.getCode() : null);
        param.put("appType", app.getAppType());

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("innerToken", tbbToken);

        log.warn("recoveryTbbReportOfApp request param is:{}", JSON.toJSONString(param));

        String response = HttpUtil.createPost(url).addHeaders(headers).body(JSON.toJSONString(param)).execute().body();
        JSONObject resultJson = JSON.parseObject(response);
        int status = resultJson.getInteger("status");
        // Runs the same three checks as the other app-level TBB calls: status 200, then
        // statusDescription OK and response.success. Only the second failure is logged before
        // throwing.
        if (status != 200) {
            throw new BusinessException("Failed to recovery TBB report:" + response);
        }
        String statusDescription = resultJson.getString("statusDescription");
        JSONObject response1 = resultJson.getJSONObject("response");
        boolean success = response1.getBoolean("success");
        if (!"OK".equals(statusDescription) || !success) {
            log.error("Failed to recovery TBB report,detail message:{}", response);
            throw new BusinessException("Failed to recovery TBB report:" + response);
        }
        log.info("success to recovery TBB report");
    }
}
