/*
 * Turns uploaded form images into a data-model table definition through the AI service reached by
 * the Kafka middle helper. For "read" and "update" it sends a command request and hands back the
 * raw reply text in the table name. For "ask" it enforces a per-user daily call limit kept in
 * Redis, sends the file URLs, and parses the JSON reply into a main table with each sub-table
 * folded in as a collection field. That result then gets snake-case names, translated labels and
 * preset default fields. The limit is reloaded from preset data into the shared callNumber field
 * before each check, and any other cmd value yields an empty GPTModelTableDto.
 */
package com.drarenor.athena.http.kafkaMiddle.handler;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.AIConstant;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.domain.pagedesign.AssociatedInfo;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.dto.ai.GPTModelFieldDto;
import com.drarenor.athena.dto.ai.GPTModelTableDto;
import com.drarenor.athena.dto.ai.GPTOCRModelTableDto;
import com.drarenor.athena.dto.ai.IntelligentGenerationDto;
import com.drarenor.athena.dto.translate.TranslateParamReqDto;
import com.drarenor.athena.dto.translate.TranslateResDto;
import com.drarenor.athena.enums.GPTTemplateEnum;
import com.drarenor.athena.http.kafkaMiddle.KafkaMiddleApiHelper;
import com.drarenor.athena.http.kafkaMiddle.dto.GptOCRFormParamReqDto;
import com.drarenor.athena.http.kafkaMiddle.dto.GptOCRFormPromptParamReqDto;
import com.drarenor.athena.http.kafkaMiddle.dto.GptResDto;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.service.RedisService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.user.UserHelper;
import com.google.common.base.CaseFormat;

import jakarta.annotation.Resource;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Slf4j
@Component
public class ModelFieldOCRGenerateHandler implements GPTGenerateHandler {

    /**
     * Serves twice: as the preset-data key holding the daily limit, and as the Redis key prefix
     * that the current user's name is appended to.
     */
    private static final String PRE_SET_KEY = "GPT_MODEL_FIELD_CALL_NUMBER";
    /**
     * Daily limit shared by every request on this component instance; each "ask" call overwrites
     * it, and a failed preset lookup keeps whatever value was last loaded.
     */
    private Integer callNumber = AIConstant.SYSTEM_USER_CALL_NUMBER;

    @Resource
    private KafkaMiddleApiHelper kafkaMiddleApiHelper;

    @Resource
    private TranslateService translateService;
    @Resource
    private PresetDataService presetDataService;

    @Resource
    private RedisService redisService;

    @Override
    public List<GPTTemplateEnum> getEnumType() {
        // This handler is selected only for the ASKING_FIELD_OCR_FORM template.
        return Arrays.asList(GPTTemplateEnum.ASKING_FIELD_OCR_FORM);
    }

    @Override
    public GPTModelTableDto gtpGenerate(IntelligentGenerationDto intelligentGeneration) {
        GPTTemplateEnum template = GPTTemplateEnum.getPrompt(intelligentGeneration.getType());
        switch (intelligentGeneration.getCmd()) {
            // Both commands share one path; the reply is not parsed, so callers read the AI text
            // from the tableName property.
            case "read","update":
                GptOCRFormPromptParamReqDto gptPromptParamReqDto = buildOCRGptPromptParamReqDto(template, intelligentGeneration);
                GptResDto<String> gptResDto = kafkaMiddleApiHelper.sendAiHDL4Promt(gptPromptParamReqDto, new TypeReference<GptResDto<String>>() {
                });
                String result = gptResDto.getData();
                log.info("ModelFieldOCRGenerateHandler gtp返回内容：" + result);
                GPTModelTableDto dto = new GPTModelTableDto();
                dto.setTableName(result);
                return dto;
            case "ask":
                GptOCRFormParamReqDto gptParamReqDto = buildOCRGptParamReqDto(template, intelligentGeneration);
                log.info("executeGpt requestParam:{}", JSONObject.toJSONString(gptParamReqDto));
                //设置当前用户的呼叫算数
                setCallNumber(PRE_SET_KEY);
                // Seconds until the next local midnight, used as the TTL only when the counter key
                // is first created below, so the count resets daily.
                Long expireTime =  calculateExpireTime();
                //获取当前redis 记录
                Object o = redisService.get(PRE_SET_KEY + UserHelper.getCurrentUser().getName());
                // The first call of the day stores 0 with the midnight TTL; later calls only read
                // and increment the existing key.
                if (o == null){
                    redisService.set(PRE_SET_KEY + UserHelper.getCurrentUser().getName(), 0, expireTime);
                }else {
                    // The counter was stored as Integer 0 above, so the cast expects that type
                    // back from Redis.
                    var countValue = (Integer) o;
                    // A call is let through while the stored count is below callNumber.
                    Assert.isTrue(countValue < callNumber, String.format("当日使用次数已达%d次", callNumber));
                }
                //记录当前用户呼叫次数++
                // The count is raised before the AI call and the raised value is checked, so
                // concurrent calls cannot all pass; a send that throws gives the call back.
                long calledCount = redisService.incr(PRE_SET_KEY + UserHelper.getCurrentUser().getName(), 1);
                // Example with callNumber 10: a stored 9 passes the earlier check, incr returns 10
                // and passes; the next call reads 10 and is refused before incrementing.
                Assert.isTrue(calledCount <= callNumber, String.format("当日使用次数已达%d次", callNumber));
                List<GPTModelTableDto> fieldDtoList = new ArrayList<>();
                GptResDto<String> gptResultDto;
                // Only a RuntimeException from the send returns the counted call; a reply that
                // later fails to parse still uses up one call.
                try {
                    gptResultDto = kafkaMiddleApiHelper.sendAiHDL(gptParamReqDto, new TypeReference<GptResDto<String>>() {
                    });
                } catch (RuntimeException e) {
                    redisService.incr(PRE_SET_KEY + UserHelper.getCurrentUser().getName(), -1);
                    throw e;
                }
                String gtpResultStr = gptResultDto.getData();
                log.info("ModelFieldOCRGenerateHandler gtp返回内容：" + gtpResultStr);
                try {
                    // Expected reply: an object whose "gptresult" holds an array, whose first
                    // element carries "dataModel" with "mainTable" and optional "subTables";
                    // elements after the first are ignored.
                    JSONArray gptresult = JSONObject.parseArray(JSONObject.parseObject(gtpResultStr, JSONObject.class).getString("gptresult"));
                    if (!gptresult.isEmpty()) {
                        JSONObject dataModelObject = JSONObject.parseObject(JSONObject.toJSONString(gptresult.get(0)));
                        if (Objects.nonNull(dataModelObject) && dataModelObject.containsKey("dataModel")){
                            JSONObject dataModel = JSONObject.parseObject(dataModelObject.getString("dataModel"));
                            if(Objects.nonNull(dataModel.get("mainTable"))){
                                var mainTable = JSONObject.parseObject(JSONObject.toJSONString(dataModel.get("mainTable")), GPTOCRModelTableDto.class);
                                var mainGptModelTableDto = GPTOCRModelTableDto.buildGPTModelTableDto(mainTable);
                                //增加子表字段
                                if(Objects.nonNull(dataModel.get("subTables"))){
                                    List<GPTOCRModelTableDto> subTables = JSONObject.parseArray(JSONObject.toJSONString(dataModel.get("subTables")),GPTOCRModelTableDto.class);
                                    for(GPTOCRModelTableDto subTable : subTables){
                                        var subGptModelTableDto =GPTOCRModelTableDto.buildGPTModelTableDto(subTable);
                                        GPTModelFieldDto subModelFiledInfo = new GPTModelFieldDto();
                                        subModelFiledInfo.setFieldName(subGptModelTableDto.getTableName());
                                        subModelFiledInfo.setFieldDesc(subTable.getDescription());
                                        subModelFiledInfo.setFieldType(FieldTypeEnum.COLLECTION.getCode());
                                        subModelFiledInfo.setTableFields(subGptModelTableDto.getTableFields());
                                        AssociatedInfo associatedInfo=new AssociatedInfo();
                                        associatedInfo.setTableName(subGptModelTableDto.getTableName());
                                        subModelFiledInfo.setAssociatedInfo(associatedInfo);
                                        mainGptModelTableDto.getTableFields().add(subModelFiledInfo);
                                    }
                                }
                                fieldDtoList.add(mainGptModelTableDto);
                            }
                        }
                    }
                }catch (Exception e){
                    log.error("ModelFieldOCRGenerateHandler gtpGenerate exception:{}",e);
                    throw new BusinessException("gpt OCR生成失败，请重试！");
                }
                // With no mainTable in the reply the list stays empty, the switch breaks, and an
                // empty GPTModelTableDto is returned.
                if (!fieldDtoList.isEmpty()) {
                    GPTModelTableDto gptModelTableDto = fieldDtoList.get(0);
                    List<GPTModelFieldDto> tableFields = gptModelTableDto.getTableFields();
                    // Order matters: field names become snake case first, so the preset lookup in
                    // fillSubTablesDefaultFields uses the converted sub-table name, and the
                    // default fields added there are neither renamed nor translated.
                    translateField(tableFields);
                    fillSubTablesDefaultFields(tableFields);
                    translateTable(gptModelTableDto);
                    return gptModelTableDto;
                }
                break;
        }
        return new GPTModelTableDto();
    }

    // 填充表默认字段
    private void fillSubTablesDefaultFields(List<GPTModelFieldDto> fieldDtoList) {
        for (GPTModelFieldDto gptModelFieldDto : fieldDtoList) {
            if (FieldTypeEnum.COLLECTION.getCode().equals(gptModelFieldDto.getFieldType())) {
                List<GPTModelFieldDto> tableFields = gptModelFieldDto.getTableFields();
                List<ModelField> modelDrivenFieldsConfig = presetDataService.getModelDrivenFieldsConfig(gptModelFieldDto.getFieldName());
                for (ModelField modelField : modelDrivenFieldsConfig) {
                    if (modelField.getIsPk()) {
                        // 主键字段替换同名字段并置于首位
                        GPTModelFieldDto defaultField = modelField.createGPTModelFieldDto();
                        Iterator<GPTModelFieldDto> iterator = tableFields.iterator();
                        while (iterator.hasNext()) {
                            GPTModelFieldDto next = iterator.next();
                            if (defaultField.getFieldName().equals(next.getFieldName())) {
                                iterator.remove();
                                break;
                            }
                        }
                        tableFields.add(0, defaultField);
                    } else {
                        tableFields.add(modelField.createGPTModelFieldDto());
                    }
                }
            }
        }
    }

    // 翻译
    private void translateField(List<GPTModelFieldDto> fieldDtoList) {
        if (!CollectionUtils.isEmpty(fieldDtoList)) {
            for (GPTModelFieldDto gptModelFieldDto : fieldDtoList) {
                gptModelFieldDto.setFieldName(CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, gptModelFieldDto.getFieldName()));
                Map<String, String> map = new HashMap<>();
                // The map is registered before it is filled; the puts below still show up in lang
                // because the same map reference is held.
                gptModelFieldDto.getLang().put("fieldDesc", map);
                TranslateParamReqDto translateParamReqDto = new TranslateParamReqDto(gptModelFieldDto.getFieldDesc(), Arrays.asList("zh2Hant"));
                TranslateResDto translateResDto = translateService.translate(translateParamReqDto);
                map.put("zh_CN", gptModelFieldDto.getFieldDesc());
                map.put("zh_TW", translateResDto.getZh2Hant());
                map.put("en_US", translateResDto.getZh2Hant());
                if ("COLLECTION".equals(gptModelFieldDto.getFieldType())) {
                    // 递归
                    translateField(gptModelFieldDto.getTableFields());
                }
            }
        }
    }

    // 翻译
    private void translateTable(GPTModelTableDto gptModelTableDto) {
        // The table name gets the same camel-to-underscore conversion as the field names; name and
        // description each cost one translation call.
        gptModelTableDto.setTableName(CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, gptModelTableDto.getTableName()));
        gptModelTableDto.getLang().put("name", extracted(gptModelTableDto.getName()));
        gptModelTableDto.getLang().put("description", extracted(gptModelTableDto.getDescription()));
    }

    /**
     * Builds the same three-locale label map as translateField: the given text under zh_CN, and
     * one zh2Hant translation under both zh_TW and en_US.
     */
    private Map<String, String> extracted(String name) {
        Map<String, String> map = new HashMap<>();
        TranslateParamReqDto translateParamReqDto = new TranslateParamReqDto(name, Arrays.asList("zh2Hant"));
        TranslateResDto translateResDto = translateService.translate(translateParamReqDto);
        map.put("zh_CN", name);
        map.put("zh_TW", translateResDto.getZh2Hant());
        map.put("en_US", translateResDto.getZh2Hant());
        return map;
    }

    /**
     * 设置GPT调用次数
     */
    private void setCallNumber(String callKey){
        //获取公共配置的限制次数
        PresetData presetDataObject = null;
        // A failed lookup is only printed, so the limit falls back to the value already held in
        // callNumber.
        try {
            presetDataObject = presetDataService.getPresetDataObject(callKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Integer.valueOf throws NumberFormatException for a non-numeric or null preset value,
        // which aborts the "ask" call before the counter is read.
        callNumber = presetDataObject != null ? Integer.valueOf(presetDataObject.getValue()) : callNumber;
    }

    /**
     * 计算缓存存在时间
     */
    private Long calculateExpireTime(){
        // Uses the system default time zone; for example, at 23:00:00 it returns 3600.
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime tomorrow = LocalDateTime.of(LocalDate.now().plusDays(1), LocalTime.MIDNIGHT);
        return now.until(tomorrow, ChronoUnit.SECONDS);
    }

    /**
     * Returns the text from the first "[" through the last "]" inclusive, or the input unchanged
     * if either bracket is absent; "x[1,2]y" gives "[1,2]".
     */
    private String dealStr(String result){
        int leftBracket = result.indexOf("[");
        if(leftBracket<0){
            return result;
        }
        int rightBracket = result.lastIndexOf("]");
        if(rightBracket<0){
            return result;
        }
        return result.substring(leftBracket,rightBracket+1);
    }

    /**
     * 构建图片识别的请求参数
     */
    public GptOCRFormParamReqDto buildOCRGptParamReqDto(GPTTemplateEnum gptTemplateEnum, IntelligentGenerationDto intelligentGeneration) {
        GptOCRFormParamReqDto requestParam = new GptOCRFormParamReqDto();
        requestParam.setKey(0);
        requestParam.setAsynchronous(false);
        GptOCRFormParamReqDto.RequestData requestData = new GptOCRFormParamReqDto.RequestData();
        requestData.setTopic("AI");
        requestData.setMethod(gptTemplateEnum.getMethod());
        requestData.setModel("1");
        requestData.setTimeout(AIConstant.OCR_FORM_TIMEOUT);
        GptOCRFormParamReqDto.MethodData methodData = new GptOCRFormParamReqDto.MethodData();
        methodData.setBusKey(IdUtil.fastSimpleUUID());
        methodData.setPostbackurl("");
        List<GptOCRFormParamReqDto.OCRFile> files = new ArrayList<>();
        for (String file : intelligentGeneration.getFiles()){
            GptOCRFormParamReqDto.OCRFile ocrFile = new GptOCRFormParamReqDto.OCRFile();
            ocrFile.setUrl(file);
            files.add(ocrFile);
        }
        methodData.setFiles(files);
        requestData.setData(methodData);
        requestParam.setData(requestData);
        return requestParam;
    }

    /**
     * Builds a command request carrying the cmd and an empty tenant id. Only "update" sets
     * asynchronous to false and attaches formDef; for "read" the asynchronous flag is left at its
     * default.
     */
    public GptOCRFormPromptParamReqDto buildOCRGptPromptParamReqDto(GPTTemplateEnum gptTemplateEnum, IntelligentGenerationDto intelligentGeneration){
        GptOCRFormPromptParamReqDto requestParam = new GptOCRFormPromptParamReqDto();
        requestParam.setKey(0);
        GptOCRFormPromptParamReqDto.RequestCMDData requestCMDData = new GptOCRFormPromptParamReqDto.RequestCMDData();
        requestCMDData.setTopic("AI");
        requestCMDData.setMethod(gptTemplateEnum.getMethod());
        requestCMDData.setModel("1");
        requestCMDData.setTimeout(AIConstant.OCR_FORM_TIMEOUT);
        requestParam.setData(requestCMDData);
        GptOCRFormPromptParamReqDto.MethodCMDData methodData = new GptOCRFormPromptParamReqDto.MethodCMDData();
        methodData.setCmd(intelligentGeneration.getCmd());
        GptOCRFormPromptParamReqDto.CMDData cmdData = new GptOCRFormPromptParamReqDto.CMDData();
        cmdData.setTenantId("");
        if ("update".equals(intelligentGeneration.getCmd())) {
            requestParam.setAsynchronous(false);
            cmdData.setForm_def(intelligentGeneration.getFormDef());
        }
        methodData.setCmddata(cmdData);
        requestCMDData.setData(methodData);
        return requestParam;
    }
}
