/*
 * Serves the /ai REST endpoints for AI-assisted model, field, hook and requirement-document
 * generation, returning results wrapped in ResultBean. Field, OCR and generic generation requests
 * are turned into an IntelligentGenerationDto (template type, placeholders, command, files,
 * history) and handed to kafkaMiddleService.executeGpt. Upload, session, chat, document and
 * knowledge endpoints delegate to gptExecuteService. Daily per-user call quotas live in Redis
 * under a quota key with the current user's name appended. The limit comes from preset data, with
 * an AIConstant default. gptGenerateHook enforces and increments its counter, while
 * calculateLeftCount only reports remaining calls.
 */
package com.drarenor.athena.controller.ai;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.ai.DataEntryConverter;
import com.drarenor.athena.ai.DtdConverter;
import com.drarenor.athena.ai.GPTExecuteService;
import com.drarenor.athena.ai.MonitorRuleConverter;
import com.drarenor.athena.ai.enums.ChatGPTMessage;
import com.drarenor.athena.ai.enums.ChatGPTMessageEnum;
import com.drarenor.athena.ai.interaction.SceneKey;
import com.drarenor.athena.base.ParamBean;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.constant.AIConstant;
import com.drarenor.athena.domain.ai.skill.SkillDefine;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.CheckSqlByAiReqDto;
import com.drarenor.athena.dto.ai.ChatGPTPrompt;
import com.drarenor.athena.dto.ai.ChatGPTPromptDTO;
import com.drarenor.athena.dto.ai.ExecuteGptDto;
import com.drarenor.athena.dto.ai.GPTChatInfoDto;
import com.drarenor.athena.dto.ai.GPTChatLog;
import com.drarenor.athena.dto.ai.GPTChatResult;
import com.drarenor.athena.dto.ai.GPTModelFieldResponse;
import com.drarenor.athena.dto.ai.GPTModelResponse;
import com.drarenor.athena.dto.ai.GPTModelTableDto;
import com.drarenor.athena.dto.ai.IntelligentGenerationDto;
import com.drarenor.athena.dto.ai.MockPo;
import com.drarenor.athena.dto.ai.OCRFormRequest;
import com.drarenor.athena.dto.ai.WordPromptAIRequest;
import com.drarenor.athena.enums.GPTKeyEnum;
import com.drarenor.athena.enums.GPTModeEnum;
import com.drarenor.athena.enums.GPTTemplateEnum;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.http.DptaiApiHelper.DptAIApiHelper;
import com.drarenor.athena.http.deploymentDevPlatform.dto.AIHooksReqDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.AIHooksResDto;
import com.drarenor.athena.mongodb.domain.ai.GPTKnowledgeMap;
import com.drarenor.athena.mongodb.domain.ai.GPTUploadLog;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.service.RedisService;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.kafkaMiddle.KafkaMiddleService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.user.UserHelper;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 模型智能生成
 */
@Slf4j
@RestController
@RequestMapping(value = {"/ai"})
public class AIController {

    // Receives each IntelligentGenerationDto built in this class; depending on the endpoint,
    // executeGpt's result is used as an ExecuteGptDto, a GPTModelTableDto or a field list.
    @Autowired
    private KafkaMiddleService kafkaMiddleService;
    @Autowired
    private DataEntryConverter dataEntryConverter;
    @Autowired
    private GPTExecuteService gptExecuteService;
    @Autowired
    private DmcService dmcService;
    @Autowired
    private DtdConverter dtdConverter;
    @Autowired
    private MonitorRuleConverter monitorRuleConverter;

    // Holds the per-user daily call counters, keyed by quota name followed directly by the user
    // name.
    @Resource
    private RedisService redisService;
    // Supplies the configured daily limit for a quota key; the stored value string goes through
    // Integer.valueOf, so a non-numeric value makes the calling endpoint throw
    // NumberFormatException.
    @Resource
    private PresetDataService presetDataService;

    @Resource
    private DptAIApiHelper dptAIApiHelper;

    // Falls back to athena-lcdp when the property is absent; gptGenerateHook writes it into every
    // hook request.
    @Value("${module.lcdp.appId:athena-lcdp}")
    private String devAppId;

    // Forwards the body unchanged; no quota check or counter change happens in this method.
    @PostMapping("/intelligentGeneration")
    public ResultBean<ExecuteGptDto> saveFavouriteActivity(@RequestBody IntelligentGenerationDto intelligentGeneration){
        return ResultBean.success(kafkaMiddleService.executeGpt(intelligentGeneration));
    }

    /**
     * description:计算剩余可用调用次数
     * param: 生成类型
     */
    @GetMapping("/calculateAILeftCount")
    public ResultBean<Integer> calculateAILeftCount(@RequestParam(defaultValue = "field") String generationType) {

        // Kept for any generationType other than the three below, and returned without touching
        // Redis.
        Integer leftCount = AIConstant.SYSTEM_USER_CALL_NUMBER;

        // "field" and "ocr" both read the GPT_MODEL_FIELD_CALL_NUMBER counter, so they report the
        // same number; "hook" reads the counter that gptGenerateHook increments.
        if ("field".equals(generationType)) {
            leftCount = calculateLeftCount("GPT_MODEL_FIELD_CALL_NUMBER");
        } else if ("ocr".equals(generationType)) {
            leftCount = calculateLeftCount("GPT_MODEL_FIELD_CALL_NUMBER");
        } else if ("hook".equals(generationType)) {
            leftCount = calculateLeftCount("DAP_AI_HOOKS_CALL_NUMBER");
        }

        return ResultBean.success(leftCount);
    }

    // Builds a one-placeholder request from the user's text, adds any chat history, picks a
    // template by model type, then copies the table result into the response together with the
    // remaining field quota.
    @PostMapping("/gptGenerateFieldName")
    public ResultBean<GPTModelResponse> gptGenerateFieldName(@RequestBody WordPromptAIRequest request){

        GPTModelResponse response = new GPTModelResponse();

        // 参数校验
        Assert.isTrue(StringUtils.isNotBlank(request.getContent()), "输入内容不能为空");

        // The placeholder list has exactly one entry: the token name "#(content)" paired with the
        // user's text.
        Map<String, String> map = new HashMap<>();
        map.put("name", "#(content)");
        map.put("value", request.getContent());

        IntelligentGenerationDto intelligentGenerationDto = new IntelligentGenerationDto();
        intelligentGenerationDto.setPlaceholders(Arrays.asList(map));

        if (CollectionUtil.isNotEmpty(request.getHistoryPrompts())) {

            List<ChatGPTPrompt> historyPrompt = new ArrayList<>();
            for (ChatGPTPromptDTO his : request.getHistoryPrompts()) {
                // ChatGPTMessageEnum.valueOf needs the role to match a constant name exactly,
                // including case; otherwise it throws IllegalArgumentException and the whole
                // request fails.
                ChatGPTPrompt gptPrompt = new ChatGPTPrompt(ChatGPTMessageEnum.valueOf(his.getRole()), his.getContent());
                historyPrompt.add(gptPrompt);
            }
            intelligentGenerationDto.setHistoryPrompt(historyPrompt);
        }

        // Only the TRANSACTION type selects the transaction template; any other value, null
        // included, gets the default field template.
        if (ModelTypeEnum.TRANSACTION.getType().equals(request.getModelType())) {
            intelligentGenerationDto.setType(GPTTemplateEnum.ASKING_FIELD_TRANSACTION.getType());
        } else {
            intelligentGenerationDto.setType(GPTTemplateEnum.ASKING_FIELD_DEFAULT.getType());
        }

        GPTModelTableDto executeGpt = kafkaMiddleService.executeGpt(intelligentGenerationDto);

        response.setTableName(executeGpt.getTableName());
        response.setName(executeGpt.getName());
        response.setDescription(executeGpt.getDescription());
        response.setLang(executeGpt.getLang());
        response.setDataList(executeGpt.getTableFields());
        // Read after executeGpt returns; this method never writes the counter itself, so it
        // reports whatever count Redis holds at that moment.
        response.setLeftCount(calculateLeftCount("GPT_MODEL_FIELD_CALL_NUMBER"));
        response.setResult(executeGpt.getResult());

        return ResultBean.success(response);

    }

    // Sends the single image URL as the only file, with command "ask" and the OCR form template;
    // the remaining field quota is attached the same way as for text generation.
    @PostMapping("/gptGenerateFieldsByOCR")
    public ResultBean<GPTModelResponse> gptGenerateFieldsByOCR(@RequestBody OCRFormRequest request) {

        GPTModelResponse response = new GPTModelResponse();

        // 参数校验
        Assert.isTrue(StringUtils.isNotBlank(request.getFileURL()), "图片不能为空");

        IntelligentGenerationDto intelligentGenerationDto = new IntelligentGenerationDto();

        intelligentGenerationDto.setType(GPTTemplateEnum.ASKING_FIELD_OCR_FORM.getType());
        intelligentGenerationDto.setCmd("ask");
        intelligentGenerationDto.setFiles(Arrays.asList(request.getFileURL()));

        GPTModelTableDto gptModelTableDto = kafkaMiddleService.executeGpt(intelligentGenerationDto);

        response.setTableName(gptModelTableDto.getTableName());
        response.setName(gptModelTableDto.getName());
        response.setDescription(gptModelTableDto.getDescription());
        response.setLang(gptModelTableDto.getLang());
        response.setDataList(gptModelTableDto.getTableFields());
        response.setLeftCount(calculateLeftCount("GPT_MODEL_FIELD_CALL_NUMBER"));
        return ResultBean.success(response);
    }

    // The request's cmd is passed through as is; formDef is validated and forwarded only when cmd
    // is "update", and for any other command it is left unset.
    @PostMapping("/GptOCRFormPromptOperate")
    public ResultBean<GPTModelFieldResponse> gptOCRFormPromptOperate(@RequestBody OCRFormRequest request) {

        GPTModelFieldResponse response = new GPTModelFieldResponse();

        // 参数校验
        if ("update".equals(request.getCmd())) {
            Assert.isTrue(StringUtils.isNotBlank(request.getFormDef()), "提示词prompt不能为空");
        }

        IntelligentGenerationDto intelligentGenerationDto = new IntelligentGenerationDto();
        intelligentGenerationDto.setType(GPTTemplateEnum.ASKING_FIELD_OCR_FORM.getType());
        intelligentGenerationDto.setCmd(request.getCmd());

        if ("update".equals(request.getCmd())) {
            intelligentGenerationDto.setFormDef(request.getFormDef());
        }

        response.setDataList(kafkaMiddleService.executeGpt(intelligentGenerationDto));

        return ResultBean.success(response);
    }

    // Checks the user's daily hook quota, calls the hook generator, then increments the counter; a
    // rejected call leaves the counter unchanged.
    @PostMapping("/gptGenerateHook")
    public ResultBean<AIHooksResDto> gptGenerateHook(@RequestBody AIHooksReqDto request) {

        // No separator is added, so for user "u1" the key becomes "DAP_AI_HOOKS_CALL_NUMBERu1".
        String redisUserKey = "DAP_AI_HOOKS_CALL_NUMBER" + UserHelper.getCurrentUser().getName();
        // 参数校验
        Assert.isTrue(StringUtils.isNotBlank(request.getQuestion()), "问题描述不能为空");

        // Overwrites whatever the client sent for app id, token, debug and stream, so these four
        // fields always come from the server side.
        request.setDevAppId(devAppId);
        request.setToken(CurThreadInfoUtils.getIamToken());
        request.setDebug(false);
        request.setStream(false);

        // 默认是系统默认值, 调用接口次数超过服务默认系统数据的情况
        PresetData presetDataObject = presetDataService.getPresetDataObject("DAP_AI_HOOKS_CALL_NUMBER");
        // Hook calls use SYSTEM_USER_CALL_DAP_NUMBER as their default, not the
        // SYSTEM_USER_CALL_NUMBER default used by calculateLeftCount.
        Integer callNumber = ObjectUtil.isNotEmpty(presetDataObject) ? Integer.valueOf(presetDataObject.getValue()) : AIConstant.SYSTEM_USER_CALL_DAP_NUMBER;
        Long expireTime = calculateExpireTime();
        Object o = redisService.get(redisUserKey);
        // The first call of the day creates the counter at 0, with a TTL running out at the next
        // midnight, and skips the limit check. Later calls pass while the count is below the
        // limit. With a limit of 5, stored counts 0 through 4 pass, and at 5 the Assert throws
        // "当日使用次数已达5次".
        if (o == null) {
            redisService.set(redisUserKey, 0, expireTime);
        } else {
            Integer count = (Integer) o;
            Assert.isTrue(count < callNumber, String.format("当日使用次数已达%d次", callNumber));
        }

        // The counter is incremented only after aiGenerateHooks returns, so a call that throws is
        // not counted.
        AIHooksResDto response = dptAIApiHelper.aiGenerateHooks(request);
        log.info("aiGenerateHooks ai hooks 返回内容："+response);
        redisService.incr(redisUserKey, 1);

        return ResultBean.success(response);
    }

    // Returns the seconds from now until the next local midnight, used as the counter TTL so
    // quotas reset daily; at 23:00:00 it returns 3600.
    private Long calculateExpireTime() {
        LocalDateTime now = LocalDateTime.now();

        // 明天的00:00
        LocalDateTime tomorrow = LocalDateTime.of(LocalDate.now().plusDays(1), LocalTime.MIDNIGHT);

        return now.until(tomorrow, ChronoUnit.SECONDS);
    }

    // Remaining calls are limit minus the stored count. With a limit of 10 and a count of 3 it
    // returns 7. A missing key, or any exception inside the try (for example no current user, or a
    // non-Integer value), returns the full limit. A bad preset value still throws, because it is
    // parsed before the try.
    private Integer calculateLeftCount(String key) {
        PresetData presetDataObject = presetDataService.getPresetDataObject(key);
        Integer callNumber = ObjectUtil.isNotEmpty(presetDataObject) ? Integer.valueOf(presetDataObject.getValue()) : AIConstant.SYSTEM_USER_CALL_NUMBER;
        try {
            String userNumberKey = key + UserHelper.getCurrentUser().getName();

            // 不存在, 可以继续调用
            if (!redisService.hasKey(userNumberKey)) {
                return callNumber;
            }

            Integer count = (Integer) redisService.get(userNumberKey);

            return callNumber - count;
        } catch (Exception e) {
            e.printStackTrace();
            return callNumber;
        }

    }

    // Expects a JSON object with "step1" as an object and "step2" to "step4" as arrays; each part
    // is re-serialized to a string for dataEntryConverter, and the resulting PageDesign is
    // returned.
    @PostMapping("/test")
    public ResultBean test(@RequestBody String json, @RequestParam("appCode") String appCode) {
        JSONObject jsonObject = JSON.parseObject(json);
        PageDesign pageDesign = dataEntryConverter.convert(appCode, JSON.toJSONString(jsonObject.getJSONObject("step1")), JSON.toJSONString(jsonObject.getJSONArray("step2")),
                JSON.toJSONString(jsonObject.getJSONArray("step3")), JSON.toJSONString(jsonObject.getJSONArray("step4")));
        return ResultBean.success(pageDesign);
    }

    @PostMapping("/test2")
    public ResultBean test2(@RequestBody String text, @RequestParam("appCode") String appCode) {
        // The body is split on ten hyphens; fewer than four segments throws
        // ArrayIndexOutOfBoundsException, and segments after the fourth are ignored.
        String[] split = text.split("----------");
        dtdConverter.convert(appCode, "123", split[0], split[1], split[2], split[3]);
        return ResultBean.success();
    }

    @PostMapping("/test3")
    public ResultBean test3(@RequestBody String text, @RequestParam("appCode") String appCode) {
        // Passes the whole body as text, with null as the second argument.
        monitorRuleConverter.convert(appCode, null, text);
        return ResultBean.success();
    }

    @PostMapping("/test4")
    public ResultBean test4(@RequestBody String text) {
        List<JSONObject> jsonObjects = JSON.parseArray(text, JSONObject.class);
        for (JSONObject jsonObject : jsonObjects) {
            String code = jsonObject.getString("code");
            SkillDefine skillDefine = new SkillDefine();
            switch (code) {
                case "system_data_sense":
                case "structured_data_recognition":
                case "task_feature_matching":
                case "mail_info":
                default:
                    break;
            }

        }

        return ResultBean.success();
    }

    // Stores the uploaded file as base data for the given app and model, under the
    // prdToCode_basedata scene name.
    @PostMapping("upload/{appCode}/{modelCode}")
    public ResultBean uploadPrd(@PathVariable String appCode, @PathVariable String modelCode, @RequestBody MultipartFile file) throws IOException {
        gptExecuteService.uploadBaseData(file, appCode, modelCode, SceneKey.prdToCode_basedata.name());
        return ResultBean.success();
    }

    // Both this upload and the detect upload go to uploadPrd and differ only in the GPTModeEnum
    // value passed.
    @PostMapping("upload/dtd/{appCode}")
    public ResultBean uploadDtdPrd(@PathVariable String appCode, @RequestBody MultipartFile file) throws IOException {
        gptExecuteService.uploadPrd(file, appCode, GPTModeEnum.PARSE_DTD);
        return ResultBean.success();
    }

    @PostMapping("upload/detect/{appCode}")
    public ResultBean uploadDetectPrd(@PathVariable String appCode, @RequestBody MultipartFile file) throws IOException {
        gptExecuteService.uploadPrd(file, appCode, GPTModeEnum.PARSE_DETEECT);
        return ResultBean.success();
    }

    // Returns the service's ResultBean directly, so its success or error state is decided there.
    @GetMapping("gptResult/{appCode}")
    public ResultBean getGptResult(@PathVariable String appCode) {
        return gptExecuteService.getExecuteGptResult(appCode);
    }

    // The session endpoints work per appCode: get-or-create returns the chat log, and close ends
    // the session for that app.
    @GetMapping("getGptSession/{appCode}")
    public ResultBean<GPTChatLog> getOrCreateSession(@PathVariable String appCode) {
        return ResultBean.success(gptExecuteService.getOrCreateSession(appCode));
    }

    @GetMapping("closeGptSession/{appCode}")
    public ResultBean closeGPTSession(@PathVariable String appCode) {
        gptExecuteService.closeGPTSession(appCode);
        return ResultBean.success();
    }

    // Chats under the BASE_INFO_ASKING_PRD key and wraps the returned string; chatResult looks up
    // a result by uuid and returns the service's ResultBean unchanged.
    @PostMapping("chatWithGPT/{appCode}")
    public ResultBean<String> chatWithGPT(@PathVariable String appCode, @RequestBody GPTChatInfoDto gptChatInfoDto) {
        return ResultBean.success(gptExecuteService.chatWithGPT(appCode, gptChatInfoDto, GPTKeyEnum.BASE_INFO_ASKING_PRD));
    }
    @PostMapping("chatResult/{uuid}")
    public ResultBean<GPTChatResult> chatResult(@PathVariable String uuid) {
        return gptExecuteService.chatResult(uuid);
    }

    // Generates the requirement document for the app under the BASE_INFO_GENERATE_PRD key and
    // returns the service's string.
    @GetMapping("generatePrd/{appCode}")
    public ResultBean<String> generatePrd(@PathVariable String appCode) {
        return ResultBean.success(gptExecuteService.generatePrd(appCode, GPTKeyEnum.BASE_INFO_GENERATE_PRD));
    }

    // Streams the stored file in 1024-byte chunks under a fixed attachment name. URL-encoding
    // keeps the header value ASCII. The loop stops when read returns -1, and try-with-resources
    // closes the output stream and then the input stream.
    @GetMapping("downloadPrd/{fileId}")
    public void downloadPrd(@PathVariable String fileId, HttpServletResponse response) throws IOException {
        try (InputStream inputStream = dmcService.download(fileId)) {
            response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode("需求规格.md", "UTF-8"));
            byte[] buffer = new byte[1024];
            try (OutputStream outputStream = response.getOutputStream()) {
                int len;
                while ((len = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                }
            }
        }
    }

    // Only the content field of the body is used to update the stored file.
    @PostMapping("savePrd/{fileId}")
    public ResultBean<String> savePrd(@PathVariable String fileId, @RequestBody GPTChatInfoDto gptChatInfoDto) throws IOException {
        return ResultBean.success(gptExecuteService.updateFileInfo(fileId, gptChatInfoDto.getContent()));
    }

    // Reads the whole file into memory as one UTF-8 string.
    @GetMapping("getFileContent/{fileId}")
    public ResultBean<String> getFileContent(@PathVariable String fileId) {
        InputStream inputStream = dmcService.download(fileId);
        String content = IoUtil.readUtf8(inputStream);
        return ResultBean.success(content);
    }

    // ParamBean has no annotation, so Spring binds it from request parameters; the service's
    // ResultBean is returned as is.
    @GetMapping("getPrds/{appCode}")
    public ResultBean<List<GPTUploadLog>> getAllPrdInfos(@PathVariable String appCode, ParamBean<String> paramBean) {
        return gptExecuteService.getAllPrds(appCode, paramBean);
    }

    // Deletes the listed file ids within the given app.
    @PostMapping("deletePrds/{appCode}")
    public ResultBean deletePrd(@PathVariable String appCode, @RequestBody List<String> fileIds) {
        gptExecuteService.deletePrds(appCode, fileIds);
        return ResultBean.success();
    }

    // Saves the whole list in one service call.
    @PostMapping("addGPTKnowledge")
    public ResultBean saveGPTKnowledgeMap(@RequestBody List<GPTKnowledgeMap> gptKnowledgeMaps) {
        gptExecuteService.saveGPTKnowledgeMap(gptKnowledgeMaps);
        return ResultBean.success();
    }

    // Passes raw chat messages to the service and returns success without any result data.
    @PostMapping("testGPT")
    public ResultBean testGPT(@RequestBody List<ChatGPTMessage> messages) {
        gptExecuteService.test(messages);
        return ResultBean.success();
    }

    // These two GET endpoints change settings held in gptExecuteService, so each change affects
    // later calls that go through that service.
    @GetMapping("setLatchSize/{size}")
    public ResultBean setLatchSize(@PathVariable int size) {
        gptExecuteService.setLatchSize(size);
        return ResultBean.success();
    }

    @GetMapping("setGptUrl")
    public ResultBean setGptUrl(@RequestParam("url") String url) {
        gptExecuteService.setGptUrl(url);
        return ResultBean.success();
    }

    // Returns the string produced by the service for the uploaded spreadsheet.
    @PostMapping("upload/excel/{appCode}")
    public ResultBean<String> uploadExcel(@PathVariable String appCode, @RequestBody MultipartFile file) throws IOException {
        return ResultBean.success(gptExecuteService.uploadExcel(file, appCode));
    }

    // Returns the rows the service generates for the MockPo description, as a list of maps.
    @PostMapping("mock")
    public ResultBean<List<Map>> mock(@RequestBody MockPo mockPo) {
        return ResultBean.success(gptExecuteService.mock(mockPo));
    }

    // @Validated runs bean validation on the body before the method body runs, so an invalid dto
    // fails before gptExecuteService is called.
    @Operation(summary = "sql生成查询方案-AI校验sql", description = "sql生成查询方案-AI校验sql")
    @PostMapping(value = "/checkSqlByAi")
    public ResultBean<ExecuteGptDto> checkSqlByAi(@RequestBody @Validated CheckSqlByAiReqDto dto){
        return ResultBean.success(gptExecuteService.checkSqlByAi(dto));
    }
}
