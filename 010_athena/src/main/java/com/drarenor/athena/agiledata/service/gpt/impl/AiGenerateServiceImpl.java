/*
 * Builds AI-generated scene triggers from a data flow and a free-text requirement. getSourceData
 * gathers the dictionary entries, the data flow and its pulling action. generatePrompt renders
 * them through a FreeMarker template into a system prompt, and aiRest posts that prompt with the
 * user's description to the AI gateway. extractJson pulls the fenced JSON block out of the reply,
 * and AigenerateUtil turns it into a SceneTrigger whose name and description are then translated.
 * getTrainData runs the same prompt building over an existing trigger and asks the model to
 * describe it, producing an instruction/input/output training record.
 */
package com.drarenor.athena.agiledata.service.gpt.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.domain.ai.AILogInfo;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlow;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowNode;
import com.drarenor.athena.agiledata.domain.sceneTemplate.SceneTemplateConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.BasicConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ColumnFieldInfo;
import com.drarenor.athena.agiledata.domain.sceneTrigger.Intention;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ShowData;
import com.drarenor.athena.agiledata.dto.ai.AiConfig;
import com.drarenor.athena.agiledata.dto.ai.AiData;
import com.drarenor.athena.agiledata.dto.ai.AiDo;
import com.drarenor.athena.agiledata.dto.ai.AiPrompt;
import com.drarenor.athena.agiledata.dto.ai.AiRequestDo;
import com.drarenor.athena.agiledata.dto.ai.FtlTemplate;
import com.drarenor.athena.agiledata.dto.ai.PageDto;
import com.drarenor.athena.agiledata.dto.ai.PrivateAiRequset;
import com.drarenor.athena.agiledata.dto.ai.RtnScene;
import com.drarenor.athena.agiledata.dto.ai.SourceData;
import com.drarenor.athena.agiledata.dto.ai.TrainVo;
import com.drarenor.athena.agiledata.enums.AiFunctionTypeEnums;
import com.drarenor.athena.agiledata.service.DataFlowService;
import com.drarenor.athena.agiledata.service.SceneTriggerService;
import com.drarenor.athena.agiledata.service.TargetDataService;
import com.drarenor.athena.agiledata.service.gpt.AiGenerateService;
import com.drarenor.athena.agiledata.service.gpt.AiLogInfoService;
import com.drarenor.athena.agiledata.utils.AiParseUtil;
import com.drarenor.athena.agiledata.utils.AigenerateUtil;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.user.UserHelper;

import freemarker.core.XMLOutputFormat;
import freemarker.template.Configuration;
import freemarker.template.Template;

import jakarta.annotation.Resource;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Stateless Spring service: every call rebuilds its config and prompt from the classpath and the
 * injected services, so no state is shared between requests apart from the injected beans and
 * configuration values.
 */
@Slf4j
@Service
public class AiGenerateServiceImpl implements AiGenerateService {

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private TargetDataService targetDataService;

    @Autowired
    private DataFlowService dataFlowService;

    @Autowired
    private SceneTriggerService sceneTriggerService;

    @Autowired
    private TranslateService translateService;

    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Base address of the AI gateway; AI_URL is appended to it for both aiRest and aiRestDesc.
     */
    @Value("${rest-url.airh}")
    private String airhUrl;

    @Value("${rest-url.appToken}")
    private String appToken;


    /**
     * Base address of the chat-completions style endpoint; PRIVATE_AI_URL is appended to it in
     * aiPrivateRest.
     */
    @Value("${rest-url.privateAi}")
    private String privateAiUrl;
    @Autowired
    private AiLogInfoService aiLogInfoService;

    public static final String PRIVATE_AI_URL = "/v1/chat/completions";

    public static final String AI_URL = "/api/ai/RH";
    /**
     * Class-relative folder from which FreeMarker loads prompt.ftl in generatePrompt.
     */
    public static final String TEMP_PATH = "/aglieData/ai";
    /**
     * Classpath location of the JSON file whose appendPrompt and modelJson values feed every
     * AiConfig.
     */
    public static final String DEFULTCONFIGPATH = "aglieData/ai/defultPromptConfig.json";

    /**
     * Dictionary key for target data entries, looked up per app code in getSourceData.
     */
    public static final String TARGET_DATA = "target_data";
    /**
     * Dictionary key for scene template entries, looked up with a null app code in getSourceData.
     */
    public static final String SCENE_TEMPLATE = "scene_template";


    /**
     * Wraps the request as {"key":0,"data":AiRequestDo}, posts it with the caller's IAM token and
     * the app token, and records token usage before the reply text is checked, so a call that
     * returns no text is still logged.
     */
    private JSONObject aiRest(AiDo aiDo, SourceData sourceData) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", 0);
        AiConfig aiConfig = getAiConfig(aiDo.getAppCode(), aiDo.getTenantId());
        AiRequestDo aiRequestDo = generateRequest(aiDo, aiConfig, sourceData);
        jsonObject.put("data", aiRequestDo);

        // The same IAM token is sent under two header names, next to the configured app token.
        String userToken = UserHelper.getCurrentIamToken();
        HttpHeaders headers = new HttpHeaders();
        headers.add("token", userToken);
        headers.add("digi-middleware-auth-user", userToken);
        headers.add("digi-middleware-auth-app", appToken);

        HttpEntity<JSONObject> httpEntity = new HttpEntity<>(jsonObject, headers);

        ResponseEntity<JSONObject> result;
        try {
            result = restTemplate.postForEntity(airhUrl + AI_URL, httpEntity, JSONObject.class);
        } catch (Exception e) {
            // Any transport error is rethrown unchecked, which lets generate count it as a failed
            // attempt and retry.
            throw new RuntimeException(e);
        }

        JSONObject body = result.getBody();

        // The gateway returns the model text under "data" and the token counts under "usage"; the
        // three usage fields are copied into the AILogInfo record.
        String replyText = body.getString("data");
        JSONObject usage = body.getJSONObject("usage");

        AILogInfo<String> aiLogInfo = new AILogInfo<>();
        aiLogInfo.setAppCode(aiDo.getAppCode());
        aiLogInfo.setTenantId(aiDo.getTenantId());
        aiLogInfo.setType(AiFunctionTypeEnums.SCENE.getCode());
        aiLogInfo.setCreateTime(new Date());
        aiLogInfo.setInputTokenCount(usage.getInteger("prompt_tokens"));
        aiLogInfo.setOutputTokenCount(usage.getInteger("completion_tokens"));
        aiLogInfo.setTotalTokenCount(usage.getInteger("total_tokens"));
        aiLogInfoService.insert(aiLogInfo);

        // A non-blank reply is then narrowed by extractJson, which can itself throw when no
        // suitable JSON block is found.
        if (StringUtils.isNotBlank(replyText)) {
            return extractJson(replyText);
        }
        throw new BusinessException("当前构建场景ai返回内容异常。关联数据" + aiDo.toString());
    }

    /**
     * Same gateway call as aiRest, but it uses the fixed description prompt built from a TrainVo,
     * returns the raw reply text and writes no usage log.
     */
    private String aiRestDesc(TrainVo trainVo) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", 0);
        AiConfig aiConfig = getAiConfig(null, null);
        AiRequestDo aiRequestDo = generateRequest(aiConfig, trainVo);
        jsonObject.put("data", aiRequestDo);

        String userToken = UserHelper.getCurrentIamToken();
        HttpHeaders headers = new HttpHeaders();
        headers.add("token", userToken);
        headers.add("digi-middleware-auth-user", userToken);
        headers.add("digi-middleware-auth-app", appToken);

        HttpEntity<JSONObject> httpEntity = new HttpEntity<>(jsonObject, headers);

        ResponseEntity<JSONObject> result;
        try {
            result = restTemplate.postForEntity(airhUrl + AI_URL, httpEntity, JSONObject.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        JSONObject body = result.getBody();

        String replyText = body.getString("data");


        if (StringUtils.isNotBlank(replyText)) {
            return replyText;
        }
        throw new BusinessException("当前构建场景ai返回内容异常。关联数据");
    }



    /**
     * Sends only the system and user messages from the normal request, with a fixed model name,
     * and reads choices[0].message.content as a JSON object. It returns null when the first choice
     * or its message is missing, and throws when choices is empty.
     */
    private JSONObject aiPrivateRest(AiDo aiDo, SourceData sourceData) {
        AiConfig aiConfig = getAiConfig(aiDo.getAppCode(), aiDo.getTenantId());
        AiRequestDo aiRequestDo = generateRequest(aiDo, aiConfig, sourceData);
        List<AiPrompt> prompt = aiRequestDo.getData().getPrompt();
        PrivateAiRequset privateAiRequset = new PrivateAiRequset();
        privateAiRequset.setModel("qwen2");
        privateAiRequset.setMessages(prompt);
        HttpHeaders headers = new HttpHeaders();
        JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(privateAiRequset));

        HttpEntity<JSONObject> httpEntity = new HttpEntity<>(jsonObject, headers);

        ResponseEntity<JSONObject> result;
        try {
            result = restTemplate.postForEntity(privateAiUrl + PRIVATE_AI_URL, httpEntity, JSONObject.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        JSONObject body = result.getBody();

        JSONArray jsonArray = body.getJSONArray("choices");
        if (!CollectionUtils.isEmpty(jsonArray)) {
            JSONObject choice = jsonArray.getJSONObject(0);
            if (choice != null) {
                JSONObject message = choice.getJSONObject("message");
                if (message != null) {
                    JSONObject content = message.getJSONObject("content");
                    return content;
                }
            }
            return null;
        }

        throw new BusinessException("当前构建场景ai返回内容异常。关联数据" + aiDo.toString() + "返回数据" + jsonArray.toJSONString());
    }


    /**
     * The system message carries the rendered template and the user message carries the
     * requirement text; they are added in that order, so the model sees context before the
     * question. Timeout and model id are fixed values.
     */
    private AiRequestDo generateRequest(AiDo aiDo, AiConfig aiConfig, SourceData sourceData) {
        AiRequestDo aiRequestDo = new AiRequestDo();
        aiRequestDo.setTopic("AI");
        aiRequestDo.setMethod(aiConfig.getModelType());
        aiRequestDo.setTimeout(200);
        aiRequestDo.setModel("1");

        AiData aiData = new AiData();
        aiData.setTemperature(aiConfig.getTemperature());
        aiData.setTop_p(aiConfig.getTop_p());
        aiData.setMax_tokens(aiConfig.getMax_tokens());
        AiPrompt system = new AiPrompt();
        system.setRole("system");
        system.setContent(generatePrompt(aiDo, aiConfig, sourceData));

        AiPrompt user = new AiPrompt();
        user.setRole("user");
        user.setContent(generateUserContent(aiDo));

        List<AiPrompt> prompts = new ArrayList<>();
        prompts.add(system);
        prompts.add(user);

        aiData.setPrompt(prompts);

        aiRequestDo.setData(aiData);
        return aiRequestDo;
    }

    /**
     * Builds a request that shows the model a TrainVo through its toString output and asks for a
     * short natural-language statement of the requirement behind it. The sampling settings are the
     * same as in the scene request.
     */
    private AiRequestDo generateRequest(AiConfig aiConfig, TrainVo trainVo) {
        AiRequestDo aiRequestDo = new AiRequestDo();
        aiRequestDo.setTopic("AI");
        aiRequestDo.setMethod(aiConfig.getModelType());
        aiRequestDo.setTimeout(200);
        aiRequestDo.setModel("1");

        AiData aiData = new AiData();
        aiData.setTemperature(aiConfig.getTemperature());
        aiData.setTop_p(aiConfig.getTop_p());
        aiData.setMax_tokens(aiConfig.getMax_tokens());
        AiPrompt system = new AiPrompt();
        system.setRole("system");
        // trainVo.toString() is concatenated into the prompt, so whatever the TrainVo holds at
        // call time (instruction, input and output) becomes part of the system message.
        system.setContent("请帮我分析低代码工具的配置信息。 " +
                "现在我有这样一组 由instruction作为基础数据，跟据一定的需求描述，生成output的数据，数据如下" + trainVo.toString() +
                "你需要帮助我分析一下生成的逻辑，用文字描述一下这个配置生成的需求是什么样。");
        AiPrompt user = new AiPrompt();
        user.setRole("user");
        user.setContent("请告诉我上面instruction生成output的需求，用自然语言简练描述," +
                "只需要分析一下 计算字段 维度 度量或者过滤条件等信息是怎么得到的，在描述中不要带上字段名，用字段中文名称以自然语言描述。其他信息不需要描述。");

        List<AiPrompt> prompts = new ArrayList<>();
        prompts.add(system);
        prompts.add(user);

        aiData.setPrompt(prompts);

        aiRequestDo.setData(aiData);
        return aiRequestDo;
    }


    /**
     * Produces text such as the fixed lead-in followed by the description, then, if any intentions
     * exist, a second lead-in and each intention followed by a full stop; with no intentions only
     * the description part is returned.
     */
    private String generateUserContent(AiDo aiDo) {

        StringBuilder stringBuilder = new StringBuilder("现在我的需求描述如下：");
        String description = aiDo.getDescription();
        stringBuilder.append(description);

        List<Intention> question = aiDo.getQuestion();
        if (!CollectionUtils.isEmpty(question)) {
            stringBuilder.append("。我可能提问的问句如下：");
            for (Intention intention : question) {
                stringBuilder.append(intention.getIntention()).append("。");
            }
        }
        return stringBuilder.toString();

    }

    /**
     * Renders prompt.ftl with the FtlTemplate converted to a JSONObject as its data model, then
     * flattens the output into a single compact line. A fresh FreeMarker Configuration is created
     * on each call.
     */
    private String generatePrompt(AiDo aiDo, AiConfig aiConfig, SourceData sourceData) {
        Configuration cfg = new Configuration(
                Configuration.VERSION_2_3_23
        );
        try {
            cfg.setClassForTemplateLoading(this.getClass(), TEMP_PATH);
            cfg.setDefaultEncoding("UTF-8");
            // XML output escapes interpolated values, so a double quote in data becomes &quot;.
            // That is why &quot; is stripped below along with the raw quotes.
            cfg.setOutputFormat(XMLOutputFormat.INSTANCE);
            Writer out = new StringWriter();
            JSONObject jsonObject = (JSONObject) JSONObject.toJSON(getFtlTemplate(aiDo, aiConfig, sourceData));
            Template template = cfg.getTemplate("prompt.ftl", "utf-8");
            template.process(jsonObject, out);
            String result = out.toString();
            out.flush();
            out.close();
            cfg.setDefaultEncoding("UTF-8");
//            去除尖括号、引号、换行等字符
            result = result.replace("<", "");
            result = result.replace(">", "");
            result = result.replace("&quot;", "");
            result = result.replace("\"", "");
            result = result.replace("'", "");
            result = result.replace("\r\n", "");
            result = result.replace("\n", "");
            // The \s class covers spaces, tabs, carriage returns and newlines, so from here on the
            // prompt has no whitespace at all, including spaces inside descriptions.
            result = result.replaceAll("\\s", "");
            result = result.replace("\t", "");
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects everything the template reads. Scene templates come from the full template list,
     * while targetDatas is filled from the filtered templates in sourceData, which stays null when
     * there is no description or no template.
     */
    private FtlTemplate getFtlTemplate(AiDo aiDo, AiConfig aiConfig, SourceData sourceData) {
        FtlTemplate ftlTemplate = new FtlTemplate();
        ftlTemplate.setSceneTemplates(getTemplates(sourceData.getTemplates()));
        ftlTemplate.setDescription(aiDo.getDescription());
        // The literal string ${} is handed to the template as data rather than being interpreted
        // by FreeMarker.
        ftlTemplate.setRgx("${}");
        ftlTemplate.setTargetDatas(getTargets(sourceData.getFilterTemplates()));
        ftlTemplate.setAppendPrompt(aiConfig.getAppendPrompt());
        ftlTemplate.setModelJson(aiConfig.getModelJson());
        getDataFlow(aiDo, ftlTemplate, sourceData);
        return ftlTemplate;
    }

    /**
     * Returns the value of each dictionary entry in order; a null or empty list gives an empty
     * list, so the template always receives a list.
     */
    private List<String> getTargets(List<SceneTemplateConfig> dictByKey) {
        List<String> targets = new ArrayList<>();
        if (!CollectionUtils.isEmpty(dictByKey)) {
            for (SceneTemplateConfig sceneTemplateConfig : dictByKey) {
                targets.add(sceneTemplateConfig.getValue());
            }
        }
        return targets;
    }

    /**
     * Same extraction as getTargets, used for the full scene template list.
     */
    private List<String> getTemplates(List<SceneTemplateConfig> dictByKey) {
        List<String> targets = new ArrayList<>();
        if (!CollectionUtils.isEmpty(dictByKey)) {
            for (SceneTemplateConfig sceneTemplateConfig : dictByKey) {
                targets.add(sceneTemplateConfig.getValue());
            }
        }
        return targets;
    }

    /**
     * Fills the data flow name, description and field list of the template model. A missing data
     * flow is a business error, while a missing action just leaves the fields unset.
     */
    private void getDataFlow(AiDo aiDo, FtlTemplate ftlTemplate, SourceData sourceData) {
        String dataFlowCode = aiDo.getDataFlowCode();
        DataFlow dataFlow = sourceData.getDataFlow();
        if (dataFlow == null) {
            throw new BusinessException("数据流无数据，关联数据流code：" + dataFlowCode);
        }
        ftlTemplate.setDataFlowName(dataFlow.getDataFlowName());
        String description = dataFlow.getDescription();
        if (StringUtils.isNotBlank(description)) {
            ftlTemplate.setDataFlowDes(description);
        } else {
            // A blank description is stored as an empty string so the template never meets a null.
            ftlTemplate.setDataFlowDes("");
        }

        ActionMetaData action = sourceData.getAction();
        if (Objects.isNull(action)) {
            return;
        }


        List<ApiDataFieldMetadataDTO> resFields = new ArrayList<>();
        // Assumes the action has at least one request parameter. When the first one is of type
        // "object", the child fields of the response object become the columns; otherwise the
        // response object itself is treated as the single column.
        ApiDataFieldMetadataDTO dto = action.getRequest_parameters().get(0);
        if (StringUtils.equals("object", dto.getData_type())) {
            resFields = action.getResponse_object().getField();
        } else {
            resFields.add(action.getResponse_object());
        }


        List<ColumnFieldInfo> fieldInfos = new ArrayList<>();
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : resFields) {
            ColumnFieldInfo columnFieldInfo = new ColumnFieldInfo();
            MultiLanguageDTO fieldDescription = apiDataFieldMetadataDTO.getDescription();
            if (fieldDescription != null) {

                // The zh_CN description becomes the column's display name; a missing description
                // or a blank label leaves the name as an empty string.
                String zhCn = (String) fieldDescription.getZh_CN();
                if (StringUtils.isNotBlank(zhCn)) {
                    columnFieldInfo.setName(zhCn);
                }
            }
            if (StringUtils.isBlank(columnFieldInfo.getName())) {
                columnFieldInfo.setName("");
            }
            columnFieldInfo.setData_name(apiDataFieldMetadataDTO.getData_name());
            columnFieldInfo.setData_type(apiDataFieldMetadataDTO.getData_type());
            fieldInfos.add(columnFieldInfo);
        }
        ftlTemplate.setFields(fieldInfos);
    }

    /**
     * Both arguments are ignored: each call re-reads the default prompt file and fixes the model
     * type, token limit, temperature and top_p to the same values.
     */
    private AiConfig getAiConfig(String appCode, String tenantId) {
//        appCode、tenantId 目前未使用，统一使用默认设置
        JSONObject defultPromptConfig = getDefultPromptConfig();
        AiConfig aiConfig = new AiConfig();

        aiConfig.setModelType("GPT4o");
        aiConfig.setAppendPrompt(defultPromptConfig.getString("appendPrompt"));
        aiConfig.setModelJson(defultPromptConfig.getString("modelJson"));
        aiConfig.setMax_tokens("4000");
        aiConfig.setTemperature("0");
        aiConfig.setTop_p("1");
        aiConfig.setUserPrompt("");

        return aiConfig;

    }

    /**
     * Reads the classpath JSON file line by line and parses it. Line breaks are dropped while
     * joining, which is harmless for JSON, and any I/O or parse error is rethrown unchecked.
     */
    private JSONObject getDefultPromptConfig() {
//        获取系统默认ai prompt配置

        try {

            ClassPathResource classPathResource = new ClassPathResource(DEFULTCONFIGPATH);
            try (InputStream inputStream = classPathResource.getInputStream();
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            return JSONObject.parseObject(stringBuilder.toString());
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Loads the source data once, then starts generate with zero failed attempts so the retries
     * reuse the same data.
     */
    @Override
    public RtnScene generateAi(AiDo aiDo) {
        SourceData sourceData = getSourceData(aiDo);
        int flag = 0;
        return generate(aiDo, sourceData, flag);
    }

    /**
     * Any failure in the inner block (HTTP call, JSON extraction, trigger building, translation)
     * is logged and the generation is tried again, three times in all; the last failure is thrown
     * to the caller.
     */
    private RtnScene generate(AiDo aiDo, SourceData sourceData, int flag) {
        // Trace: attempt one fails and flag becomes 1, so it retries; attempt two fails and flag
        // becomes 2, so it retries; attempt three fails and flag becomes 3, so the exception goes
        // to the caller.
        RtnScene rtnScene = new RtnScene();
        try {
            try {
                JSONObject jsonObject = aiRest(aiDo, sourceData);
                rtnScene.setJsonObject(jsonObject);
                // The raw model JSON is stored on rtnScene before the trigger is built, but a
                // failure in building or translating sends control to the retry path, which starts
                // a new RtnScene.
                SceneTrigger sceneTrigger = AigenerateUtil.generateTrigger(jsonObject, sourceData, aiDo);
                translate(sceneTrigger);
                rtnScene.setSceneTrigger(sceneTrigger);
            } catch (Exception e) {
                flag = flag + 1;
                log.info("模型生成数据异常：{}", e.getMessage());
                throw e;
            }
        } catch (Exception e) {
            if (flag <= 2) {
                return generate(aiDo, sourceData, flag);
            }
            throw e;
        }
        // A successful pass always sets a trigger, so this replaces only a null trigger returned
        // by generateTrigger with an empty one, and callers never receive null.
        if (rtnScene.getSceneTrigger() == null) {
            rtnScene.setSceneTrigger(new SceneTrigger());
        }

        return rtnScene;
    }

    @Override
    public TrainVo getTrainData(PageDto pageDto) {
        SceneTrigger sceneTrigger = sceneTriggerService.getSceneDetail(pageDto.getCode());
        // The AiDo is rebuilt from the stored trigger: its intentions become the questions, and
        // the data flow comes from its first show data entry.
        AiDo aiDo = generateAiDo(sceneTrigger, pageDto.getAppCode(), pageDto.getDescription());
        String systemPrompt = generateUserContent(aiDo);
        AiConfig aiConfig = getAiConfig(aiDo.getAppCode(), aiDo.getTenantId());
        SourceData sourceData = getSourceData(aiDo);
        // The instruction is the same flattened system prompt that generateAi would send, so the
        // training record matches the live prompt format.
        String prompt = generatePrompt(aiDo, aiConfig, sourceData);
        TrainVo trainVo = new TrainVo();
        trainVo.setInstruction(prompt);
        trainVo.setInput(systemPrompt);
        JSONObject parsed = AiParseUtil.parse(sceneTrigger);
        trainVo.setOutput(parsed);
        String description = aiRestDesc(trainVo);
        trainVo.setInput(description);
        return trainVo;
    }

    /**
     * Only the name and description are translated; the map keys name the fields in the returned
     * multi-language map that is stored on the trigger.
     */
    private void translate(SceneTrigger sceneTrigger) {
        Map<String, String> content = new HashMap<>();
        content.put("name", sceneTrigger.getName());
        content.put("description", sceneTrigger.getDescription());
        Map<String, MultiLanguageDTO> translateMultiLanguageDTO = translateService.getTranslateMultiLanguageDTO(content);
        sceneTrigger.setLang(translateMultiLanguageDTO);
    }

    /**
     * When the trigger has no show data or the first entry has no basic config, the data flow code
     * stays null.
     */
    private static AiDo generateAiDo(SceneTrigger sceneTrigger, String appCode, String desc) {
        AiDo aiDo = new AiDo();
        aiDo.setAppCode(appCode);
        List<Intention> intentions = sceneTrigger.getIntentions();
        aiDo.setQuestion(intentions);
        aiDo.setDescription(desc);

        List<ShowData> showData = sceneTrigger.getShowData();
        if (!CollectionUtils.isEmpty(showData)) {
            ShowData firstShowData = showData.get(0);
            BasicConfig basicConfig = firstShowData.getBasicConfig();
            if (basicConfig != null) {
                String dataFlowCode = basicConfig.getDataFlowCode();
                aiDo.setDataFlowCode(dataFlowCode);
            }
        }

        return aiDo;
    }


    /**
     * Only the first ```json fenced block is tried. The lazy match stops at the first closing
     * brace that is followed by optional whitespace and a closing fence, so nested braces inside
     * the object are kept.
     */
    public static JSONObject extractJson(String reply) {
        // 使用正则表达式匹配代码块中的 JSON 内容
        String jsonPattern = "(?s)```json\\s*(\\{.*?\\})\\s*```";
        Pattern pattern = Pattern.compile(jsonPattern);
        Matcher matcher = pattern.matcher(reply);

        // Example: a reply with prose around ```json {"场景模板":...,"目标数据":...}``` returns that
        // object. A parse error or a missing key falls through to the exception, the same as
        // having no fenced block.
        if (matcher.find()) {
            String jsonString = matcher.group(1);
            try {
                // 尝试解析 JSON 字符串
                JSONObject jsonObject = JSON.parseObject(jsonString);
                // 摈斥掉不符合字段的结构
                if (jsonObject.containsKey("场景模板") && jsonObject.containsKey("目标数据")) {
                    return jsonObject;
                }
            } catch (Exception e) {
                // 解析失败，打印错误信息
                e.printStackTrace();
            }
        }

        // 未匹配到符合结构的 JSON 时抛出异常
        throw new BusinessException("当前ai接口返回数据结构不符合预期");
    }


    /**
     * Preconditions: the data flow must exist and contain at least one DATA_PULLING node,
     * otherwise this throws. Only the first pulling node is used, and its nodeId is looked up as
     * the actionId of the action metadata.
     */
    public SourceData getSourceData(AiDo aiDo) {
//        提供基础数据：目标数据、模板配置、数据流及行为数据，并按需求描述筛选模板
        SourceData sourceData = new SourceData();
        //        目标数据
        String appCode = aiDo.getAppCode();
        // Target data is scoped to the app code, while scene templates are read for all apps by
        // passing null.
        List<SceneTemplateConfig> targets = targetDataService.getDictByKey(TARGET_DATA, appCode);
//        模板配置
        List<SceneTemplateConfig> templates = targetDataService.getDictByKey(SCENE_TEMPLATE, null);
//        数据流
        DataFlow dataFlow = dataFlowService.detail(aiDo.getDataFlowCode());
        DataFlowConfig dataFlowConfig = dataFlow.getDataFlowConfig();
        List<DataFlowNode> nodes = dataFlowConfig.getNodes();
        List<DataFlowNode> pulling = nodes.stream().filter(e -> StringUtils.equals(e.getNodeType(), "DATA_PULLING")).collect(Collectors.toList());
        DataFlowNode dataFlowNode = pulling.get(0);
//        查询行为数据
        ActionMetaData action = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("actionId").is(dataFlowNode.getNodeId())), ActionMetaData.class);
        sourceData.setAction(action);
        sourceData.setDataFlow(dataFlow);

        sourceData.setTargets(targets);
        sourceData.setTemplates(templates);

        String description = aiDo.getDescription();

        // filterTemplates is set only when there are templates and a description; otherwise it
        // stays unset and the template's targetDatas becomes an empty list.
        if (!CollectionUtils.isEmpty(templates) && StringUtils.isNotBlank(description)) {
            List<SceneTemplateConfig> filterTemplates = new ArrayList<>();
            for (SceneTemplateConfig templateConfig : templates) {
                templateConfig.getValue();
                Map<String, MultiLanguageDTO> lang = templateConfig.getLang();
                // Each template must have a "value" entry in its lang map, since its zh_CN and
                // zh_TW labels are read without a null check.
                MultiLanguageDTO languageDTO = lang.get("value");
                String zhCn = (String) languageDTO.getZh_CN();
                String zhTw = (String) languageDTO.getZh_TW();

                // A template is kept when the description contains its raw value or either Chinese
                // label. For example, a description containing the zh_CN label matches even if the
                // raw value differs. A null label never matches, because StringUtils.contains
                // returns false for null.
                if (description.contains(templateConfig.getValue()) || StringUtils.contains(description, zhCn) || StringUtils.contains(description, zhTw)) {
                    filterTemplates.add(templateConfig);
                }

            }
            sourceData.setFilterTemplates(filterTemplates);
        }
        return sourceData;
    }
}
