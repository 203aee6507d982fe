/*
 * Drives dataset ingestion workflows on a DolphinScheduler server, and starts a model-analysis
 * pipeline run. For ingestion, fillAuthInfo first loads the environment's tenant, project and jar
 * resource id and an integration token into the CallEspDTO. A shared chain of form POSTs then
 * saves a one-task shell workflow that runs a jar, releases it, creates and enables a cron
 * schedule, and starts one run; each step runs only after the previous one answered code 200.
 * executeEsp stores the resulting processId per environment on the dataset config and throws on
 * failure, while the callback path can first take down an older workflow and records the outcome
 * through dataDao.update instead of throwing. obsFileAnalysis saves a RunInfo, starts a pipeline
 * through cubeStudioReqService and saves the pipeline ids back onto that RunInfo.
 */
package com.drarenor.athena.mlops.service;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.mlops.common.EnvEnum;
import com.drarenor.athena.mlops.common.config.AthenaConfig;
import com.drarenor.athena.mlops.common.config.MlopsConfig;
import com.drarenor.athena.mlops.dao.dataset.DatasetConfigDataDao;
import com.drarenor.athena.mlops.dao.deploy.DataEnvConfigDao;
import com.drarenor.athena.mlops.dao.model.RunInfoDao;
import com.drarenor.athena.mlops.domain.dataset.DatasetConfigData;
import com.drarenor.athena.mlops.domain.dataset.EnvObsFileInfo;
import com.drarenor.athena.mlops.domain.deploy.DataEnvConfig;
import com.drarenor.athena.mlops.domain.model.ModelDetailInfo;
import com.drarenor.athena.mlops.domain.model.RunInfo;
import com.drarenor.athena.mlops.dto.dataset.req.CallEspDTO;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Spring singleton whose only fields are injected beans, so all per-call data travels in method
 * arguments, mainly the CallEspDTO.
 */
@Service
@Slf4j
public class AsyncDatasetService {


    /**
     * Persists DatasetConfigData: a full save after executeEsp succeeds, and a partial update by
     * id after callback-style creation.
     */
    @Autowired
    private DatasetConfigDataDao dataDao;

    @Autowired
    private CubeStudioReqService cubeStudioReqService;
    /**
     * HTTP client bean named httpsRestTemplate; all scheduler calls go through sendPostRequest
     * with it.
     */
    @Resource(name = "httpsRestTemplate")
    private RestTemplate restTemplate;
    @Autowired
    private AthenaConfig athenaConfig;
    /**
     * Supplies two per-environment maps: getDmp gives the scheduler base URL that endpoint paths
     * are appended to, and getIam gives the domain passed to the integration lookup.
     */
    @Autowired
    private MlopsConfig mlopsConfig;

    @Autowired
    private IamIntegrationService iamIntegrationService;

    /**
     * Looked up by environment code to get the tenant id, project name and jar resource id.
     */
    @Autowired
    private DataEnvConfigDao dataEnvConfigDao;

    @Autowired
    private RunInfoDao runInfoDao;


    /**
     *
     * 视同建模，直接执行obs文件分析，获取字段信息、建模服务
     */
    public void obsFileAnalysis(String obsKey,String obsShareFile,String id, ModelDetailInfo modelDetailInfo) {
        // 分析obs文件中的字段

        // 调用cube-studio
        JSONObject head_get_params = new JSONObject();
        // Nests the dataset id and share URL under head_get_params inside the parameters handed to
        // createAndRunPipeline.
        head_get_params.put("id", id);
        head_get_params.put("obsShareUrl", obsShareFile);

        JSONObject params = new JSONObject();
        params.put("head_get_params", head_get_params);

        // Saved before the pipeline starts, with only status "0" set, and its getId() is read
        // right after into run_info_id, so the pipeline parameters carry this record's id.
        RunInfo runInfo = new RunInfo();
        runInfo.setStatus("0");
        runInfoDao.save(runInfo);
        params.put("run_info_id", runInfo.getId());
        //使用cube-studio执行pipeline
        Map<String, String> map = cubeStudioReqService.createAndRunPipeline(modelDetailInfo, params, "0", "8G", "4","0");
        // createAndRunPipeline returns pipelineId, taskId and taskName in a map; a missing key
        // yields null and is stored as null.
        String pipelineId = map.get("pipelineId");
        String taskId = map.get("taskId");
        String taskName = map.get("taskName");

        // Second save of the same object fills in model, dataset, step "0", the pipeline ids,
        // creation time, and tenant and application copied from modelDetailInfo.
        runInfo.setModelDetailId(modelDetailInfo.getId());
        runInfo.setDatasetId(id);
        runInfo.setStep("0");
        runInfo.setPipelineId(pipelineId);
        runInfo.setTaskId(taskId);
        runInfo.setTaskName(taskName);
        runInfo.setCreateDate(new Date());
        runInfo.setTenantId(modelDetailInfo.getTenantId());
        runInfo.setApplication(modelDetailInfo.getApplication());
        runInfoDao.save(runInfo);
    }

    /**
     * Replaces the ingestion workflow for a dataset that reports back. Auth is filled first
     * because both removal and creation send its token and tenant headers. With a processId set,
     * the old workflow is taken offline and deleted; removeEspTask logs and swallows its errors,
     * so creation still proceeds when created is true.
     */
    public void executeEspHasCallback(CallEspDTO callEspDTO, Boolean created, String apiCallback) {

        fillAuthInfo(callEspDTO);

        // Scheduler base URL for the dataset's environment; each endpoint path is appended to it.
        String domain = mlopsConfig.getDmp().get(callEspDTO.getDataEnv());
        //如果存在旧的任务，则删除
        if (Objects.nonNull(callEspDTO.getProcessId())) {
            //执行删除任务
            removeEspTask(callEspDTO, domain);
        }
        //创建新的数据任务
        if (created) {
            // With apiCallback X, the job receives X/athena-designer/ai/dataset/esp/callback as
            // its callback URL.
            createEspTask(callEspDTO, domain, apiCallback + "/athena-designer/ai/dataset/esp/callback");
        }
    }

    /**
     * Must run before any scheduler call: it writes the integration token and tenantSid used as
     * request headers and shell arguments, the project name that every endpoint path contains, and
     * the jar resource id. A null integration lookup aborts with BusinessException before anything
     * is sent.
     */
    private void fillAuthInfo(CallEspDTO callEspDTO) {
        EnvEnum envEnum = callEspDTO.getDataEnv();
        DataEnvConfig envConfig = dataEnvConfigDao.findByEnv(envEnum.getCode());
        // getIam is keyed by the enum itself, while dataEnvConfigDao above is queried by its code.
        String domain = mlopsConfig.getIam().get(envEnum);
        JSONObject integrationInfo = iamIntegrationService.getIntegrationInfo(domain,envConfig.getTenantId());
        if(Objects.isNull(integrationInfo)) {
            throw new BusinessException("创建ESP抽取任务失败");
        }
        callEspDTO.setIntegrationToken(integrationInfo.getString("token"));
        callEspDTO.setTenantSid(integrationInfo.getString("tenantSid"));
        callEspDTO.setProjectName(envConfig.getProjectName());
        callEspDTO.setResId(envConfig.getResId());
    }

    /**
     * Synchronous variant: creates the workflow without a callback and, on success, stores its
     * processId on config; any failure reaches the caller as a BusinessException.
     */
    public void executeEsp(CallEspDTO callEspDTO, DatasetConfigData config) {
        fillAuthInfo(callEspDTO);
        String domain = mlopsConfig.getDmp().get(callEspDTO.getDataEnv());
        createEspNoCallback(callEspDTO, domain, config);
    }


    private void createEspNoCallback(CallEspDTO callEspDTO, String domain, DatasetConfigData config) {
        try {
            // Random name so each created workflow is distinct; the same name is used for the task
            // and the definition.
            String shellName = "Pipeline-" + UUID.randomUUID(); // 生成流水线名称

            // Nine placeholders: the command prefix followed by eight quoted arguments.
            String callEspParam = "%s %s %s %s %s %s %s %s %s";
            EnvEnum envEnum = callEspDTO.getDataEnv();
            // Arguments in order: environment code, interface name, tenantSid, env, Base64 of the
            // request parameters, the current user's IAM token, mode flag "0" and the data URL.
            // Each is single-quoted so spaces or quotes inside a value stay one shell argument.
            callEspParam = String.format(callEspParam, "java -jar ts/pipline/pipelineapi-1.0.0.1-SNAPSHOT.jar",
                    shellQuote(envEnum.getCode()), shellQuote(callEspDTO.getInterfaceName()), shellQuote(callEspDTO.getTenantSid()), shellQuote(callEspDTO.getEnv()),
                    shellQuote(Str2Base64(callEspDTO.getReqParam())), shellQuote(UserHelper.getCurrentIamToken()), shellQuote("0"), shellQuote(callEspDTO.getDataUrl()));
            // Escapes quotes, backslashes and control characters for a JSON string without adding
            // enclosing quotes, because the text is spliced between the quotes of rawScript below.
            callEspParam = JSONUtil.quote(callEspParam, false);
            String projectName = callEspDTO.getProjectName();
            // Step 1: save the workflow definition under the environment's project.
            String url = domain + String.format("/dolphinscheduler/projects/%s/process/save", projectName);
            String tenantSid = callEspDTO.getTenantSid();

            // 请求参数
            JSONObject payload = new JSONObject();
            // Hand-built definition for a single SHELL task that runs the jar listed in
            // resourceList under resId, with timeout interval 60 and strategy WARN,FAILED, no
            // retries, and tenantSid as tenant. The task id tasks-96000 must match the key used in
            // locations.
            payload.put("processDefinitionJson", "{\"globalParams\":[],\"tasks\":[{\"conditionResult\":{\"successNode\":[\"\"],\"failedNode\":[\"\"]},\"description\":\"執行jar 包\",\"runFlag\":\"NORMAL\",\"type\":\"SHELL\",\"params\":{\"resultParam\":[],\"rawScript\":\"" + callEspParam + "\",\"localParams\":[],\"resourceList\":[{\"res\":\"ts/pipline/pipelineapi-1.0.0.1-SNAPSHOT.jar\",\"name\":\"pipelineapi-1.0.0.1-SNAPSHOT.jar\",\"id\":" + callEspDTO.getResId() + "}]},\"timeout\":{\"enable\":true,\"interval\":60,\"strategy\":\"WARN,FAILED\"},\"maxRetryTimes\":\"0\",\"taskInstancePriority\":\"MEDIUM\",\"name\":\"" + shellName + "\",\"dependence\":{},\"retryInterval\":\"1\",\"preTasks\":[],\"id\":\"tasks-96000\",\"workerGroup\":\"default\"}],\"tenantId\":\"" + tenantSid + "\",\"timeout\":0}");
            payload.put("name", shellName);
            payload.put("description", "時序預測V2");
            payload.put("locations", "{\"tasks-96000\":{\"name\":\"SHELL-pipeline\",\"targetarr\":\"\",\"nodenumber\":\"1\",\"x\":100,\"y\":100}}");
            payload.put("connects", "");

            // 发送 POST 请求
            ResultBean response = sendPostRequest(payload, url,callEspDTO);
            //响应成功，执行下一步
            Boolean success = false;
            String errorMsg = "";
            Integer processId = null;
            // Each following step runs only if the previous one returned code 200; the first
            // failing response's msg becomes errorMsg and the later steps are skipped.
            if (response.getCode() == 200) {
                // The save response data is the new process definition id, parsed from its string
                // form; a non-numeric value throws and ends in the catch below.
                processId = Integer.valueOf(response.getData().toString());

                // 3. 修改为线上
                url = domain + String.format("/dolphinscheduler/projects/%s/process/release", projectName);
                payload = new JSONObject();
                payload.put("processId", processId);
                payload.put("releaseState", 1);

                // 发送 POST 请求
                response = sendPostRequest(payload, url,callEspDTO);
                if (response.getCode() == 200) {

                    // 4. 設置流程时间
                    response = scheduleTime(processId, "1", domain,callEspDTO);
                    if (response.getCode() == 200) {

                        // 5.设置运行上线
                        response = scheduleOnline(Integer.valueOf(response.getData().toString()), domain,callEspDTO);
                        if (response.getCode() == 200) {
                            // 6. 设置运行流程
                            response = runWorkflow(processId, domain, callEspDTO);
                            if (response.getCode() == 200) {
                                success = true;
                            }else{
                                errorMsg = response.getMsg();
                            }
                        }else{
                            errorMsg = response.getMsg();
                        }
                    }else{
                        errorMsg = response.getMsg();
                    }
                }else{
                    errorMsg = response.getMsg();
                }
            }else{
                errorMsg = response.getMsg();
            }

            // Leaves before config is touched, so a failed chain keeps the stored deploy config as
            // it was.
            if(!success) {
                throw new BusinessException("ESP接入失败！错误信息："+errorMsg);
            }

            // Starts from the existing per-environment map, or an empty one when config has none;
            // the entry for this environment's service id is overwritten, so each environment
            // keeps only its latest workflow.
            Map<String,EnvObsFileInfo> deployEnvConfig = Optional.ofNullable(config.getDeployEnvConfig()).orElseGet(HashMap::new);

            EnvObsFileInfo envObsFileInfo = new EnvObsFileInfo();
            envObsFileInfo.setObsKey(callEspDTO.getDataUrl());
            envObsFileInfo.setObsShareUrl(callEspDTO.getDataShareUrl());
            envObsFileInfo.setProcessId(processId);
            deployEnvConfig.put(envEnum.getServiceId(),envObsFileInfo);
            config.setDeployEnvConfig(deployEnvConfig);
            dataDao.save(config);

        } catch (Exception e) {
            e.printStackTrace();
            // Failures of any kind, including the BusinessException above, HTTP errors and parse
            // errors, leave as a BusinessException carrying the caught message.
            throw new BusinessException("ESP接入失败！"+e.getMessage());
        }
    }

    /**
     * Same save, release, schedule, online and run chain as createEspNoCallback, but the job also
     * gets the dataset id and callback URL, and the outcome is written to the dataset row by id
     * rather than thrown.
     */
    private void createEspTask(CallEspDTO callEspDTO, String domain, String apiCallback) {

        String id = callEspDTO.getId();
        try {
            String shellName = "Pipeline-" + UUID.randomUUID(); // 生成流水线名称

            String callEspParam = "%s %s %s %s %s %s %s %s %s %s";
            EnvEnum dataEnv = callEspDTO.getDataEnv();
            // Ten placeholders: mode flag "1" is followed by the dataset id and the callback URL
            // in place of the data URL.
            callEspParam = String.format(callEspParam, "java -jar ts/pipline/pipelineapi-1.0.0.1-SNAPSHOT.jar",
                    shellQuote(dataEnv.getCode()), shellQuote(callEspDTO.getInterfaceName()), shellQuote(callEspDTO.getTenantSid()), shellQuote(callEspDTO.getEnv()),
                    shellQuote(Str2Base64(callEspDTO.getReqParam())), shellQuote(UserHelper.getCurrentIamToken()), shellQuote("1"), shellQuote(id), shellQuote(apiCallback));
            callEspParam = JSONUtil.quote(callEspParam, false);

            String projectName = callEspDTO.getProjectName();
            String url = domain + String.format("/dolphinscheduler/projects/%s/process/save", projectName);
            String tenantSid = callEspDTO.getTenantSid();

            // 请求参数
            JSONObject payload = new JSONObject();
            payload.put("processDefinitionJson", "{\"globalParams\":[],\"tasks\":[{\"conditionResult\":{\"successNode\":[\"\"],\"failedNode\":[\"\"]},\"description\":\"執行jar 包\",\"runFlag\":\"NORMAL\",\"type\":\"SHELL\",\"params\":{\"resultParam\":[],\"rawScript\":\"" + callEspParam + "\",\"localParams\":[],\"resourceList\":[{\"res\":\"ts/pipline/pipelineapi-1.0.0.1-SNAPSHOT.jar\",\"name\":\"pipelineapi-1.0.0.1-SNAPSHOT.jar\",\"id\":" + callEspDTO.getResId() + "}]},\"timeout\":{\"enable\":true,\"interval\":60,\"strategy\":\"WARN,FAILED\"},\"maxRetryTimes\":\"0\",\"taskInstancePriority\":\"MEDIUM\",\"name\":\"" + shellName + "\",\"dependence\":{},\"retryInterval\":\"1\",\"preTasks\":[],\"id\":\"tasks-96000\",\"workerGroup\":\"default\"}],\"tenantId\":\"" + tenantSid + "\",\"timeout\":0}");
            payload.put("name", shellName);
            payload.put("description", "時序預測V2");
            payload.put("locations", "{\"tasks-96000\":{\"name\":\"SHELL-pipeline\",\"targetarr\":\"\",\"nodenumber\":\"1\",\"x\":100,\"y\":100}}");
            payload.put("connects", "");
            // 发送 POST 请求
            ResultBean response = sendPostRequest(payload, url,callEspDTO);
            Boolean success = false;
            String errorMsg = "";
            Integer processId = null;
            if (response.getCode() == 200) {
                processId = Integer.valueOf(response.getData().toString());

                // 3. 修改为线上
                url = domain + String.format("/dolphinscheduler/projects/%s/process/release", projectName);
                payload = new JSONObject();
                payload.put("processId", processId);
                payload.put("releaseState", 1);

                // 发送 POST 请求
                response = sendPostRequest(payload, url,callEspDTO);
                if (response.getCode() == 200) {

                    // 4. 設置流程时间
                    response = scheduleTime(processId, "1", domain,callEspDTO);
                    if (response.getCode() == 200) {

                        // 5.设置运行上线
                        response = scheduleOnline(Integer.valueOf(response.getData().toString()), domain,callEspDTO);
                        if (response.getCode() == 200) {
                            // 6. 设置运行流程
                            response = runWorkflow(processId, domain, callEspDTO);
                            if (response.getCode() == 200) {
                                success = true;
                            }else{
                                errorMsg = response.getMsg();
                            }
                        }else{
                            errorMsg = response.getMsg();
                        }
                    }else{
                        errorMsg = response.getMsg();
                    }
                }else{
                    errorMsg = response.getMsg();
                }
            }else{
                errorMsg = response.getMsg();
            }
            // A fresh object carrying only what changed: on success the new processId; on failure
            // status "2", error code "197", the fixed detail text and the failing step's msg.
            DatasetConfigData data = new DatasetConfigData();
            if(success) {
                data.setProcessId(processId);
            }else{
                data.setLastAccessStatus("2");
                data.setAccessErrorCode("197");
                data.setAccessErrorDetail("数据接入异常，请联系ISV赋能团队-开发顾问排查");
                data.setAccessFailedMsg(errorMsg);
            }
            //更新process_id或接入失败信息
            dataDao.update(data,id);

        } catch (Exception e) {
            // Exceptions from any step are recorded the same way, with the exception message as
            // the failure text, instead of being propagated.
            DatasetConfigData data = new DatasetConfigData();
            data.setLastAccessStatus("2");
            data.setAccessFailedMsg(e.getMessage());
            data.setAccessErrorCode("197");
            data.setAccessErrorDetail("数据接入异常，请联系ISV赋能团队-开发顾问排查");
            //处理任务异常、更新接入状态
            dataDao.update(data,id);
        }
    }


    /**
     * Takes an existing workflow down in two steps: release with releaseState 0, then delete by
     * processDefinitionId. Deletion is attempted only when the offline call answered 200; the
     * delete response is not checked, and any exception is logged with the processId instead of
     * thrown.
     */
    public void removeEspTask(CallEspDTO callEspDTO, String domain) {
        try {
            //dolphinscheduler上对应环境的projectName
            String projectName = callEspDTO.getProjectName();

            //processId为已经存在的数据接入任务processid
            //首先修改状态为离线、再执行删除任务
            String url = domain + String.format("/dolphinscheduler/projects/%s/process/release", projectName);
            JSONObject payload = new JSONObject();
            payload.put("processId", callEspDTO.getProcessId());
            payload.put("releaseState", 0);
            ResultBean response = sendPostRequest(payload, url,callEspDTO);
            if (response.getCode() == 200) {
                // 2. 删除数据接入任务
                url = domain + String.format("/dolphinscheduler/projects/%s/process/delete", projectName);
                payload = new JSONObject();
                payload.put("processDefinitionId", callEspDTO.getProcessId());
                sendPostRequest(payload, url,callEspDTO);
            }
        }catch (Exception e) {
            log.error("删除数据中台任务出现异常! processId: {} , message: {}", callEspDTO.getProcessId(), e.getMessage());
        }
    }

    /**
     * Shared transport for all scheduler calls. Each payload entry becomes one multipart form
     * field via getString, so numbers and embedded JSON are sent as text; for example, processId
     * 42 is sent as "42". The headers carry the app token from AthenaConfig plus the integration
     * token and tenantSid that fillAuthInfo placed on callEspDTO.
     */
    private ResultBean sendPostRequest(JSONObject payload, String url,CallEspDTO callEspDTO) {
        // 设置请求头
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.add("Digi-Middleware-Auth-App", athenaConfig.getAppToken());
        headers.add("Digi-Middleware-Auth-User", callEspDTO.getIntegrationToken());
        headers.add("Digi-Middleware-Tenant-Id", callEspDTO.getTenantSid());

        //创建MultiValueMap来存储表单数据
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        for (String key : payload.keySet()) {
            formData.add(key, payload.getString(key)); // 将JSON对象中的每个键值对添加到formData中
        }
        // 构建请求实体
        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<>(formData, headers);
        // 发送 POST 请求
        return restTemplate.postForObject(url, requestEntity, ResultBean.class);
    }

    /**
     * Uses String.getBytes() with the JVM default charset; for example, "ab" becomes "YWI=".
     */
    private String Str2Base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    /**
     * Shell single-quoting: wraps the value in ' and turns each embedded ' into '\'' (close,
     * escaped quote, reopen), so a'b becomes 'a'\''b'. String.valueOf turns a null value into the
     * text null.
     */
    private String shellQuote(Object value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Creates a cron schedule for the process; scheduleType picks a Quartz-style crontab, and any
     * unlisted value falls back to daily at 23:00. Both creators pass "1".
     */
    private ResultBean scheduleTime(int processId, String scheduleType, String domain,CallEspDTO callEspDTO) {
        String crontab;
        switch (scheduleType) {
            case "0":
                // "0": daily at 03:00.
                crontab = "0 0 3 * * ? *";
                break;
            case "1":
                // "1": every 30 minutes, at minutes 0 and 30 of each hour.
                crontab = "0 */30 * * * ?";
                break;
            case "2":
                // "2": every two hours starting at midnight.
                crontab = "0 0 0/2 * * ? *";
                break;
            case "3":
                // "3": on the hour, every hour.
                crontab = "0 0 * * * ? *";
                break;
            case "4":
                // "4": Sundays at 06:00.
                crontab = "0 0 6 ? * SUN *";
                break;
            default:
                crontab = "0 0 23 * * ? *";
                break;
        }

        String url = domain + String.format("/dolphinscheduler/projects/%s/schedule/create", callEspDTO.getProjectName());
        JSONObject payload = new JSONObject();
        // The schedule is itself a JSON string inside a form field; only crontab is substituted,
        // and the start and end times are fixed.
        payload.put("schedule", String.format("{\"startTime\":\"2024-11-25 00:00:00\",\"endTime\":\"2124-11-25 00:00:00\",\"crontab\":\"%s\"}", crontab));
        payload.put("failureStrategy", "CONTINUE");
        payload.put("processInstancePriority", "MEDIUM");
        payload.put("processDefinitionId", processId);

        return sendPostRequest(payload, url,callEspDTO);
    }

    /**
     * Enables the schedule whose id came from the schedule/create response.
     */
    private ResultBean scheduleOnline(int scheduleId, String domain,CallEspDTO callEspDTO) {
        String url = domain + String.format("/dolphinscheduler/projects/%s/schedule/online", callEspDTO.getProjectName());
        JSONObject payload = new JSONObject();
        payload.put("id", scheduleId);

        return sendPostRequest(payload, url,callEspDTO);
    }

    /**
     * Starts one process instance immediately; the empty fields go as empty form values, and
     * workerGroup default matches the task definition's workerGroup.
     */
    private ResultBean runWorkflow(int processId, String domain,CallEspDTO callEspDTO) {
        String url = domain + String.format("/dolphinscheduler/projects/%s/executors/start-process-instance", callEspDTO.getProjectName());
        JSONObject payload = new JSONObject();
        payload.put("processDefinitionId", processId);
        payload.put("scheduleTime", "");
        payload.put("failureStrategy", "CONTINUE");
        payload.put("warningType", "");
        payload.put("warningGroupId", 0);
        payload.put("execType", "");
        payload.put("startNodeList", "");
        payload.put("taskDependType", "TASK_POST");
        payload.put("runMode", "RUN_MODE_SERIAL");
        payload.put("processInstancePriority", "MEDIUM");
        payload.put("receivers", "");
        payload.put("receiversCc", "");
        payload.put("workerGroup", "default");

        return sendPostRequest(payload, url,callEspDTO);
    }
}
