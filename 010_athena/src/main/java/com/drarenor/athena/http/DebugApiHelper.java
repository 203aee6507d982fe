/*
 * Sends the debug-related HTTP calls for workflows and the task engine, and turns their JSON
 * envelopes into results for callers. Each public method resolves the tenant from the current
 * thread's IAM token and obtains a token through getTestToken. It wraps that token in JSON headers
 * from getInvokeDebugUrlReqHeaders, posts with the shared RestTemplate, and logs the URL, body and
 * masked headers. Every endpoint except getDebugProgress sits under the test workflow module's
 * domain; getDebugProgress targets the task engine domain and merges two calls. A response counts
 * as good only when the top-level "status" is 200 and "response" holds the expected field, and
 * transport errors are logged and rethrown.
 */
package com.drarenor.athena.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.dto.debug.DebugNodeDetailReq;
import com.drarenor.athena.dto.debug.DebugProcessDto;
import com.drarenor.athena.dto.debug.DebugProcessResultReq;
import com.drarenor.athena.dto.debug.DebugSubmitDataReq;
import com.drarenor.athena.dto.debug.DebugVariablesReq;
import com.drarenor.athena.dto.debug.workflow.DebugApiResult;
import com.drarenor.athena.dto.debug.workflow.DebugProgressResult;
import com.drarenor.athena.dto.debug.workflow.DebugWorkflowResult;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import jakarta.annotation.Resource;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
@Slf4j
public class DebugApiHelper extends BaseApiHelper {

    /**
     * Used together with mdcTestArea: only when both are non-blank does getTestToken swap the
     * caller's token for a cross-cloud one.
     */
    @Value("${mdc.test.cloud}")
    private String mdcTestCloud;

    @Value("${mdc.test.area}")
    private String mdcTestArea;

    @Autowired
    private ModuleConfig moduleConfig;

    /**
     * Named RestTemplate bean shared by every request in this helper; it is package-private, not
     * private like the other fields.
     */
    @Resource(name = "httpRestTemplate")
    RestTemplate restTemplate;

    @Autowired
    private TenantService tenantService;

    @Resource
    private IamServiceApiHelper iamServiceApiHelper;

    /**
     * Starts a debug run and returns the workflow result. Success requires status 200 and a
     * non-null response.data, for example {"status":200,"response":{"data":{...}}}. Anything else,
     * such as {"status":500,"message":"x"}, becomes a failed result whose message ends with that
     * top-level "message" value.
     */
    public DebugApiResult<DebugWorkflowResult> handleDebugProcess(DebugProcessDto reqDto) {
        ModuleConfig.Module workflow = moduleConfig.getTestWorkflow();
        String workflowDomain = workflow.getDomain();
        String url = workflowDomain + "/restful/standard/workflow/dtd/debug/invoke";
        // The tenant must be resolved before getTestToken, because the cross-cloud token exchange
        // is scoped to this tenant.
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        String token = this.getTestToken(tenantId);
        HttpHeaders httpHeaders = this.getInvokeDebugUrlReqHeaders(token);
        HttpEntity<DebugProcessDto> httpEntity = new HttpEntity<>(reqDto, httpHeaders);
        try {
            // Headers go through toLogString so the token header is masked in the log while the
            // real value is still sent.
            log.info("DebugApiHelper.handleDebugProcess 请求url:{},请求参数:{},请求头:{}", url, JSON.toJSONString(reqDto), toLogString(httpHeaders));
            ResponseEntity<JSONObject> response = restTemplate.postForEntity(url, httpEntity, JSONObject.class);
            JSONObject jsonObject = response.getBody();
            log.info("DebugApiHelper.handleDebugProcess 响应数据:{}", JSON.toJSONString(jsonObject));
            if (jsonObject.getInteger("status") != null && jsonObject.getInteger("status") == 200 && jsonObject.getJSONObject("response") != null && jsonObject.getJSONObject("response").get("data") != null) {
                // The data node is serialized back to a JSON string and parsed again to turn
                // fastjson's generic map into the typed DebugWorkflowResult.
                DebugWorkflowResult debugWorkflowResult = JSONObject.parseObject(JSON.toJSONString(jsonObject.getJSONObject("response").get("data")), DebugWorkflowResult.class);
                return new DebugApiResult<DebugWorkflowResult>().setData(debugWorkflowResult).setSuccess(Boolean.TRUE);
            }
            return new DebugApiResult<DebugWorkflowResult>().setSuccess(Boolean.FALSE).setMessage("调用流程调试API失败！" + jsonObject.getString("message"));
        } catch (Exception e) {
            log.error("请求异常:" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Submits manual-task data. Unlike handleDebugProcess, success is judged by response.success
     * rather than by data, and no payload is returned. Its log lines are tagged continueDebug, so
     * search the logs under that name.
     */
    public DebugApiResult executionSubmitData(DebugSubmitDataReq reqDto) {
        ModuleConfig.Module workflow = moduleConfig.getTestWorkflow();
        String workflowDomain = workflow.getDomain();
        String url = workflowDomain + "/restful/standard/workflow/api/process/activity/work/manual/submit-data";
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        String token = this.getTestToken(tenantId);
        HttpHeaders httpHeaders = this.getInvokeDebugUrlReqHeaders(token);
        HttpEntity<DebugSubmitDataReq> httpEntity = new HttpEntity<>(reqDto, httpHeaders);
        try {
            log.info("DebugApiHelper.continueDebug 请求url:{},请求参数:{},请求头:{}", url, JSON.toJSONString(reqDto), toLogString(httpHeaders));
            ResponseEntity<JSONObject> response = restTemplate.postForEntity(url, httpEntity, JSONObject.class);
            JSONObject jsonObject = response.getBody();
            log.info("DebugApiHelper.continueDebug 响应数据:{}", JSON.toJSONString(jsonObject));
            // Boolean.TRUE.equals treats a missing or null "success" the same as false, so the
            // result is a failure rather than an unboxing error.
            if (jsonObject.getInteger("status") != null && jsonObject.getInteger("status") == 200 && jsonObject.getJSONObject("response") != null && Boolean.TRUE.equals(jsonObject.getJSONObject("response").getBoolean("success"))) {
                return new DebugApiResult<DebugWorkflowResult>().setSuccess(Boolean.TRUE);
            }
            return new DebugApiResult<DebugWorkflowResult>().setSuccess(Boolean.FALSE).setMessage("调用执行人工任务提交数据API失败！" + jsonObject.getString("message"));
        } catch (Exception e) {
            log.error("请求异常:" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Posts the same request type to the sign-off agree endpoint and applies the same status-200
     * plus response.success rule as executionSubmitData.
     */
    public DebugApiResult approveAgree(DebugSubmitDataReq reqDto) {
        ModuleConfig.Module workflow = moduleConfig.getTestWorkflow();
        String workflowDomain = workflow.getDomain();
        String url = workflowDomain + "/restful/standard/workflow/api/process/activity/work/agree";
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        String token = this.getTestToken(tenantId);
        HttpHeaders httpHeaders = this.getInvokeDebugUrlReqHeaders(token);
        HttpEntity<DebugSubmitDataReq> httpEntity = new HttpEntity<>(reqDto, httpHeaders);
        try {
            log.info("DebugApiHelper.approveAgree 请求url:{},请求参数:{},请求头:{}", url, JSON.toJSONString(reqDto), toLogString(httpHeaders));
            ResponseEntity<JSONObject> response = restTemplate.postForEntity(url, httpEntity, JSONObject.class);
            JSONObject jsonObject = response.getBody();
            log.info("DebugApiHelper.approveAgree 响应数据:{}", JSON.toJSONString(jsonObject));
            if (jsonObject.getInteger("status") != null && jsonObject.getInteger("status") == 200 && jsonObject.getJSONObject("response") != null && Boolean.TRUE.equals(jsonObject.getJSONObject("response").getBoolean("success"))) {
                return new DebugApiResult<DebugWorkflowResult>().setSuccess(Boolean.TRUE);
            }
            return new DebugApiResult<DebugWorkflowResult>().setSuccess(Boolean.FALSE).setMessage("调用执行签核任务API失败！" + jsonObject.getString("message"));
        } catch (Exception e) {
            log.error("请求异常:" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Ends a debug session. It posts a DebugVariablesReq rather than a submit-data request but
     * judges success by response.success in the same way.
     */
    public DebugApiResult finishDebug(DebugVariablesReq reqDto) {
        ModuleConfig.Module workflow = moduleConfig.getTestWorkflow();
        String workflowDomain = workflow.getDomain();
        String url = workflowDomain + "/restful/standard/workflow/dtd/debug/finish";
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        String token = this.getTestToken(tenantId);
        HttpHeaders httpHeaders = this.getInvokeDebugUrlReqHeaders(token);
        HttpEntity<DebugVariablesReq> httpEntity = new HttpEntity<>(reqDto, httpHeaders);
        try {
            log.info("DebugApiHelper.finishDebug 请求url:{},请求参数:{},请求头:{}", url, JSON.toJSONString(reqDto), toLogString(httpHeaders));
            ResponseEntity<JSONObject> response = restTemplate.postForEntity(url, httpEntity, JSONObject.class);
            JSONObject jsonObject = response.getBody();
            log.info("DebugApiHelper.finishDebug 响应数据:{}", JSON.toJSONString(jsonObject));
            if (jsonObject.getInteger("status") != null && jsonObject.getInteger("status") == 200 && jsonObject.getJSONObject("response") != null && Boolean.TRUE.equals(jsonObject.getJSONObject("response").getBoolean("success"))) {
                return new DebugApiResult<DebugWorkflowResult>().setSuccess(Boolean.TRUE);
            }
            return new DebugApiResult<DebugWorkflowResult>().setSuccess(Boolean.FALSE).setMessage("调用结束调试API失败！" + jsonObject.getString("message"));
        } catch (Exception e) {
            log.error("请求异常:" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Closes a manual dispatch task through the dispatch endpoint, with the same success rule and
     * error handling as the other submit-style calls.
     */
    public DebugApiResult closeDebugDispatch(DebugSubmitDataReq reqDto) {
        ModuleConfig.Module workflow = moduleConfig.getTestWorkflow();
        String workflowDomain = workflow.getDomain();
        String url = workflowDomain + "/restful/standard/workflow/api/process/activity/work/manual/dispatch";
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        String token = this.getTestToken(tenantId);
        HttpHeaders httpHeaders = this.getInvokeDebugUrlReqHeaders(token);
        HttpEntity<DebugSubmitDataReq> httpEntity = new HttpEntity<>(reqDto, httpHeaders);
        try {
            log.info("DebugApiHelper.closeDebugDispatch 请求url:{},请求参数:{},请求头:{}", url, JSON.toJSONString(reqDto), toLogString(httpHeaders));
            ResponseEntity<JSONObject> response = restTemplate.postForEntity(url, httpEntity, JSONObject.class);
            JSONObject jsonObject = response.getBody();
            log.info("DebugApiHelper.closeDebugDispatch 响应数据:{}", JSON.toJSONString(jsonObject));
            if (jsonObject.getInteger("status") != null && jsonObject.getInteger("status") == 200 && jsonObject.getJSONObject("response") != null && Boolean.TRUE.equals(jsonObject.getJSONObject("response").getBoolean("success"))) {
                return new DebugApiResult<DebugWorkflowResult>().setSuccess(Boolean.TRUE);
            }
            return new DebugApiResult<DebugWorkflowResult>().setSuccess(Boolean.FALSE).setMessage("调用关闭分派任务API失败！" + jsonObject.getString("message"));
        } catch (Exception e) {
            log.error("请求异常:" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Returns the raw response.data array of process variables. It returns null when the body,
     * status 200, response or data is missing, so callers must handle null. Only
     * RestClientException is caught and wrapped in a RuntimeException.
     */
    public JSONArray getDebugVariables(DebugVariablesReq reqDto) {
        ModuleConfig.Module testWorkflow = moduleConfig.getTestWorkflow();
        String workflowDomain = testWorkflow.getDomain();
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        String token = this.getTestToken(tenantId);
        HttpHeaders httpHeaders = this.getInvokeDebugUrlReqHeaders(token);
        HttpEntity<DebugVariablesReq> httpEntity = new HttpEntity<>(reqDto, httpHeaders);
        try {
            String processNodeUrl = workflowDomain + "/restful/standard/workflow/mgr/v1/api/process/variables";
            log.info("DebugApiHelper.getDebugVariables 请求url:{},请求参数:{},请求头:{}", processNodeUrl, JSON.toJSONString(reqDto),
                    toLogString(httpHeaders));
            ResponseEntity<JSONObject> response = restTemplate.postForEntity(processNodeUrl, httpEntity, JSONObject.class);
            JSONObject jsonObject = response.getBody();
            log.info("DebugApiHelper.getDebugVariables 响应数据:{}", JSON.toJSONString(jsonObject));
            // A null body is also treated as "no variables" here and gives null.
            if (jsonObject == null || jsonObject.getInteger("status") == null || jsonObject.getInteger("status") != 200
                || jsonObject.getJSONObject("response") == null || jsonObject.getJSONObject("response").get("data") == null) {
                return null;
            }
            // Expects data to be a JSON array; the value is cast, not converted.
            return (JSONArray) jsonObject.getJSONObject("response").get("data");
        } catch (RestClientException e) {
            // Errors from this method are logged under the getNodeList tag.
            log.error("DebugApiHelper.getNodeList请求异常:" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the progress view from two task-engine calls that reuse one HttpEntity. The process
     * state is fetched first, then the node list. Exceptions from either call, already wrapped by
     * the private helpers, are logged and rethrown.
     */
    public DebugApiResult<DebugProgressResult> getDebugProgress(DebugNodeDetailReq reqDto) {
        ModuleConfig.Module taskEngine = moduleConfig.getTaskEngine();
        String workflowDomain = taskEngine.getDomain();
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        String token = this.getTestToken(tenantId);
        HttpHeaders httpHeaders = this.getInvokeDebugUrlReqHeaders(token);
        HttpEntity<DebugNodeDetailReq> httpEntity = new HttpEntity<>(reqDto, httpHeaders);
        try {
            DebugProgressResult debugProgressResult = new DebugProgressResult();
            Map<String, Integer> processStateMap = getProcessState(workflowDomain, reqDto, httpHeaders, httpEntity);
            // The task's state is looked up by taskUid in the uid-to-state map. For example,
            // taskInstances [{uid:"a",state:3},{uid:"b",state:5}] with taskUid "b" gives state 5,
            // and an unknown uid gives null. The map is never null because getProcessState falls
            // back to an empty map.
            debugProgressResult.setState(processStateMap.get(reqDto.getTaskUid()));

            JSONArray nodeList = getNodeList(workflowDomain, reqDto, httpHeaders, httpEntity);
            // The node list may be null when the envelope is incomplete; the overall result is
            // still marked successful.
            debugProgressResult.setNodeList(nodeList);
            return new DebugApiResult<DebugProgressResult>().setSuccess(Boolean.TRUE).setData(debugProgressResult);
        } catch (Exception e) {
            log.error("请求异常:" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Fetches the activity list for the instance and returns response.list as-is. It returns null
     * on a missing body, a non-200 status or a missing list, and wraps transport errors in
     * RuntimeException.
     */
    private JSONArray getNodeList(String workflowDomain, DebugNodeDetailReq reqDto,
                                  HttpHeaders httpHeaders, HttpEntity<DebugNodeDetailReq> httpEntity) {
        try {
            String processNodeUrl = workflowDomain + "/restful/standard/taskengine-mgr/api/activity/list/view";
            log.info("DebugApiHelper.getNodeList 请求url:{},请求参数:{},请求头:{}", processNodeUrl, JSON.toJSONString(reqDto),
                    toLogString(httpHeaders));
            ResponseEntity<JSONObject> response = restTemplate.postForEntity(processNodeUrl, httpEntity, JSONObject.class);
            JSONObject jsonObject = response.getBody();
            log.info("DebugApiHelper.getNodeList 响应数据:{}", JSON.toJSONString(jsonObject));
            if (jsonObject == null || jsonObject.getInteger("status") == null || jsonObject.getInteger("status") != 200
                || jsonObject.getJSONObject("response") == null || jsonObject.getJSONObject("response").get("list") == null) {
                return null;
            }
            return (JSONArray) jsonObject.getJSONObject("response").get("list");
        } catch (RestClientException e) {
            log.error("DebugApiHelper.getNodeList请求异常:" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps each task instance's "uid" to its integer "state". Every element of taskInstances must
     * be a JSON object because of the cast.
     */
    private Map<String, Integer> getProcessState(String workflowDomain, DebugNodeDetailReq reqDto,
                                                 HttpHeaders httpHeaders, HttpEntity<DebugNodeDetailReq> httpEntity) {
        try {
            String processStateUrl = workflowDomain + "/restful/standard/taskengine-mgr/v1/projects/get-project-instance";
            log.info("DebugApiHelper.getProcessState 请求url:{},请求参数:{},请求头:{}", processStateUrl, JSON.toJSONString(reqDto),
                    toLogString(httpHeaders));
            ResponseEntity<JSONObject> response = restTemplate.postForEntity(processStateUrl, httpEntity, JSONObject.class);
            JSONObject jsonObject = response.getBody();
            log.info("DebugApiHelper.getProcessState 响应数据:{}", JSON.toJSONString(jsonObject));
            if (jsonObject != null && jsonObject.getInteger("status") != null && jsonObject.getInteger("status") == 200
                && jsonObject.getJSONObject("response") != null && jsonObject.getJSONObject("response").get("taskInstances") != null) {
                Map<String, Integer> stateMap = new HashMap<>();
                JSONArray taskInstances = (JSONArray) jsonObject.getJSONObject("response").get("taskInstances");
                taskInstances.forEach(taskInstance -> {
                    JSONObject taskInstanceObj = (JSONObject) taskInstance;
                    // With a HashMap, a duplicate uid keeps the state of the later instance.
                    stateMap.put(taskInstanceObj.getString("uid"), taskInstanceObj.getInteger("state"));
                });
                return stateMap;
            }
        } catch (RestClientException e) {
            log.error("DebugApiHelper.getProcessState请求异常:" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
        // Reached when the envelope fails any check, so callers get an empty map instead of null.
        return new HashMap<>();
    }

    /**
     * Returns the raw response body with no status check and no try/catch, so RestClientException
     * reaches the caller unwrapped.
     */
    public JSONObject getDtdDebugDetail(DebugProcessResultReq reqDto) {
        JSONObject result = null;
        String url = moduleConfig.getTestWorkflow().getDomain() + "/restful/standard/workflow/dtd/debug/detail";
        log.info("Get dtd debug detail url: {}", url);

        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        String token = this.getTestToken(tenantId);
        // Only whether a token was obtained is logged, never its value.
        log.info("Get dtd debug detail token obtained: {}", StringUtils.isNotBlank(token));
        HttpHeaders headers = this.getInvokeDebugUrlReqHeaders(token);

        // Only debugType, serialNumber and activityId from the request are forwarded; the body is
        // rebuilt instead of posting the DTO.
        Map<String, Object> body = new HashMap<>();
        body.put("debugType", reqDto.getDebugType());
        body.put("serialNumber", reqDto.getSerialNumber());
        body.put("activityId", reqDto.getActivityId());
        log.info("Get dtd debug detail req body: {}", JSON.toJSONString(body));
        HttpEntity httpEntity = new HttpEntity(body, headers);

        result = restTemplate.postForEntity(url, httpEntity, JSONObject.class).getBody();
        log.info("Get dtd debug detail end, response: {}", JSON.toJSONString(result));

        return result;
    }

    /**
     * 获取测试token。如果配置了测试云域和区域（mdc.test.cloud 和 mdc.test.area），使用 MDC 跨云接口获取测试云域下的 token，
     * 否则直接使用当前请求的token
     *
     * @param tenantId
     *            当前发布租户
     */
    private String getTestToken(String tenantId) {
        String result = null;
        String token = CurThreadInfoUtils.getIamToken();
        if (StringUtils.isNotBlank(mdcTestCloud) && StringUtils.isNotBlank(mdcTestArea)) {
            // The current request's token and the publishing tenant are passed to the IAM helper,
            // and the token it returns replaces the caller's for the downstream call.
            result = iamServiceApiHelper.getMdcToTestCrossCloudToken(mdcTestCloud, mdcTestArea, token, tenantId);
        } else {
            result = token;
        }
        return result;
    }

    /**
     * Every outgoing request carries a JSON content type and the token in a custom "token" header.
     */
    private HttpHeaders getInvokeDebugUrlReqHeaders(String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        headers.add("token", token);
        return headers;
    }

    // Header JSON for logging, with the token value masked
    private String toLogString(HttpHeaders headers) {
        // Works on a copy so the headers actually sent keep the real token. set replaces the entry
        // in the copy rather than changing the list shared with the original.
        HttpHeaders masked = new HttpHeaders();
        masked.putAll(headers);
        // HttpHeaders matches keys case-insensitively, so a "Token" header is masked too.
        if (masked.containsKey("token")) {
            masked.set("token", "******");
        }
        return JSON.toJSONString(masked);
    }
}
