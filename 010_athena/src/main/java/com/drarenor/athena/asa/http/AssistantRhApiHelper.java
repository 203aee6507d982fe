/*
 * Wraps calls to an AI middleware service in one Spring component. Each public method packs its
 * arguments into a JSONObject with snake_case keys and passes it, with a model name, to
 * executeRhRequest. That method picks a token, posts an envelope naming the model to rhDomain plus
 * the common handler path, and uses getResponseData to unwrap the reply to its inner Data, or to
 * null when the outer code is not 0. Callers differ mainly in how they treat failure: the delete
 * methods log and swallow it, several methods return null, and the rest rethrow a
 * BusinessException. rhDomain must be set by setModule before any call.
 */
package com.drarenor.athena.asa.http;

import cn.hutool.core.lang.Assert;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.asa.http.dto.BasicInfoDto;
import com.drarenor.athena.asa.http.dto.RhRes;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Component
public class AssistantRhApiHelper {

    /**
     * The only HTTP path this class posts to. Every other constant below is a model name placed in
     * the envelope's model field, not a URL path, so a new endpoint needs a new constant passed to
     * executeRhRequest.
     */
    private static final String URL_COMMON_HDL = "/api/ai/RequestHDL";
    private static final String URL_TEXT_SEED_GEN = "text_gen/seed_gen";
    private static final String URL_TEXT_AUG_GEN = "text_gen/aug_gen";

    private static final String URL_TEXT_OPT_GEN = "text_gen/opt_gen";

    private static final String URL_TEXT_NONE_GEN = "text_gen/none_gen";
    private static final String URL_TEXT_GET_RESULT = "text_gen/get_result";
    private static final String URL_MODEL_LLM_PROMPT = "model/llm_prompt";
    private static final String URL_MODEL_LLM_DEPLOY = "model/llm/deploy";
    private static final String URL_MODEL_BATCH_INFERENCE = "model/batch/inference";
    private static final String URL_MODEL_BATCH_INFERENCE_V2 = "model/batch/inference_v2";
    private static final String URL_MODEL_EVEL_CONFIDENCE = "model/eval/confidence";
    private static final String URL_PROJECT_IMPORT = "project/import";

    private static final String URL_PROJECT_DELETE = "project/delete";

    private static final String URL_MODEL_TRAIN = "model/train";

    private static final String URL_MODEL_TRAIN_DELETE = "model/train/delete";


    private static final String URL_MODEL_DEPLOY = "model/deploy";

    private static final String URL_MODEL_DEPLOY_TAG = "model/deploy_tag";

    private static final String URL_MODEL_DEPLOY_DELETE = "model/deploy/delete";

    private static final String URL_MODEL_TASK_CHECK = "task/check";

    private static final String URL_MODEL_CROSS_DEPLOY = "model/cross_area_deploy";

    private static final String URL_MODEL_LLM_PROMPT_MODIFY = "model/llm_prompt_modify";

    private static final String URL_DELETE_SQL_DATA = "model/delete_sql_data";

    /**
     * Holds the same model name as URL_MODEL_CROSS_DEPLOY; crossAreaDeploy uses this one.
     */
    private static final String URL_CROSS_AREA_DEPLOY = "model/cross_area_deploy";

    private static final String URL_ES_METADATA_UPSERT = "es/metadata/upsert";

    private static final String URL_ES_METADATA_DELETE = "es/metadata/delete";

    /**
     * Injected by bean name, so every request in this class uses that bean's settings rather than
     * those of any other RestTemplate.
     */
    @Resource(name = "gptHttpRestTemplate")
    RestTemplate restTemplate;

    /**
     * Sent as the digi-middleware-auth-app header on every request, beside the per-call user
     * token.
     */
    @Value("${rest-url.appToken}")
    private String appToken;

    /**
     * Base address of the middleware, filled only by setModule and joined to URL_COMMON_HDL. If it
     * were never set, the concatenation would produce a URL starting with the text null.
     */
    private String rhDomain;

    /**
     * Supplies the last-resort integration token when neither the caller nor the current user
     * provides one.
     */
    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;

    /**
     * Setter injection reads the domain from the kafka_middle section of ModuleConfig when the
     * bean is wired. Later changes to that config do not reach this field.
     */
    @Autowired
    public void setModule(ModuleConfig module){
        this.rhDomain = module.getKafka_middle().getDomain();
    }

    /**
     * Sends a project definition and its corpora under project/import and returns the inner data
     * as a JSONObject. Every failure is logged and replaced by the same BusinessException, so the
     * caller never sees the cause: a rejected response, a payload that is not a Map and a
     * transport error all look alike.
     */
    public JSONObject projectImport(String createMode, BasicInfoDto basicInfoDto, List<Map> intentDefinition, List<Map> example, List<Map> testData, List<Map>trainData, List<Map>trainOptimalData, List<Map>noneData, String token) {
        try{
            //基础信息组装
            JSONObject requestParam = new JSONObject();
            requestParam.put("basic_info",basicInfoDto);
            requestParam.put("create_mode",createMode);
            requestParam.put("intent_definition",intentDefinition);
            requestParam.put("example",example);
            requestParam.put("test_data",testData);
            requestParam.put("train_data",trainData);
            requestParam.put("train_optimal_data",trainOptimalData);
            requestParam.put("none_data",noneData);

            RhRes.Data responseData = this.executeRhRequest(URL_PROJECT_IMPORT, requestParam, token);
            // A null here means the outer response code was not 0. The assertion's exception is
            // caught below and replaced, so its own message is only logged.
            Assert.isTrue(responseData!=null, ()-> new BusinessException("汇入专案失败"));
            // The payload is cast to Map. Any other type throws ClassCastException, which the
            // catch turns into the generic failure.
            return new JSONObject((Map) responseData.getData());
        }catch (Exception e){
            log.error("AssistantRhApiHelper.projectImport.error",e);
            //统一返回汇入失败
            throw new BusinessException("汇入专案失败");
        }

    }

    /**
     * 删除小模型的sql数据
     * @param projectCode
     */
    public void deleteSqlData(String projectCode){
        try {
            //基础信息组装
            JSONObject requestParam = new JSONObject();
            // The project code travels under the key project_name.
            requestParam.put("project_name",projectCode);
            // The token is null, so executeRhRequest falls back to the user's IAM token or the
            // integration token. The result is ignored and exceptions are only logged, so the
            // caller cannot tell whether anything was deleted.
            this.executeRhRequest(URL_DELETE_SQL_DATA, requestParam, null);
        }catch (Exception e){
            log.error("AssistantRhApiHelper.deleteSqlData.error",e);
        }
    }

    /**
     * 删除模型项目
     * @param createMode
     * @param basicInfoDto
     */
    public void deleteModelProject(String createMode, BasicInfoDto basicInfoDto) {
        try{
            //基础信息组装
            JSONObject requestParam = new JSONObject();
            requestParam.put("create_mode",createMode);
            requestParam.put("basic_info",basicInfoDto);
            // Best effort, like deleteSqlData: a rejected response returns null unnoticed, and an
            // exception is logged and dropped.
            this.executeRhRequest(URL_PROJECT_DELETE, requestParam, null);
        }catch (Exception e){
            log.error("AssistantRhApiHelper.deleteModelProject.error",e);
            // 不阻断流程
        }
    }

    /**
     * 训练模型
     */
    public RhRes.Data modelTrain(String createMode, BasicInfoDto basicInfoDto, String trainModelName, String token) {
        try {
            //基础信息组装
            JSONObject requestParam = new JSONObject();
            requestParam.put("create_mode",createMode);
            requestParam.put("basic_info",basicInfoDto);
            requestParam.put("train_model_name",trainModelName);
            RhRes.Data responseData = this.executeRhRequest(URL_MODEL_TRAIN, requestParam, token);
            // Only the outer code is checked (through getResponseData). The inner Data code is
            // returned unchecked, so the caller must inspect it.
            Assert.isTrue(responseData!=null, () -> new BusinessException("responseData 为null"));
            return responseData;
        }catch (Exception e){
            log.error("AssistantRhApiHelper.addModelTrain.error",e);
            // Failure propagates, unlike the delete methods: the caught exception's message is
            // appended to the new one.
            throw new BusinessException("训练模型失败"+e.getMessage());
        }

    }

    /**
     * 删除训练模型
     * @param createMode
     * @param basicInfoDto
     * @param trainModelName
     * @param token
     */
    public void deleteModelTrain(String createMode, BasicInfoDto basicInfoDto, String trainModelName, String token) {
        try {
            //基础信息组装
            JSONObject requestParam = new JSONObject();
            requestParam.put("create_mode",createMode);
            requestParam.put("basic_info",basicInfoDto);
            requestParam.put("train_model_name",trainModelName);
            // Errors are logged and dropped here, the same as in the other delete methods.
            this.executeRhRequest(URL_MODEL_TRAIN_DELETE, requestParam, token);
        }catch (Exception e){
            log.error("AssistantRhApiHelper.deleteModelTrain.error",e);
        }
    }

    /**
     * 删除部署模型
     * @param createMode
     * @param basicInfoDto
     * @param deployModelName
     * @param token
     */
    public void deleteDeployModel(String createMode, BasicInfoDto basicInfoDto, String deployModelName, String token) {
        try {
            //基础信息组装
            JSONObject requestParam = new JSONObject();
            requestParam.put("create_mode", createMode);
            requestParam.put("basic_info", basicInfoDto);
            // The deployment to remove is identified by deploy_name together with basic_info and
            // create_mode.
            requestParam.put("deploy_name", deployModelName);
            this.executeRhRequest(URL_MODEL_DEPLOY_DELETE, requestParam, token);
        } catch (Exception e) {
            log.error("AssistantRhApiHelper.deleteDeployModel.error", e);
        }
    }

    /**
     * 生成none语料
     * @param basicInfoDto
     * @param intentDefinition
     * @param example
     * @param trainOptimalData
     * @param noneData
     * @param token
     * @return
     */
    public String generateNoneCorpus(BasicInfoDto basicInfoDto, List<Map> intentDefinition, List<Map> example,  List<Map>trainOptimalData, List<Map>noneData, String token) {
        try{
            //基础信息组装
            JSONObject requestParam = new JSONObject();
            requestParam.put("example",example);
            requestParam.put("basic_info",basicInfoDto);
            requestParam.put("intent_definition",intentDefinition);
            requestParam.put("train_optimal_data",trainOptimalData);
            requestParam.put("none_data",noneData);
            RhRes.Data data = this.executeRhRequest(URL_TEXT_NONE_GEN, requestParam, token);
            // Only a non-blank task id counts as success; otherwise the inner msg becomes the
            // exception. A null data throws NullPointerException on this line instead, and the
            // catch wraps that too.
            Assert.notBlank(data.getTaskId(), ()-> new BusinessException(data.getMsg()));
            // Generation runs asynchronously on the service. The returned id is the task_id that
            // getTextGenerateResult sends to fetch the output.
            return data.getTaskId();
        }catch (Exception e){
            log.error("AssistantRhApiHelper.generateNoneCorpus.error",e);
            throw new BusinessException("生成none语料失败"+e.getMessage());
        }

    }

    /**
     * 部署模型
     * @param createMode
     * @param basicInfoDto
     * @param trainModelName
     * @param deployName
     * @param token
     */
    public void modelDeployer(String createMode, BasicInfoDto basicInfoDto, String trainModelName, String deployName, String token) {
        try{
            //基础信息组装
            JSONObject requestParam = new JSONObject();
            requestParam.put("create_mode",createMode);
            requestParam.put("basic_info",basicInfoDto);
            requestParam.put("train_model_name",trainModelName);
            requestParam.put("deploy_name",deployName);
            RhRes.Data data = this.executeRhRequest(URL_MODEL_DEPLOY, requestParam, token);
            Assert.notNull(data,()-> new BusinessException("data 为null"));
            // There are two levels of code. The outer code has already been checked in
            // getResponseData, and here the inner Data code must also be 0, or its msg is thrown.
            Assert.isFalse(data.getCode() != 0,()-> new BusinessException(data.getMsg()));
        }catch (Exception e){
            log.error("AssistantRhApiHelper.modelDeployer.error",e);
            // Rethrows with only the original message, so a transport error surfaces with its own
            // text.
            throw new BusinessException(e.getMessage());
        }

    }

    /**
     * 检查任务状态
     * @param traceStatusUrl
     * @param token
     */
    public JSONObject taskCheck(String traceStatusUrl, String token) {
        try{
            //基础信息组装
            JSONObject requestParam = new JSONObject();
            requestParam.put("trace_status_url",traceStatusUrl);
            RhRes.Data responseData = this.executeRhRequest(URL_MODEL_TASK_CHECK, requestParam, token);
            Assert.isTrue(responseData!=null, ()-> new BusinessException("responseData 为null"));
            // Every failure returns null: a rejected response, a payload that is not a Map, or a
            // transport error. Callers must null-check and cannot learn the cause.
            return new JSONObject((Map) responseData.getData());
        }catch (Exception e){
            log.error("AssistantRhApiHelper.modelDeployer.error",e);
            return null;
        }
    }

    /**
     * 创建提示词
     * @param basicInfoDto
     * @param assistantIntroduction
     * @param intentDefinition
     * @param example
     * @param llmPredictNg
     */
    public JSONObject addLlmPrompt(BasicInfoDto basicInfoDto, String assistantIntroduction, List<Map> intentDefinition, List<Map> example, List<Map> llmPredictNg) {
        try{
            //基础信息组装
            JSONObject requestParam = new JSONObject();
            requestParam.put("example",example);
            requestParam.put("basic_info",basicInfoDto);
            requestParam.put("intent_definition",intentDefinition);
            requestParam.put("assistant_introduction",assistantIntroduction);
            requestParam.put("llm_predict_ng",llmPredictNg);
            // There is no token parameter. The null makes executeRhRequest use the current user's
            // IAM token or the integration token.
            RhRes.Data responseData = this.executeRhRequest(URL_MODEL_LLM_PROMPT, requestParam, null);
            Assert.isTrue(responseData!=null, ()-> new BusinessException("创建提示词失败"));
            return new JSONObject((Map) responseData.getData());
        }catch (Exception e){
            log.error("AssistantRhApiHelper.addLlmPrompt.error",e);
            throw new BusinessException("创建提示词失败"+e.getMessage());
        }

    }


    /**
     * 调用语料种子生成接口
     *
     * @param mapIntentList
     * @param mapBaseInfo
     * @param mapExampleList
     * @param mapTestDataList
     * @return
     */
    public RhRes.Data generateSeedText(List<Map> mapIntentList, Map mapBaseInfo, List<Map> mapExampleList, List<Map> mapTestDataList, String token) {
        try {
            JSONObject requestParam = new JSONObject()
                    .fluentPut("basic_info", mapBaseInfo)
                    .fluentPut("intent_definition", mapIntentList)
                    .fluentPut("example", mapExampleList)
                    .fluentPut("test_data", mapTestDataList);
            // The same null comes back for an outer code other than 0 and for any exception, so
            // the caller cannot tell a rejected request from a network failure.
            RhRes.Data responseData = this.executeRhRequest(URL_TEXT_SEED_GEN, requestParam, token);
            if (Objects.nonNull(responseData)) {
                return responseData;
            }
        } catch (Exception e) {
            log.error("调用种子语料生成接口失败", e);
            return null;
        }
        // Reached only when responseData is null.
        return null;
    }

    /**
     * 调用语料扩增生成接口
     *
     * @param mapIntentList
     * @param mapBaseInfo
     * @param mapExampleList
     * @param mapTestDataList
     * @return
     */
    public RhRes.Data generateAugText(List<Map> mapIntentList, Map mapBaseInfo, List<Map> mapExampleList, List<Map> mapTestDataList, List<Map> mapTrainDataList, String token) {
        try {
            JSONObject requestParam = new JSONObject()
                    .fluentPut("basic_info", mapBaseInfo)
                    .fluentPut("intent_definition", mapIntentList)
                    .fluentPut("example", mapExampleList)
                    .fluentPut("test_data", mapTestDataList)
                    .fluentPut("train_data", mapTrainDataList);
            // Same contract as generateSeedText; this request adds train_data.
            RhRes.Data responseData = this.executeRhRequest(URL_TEXT_AUG_GEN, requestParam, token);
            if (Objects.nonNull(responseData)) {
                return responseData;
            }
        } catch (Exception e) {
            log.error("调用扩增语料生成接口失败", e);
            return null;
        }
        return null;
    }

    /**
     * 调用语料优化生成接口
     *
     * @param mapIntentList
     * @param mapBaseInfo
     * @param mapExampleList
     * @param mapTestDataList
     * @param mapTrainDataList
     * @return
     */
    public RhRes.Data generateOptText(List<Map> mapIntentList, Map mapBaseInfo, List<Map> mapExampleList, List<Map> mapTestDataList, List<Map> mapTrainDataList, List<Map> data, List<Map> trainOptimalData,String token) {
        try {
            JSONObject requestParam = new JSONObject()
                    .fluentPut("basic_info", mapBaseInfo)
                    .fluentPut("intent_definition", mapIntentList)
                    .fluentPut("example", mapExampleList)
                    .fluentPut("test_data", mapTestDataList)
                    .fluentPut("train_data", mapTrainDataList)
                    .fluentPut("nlu_predict_ng", data)
                    .fluentPut("train_optimal_data", trainOptimalData);
            RhRes.Data responseData = this.executeRhRequest(URL_TEXT_OPT_GEN, requestParam, token);
            if (Objects.nonNull(responseData)) {
                return responseData;
            }
        } catch (Exception e) {
            log.error("调用扩增语料生成接口失败", e);
            return null;
        }
        return null;
    }

    /**
     * 获取异步语料生成的任务结果
     *
     * @param taskId
     */
    public RhRes.Data getTextGenerateResult(String taskId, String token) {
        try {
            JSONObject requestParam = new JSONObject().fluentPut("task_id", taskId);
            // Uses the same null-on-failure contract as the other text generation calls, so a
            // pending or missing task cannot be told apart from an error by the return value
            // alone.
            RhRes.Data responseData = this.executeRhRequest(URL_TEXT_GET_RESULT, requestParam, token);
            if (Objects.nonNull(responseData)) {
                return responseData;
            }
        } catch (Exception e) {
            log.error("调用语料生成获取结果接口失败", e);
            return null;
        }
        return null;
    }


    /**
     * 模型批量推理
     *
     * @param data
     */
    public RhRes.Data modelInference(String projectCode, boolean esEnable, JSONObject llmParam, JSONObject nluParam, List<JSONObject> data, String token) {
        // There is no try block. Transport errors from RestTemplate, and the NullPointerException
        // raised by a null llmParam, reach the caller unchanged.
        JSONObject requestData = new JSONObject();
        requestData.put("project_name", projectCode);
        // projectCode is sent twice, as project_name and as assistant_id.
        requestData.put("assistant_id", projectCode);
        requestData.put("es_mode", esEnable);
        requestData.put("nlu_deploy_name", nluParam);
        //大模型部署附加key
        requestData.put("llm_deploy_name", llmParam.getString("llmPromptId"));
        requestData.put("llm_guide_deploy_name", "");
        //大模型类型附加key
        requestData.put("llm_foundation_model", llmParam.getString("llmModel"));
        // The threshold is fixed and sent as the string 0.8, not as a number.
        requestData.put("threshold", "0.8");
        requestData.put("batch", data);
        RhRes.Data responseData = this.executeRhRequest(URL_MODEL_BATCH_INFERENCE, requestData, token);
        Assert.notNull(responseData,()-> new BusinessException("大小模型测试失败 responseData 为null"));
        // Both the outer code (through a null) and the inner code must be 0. Either failure
        // becomes a BusinessException carrying the test-failure prefix.
        Assert.isFalse(responseData.getCode() != 0,()-> new BusinessException("大小模型测试失败"+responseData.getMsg()));
        return responseData;
    }

    /**
     * 小模型置信度评估
     *
     * @param data
     */
    public RhRes.Data model2Confidence(String projectCode,String modeCode, List<JSONObject> data, String token) {
        JSONObject requestData = new JSONObject();
        requestData.put("project_name", projectCode);
        JSONObject nluParam = new JSONObject();
        // The deploy name is built from modeCode: for modeCode X7 the request carries
        // nlu_deploy_name {model_2: deploy_model2_X7}.
        nluParam.put("model_2", "deploy_model2_"+modeCode);
        requestData.put("nlu_deploy_name", nluParam);
        requestData.put("test_data", data);
        // There are no checks. The result is null when the outer code is not 0, the inner code is
        // left to the caller, and exceptions propagate.
        RhRes.Data responseData = this.executeRhRequest(URL_MODEL_EVEL_CONFIDENCE, requestData, token);
        return responseData;
    }





    /**
     * 修改提示词
     */
    public RhRes.Data modifyLLMPrompt(String llmPromptId, String mode, String systemPrompt,String inputPrompt, String token) {
        JSONObject requestData = new JSONObject();
        requestData.put("llm_prompt_id", llmPromptId);
        requestData.put("mode", mode);
        requestData.put("system_prompt", systemPrompt);
        requestData.put("input_prompt", inputPrompt);
        // Same contract as model2Confidence: null on an outer failure, no exception wrapping,
        // inner code unchecked.
        RhRes.Data responseData = this.executeRhRequest(URL_MODEL_LLM_PROMPT_MODIFY, requestData, token);
        return responseData;
    }

    /**
     * 跨区部署
     *
     * @param basicInfo
     * @param createMode
     * @param deployName
     * @param deployArea
     * @param deployMode
     */
    public void crossAreaDeploy(Map basicInfo, String createMode, String deployName, String deployArea, String deployMode,String token) {
        try {
            JSONObject requestParam = new JSONObject();
            requestParam.put("basic_info", basicInfo);
            requestParam.put("create_mode", createMode);
            requestParam.put("deploy_mode",deployMode);
            requestParam.put("deploy_name", deployName);
            //部署区域
            requestParam.put("deploy_area", deployArea);
            RhRes.Data data = this.executeRhRequest(URL_CROSS_AREA_DEPLOY, requestParam, token);
            // A null data throws NullPointerException here. That and a nonzero inner code both end
            // in the fixed BusinessException below, so the inner msg appears only in the log.
            Assert.isTrue(data.getCode() == 0,()-> new BusinessException(data.getMsg()));
        } catch (Exception e) {
            log.error("AssistantRhApiHelper.crossAreaDeploy.error", e);
            throw new BusinessException("小模型跨区部署失败");
        }

    }

    /**
     * 调用大模型中间件接口写入更新数据
     * @param requestParam
     */
    public void writeEsUpdateData(JSONObject requestParam) {
        try {
            // requestParam is sent unchanged as the envelope's inner data, and a null token
            // triggers the fallback chain.
            RhRes.Data responseData = this.executeRhRequest(URL_ES_METADATA_UPSERT, requestParam, null);
            Assert.notNull(responseData,()-> new BusinessException("responseData 为null"));
            boolean codeIsFalse = responseData.getCode() != 0;
            Assert.isFalse(codeIsFalse,()-> new BusinessException(responseData.getMsg()));

        } catch (Exception e) {
            log.error("调用调用es接口批次写入资料失败", e);
            // Both a null response and an inner code other than 0 throw inside the try, so the
            // rethrown message is either that assertion's text or the transport error's.
            throw new BusinessException(e.getMessage());
        }
    }

    /**
     * 调用大模型中间件接口删除ES数据
     * @param requestParam
     */
    public void writeEsDeleteData(JSONObject requestParam) {
        try {
            // Mirrors writeEsUpdateData, with the delete model name.
            RhRes.Data responseData = this.executeRhRequest(URL_ES_METADATA_DELETE, requestParam, null);
            Assert.notNull(responseData,()-> new BusinessException("responseData 为null"));
            boolean codeIsFalse = responseData.getCode() != 0;
            Assert.isFalse(codeIsFalse,()-> new BusinessException(responseData.getMsg()));

        } catch (Exception e) {
            log.error("调用调用es接口批次删除资料失败", e);
            throw new BusinessException(e.getMessage());
        }
    }

    //------------------------------------------- private //------------------------------------------
    /**
     * 执行request请求
     *
     * @param modelUrl
     * @param requestData
     */
    private RhRes.Data executeRhRequest(String modelUrl, JSONObject requestData, String useToken) {
        // Every model goes through this one URL; the model name travels inside the body.
        String requestUrl = rhDomain + URL_COMMON_HDL;

        // Tokens are tried in order: the caller's, then the current user's IAM token, then the
        // integration token. The first test uses isEmpty and the second isBlank, so a caller token
        // of only spaces skips the user token and goes straight to the integration token.
        if(StringUtils.isEmpty(useToken)) {
            useToken = UserHelper.getCurrentIamToken();
        }
        if(StringUtils.isBlank(useToken)){
            useToken = iamServiceApiHelper.getIntegrationToken();
        }

        //build request header
        final HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);

        // 设置中间件token
        httpHeaders.add("token", useToken);
        // The same resolved token is sent in two headers.
        httpHeaders.add("digi-middleware-auth-user", useToken);
        httpHeaders.add("digi-middleware-auth-app", appToken);

        // build request body
        JSONObject requestParam = this.buildRequestBody(modelUrl, requestData);
        HttpEntity<JSONObject> entity = new HttpEntity<>(requestParam, httpHeaders);

        // execute request
        MDC.put("requestParam", JSONUtil.toJsonStr(requestParam));
        ResponseEntity<RhRes> result;
        try {
            log.info("executeRhRequest #pre,url : {}, param : {}", requestUrl, JSON.toJSONString(requestParam));
            // Exceptions from postForEntity, such as an HTTP error status or an I/O failure, are
            // not caught here; each public method decides what to do with them.
            result = this.restTemplate.postForEntity(requestUrl, entity, RhRes.class);
            MDC.put("responseResult", JSON.toJSONString(result));
            log.info("executeRhRequest #post,result : {}", JSON.toJSONString(result));
        } finally {
            MDC.remove("requestParam");
            MDC.remove("responseResult");
        }

        // An empty body fails with NullPointerException through requireNonNull before it is
        // unwrapped.
        return this.getResponseData(Objects.requireNonNull(result.getBody()));
    }

    /**
     * Wraps the payload two levels deep. For project/delete the body is {key:0,
     * asynchronous:false, data:{method:CLU_IE, model:project/delete, topic:AI, timeout:240,
     * data:{create_mode, basic_info}}}.
     */
    private JSONObject buildRequestBody(String modelUrl, JSONObject data) {

        JSONObject dataBody = new JSONObject();
        dataBody
                .fluentPut("method","CLU_IE")
                .fluentPut("model", modelUrl)
                .fluentPut("topic","AI")
                .fluentPut("timeout", 240)
                .fluentPut("data", data);
        JSONObject body = new JSONObject();
        body
                .fluentPut("key","0")
                .fluentPut("asynchronous", false)
                .fluentPut("data", dataBody);

        return body;
    }


    /**
     * 获取返回结果中的有效数据
     *
     * @param responseBody
     * @return
     */
    private RhRes.Data getResponseData(RhRes responseBody) {
        Integer code = responseBody.getCode();
        // A null code is treated like any nonzero code, so only an explicit 0 yields data. The
        // inner Data can still carry its own nonzero code, which only some callers check.
        if (code == null || code != 0) {
            return null;
        }
        return responseBody.getData();
    }

}
