/*
 * Client for a developer portal's REST services covering server-source opening, publish task
 * tracking, deployment projects, image repositories and app deployment, with every URL built on
 * the dev-om domain from moduleConfig. Each public method builds a URL and headers, sends the call
 * through restTemplate, checks for HTTP 200 and reads the JSON "response" envelope into DTOs or
 * fastjson objects, throwing BusinessException when the call fails. Headers carry the app token
 * plus a token chosen in one of three ways: the thread's IAM token (getHttpHeaders), a preset
 * tenant token (chooseHeaderTenantToken), or, when env matches the test value, the first part of a
 * preset fixed token (chooseHeaderFixPASSToken4Pass). Most calls run inside requestSpecialHandle,
 * which temporarily switches the router key held per thread in CurThreadInfoUtils for tokens
 * listed in NEED_ADD_ROUTER_KEY_TOKEN. pingEai and deleteAppProjectAndOpsInfo call restTemplate
 * directly instead.
 */
package com.drarenor.athena.http.deploymentDevPlatform;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.dao.mongodao.presetData.PresetDataMongoDao;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.deploymentDevPlatform.dto.CreateImageResDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.DeployAppResDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.ExecuteInfoResDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.OpenServerSourceReqDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.OpenServerSourceResDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.OpenServerSourceV2ReqDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.ResultDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.ServerSourceResDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.SourceTaskResDto;
import com.drarenor.athena.http.deploymentDevPlatform.req.CreateImageReq;
import com.drarenor.athena.http.deploymentDevPlatform.req.DeployAppAppendCloudReq;
import com.drarenor.athena.http.deploymentDevPlatform.req.DeployAppReq;
import com.drarenor.athena.http.deploymentDevPlatform.vo.DeployProjectVo;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.lang.Assert;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * http请求辅助工具
 */
@Component
@Slf4j
public class DeploymentDevPlatformApiHelper {
    /**
     * Named bean "httpRestTemplate". Every outgoing call uses it, including pingEai, which has its
     * own URL and no auth headers.
     */
    @Resource(name = "httpRestTemplate")
    RestTemplate restTemplate;

    /**
     * Supplies moduleConfig.getDevOm().getDomain(). Every portal method except pingEai prefixes
     * its path with this value, so the domain must not end in a slash that would double the one in
     * each path.
     */
    @Resource
    ModuleConfig moduleConfig;

    /**
     * Read by the two token-choosing methods. They look up the keys FIXED_PROD_TENANT_ID and
     * FIXED_PASS_IAM_TOKEN, whose values are JSON objects of string fields.
     */
    @Autowired
    private PresetDataMongoDao presetDataMongoDao;

    /**
     * Used only by chooseHeaderTenantToken, to fetch an integration token for the tenant and
     * domain stored in the preset data.
     */
    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;

    /**
     * Resolves the current thread's IAM token to tenant info. Several methods call it first and
     * assert the result is non-null before building a URL.
     */
    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;

    /**
     * Sent as the "digi-middleware-auth-app" header on every portal request. It is resolved from
     * the rest-url.appToken property at startup.
     */
    @Value("${rest-url.appToken}")
    private String appToken;
    /**
     * Compared with the literal "AliTest-TEST" in several methods and in buildHeaders. On a match,
     * the header token comes from chooseHeaderFixPASSToken4Pass instead of
     * chooseHeaderTenantToken.
     */
    @Value("${env}")
    private String env;

    /**
     * Header name under which each method places the chosen identity token.
     */
    private static final String HEADER_PARAM_TOKEN  = "token";
    /** router-key 请求头参数名 **/
    private static final String HEADER_PARAM_ROUTERKEY  = "routerkey";
    /** 包含在名单中，调用请求集成开发者门户时header增加router-key **/
    public static final Set<String> NEED_ADD_ROUTER_KEY_TOKEN = new HashSet<>();

    /**
     * Value placed in the thread's router key while a request runs for a token that is a member of
     * NEED_ADD_ROUTER_KEY_TOKEN. Membership is an exact string match on the thread's IAM token.
     */
    private static final String ROUTER_KEY_VALUE = "DrarenorCloudRouterKey";

    /**
     * Separator between the two parts returned by chooseHeaderFixPASSToken4Pass, which joins them
     * with its own "&&" literal. The two must stay equal. String.split reads this as a regex,
     * where "&&" has no special meaning.
     */
    private static final String SPLIT_STR_FLAG = "&&";

    /**
     * 执行具体http请求逻辑
     * ps:由于部分请求需要header中加入routerkey，在此处理
     */
    private ResponseEntity requestSpecialHandle(Supplier<ResponseEntity> supplier){
        // Both thread values are captured before anything changes, so the original router key can
        // be put back after the supplier runs.
        try {
            String curIamToken = CurThreadInfoUtils.getIamToken();
            String curRouterKey = CurThreadInfoUtils.getRouterKey();
            // Only tokens in the set get the router-key switch. For any other token, control skips
            // to the plain supplier.get() below with the thread state untouched.
            if(NEED_ADD_ROUTER_KEY_TOKEN.contains(curIamToken)){
                try {
                    // Sets the constant router key for the duration of the call. The finally block
                    // restores the captured value, which may be null, even when the supplier
                    // throws, so later work on the same thread does not inherit the constant.
                    CurThreadInfoUtils.setRouterKey(ROUTER_KEY_VALUE);

                    //执行逻辑
                    ResponseEntity responseEntity = supplier.get();
                    return responseEntity;
                }catch (Exception e){
                    // The failure is wrapped with its message appended to the prefix text. The
                    // outer catch then sees this BusinessException and still searches its message
                    // for an errorMessage field.
                    throw new BusinessException("DeploymentDevPlatformApiHelper send request exception"+e.getMessage(),e);
                }finally {
                    //任意情况都还原router-key信息
                    CurThreadInfoUtils.setRouterKey(curRouterKey);
                }
            }
            // Path for tokens not in the set. The supplier runs directly, and any exception it
            // throws goes to the outer catch.
            return supplier.get();

        }catch (Exception e){
            // Captures the value of a JSON field errorMessage that appears in the exception text.
            // It stops at the first double quote, so a value containing escaped quotes is cut
            // short.
            String regexFormat = "\"errorMessage\":\"([^\"]+)\"";
            Pattern pattern = Pattern.compile(regexFormat);
            Matcher matcher = pattern.matcher(e.getMessage());
            if (matcher.find()) {
                //需要获取正则表达式中括号中的值，而不使用group(0)（group(0)代表整个匹配到的模式）。
                String matchTypeKey = matcher.group(1);
                // Example: the message text 400 {"errorMessage":"task not found"} makes the caller
                // receive a RuntimeException whose message is just "task not found".
                throw new RuntimeException(matchTypeKey);
            }
            // With no errorMessage field in the text, the original exception is kept as the cause
            // of a RuntimeException. Callers therefore see RuntimeException for every failure that
            // comes through this method.
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取服务源组列表
     */
    public List<ServerSourceResDto> getServerSource(String type, String appType) {
        // Tenant id comes from the IAM lookup of the thread's token, not from the caller. The
        // token header follows one of three branches, described below, before the GET is sent.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        Assert.notNull(iamTenantInfo,"获取租户信息失败");
        String currentTenantId = iamTenantInfo.getTenantId();
        HttpHeaders headers = new HttpHeaders();
        headers.add("digi-middleware-auth-app", appToken);
        // A non-blank appType overrides the env check and sends the caller's own IAM token
        // unchanged.
        if(StringUtils.isNotBlank(appType)){
            //往header 塞入
            headers.add(HEADER_PARAM_TOKEN, CurThreadInfoUtils.getIamToken());
        }else if("AliTest-TEST".equals(env)){
            // In the test environment, only the part before "&&" is sent. Example:
            // "tokA&&t1".split("&&")[0] gives "tokA".
            String fixPASSToken4Pass = chooseHeaderFixPASSToken4Pass();
            headers.add(HEADER_PARAM_TOKEN, fixPASSToken4Pass.split(SPLIT_STR_FLAG)[0]);
        }else{
            //往header 塞入
            String preProdHeaderTenantToken = chooseHeaderTenantToken();
            // Outside the test environment, the token is the preset tenant integration token when
            // preset data exists, or the thread's IAM token when it does not.
            headers.add(HEADER_PARAM_TOKEN, preProdHeaderTenantToken);
        }

        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/DeploymentDevPlatform/ServerSource?type=" + type +
                "&tenantId=" + currentTenantId;

        HttpEntity httpEntity = new HttpEntity(headers);
        //发送get请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            // Non-200 responses that reach this point are logged with the whole entity, then
            // reported with only the status code in the exception text.
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }

        // The body is decoded into the generic ResultDto wrapper. The TypeReference keeps the list
        // element type, so entries come back as ServerSourceResDto objects rather than maps.
        ResultDto<List<ServerSourceResDto>> resultDto = JSONObject.parseObject(responseStr.getBody(), new TypeReference<ResultDto<List<ServerSourceResDto>>>() {});
        ResultDto.Response<List<ServerSourceResDto>> response = resultDto.getResponse();
        // A 200 status is not enough on its own: the envelope's success flag must also be true, or
        // the URL and the portal message are thrown as a BusinessException.
        if(!response.getSuccess()){
            log.error(url + " 请求失败：" + response.getMessage());
            throw new BusinessException(url + " 请求失败：" + response.getMessage());
        }
        // The data list is returned as decoded, so it may be null if the portal omits it.
        return response.getData();
    }

    /**
     * 获取发布任务执行信息
     */
    public List<ExecuteInfoResDto.ExecuteInfo> getTaskInfoList(String taskId) {
        // Unlike the V2 variant, this always uses chooseHeaderTenantToken regardless of env. The
        // tenant id comes from the IAM lookup.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        Assert.notNull(iamTenantInfo,"获取租户信息失败");
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/DeploymentDevPlatform/TaskInfoList?taskId=" + taskId +
                "&tenantId="+iamTenantInfo.getTenantId();
        HttpHeaders headers = new HttpHeaders();
        headers.add("digi-middleware-auth-app", appToken);
        //往header 塞入
        String preProdHeaderTenantToken = chooseHeaderTenantToken();
        // The header value is the preset integration token or, without preset data, the thread's
        // IAM token.
        headers.add(HEADER_PARAM_TOKEN, preProdHeaderTenantToken);
        HttpEntity httpEntity = new HttpEntity(headers);
        //发送get请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.exchange(url, HttpMethod.GET,
                httpEntity, String.class));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }
        ResultDto<ExecuteInfoResDto> resultDto = JSONObject.parseObject(responseStr.getBody(), new TypeReference<ResultDto<ExecuteInfoResDto>>() {});
        ResultDto.Response<ExecuteInfoResDto> response = resultDto.getResponse();
        if(!response.getSuccess()){
            log.error(url + " 请求失败：" + response.getMessage());
            throw new BusinessException(url + " 请求失败：" + response.getMessage());
        }

        // The result is the execution-info list nested in the decoded data object. A missing data
        // object leads to a NullPointerException here.
        return response.getData().getDeploy_auto_open_source_task_excute_info();
    }

    /**
     * 获取发布任务执行信息 v2
     */
    public List<ExecuteInfoResDto.ExecuteInfo> getTaskInfoListV2(String taskId, String cloud, String area) {
        // V2 adds cloud and area to the query and chooses the token by env, unlike
        // getTaskInfoList. Blank cloud or area values are still appended as written.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        Assert.notNull(iamTenantInfo,"获取租户信息失败");
        String currentTenantId = iamTenantInfo.getTenantId();
        HttpHeaders headers = new HttpHeaders();
        headers.add("digi-middleware-auth-app", appToken);
        // Same env split as getServerSource without the appType branch: the test environment sends
        // the first part of the fixed token, and any other env sends the tenant token.
        if ("AliTest-TEST".equals(env)) {
            String fixPASSToken4Pass = chooseHeaderFixPASSToken4Pass();
            headers.add(HEADER_PARAM_TOKEN, fixPASSToken4Pass.split(SPLIT_STR_FLAG)[0]);
        }else {
            //往header 塞入
            String preProdHeaderTenantToken = chooseHeaderTenantToken();
            headers.add(HEADER_PARAM_TOKEN, preProdHeaderTenantToken);
        }
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/DeploymentDevPlatform/TaskInfoList?taskId=" + taskId +
                "&tenantId=" + currentTenantId +
                "&cloud=" + cloud +
                "&area=" + area;
        HttpEntity httpEntity = new HttpEntity(headers);
        //发送get请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.exchange(url, HttpMethod.GET,
                httpEntity, String.class));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }
        ResultDto<ExecuteInfoResDto> resultDto = JSONObject.parseObject(responseStr.getBody(), new TypeReference<ResultDto<ExecuteInfoResDto>>() {});
        ResultDto.Response<ExecuteInfoResDto> response = resultDto.getResponse();
        if (!response.getSuccess()) {
            log.error(url + " 请求失败：" + response.getMessage());
            throw new BusinessException(url + " 请求失败：" + response.getMessage());
        }
        // Reads the same execution-info list as the V1 call, out of the same decoded response
        // type.
        return response.getData().getDeploy_auto_open_source_task_excute_info();
    }

    /**
     * 获取资源发布任务列表
     */
    public List<SourceTaskResDto.TaskInfo> getTaskList(String taskId, String token, String tenantId) {
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/DeploymentDevPlatform/TaskList?taskId=" + taskId  +
                "&tenantId=" + tenantId;
        // Caller supplies both tenantId and a fallback token, and no IAM lookup is made here. That
        // makes this method usable where the thread's tenant differs from the one being queried.
        HttpHeaders headers = new HttpHeaders();
        headers.add("digi-middleware-auth-app", appToken);

        //往header塞入
        String iamToken = null;
        // In the test environment, a blank fixed token, such as when no preset exists and the
        // thread has no IAM token, leaves iamToken null instead of splitting.
        if ("AliTest-TEST".equals(env)) {
            String fixPASSToken4Pass = chooseHeaderFixPASSToken4Pass();
            // The blank check guards the split, so a null return from
            // chooseHeaderFixPASSToken4Pass never reaches split here.
            if(StringUtils.isNotBlank(fixPASSToken4Pass)){
                iamToken = fixPASSToken4Pass.split(SPLIT_STR_FLAG)[0];
            }
        }else {
            //往header塞入
            iamToken = chooseHeaderTenantToken();
        }
        // The fallback argument is used only when the chosen token is null or empty. Example: test
        // env, no preset, no thread token gives iamToken null, so the header becomes the token
        // parameter.
        headers.add(HEADER_PARAM_TOKEN, StringUtils.isEmpty(iamToken) ? token : iamToken);
        HttpEntity httpEntity = new HttpEntity(headers);
        //发送get请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }
        ResultDto<SourceTaskResDto> resultDto = JSONObject.parseObject(responseStr.getBody(), new TypeReference<ResultDto<SourceTaskResDto>>() {});
        ResultDto.Response<SourceTaskResDto> response = resultDto.getResponse();
        if(!response.getSuccess()){
            log.error(url + " 请求失败：" + response.getMessage());
            throw new BusinessException(url + " 请求失败：" + response.getMessage());
        }
        // Returns the task list nested in the data object, read from the same SourceTaskResDto
        // type that getCloudAreaResult uses.
        return response.getData().getDeploy_auto_open_source_task();
    }

    /**
     * 获取云区域结果
     */
    public List<SourceTaskResDto.CloudAreaResult> getCloudAreaResult(String taskId, String cloud, String area, String tenantId, String token) {
        // Token choice matches getTaskList, including the fallback to the token argument when the
        // chosen token is empty.
        HttpHeaders headers = new HttpHeaders();
        headers.add("digi-middleware-auth-app", appToken);

        //往header塞入
        String iamToken = null;
        if ("AliTest-TEST".equals(env)) {
            String fixPASSToken4Pass = chooseHeaderFixPASSToken4Pass();
            if(StringUtils.isNotBlank(fixPASSToken4Pass)){
                iamToken = fixPASSToken4Pass.split(SPLIT_STR_FLAG)[0];
            }
        }else {
            //往header塞入
            iamToken = chooseHeaderTenantToken();
        }
        headers.add(HEADER_PARAM_TOKEN, StringUtils.isEmpty(iamToken) ? token : iamToken);
        //请求url
        StringBuilder urlBuilder = new StringBuilder();
        // taskId is always in the query. The other parameters are appended only when non-blank, so
        // the portal receives only the filters that were actually given.
        urlBuilder.append(moduleConfig.getDevOm().getDomain())
                .append("/restful/service/DWDeveloper/DeploymentDevPlatform/CloudAreaResult?taskId=")
                .append(taskId);
        // Example: taskId "X", tenantId "t1", blank cloud and area "a" give
        // ...CloudAreaResult?taskId=X&tenantId=t1&area=a.
        if (StringUtils.isNotBlank(tenantId)) {
            urlBuilder.append("&tenantId=").append(tenantId);
        }
        if (StringUtils.isNotBlank(cloud)) {
            urlBuilder.append("&cloud=").append(cloud);
        }
        if (StringUtils.isNotBlank(area)) {
            urlBuilder.append("&area=").append(area);
        }
        String url = urlBuilder.toString();
        HttpEntity httpEntity = new HttpEntity(headers);
        //发送get请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class));
        // The whole ResponseEntity, headers included, is logged before the status check, so
        // failing bodies are recorded as well.
        log.info("getCloudAreaResult responseStr={}", JSONObject.toJSONString(responseStr));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }
        ResultDto<SourceTaskResDto> resultDto = JSONObject.parseObject(responseStr.getBody(), new TypeReference<ResultDto<SourceTaskResDto>>() {});
        ResultDto.Response<SourceTaskResDto> response = resultDto.getResponse();
        if (!response.getSuccess()) {
            log.error(url + " 请求失败：" + response.getMessage());
            throw new BusinessException(url + " 请求失败：" + response.getMessage());
        }
        // Reads the cloud-area result list from the same decoded type used by getTaskList.
        return response.getData().getDeploy_auto_open_cloud_area_result();
    }

    /**
     * 开通服务源
     */
    public OpenServerSourceResDto openServerSource(OpenServerSourceReqDto openServerSourceReqDto) {
        // The caller's request object is changed in place. Its tenantId is overwritten with the
        // tenant resolved from the thread's IAM token before the POST.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        Assert.notNull(iamTenantInfo,"获取租户信息失败");
        openServerSourceReqDto.setTenantId(iamTenantInfo.getTenantId());
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/DeploymentDevPlatform/OpenServerSource";
        HttpHeaders headers = new HttpHeaders();
        headers.add("digi-middleware-auth-app", appToken);
        //往header 塞入
        String curIamToken = chooseHeaderTenantToken();
        // This version always uses chooseHeaderTenantToken, whatever the env. openServerSourceV2
        // branches on env instead.
        headers.add(HEADER_PARAM_TOKEN, curIamToken);
        // Only header names are logged, via keySet, so the token values stay out of the log while
        // the full request body is written out.
        log.info("请求头：" + JSONObject.toJSONString(headers.keySet()));
        log.info("请求参数：" + JSONObject.toJSONString(openServerSourceReqDto));
        HttpEntity<OpenServerSourceReqDto> httpEntity = new HttpEntity(openServerSourceReqDto, headers);
        //发送post请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.postForEntity(url, httpEntity, String.class));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }

        // The response is decoded as a wrapper around one OpenServerSourceResDto. Success is
        // judged by the envelope's boolean flag, unlike the V2 call.
        ResultDto<OpenServerSourceResDto> resultDto = JSONObject.parseObject(responseStr.getBody(), new TypeReference<ResultDto<OpenServerSourceResDto>>() {});
        ResultDto.Response<OpenServerSourceResDto> response = resultDto.getResponse();
        if(!response.getSuccess()){
            log.error(url + " 请求失败：" + response.getMessage());
            throw new BusinessException(url + " 请求失败：" + response.getMessage());
        }
        // Returns the decoded data, which can be null if the portal omits it.
        return response.getData();
    }


    /**
     * 开通服务源
     */
    public OpenServerSourceResDto openServerSourceV2(OpenServerSourceV2ReqDto openServerSourceReqDto) {
        // Multi-cloud-area variant. It posts to a different path and judges the result by a
        // response code instead of the success flag.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        Assert.notNull(iamTenantInfo,"获取租户信息失败");
        String currentTenantId = iamTenantInfo.getTenantId();
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/DeploymentDevPlatform/OpenServerResourceWithManyCloudArea";
        HttpHeaders headers = new HttpHeaders();
        headers.add("digi-middleware-auth-app", appToken);
        // The test environment sends the first part of the fixed token. Other envs send the tenant
        // token.
        if ("AliTest-TEST".equals(env)) {
            String fixPASSToken4Pass = chooseHeaderFixPASSToken4Pass();
            headers.add(HEADER_PARAM_TOKEN, fixPASSToken4Pass.split(SPLIT_STR_FLAG)[0]);
        }else {
            //往header 塞入
            String preProdHeaderTenantToken = chooseHeaderTenantToken();
            headers.add(HEADER_PARAM_TOKEN, preProdHeaderTenantToken);
        }
        // tenantId is set after the headers are built but before logging, so the logged request
        // body already shows the resolved tenant.
        openServerSourceReqDto.setTenantId(currentTenantId);
        log.info("请求头：" + JSONObject.toJSONString(headers.keySet()));
        log.info("请求参数：" + JSONObject.toJSONString(openServerSourceReqDto));
        HttpEntity<OpenServerSourceV2ReqDto> httpEntity = new HttpEntity(openServerSourceReqDto, headers);
        //发送post请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.postForEntity(url, httpEntity, String.class));
        // The entity is logged before the status check, so non-200 replies are recorded with their
        // body.
        log.info("openServerSourceV2 responseStr={}", JSONObject.toJSONString(responseStr));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }

        // Decoded into the same wrapper as openServerSource, but its code, msg, taskId and
        // taskStatus fields are read here instead of success and data.
        ResultDto<OpenServerSourceResDto> resultDto = JSONObject.parseObject(responseStr.getBody(), new TypeReference<ResultDto<OpenServerSourceResDto>>() {});
        ResultDto.Response<OpenServerSourceResDto> response = resultDto.getResponse();

        //视为成功的返回码
        List<String> successCodeList = Arrays.asList("200", "2001000", "2001001", "2001002");
        // Only these four code strings count as success. A null or any other code throws with the
        // portal's msg text.
        if (!successCodeList.contains(response.getCode())) {
            log.error(url + " 请求失败：" + response.getMsg());
            throw new BusinessException(url + " 请求失败：" + response.getMsg());
        }
        OpenServerSourceResDto data = new OpenServerSourceResDto();
        // A fresh DTO is returned in both branches. taskId and taskStatus are copied only when
        // taskId is non-empty, and otherwise the DTO is returned with its fields unset.
        if (StrUtil.isNotEmpty(response.getTaskId())) {
            data.setTaskId(response.getTaskId());
            data.setTaskStatus(response.getTaskStatus());
            return data;
        }
        return data;
    }


    /**
     * Reachability probe for an arbitrary URL. It sends no auth headers and bypasses
     * requestSpecialHandle, so no router-key switch or errorMessage extraction applies.
     */
    public Boolean pingEai(String url) {
        // Any failure, including connection errors and exceptions for error statuses, is logged
        // and turned into false rather than thrown.
        try {
            log.info("pingEai url:" + url);
            HttpHeaders headers = new HttpHeaders();
            HttpEntity<OpenServerSourceReqDto> httpEntity = new HttpEntity(headers);
            //发送请求
            ResponseEntity<String> responseStr = restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class);
            //判断响应状态
            if (HttpStatus.OK == responseStr.getStatusCode()) {
                // Only status 200 yields true. Other 2xx codes fall through to the log line below
                // and the false return.
                log.info("eai responseEntity:" + responseStr);
                return true;
            }
            log.info("eai responseEntity:" + responseStr);
        } catch (Exception e) {
            log.error("eai接口请求异常：" + e.getMessage(), e);
        }
        // Reached both for a non-200 status and after a caught exception.
        return false;
    }

    /**
     * 根据租户个性化定制 token
     */
    public String chooseHeaderTenantToken() {
        // Preset key FIXED_PROD_TENANT_ID switches every caller to one fixed tenant's integration
        // token. Without that preset, the thread's own IAM token is returned.
        PresetData presetData = presetDataMongoDao.selectOneByKey("FIXED_PROD_TENANT_ID");
        if(presetData==null){
            // Missing preset data means the caller's own token is sent, so the request acts as the
            // current tenant.
            return CurThreadInfoUtils.getIamToken();
        }
        String value = presetData.getValue();
        // The preset value must be a JSON object of strings with tenantId and domain fields. Both
        // are read as plain strings, and a missing field yields null.
        Map<String, String> data = JSONObject.parseObject(value,new TypeReference<Map<String, String>>(){});
        String tenantId = data.get("tenantId");
        String domain = data.get("domain");
        // The token is fetched from deployServiceApiHelper for the stored domain and tenant, so
        // each call that uses this method makes one extra remote request.
        ResultBean<String> res = deployServiceApiHelper.getIntegrationTokenBySpecifyEnv(domain, tenantId);
        // Returns the token held in the result's data field.
        return res.getData();
    }

    /**
     * 获取pass 身份token
     * 用于调用集成开发者门户接口用
     * 返回格式: ent_user_token&&user_paas_test_tenantId
     */
    public String chooseHeaderFixPASSToken4Pass() {
        //定制数据
        PresetData presetData = presetDataMongoDao.selectOneByKey("FIXED_PASS_IAM_TOKEN");
        // Preset key FIXED_PASS_IAM_TOKEN. When it is absent, the thread's IAM token is returned
        // without a separator, so split("&&")[0] in callers yields the whole token.
        if(presetData==null){
            return CurThreadInfoUtils.getIamToken();
        }
        //字符串转map
        Map<String, String> data = JSONObject.parseObject(presetData.getValue(),new TypeReference<Map<String, String>>(){});
        // The preset value is a JSON object of strings. These two fields form the right and left
        // parts of the returned string.
        String userPaasTestTenantId = data.get("user_paas_test_tenantId");
        String entUserToken = data.get("ent_user_token");
        // Example: ent_user_token "tokA" and user_paas_test_tenantId "t1" give "tokA&&t1". Callers
        // keep index 0, "tokA", as the header token.
        return entUserToken+"&&"+userPaasTestTenantId;
    }

    /**
     * 根据appId，opsApp，cloud，area 判断是否关联了部署专案
     */
    public boolean getProjectAndCloudArea(String appId, String opsAppId, String cloud, String area) {
        // Yes-or-no form of getProjectAndCloudAreaInfo. It sends the same query and headers and
        // returns whether any deployment project came back.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        Assert.notNull(iamTenantInfo,"获取租户信息失败");
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/DeploymentDevPlatform/ProjectAndCloudArea?appId=" + appId +
                "&opsAppId=" + opsAppId +
                "&tenantId=" + iamTenantInfo.getTenantId() +
                "&cloud=" + cloud +
                "&area=" + area;
        HttpHeaders headers = new HttpHeaders();
        headers.add("digi-middleware-auth-app", appToken);
        //token
        if ("AliTest-TEST".equals(env)) {
            // Test environment: the header gets the part of the fixed token before "&&". Other
            // envs use the tenant token.
            String fixPASSToken4Pass = chooseHeaderFixPASSToken4Pass();
            headers.add(HEADER_PARAM_TOKEN, fixPASSToken4Pass.split(SPLIT_STR_FLAG)[0]);
        }else {
            //往header 塞入
            String preProdHeaderTenantToken = chooseHeaderTenantToken();
            headers.add(HEADER_PARAM_TOKEN, preProdHeaderTenantToken);
        }
        HttpEntity httpEntity = new HttpEntity(headers);
        //发送get请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("查询部署专案异常");
        }
        // The body is read as a raw fastjson tree instead of ResultDto, and the envelope's success
        // flag is not checked. The response, data and deploy_project keys must all be present.
        JSONObject jsonObject = JSONObject.parseObject(responseStr.getBody());
        JSONArray deployProjectsArray = jsonObject.getJSONObject("response").getJSONObject("data").getJSONArray("deploy_project");
        List<DeployProjectVo> deployProjectList = deployProjectsArray.toJavaList(DeployProjectVo.class);
        // An empty or absent converted list gives false. Any non-empty list gives true.
        return !CollectionUtils.isEmpty(deployProjectList);
    }

    /**
     * 根据appId，opsApp，cloud，area 查询部署专案信息
     */
    public List<DeployProjectVo> getProjectAndCloudAreaInfo(String appId, String opsAppId, String cloud, String area) {
        // Same request as getProjectAndCloudArea, but it returns the converted DeployProjectVo
        // list instead of only checking whether it is empty.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        Assert.notNull(iamTenantInfo,"获取租户信息失败");
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/DeploymentDevPlatform/ProjectAndCloudArea?appId=" + appId +
                "&opsAppId=" + opsAppId +
                "&tenantId=" + iamTenantInfo.getTenantId() +
                "&cloud=" + cloud +
                "&area=" + area;
        HttpHeaders headers = new HttpHeaders();
        headers.add("digi-middleware-auth-app", appToken);
        //token
        if ("AliTest-TEST".equals(env)) {
            String fixPASSToken4Pass = chooseHeaderFixPASSToken4Pass();
            headers.add(HEADER_PARAM_TOKEN, fixPASSToken4Pass.split(SPLIT_STR_FLAG)[0]);
        }else {
            //往header 塞入
            String preProdHeaderTenantToken = chooseHeaderTenantToken();
            headers.add(HEADER_PARAM_TOKEN, preProdHeaderTenantToken);
        }
        HttpEntity httpEntity = new HttpEntity(headers);
        //发送get请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("查询部署专案异常");
        }
        JSONObject jsonObject = JSONObject.parseObject(responseStr.getBody());
        JSONArray deployProjectsArray = jsonObject.getJSONObject("response").getJSONObject("data").getJSONArray("deploy_project");
        List<DeployProjectVo> deployProjectList = deployProjectsArray.toJavaList(DeployProjectVo.class);
        // The list is returned as converted and may be empty.
        return deployProjectList;
    }

    /**
     * 根据appId、tenantId 查询部署专案信息，使用传入的integrationToken
     */
    public List<DeployProjectVo> getProjectAndCloudAreaInfo4DapAppInfo(String appId, String tenantId, String integrationToken) {
        // The IAM lookup only asserts that the thread has a valid tenant. The URL uses the
        // tenantId argument and the header uses the integrationToken argument, not the thread's
        // values.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        Assert.notNull(iamTenantInfo, "获取租户信息失败");
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/DeploymentDevPlatform/ProjectAndCloudArea?appId=" + appId +
                "&tenantId=" + tenantId;
        HttpHeaders headers = new HttpHeaders();
        // No cloud, area or opsAppId filter is sent, so every project of the app in the given
        // tenant is returned.
        headers.add("digi-middleware-auth-app", appToken);
        //token
        headers.add(HEADER_PARAM_TOKEN, integrationToken);
        HttpEntity httpEntity = new HttpEntity(headers);
        //发送get请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("查询部署专案异常");
        }
        JSONObject jsonObject = JSONObject.parseObject(responseStr.getBody());
        // Same response path as the other ProjectAndCloudArea queries:
        // response.data.deploy_project converted to DeployProjectVo.
        JSONArray deployProjectsArray = jsonObject.getJSONObject("response").getJSONObject("data").getJSONArray("deploy_project");
        List<DeployProjectVo> deployProjectList = deployProjectsArray.toJavaList(DeployProjectVo.class);
        return deployProjectList;
    }


    /**
     * Headers for the image and deploy-app calls. They carry the app token and the thread's IAM
     * token directly, with no preset lookup and no env branch.
     */
    @NotNull
    private HttpHeaders getHttpHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.add("digi-middleware-auth-app", appToken);
        headers.add(HEADER_PARAM_TOKEN, CurThreadInfoUtils.getIamToken());
        return headers;
    }

    /**
     * 创建镜像仓库-前置校验
     */
    public Boolean checkImageImageRepository(CreateImageReq req) {
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/ImageManagement/checkRepository?cloud=" + req.getCloud() +
                "&projectName=" + req.getProjectName();
        // Only the request's cloud and projectName go into the query string, and the request
        // object itself is logged.
        HttpHeaders headers = getHttpHeaders();
        log.info("checkImageImageRepository 请求头：" + JSONObject.toJSONString(headers.keySet()) + "，请求参数：" + JSONObject.toJSONString(req));
        // The GET carries headers only. The request DTO is not sent as a body.
        HttpEntity<CreateImageReq> httpEntity = new HttpEntity(headers);
        //发送get请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class));
        log.info("checkImageImageRepository responseStr={}", JSONObject.toJSONString(responseStr));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }

        // A null parse result, for example from an empty body, is turned into a BusinessException
        // before any field access.
        JSONObject jsonObject = JSONObject.parseObject(responseStr.getBody());
        if (Objects.isNull(jsonObject)) {
            throw new BusinessException("调用开发者门户接口异常，创建镜像仓库前置校验异常！");
        }
        JSONObject dataInfo = jsonObject.getJSONObject("response");
        JSONObject data = dataInfo.getJSONObject("data");

       // Returns true only when response.data exists and its isExist field is true. A missing data
       // object gives false.
       return Objects.nonNull(data) && data.getBoolean("isExist");
    }

    /**
     * 创建镜像仓库
     */
    public CreateImageResDto createImageImageRepository(CreateImageReq req) {
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/ImageManagement/Repository";
        // The request DTO is posted as the JSON body with the thread's IAM token. The repository
        // id comes back inside response.data.
        HttpHeaders headers = getHttpHeaders();
        //请求获取镜像仓库返回ID
        log.info("createImageImageRepository 请求头：" + JSONObject.toJSONString(headers.keySet()) + "，请求参数：" + JSONObject.toJSONString(req));
        // Unlike checkImageImageRepository, the request object is sent as the body here.
        HttpEntity<CreateImageReq> httpEntity = new HttpEntity(req, headers);
        //发送post请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.postForEntity(url, httpEntity, String.class));
        log.info("createImageImageRepository responseStr={}", JSONObject.toJSONString(responseStr));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }

        JSONObject jsonObject = JSONObject.parseObject(responseStr.getBody());
        log.info("createImageImageRepository 返回值：{}", JSONObject.toJSONString(jsonObject));
        JSONObject dataInfo = jsonObject.getJSONObject("response");
        JSONObject data = dataInfo.getJSONObject("data");
        // The data object is mapped to CreateImageResDto first. The success and message fields are
        // then copied from the outer response level, which sits one level above data.
        CreateImageResDto createImageResDto = JSONObject.toJavaObject(data, CreateImageResDto.class);
        createImageResDto.setSuccess(dataInfo.getBoolean("success"));
        createImageResDto.setMessage(dataInfo.getString("message"));
        return createImageResDto;
    }

    /**
     * 部署应用
     */
    public DeployAppResDto deployApp(List<DeployAppReq> appReqs) throws JsonProcessingException {
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/DeployApp";
        // Every request has its remark overwritten with a fixed text, which changes the caller's
        // list elements. The list is then wrapped as {"dataset":{"deploy_project":[...]}} and
        // posted.
        HttpHeaders headers = getHttpHeaders();
        JSONObject param = new JSONObject();
        JSONObject dataset = new JSONObject();
        for (DeployAppReq appReq : appReqs) {
            appReq.setRemark("开发平台创建高代码应用时默认创建");
        }
        // The portal expects the requests under dataset.deploy_project, and deployAppCloudAreaAdd
        // uses the same shape.
        dataset.put("deploy_project", appReqs);
        param.put("dataset", dataset);
        //部署应用
        log.info("deployApp 请求头：" + JSONObject.toJSONString(headers.keySet()) + "，请求参数：" + JSONObject.toJSONString(param));
        // The body is serialized with Jackson, not fastjson, so Jackson's field naming and
        // annotations decide the JSON sent, while the log line above shows fastjson's rendering.
        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(param);
        // The pre-serialized string is sent as the body, so restTemplate does not re-encode the
        // objects.
        HttpEntity<String> httpEntity = new HttpEntity(json, headers);
        //发送post请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.postForEntity(url, httpEntity, String.class));
        log.info("deployApp responseStr={}", JSONObject.toJSONString(responseStr));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }
        JSONObject jsonObject = JSONObject.parseObject(responseStr.getBody());
        log.info("deployApp 返回值：{}", JSONObject.toJSONString(jsonObject));
        JSONObject response = jsonObject.getJSONObject("response");
        JSONArray data = response.getJSONArray("data");
        // Only the first element of response.data is mapped. An empty data array throws before
        // success and message are copied.
        DeployAppResDto deployAppResDto = JSONObject.toJavaObject(data.getJSONObject(0), DeployAppResDto.class);
        deployAppResDto.setSuccess(response.getBoolean("success"));
        deployAppResDto.setMessage(response.getString("message"));
        return deployAppResDto;
    }

    /**
     * Posts a single DeployAppReq, without the dataset wrapper, and maps the whole response object
     * rather than its data field into the result.
     */
    public DeployAppResDto deploymentType(DeployAppReq req) {
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/DeployApp/DeploymentType";
        HttpHeaders headers = getHttpHeaders();
        log.info("deploymentType 请求头：" + JSONObject.toJSONString(headers.keySet()) + "，请求参数：" + JSONObject.toJSONString(req));
        HttpEntity<DeployAppReq> httpEntity = new HttpEntity<>(req, headers);
        //发送post请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.postForEntity(url, httpEntity, String.class));
        log.info("deploymentType responseStr={}", JSONObject.toJSONString(responseStr));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }

        JSONObject jsonObject = JSONObject.parseObject(responseStr.getBody());
        log.info("deploymentType 返回值：{}", JSONObject.toJSONString(jsonObject));
        JSONObject response = jsonObject.getJSONObject("response");
        // Fields are taken straight from the response level, then success and message are set
        // explicitly from the same object.
        DeployAppResDto deployAppResDto = JSONObject.toJavaObject(response, DeployAppResDto.class);
        deployAppResDto.setSuccess(response.getBoolean("success"));
        deployAppResDto.setMessage(response.getString("message"));
        return deployAppResDto;
    }

    /**
     * The result object and its cloudResults list are created first. The list is attached before
     * the call, so each record added in the loop below is visible through appResDto.
     */
    public DeployAppResDto deployAppDetail(String id) {
        DeployAppResDto appResDto = new DeployAppResDto();
        List<DeployAppResDto.DeployProjectCloudResult> cloudResults = new ArrayList<>();
        appResDto.setCloudResults(cloudResults);
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/DeployApp?id=" + id;
        HttpHeaders headers = getHttpHeaders();
        log.info("deployAppDetail 请求头：{}", JSONObject.toJSONString(headers.keySet()) + ",请求参数：id={}", id);
        HttpEntity<CreateImageReq> httpEntity = new HttpEntity(headers);
        // Sent through requestSpecialHandle with the thread's IAM token. The id is the only query
        // parameter.
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class));
        log.info("deployAppDetail responseStr={}", JSONObject.toJSONString(responseStr));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }

        JSONObject jsonObject = JSONObject.parseObject(responseStr.getBody());
        if (Objects.isNull(jsonObject)) {
            throw new BusinessException("调用开发者门户接口异常，指定專案的詳情虎获取异常！");
        }
        log.info("deployAppDetail 返回值：{}", JSONObject.toJSONString(jsonObject));
        JSONObject response = jsonObject.getJSONObject("response");
        JSONObject data = response.getJSONObject("data");
        JSONArray deployProjects = data.getJSONArray("deploy_project");
        // Only the first deployment project is read, and it must exist. Its opsAppId is the one
        // copied to the result.
        JSONObject deployProject = (JSONObject) deployProjects.get(0);
        appResDto.setOpsAppId(deployProject.getString("opsAppId"));

        // The cloud records sit under child.deploy_project_record of that first project. A missing
        // child or record array throws before any result is added.
        JSONObject child = deployProject.getJSONObject("child");
        JSONArray deployCloudRecord = child.getJSONArray("deploy_project_record");
        for (Object cloud : deployCloudRecord) {
            // Each element is serialized back to JSON text and parsed again. This turns any
            // element shape into a JSONObject before it is mapped to DeployProjectCloudResult.
            JSONObject cloudJson = JSONObject.parseObject(JSON.toJSONString(cloud));
            DeployAppResDto.DeployProjectCloudResult result = JSONObject.toJavaObject(cloudJson, DeployAppResDto.DeployProjectCloudResult.class);
            cloudResults.add(result);
        }
        // The returned DTO carries only opsAppId and cloudResults. Success and message are left
        // unset.
        return appResDto;
    }

    /**
     * Adds cloud areas to existing deployments, using the same dataset.deploy_project envelope as
     * deployApp. The requests are posted unmodified as a fastjson JSONObject.
     */
    public DeployAppResDto deployAppCloudAreaAdd(List<DeployAppAppendCloudReq> appReqs) {
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/DeployApp/CloudArea";
        HttpHeaders headers = getHttpHeaders();
        JSONObject param = new JSONObject();
        JSONObject dataset = new JSONObject();
        dataset.put("deploy_project", appReqs);
        param.put("dataset", dataset);
        //新增新区域
        log.info("deployAppCloudAreaAdd 请求头：" + JSONObject.toJSONString(headers.keySet()) + "，请求参数：" + JSONObject.toJSONString(param));
        // Unlike deployApp, the JSONObject is given to restTemplate as the body, so its message
        // converters decide the serialization.
        HttpEntity<JSONObject> httpEntity = new HttpEntity(param, headers);
        //发送post请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.postForEntity(url, httpEntity, String.class));
        log.info("deployAppCloudAreaAdd responseStr={}", JSONObject.toJSONString(responseStr));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }
        JSONObject jsonObject = JSONObject.parseObject(responseStr.getBody());
        log.info("deployAppCloudAreaAdd 返回值：{}", JSONObject.toJSONString(jsonObject));
        JSONObject response = jsonObject.getJSONObject("response");
        JSONObject data = response.getJSONObject("data");
        // Maps response.data as a single object here, not as an array as in deployApp.
        DeployAppResDto deployAppResDto = JSONObject.toJavaObject(data, DeployAppResDto.class);
        deployAppResDto.setSuccess(response.getBoolean("success"));
        deployAppResDto.setMessage(response.getString("message"));
        return deployAppResDto;
    }

    /**
     * Success is set from the response code, not from a boolean field, and the message comes from
     * msg.
     */
    public DeployAppResDto openOpsDeployment(DeployAppReq req) {
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/DeploymentDevPlatform/OpenOpsDeployment";
        HttpHeaders headers = getHttpHeaders();
        log.info("openOpsDeployment 请求头：" + JSONObject.toJSONString(headers.keySet()) + "，请求参数：" + JSONObject.toJSONString(req));
        HttpEntity<DeployAppReq> httpEntity = new HttpEntity<>(req, headers);
        //发送post请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.postForEntity(url, httpEntity, String.class));
        log.info("openOpsDeployment responseStr={}", JSONObject.toJSONString(responseStr));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }

        JSONObject jsonObject = JSONObject.parseObject(responseStr.getBody());
        log.info("openOpsDeployment 返回值：{}", JSONObject.toJSONString(jsonObject));
        JSONObject dataInfo = jsonObject.getJSONObject("response");
        // The whole response object is mapped first. The explicit code checks below then override
        // success for known codes.
        DeployAppResDto deployAppResDto = JSONObject.toJavaObject(dataInfo, DeployAppResDto.class);
        // This endpoint reports its text under msg, not message.
        deployAppResDto.setMessage(dataInfo.getString("msg"));
        String code = dataInfo.getString("code");
        // Codes "200" and "1001013" set success true, and "1002013" sets it false. Any other code
        // leaves success as the mapping step set it.
        if ("200".equals(code) || "1001013".equals(code)) {
            deployAppResDto.setSuccess(true);
        } else if ("1002013".equals(code)) {
            deployAppResDto.setSuccess(false);
        }
        return deployAppResDto;
    }

    /**
     * DELETE with a JSON body through requestSpecialHandle and the thread's IAM token. The
     * response body is not inspected, so any 200 reply yields true.
     */
    public Boolean deleteProjectAndOpsInfo(String appId, String tenantId) {
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/DeploymentDevPlatform/ProjectAndOpsInfo";
        HttpHeaders headers = getHttpHeaders();
        JSONObject req = new JSONObject();
        req.put("appId", appId);
        // tenantId is sent only when non-empty. Without it, only appId reaches the portal.
        if (StrUtil.isNotEmpty(tenantId))
            req.put("tenantId", tenantId);
        //删除部署專案及部署資訊
        log.info("deleteProjectAndOpsInfo 请求：" + JSONObject.toJSONString(req));
        HttpEntity<JSONObject> httpEntity = new HttpEntity(req, headers);
        //发送delete请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.exchange(url, HttpMethod.DELETE, httpEntity, JSONObject.class));
        log.info("deleteProjectAndOpsInfo responseStr={}", JSONObject.toJSONString(responseStr));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }
        log.info("deleteProjectAndOpsInfo 返回值：{}", responseStr);
        // Returns true only after the 200 check. Other outcomes throw, so this method never
        // returns false.
        return true;
    }

    /**
     * Reads the deletion state of an app's deployment project and returns a small object holding
     * only execStatus and execMsg.
     */
    public JSONObject getProjectAndOpsDelInfo(String appId, String tenantId) {
        JSONObject resp = new JSONObject();
        List<DeployAppResDto.DeployProjectCloudResult> cloudResults = new ArrayList<>();
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/DeploymentDevPlatform/ProjectAndOpsDelInfo" + "?appId=" + appId + "&tenantId=" + tenantId;
        HttpHeaders headers = getHttpHeaders();
        log.info("deployAppDetail 请求头：{}", JSONObject.toJSONString(headers.keySet()) + ",请求参数：id={},tenantId={}", appId, tenantId);
        HttpEntity<CreateImageReq> httpEntity = new HttpEntity(headers);
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class));
        log.info("deployAppDetail responseStr={}", JSONObject.toJSONString(responseStr));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }

        JSONObject jsonObject = JSONObject.parseObject(responseStr.getBody());
        if (Objects.isNull(jsonObject)) {
            throw new BusinessException("调用开发者门户接口异常，指定專案的詳情虎获取异常！");
        }
        log.info("deployAppDetail 返回值：{}", JSONObject.toJSONString(jsonObject));
        // data is read under the response wrapper. Only the first remove
        // record is used; an empty array throws.
        JSONObject jsonObjectData = jsonObject.getJSONObject("response").getJSONObject("data");
        JSONArray removeRecords = jsonObjectData.getJSONArray("deploy_project_info_remove_record");
        JSONObject removeRecord = (JSONObject) removeRecords.get(0);
        //执行状态
        String execStatus = removeRecord.getString("execStatus");
        // execMsg is read as a JSON object. A non-object value there fails the conversion.
        JSONObject execMsg = removeRecord.getJSONObject("execMsg");
        resp.put("execStatus", execStatus);
        resp.put("execMsg", execMsg);
        return resp;
    }

    /**
     * 删除部署专案资源
     */
    public JSONObject deleteAppProjectAndOpsInfo(String appId, String tenantId) {
        //请求url
        String url = moduleConfig.getDevOm().getDomain() + "/restful/service/DWDeveloper/DeploymentDevPlatform/ProjectAndOpsInfo";
        // Deletes through the same endpoint as deleteProjectAndOpsInfo, but with env-based headers
        // from buildHeaders. It returns the raw response object instead of a boolean.
        JSONObject requestBody = new JSONObject();
        requestBody.put("appId", appId);
        requestBody.put("tenantId", tenantId);
        log.info("删除部署专案/DeploymentDevPlatform/ProjectAndOpsInfo入参:{}", JSON.toJSONString(requestBody));
        // Headers follow the env rule: the fixed-token part in the test environment, otherwise the
        // tenant token.
        HttpHeaders headers = buildHeaders();
        // The body is the JSON text of the request object, sent as a string.
        HttpEntity httpEntity = new HttpEntity(requestBody.toString(), headers);
        //发送delete请求
        ResponseEntity<String> responseStr;
        try {
            // Called directly, not through requestSpecialHandle, so no router-key switch happens
            // and the errorMessage text is not extracted.
            responseStr = restTemplate.exchange(url, HttpMethod.DELETE, httpEntity, String.class);
            log.info("调用删除部署专案/DeploymentDevPlatform/ProjectAndOpsInfo 返回{}", JSONObject.toJSONString(responseStr));
        } catch (Exception e) {
            // Any exception from the call becomes a BusinessException whose message ends with the
            // original message and keeps the cause.
            String msg = "调用删除部署专案/DeploymentDevPlatform/ProjectAndOpsInfo发生异常" + e.getMessage();
            log.error(msg);
            throw new BusinessException(msg, e);
        }
        //判断响应状态
        if (responseStr.getStatusCode() != HttpStatus.OK) {
            // The message includes the response body and the numeric status, unlike the other
            // methods, which report only the code.
            String errMsg = String.format("调用/DeploymentDevPlatform/ProjectAndOpsInfo删除部署专案异常: %s 状态码为: %d",
                    responseStr.getBody(), responseStr.getStatusCode().value());
            log.error(errMsg);
            throw new BusinessException(errMsg);
        }
        JSONObject jsonObject = JSONObject.parseObject(responseStr.getBody());
        // Returns the response envelope as is. Callers must check its success or code fields
        // themselves.
        return jsonObject.getJSONObject("response");
    }

    /**
     * Shared env-based token selection. It matches the inline blocks in the project and task
     * queries and is used by the delete and delete-result calls.
     */
    private HttpHeaders buildHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.add("digi-middleware-auth-app", appToken);
        //token
        if ("AliTest-TEST".equals(env)) {
            String fixPASSToken4Pass = chooseHeaderFixPASSToken4Pass();
            headers.add(HEADER_PARAM_TOKEN, fixPASSToken4Pass.split(SPLIT_STR_FLAG)[0]);
        }else {
            //往header塞入
            String preProdHeaderTenantToken = chooseHeaderTenantToken();
            headers.add(HEADER_PARAM_TOKEN, preProdHeaderTenantToken);
        }
        // Only header names are logged, so token values do not appear in the log.
        log.warn("请求集成开发者工作台header is:{}", JSONObject.toJSONString(headers.keySet()));
        return headers;
    }

    /**
     * 查询删除部署专案结果
     */
    public JSONArray queryDeleteAppProjectAndOpsInfoResult(String appId, String tenantId) {
        // Returns every remove record, whereas getProjectAndOpsDelInfo keeps only the first one
        // and its two fields.
        log.warn("queryDeleteAppProjectAndOpsInfoResult method param of appId:{},tenantId:{}", appId, tenantId);
        //请求url
        String url = moduleConfig.getDevOm().getDomain() + "/restful/service/DWDeveloper/DeploymentDevPlatform/ProjectAndOpsDelInfo?appId=" + appId + "&tenantId=" + tenantId;
        HttpHeaders headers = buildHeaders();
        HttpEntity httpEntity = new HttpEntity(headers);
        //发送get请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class));
        //判断响应状态
        if (responseStr.getStatusCode() != HttpStatus.OK) {
            String errorMsg = String.format("调用/DeploymentDevPlatform/ProjectAndOpsDelInfo查询删除部署专案结果异常: %s 状态码为: %d",
                    responseStr.getBody(), responseStr.getStatusCode().value());
            log.error(errorMsg);
            throw new BusinessException(errorMsg);
        }
        JSONObject jsonObject = JSONObject.parseObject(responseStr.getBody());
        log.info("queryDeleteAppProjectAndOpsInfo result={}", JSONObject.toJSONString(jsonObject));
        // The array may be empty or null. Callers receive it as is from response.data.
        return jsonObject.getJSONObject("response").getJSONObject("data").getJSONArray("deploy_project_info_remove_record");
    }

    /**
     * Looks up repositories for a cloud and project name and returns the first one's
     * repository_name, or null when none are found.
     */
    public String checkHarborRepositories(CreateImageReq req) {
        //请求url
        String url = moduleConfig.getDevOm().getDomain() +
                "/restful/service/DWDeveloper/ImageManagement/HarborRepositories?cloud=" + req.getCloud() +
                "&projectName=" +  req.getProjectName();
        HttpHeaders headers = getHttpHeaders();
        log.info("checkHarborRepositories 请求头：" + JSONObject.toJSONString(headers.keySet()) + "，请求参数：" + JSONObject.toJSONString(req));
        HttpEntity<CreateImageReq> httpEntity = new HttpEntity(headers);
        //发送get请求
        ResponseEntity<String> responseStr = requestSpecialHandle(() -> restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class));
        log.info("checkHarborRepositories responseStr={}", JSONObject.toJSONString(responseStr));
        //判断响应状态
        if (HttpStatus.OK != responseStr.getStatusCode()) {
            log.error("Http请求异常:" + responseStr.getStatusCodeValue() + " responseEntity:" + responseStr);
            throw new BusinessException("Http请求异常:" + responseStr.getStatusCodeValue());
        }

        JSONObject jsonObject = JSONObject.parseObject(responseStr.getBody());
        if (Objects.isNull(jsonObject)) {
            throw new BusinessException("调用开发者门户接口异常，创建镜像仓库前置校验异常！");
        }
        JSONObject dataInfo = jsonObject.getJSONObject("response");
        JSONArray data = dataInfo.getJSONArray("data");
        // An empty data array gives null, so callers can treat null as "no repository yet". A
        // missing data array is not covered by this check.
        if (data.isEmpty()) {
            return null;
        }
        JSONObject o = (JSONObject) data.get(0);

        // Only the first repository's name is returned, even when several match.
        return o.getString("repository_name");
    }
}
