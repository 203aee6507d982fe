/*
 * Turns a model-generated JSON description of a report into a SceneTrigger entity, matched against
 * the data source's known targets, templates, data flow and action field metadata. generateTrigger
 * fills the trigger's name, tenant, application, intentions and scene template first, then builds
 * one ShowData from the nested data-flow block. The show-data step checks the required blocks,
 * then runs sort, filter, dimension, measure, distinct and calculated-field parsing in a fixed
 * order. Those steps share a DefaultConfig and a cache of field info keyed by data_name, which the
 * final display step reads to build chart rules and table columns. Chinese labels in the JSON are
 * turned into internal codes through static lookup maps.
 */
package com.drarenor.athena.agiledata.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlow;
import com.drarenor.athena.agiledata.domain.sceneTemplate.SceneTemplateConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.BaseFieldInfo;
import com.drarenor.athena.agiledata.domain.sceneTrigger.BasicConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.BasicInfo;
import com.drarenor.athena.agiledata.domain.sceneTrigger.CalculateConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ColumnConf;
import com.drarenor.athena.agiledata.domain.sceneTrigger.DataTypeField;
import com.drarenor.athena.agiledata.domain.sceneTrigger.DefaultConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.Measure;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTemp;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ShowConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ShowData;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ShowRule;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SortConfig;
import com.drarenor.athena.agiledata.dto.ai.AiDo;
import com.drarenor.athena.agiledata.dto.ai.SourceData;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;


/**
 * 根据大模型生成的配置构建触发器的工具类
 */
public class AigenerateUtil {

    /**
     * Maps the Chinese data-type labels used in the JSON to internal type codes; an unknown label
     * looks up to null, so the field's data_type is left null instead of raising an error.
     */
    private static final Map<String, String> dataTypeMap = new HashMap<>();

    /**
     * Maps aggregation labels to SQL-style aggregate names. Unlike the other maps, a miss here is
     * fatal: the measure parser throws when a calculation label has no entry.
     */
    private static final Map<String, String> calTypeMap = new HashMap<>();

    /**
     * Maps ascending and descending labels to "asc" and "desc"; any other order label gives a null
     * sort type on the SortConfig.
     */
    private static final Map<String, String> sortTypeMap = new HashMap<>();

    /**
     * Maps number display labels (thousands separator, percent, none) to the style codes set on
     * calculated fields.
     */
    private static final Map<String, String> numShowTypeMap = new HashMap<>();

    /**
     * Maps filter kind labels to "constant" or "column".
     */
    private static final Map<String, String> filterTypeMap = new HashMap<>();

    static {
        //数据类型字典
        dataTypeMap.put("文本", "string");
        dataTypeMap.put("数值", "numeric");
        dataTypeMap.put("日期时间", "date");
        dataTypeMap.put("布尔", "boolean");

        //计算方式字典
        calTypeMap.put("求和", "SUM");
        calTypeMap.put("平均值", "AVG");
        calTypeMap.put("计数", "COUNT");
        calTypeMap.put("最大值", "MAX");
        calTypeMap.put("最小值", "MIN");

        //排序方式字段
        sortTypeMap.put("正序", "asc");

        sortTypeMap.put("倒序", "desc");

        //数值展示方式
        numShowTypeMap.put("千分位", "thousand");
        numShowTypeMap.put("百分数", "percent");
        numShowTypeMap.put("无", "none");

        //过滤类型
        filterTypeMap.put("常量", "constant");
        filterTypeMap.put("字段", "column");
    }


    /**
     * 通过大模型生成的配置转换为自动化报表实体
     *
     * @param jsonObject json数据
     * @param sourceData 数据源
     * @param aiDo       ai请求dto
     * @return sceneTrigger实体
     */
    public static SceneTrigger generateTrigger(JSONObject jsonObject, SourceData sourceData, AiDo aiDo) {
        // The trigger starts empty, and both parse steps mutate it in place. Base info runs first,
        // but the two steps do not depend on each other's output.
        SceneTrigger sceneTrigger = new SceneTrigger();
        //拼接基础信息实体
        parseBaseInfo(jsonObject, sceneTrigger, sourceData, aiDo);

        //拼接报表实体
        parseShowData(jsonObject, sceneTrigger, sourceData, aiDo);
        // Any missing data flow, missing config block, missing title or unresolved field name
        // surfaces as a BusinessException from the parse steps, not as a partial trigger.
        return sceneTrigger;
    }

    /**
     * 基础信息实体配置
     *
     * @param jsonObject json数据
     * @return 基础信息抽象实体
     */
    private static BasicInfo getBasicInfo(JSONObject jsonObject, AiDo aiDo) {
        // The values are fixed and do not depend on the JSON or request: every generated trigger
        // is enabled (status 1), of type "query", with an empty function-code list.
        BasicInfo basicInfo = new BasicInfo();
        basicInfo.setStatus(1);
        basicInfo.setTriggerType("query");
        basicInfo.setFunctionCodes(new ArrayList<>());
        return basicInfo;
    }

    /***
     * 基础信息解析
     * @param jsonObject
     * @param sceneTrigger
     */
    private static void parseBaseInfo(JSONObject jsonObject, SceneTrigger sceneTrigger, SourceData sourceData, AiDo aiDo) {
        // Tenant and application come from the request DTO, while name and description come from
        // the model's JSON. A missing JSON key gives null, not an error.
        sceneTrigger.setTenantId(aiDo.getTenantId());
        sceneTrigger.setApplication(aiDo.getAppCode());
        sceneTrigger.setName(jsonObject.getString("场景名称"));
        sceneTrigger.setDescription(jsonObject.getString("说明"));
        sceneTrigger.setBasicInfo(getBasicInfo(jsonObject, aiDo));

        SceneTemp sceneTemp = new SceneTemp();

        //匹配数据来源是否已存在
        List<SceneTemplateConfig> targets = sourceData.getTargets();
        List<SceneTemplateConfig> templates = sourceData.getTemplates();

        //大模型抽象的目标数据
        String agTargetName = jsonObject.getString("目标数据");
        //大模型抽象的场景模板
        String agTemplate = jsonObject.getString("场景模板");

        // Target matching runs in two passes over sourceData.getTargets() in list order, and the
        // first hit wins. The first pass needs the model's text to equal a target's value exactly.
        if (StringUtils.isNotBlank(agTargetName)) {
            for (SceneTemplateConfig sceneTemplateConfig : targets) {
                String targetName = sceneTemplateConfig.getValue();
                String targetId = sceneTemplateConfig.getCode();
                if (agTargetName.equals(targetName)) {
                    sceneTemp.setTargetId(targetId);
                    sceneTemp.setTargetName(targetName);
                    break;
                }
            }

            //精确匹配不到时，按大模型目标数据是否包含目标名称匹配
            if (StringUtils.isEmpty(sceneTemp.getTargetName()) && StringUtils.isEmpty(sceneTemp.getTargetId())) {
                // The fallback pass accepts a target whose name is contained in the model's text.
                // For example, a model answer of "销售订单数据" matches a target named "销售订单". Because
                // the first match breaks the loop, a short target name listed early can win over a
                // longer, closer one.
                for (SceneTemplateConfig sceneTemplateConfig : targets) {
                    String targetName = sceneTemplateConfig.getValue();
                    String targetId = sceneTemplateConfig.getCode();
                    if (agTargetName.contains(targetName)) {
                        sceneTemp.setTargetId(targetId);
                        sceneTemp.setTargetName(targetName);
                        break;
                    }
                }
            }
        }

        // Templates are matched on exact name only, with no containment fallback. If nothing
        // matches, the template code and name stay unset, and no error is raised.
        if (StringUtils.isNotBlank(agTemplate)) {
            for (SceneTemplateConfig sceneTemplateConfig : templates) {
                String templateName = sceneTemplateConfig.getValue();
                String templateId = sceneTemplateConfig.getCode();
                if (agTemplate.equals(templateName)) {
                    sceneTemp.setTemplateCode(templateId);
                    sceneTemp.setTemplateName(templateName);
                    break;
                }
            }
        }

        // The user's original question is stored as the intention, not the model's description
        // text.
        sceneTrigger.setIntentions(aiDo.getQuestion());
        sceneTrigger.setSceneTemp(sceneTemp);
    }

    /**
     * 解析展示信息，只考虑了单图情况，
     *
     * @param jsonObject 大模型json数据
     * @param sceneTrigger sceneTrigger对象
     * @param sourceData 数据源
     * @param aiDo       ai　dto
     */
    private static void parseShowData(JSONObject jsonObject, SceneTrigger sceneTrigger, SourceData sourceData, AiDo aiDo) {


        // Only the first ShowData is ever filled. If the trigger has none, a one-element list
        // holding a blank ShowData is created, and it is assigned back to the trigger at the end.
        List<ShowData> showDatas = sceneTrigger.getShowData();

        // Cache of field info keyed by data_name. The dimension, measure, distinct and
        // calculated-field parsers write to it, and the chart-rule builders read it, so its keys
        // are the names the model must use in the chart's numeric-field list.
        Map<String, BaseFieldInfo> map = new HashMap<>();
        if (CollectionUtils.isEmpty(showDatas)) {
            showDatas = new ArrayList<>();
            showDatas.add(new ShowData());
        }

        ShowData showData = showDatas.get(0);

        //基础配置
        BasicConfig basicConfig = new BasicConfig();

        // All three checks below fail fast before any config is built. The nested "配置" block sits
        // inside "数据流配置", so both levels must be present.
        DataFlow dataFlow = sourceData.getDataFlow();

        if (dataFlow == null) {
            throw new BusinessException("当前关联的dataFlow为空，请检查，关联数据：" + aiDo.toString());
        }
        //获取数据流配置
        JSONObject dataConfig = jsonObject.getJSONObject("数据流配置");

        if (dataConfig == null) {
            throw new BusinessException("当前ai生成的配置缺少数据流配置，请检查，关联数据：" + aiDo.toString() + "----" + jsonObject.toJSONString());
        }
        JSONObject config = dataConfig.getJSONObject("配置");

        if (config == null) {
            throw new BusinessException("当前ai生成的配置缺少数据流配置，请检查，关联数据：" + aiDo.toString() + "----" + jsonObject.toJSONString());
        }
        //获取关联集成平台数据的字段详情

        Map<String, ApiDataFieldMetadataDTO> dataMap = getDataMap(sourceData.getAction());


        // The parse order matters. The display step must run last because it reads the dimension,
        // measure, distinct and calculation lists and the field cache that the earlier steps fill.
        // Calculated fields also run after measures, so a measure and a calculated field with the
        // same data_name leave the calculated one in the cache.
        DefaultConfig defaultConfig = new DefaultConfig();

        //基础信息配置
        parseBasicConfig(dataConfig, basicConfig, aiDo, dataFlow, showData);
        //排序配置
        parseShowDataSortConfig(config, aiDo, dataFlow, showData, defaultConfig);

        //过滤配置
        parseShowDataFilterConfig(config, aiDo, dataFlow, showData, defaultConfig);

        //字段配置-维度配置 字段配置
        parseShowDataDimensionConfig(config, aiDo, dataFlow, showData, defaultConfig, dataMap, map);

        //度量配置
        parseShowDataMeasureConfig(config, aiDo, dataFlow, showData, defaultConfig, dataMap, map);

        //去重配置
        parseShowDatadistinctConfig(config, aiDo, dataFlow, showData, defaultConfig, dataMap, map);

        //计算配置
        parseShowDataCalculateConfig(config, aiDo, dataFlow, showData, defaultConfig, dataMap, map);

        // The DefaultConfig is attached before the display step, which then adds the column config
        // to the same object.
        showData.setDefaultConfig(defaultConfig);

        //展示配置

        parseShowDataShowConfig(config, aiDo, dataFlow, showData, defaultConfig, map);


        // This assignment is needed when the list was created locally above. Otherwise it
        // reassigns the same list.
        sceneTrigger.setShowData(showDatas);

    }

    /**
     * The code, name and localized title come from the data flow record, and only the title comes
     * from the model. A blank title throws, so every trigger carries a title.
     */
    private static void parseBasicConfig(JSONObject jsonObject, BasicConfig basicConfig, AiDo aiDo, DataFlow dataFlow, ShowData showData) {
        basicConfig.setDataFlowCode(dataFlow.getCode());
        basicConfig.setDataFlowName(dataFlow.getDataFlowName());

        // The data flow's "dataFlowName" translation is re-keyed as "title", because the basic
        // config labels that text as its title. With no lang map, no lang is set.
        Map<String, MultiLanguageDTO> lang = dataFlow.getLang();
        if (lang != null) {

            MultiLanguageDTO dataFlowName = lang.get("dataFlowName");
            Map<String, MultiLanguageDTO> dataFlowMap = new HashMap<>();
            dataFlowMap.put("title", dataFlowName);
            basicConfig.setLang(dataFlowMap);
        }

        String title = jsonObject.getString("标题");
        if (StringUtils.isNotBlank(title)) {
            basicConfig.setTitle(title);
        } else {
            throw new BusinessException("当前ai生成的配置缺少数据流标题，请检查，关联数据：" + aiDo.toString() + "----" + jsonObject.toJSONString());
        }
        showData.setBasicConfig(basicConfig);
    }

    /**
     * 展示配置
     *
     * @param jsonObject
     * @param aiDo
     * @param dataFlow
     * @param showData
     * @param defaultConfig
     */
    private static void parseShowDataShowConfig(JSONObject jsonObject, AiDo aiDo, DataFlow dataFlow, ShowData showData, DefaultConfig defaultConfig, Map<String, BaseFieldInfo> map) {
        // Serial numbers are always switched off for generated tables.
        ColumnConf columnConf = new ColumnConf();
        columnConf.setShowSerialNum(false);
        JSONObject showconfig = jsonObject.getJSONObject("展示配置");
        if (showconfig == null) {
            throw new BusinessException("当前ai生成的配置缺少数据流配置，请检查，关联数据：" + aiDo.toString() + "----" + jsonObject.toJSONString());
        }

        // The label is matched with contains() in a fixed order: table, indicator card, line
        // chart, bar chart. A label naming several kinds takes the first in that order, so text
        // containing both "表格" and "折线图" becomes a table (0). Null or unknown labels also give 0.
        String showType = showconfig.getString("呈现方式");

        ShowConfig showConfig = new ShowConfig();
        if (showType == null) {
            //当前默认是表格
            showConfig.setShowType(0);
        } else if (showType.contains("表格")) {
            showConfig.setShowType(0);
        } else if (showType.contains("指标卡")) {
            showConfig.setShowType(2);
        } else if (showType.contains("折线图")) {

            // Line and bar charts share show type 1, and only these two kinds build show rules.
            // Table and indicator card get no rules.
            showConfig.setShowType(1);
            generateZheXian(showconfig, aiDo, dataFlow, showData, defaultConfig, showConfig, map);

        } else if (showType.contains("柱状图")) {

            showConfig.setShowType(1);
            generateZhuzhuangtu(showconfig, aiDo, dataFlow, showData, defaultConfig, showConfig, map);
        } else {
            showConfig.setShowType(0);
        }

        showData.setShowConfig(showConfig);


        //与field字段一致  维度，度量 计算字段
        //字段配置
        List<String> fields = new ArrayList<>();

        // Column list rule: if distinct fields exist they replace dimensions and measures
        // entirely, and calculated fields are then appended. For example, distinct [a], dimension
        // [b], measure [c_SUM] and calculation [d] give [a, d]; with no distinct fields the result
        // is [b, c_SUM, d].
        List<DataTypeField> distinctFields = defaultConfig.getDistinctFields();
        if (!CollectionUtils.isEmpty(distinctFields)) {
            List<String> collect = distinctFields.stream().map(BaseFieldInfo::getData_name).collect(Collectors.toList());
            fields.addAll(collect);
        } else {
            List<DataTypeField> dimension = defaultConfig.getDimension();
            if (!CollectionUtils.isEmpty(dimension)) {
                List<String> collect = dimension.stream().map(BaseFieldInfo::getData_name).collect(Collectors.toList());
                fields.addAll(collect);
            }
            List<Measure> measure = defaultConfig.getMeasure();
            if (!CollectionUtils.isEmpty(measure)) {
                List<String> collect = measure.stream().map(BaseFieldInfo::getData_name).collect(Collectors.toList());
                fields.addAll(collect);
            }
        }

        List<CalculateConfig> calculation = defaultConfig.getCalculation();
        if (!CollectionUtils.isEmpty(calculation)) {
            List<String> collect = calculation.stream().map(ApiDataFieldMetadataDTO::getData_name).collect(Collectors.toList());
            fields.addAll(collect);
        }
        columnConf.setFields(fields);
        defaultConfig.setColumnConf(columnConf);
    }


    /**
     * 排序配置
     *
     * @param jsonObject
     * @param aiDo
     * @param dataFlow
     * @param showData
     * @param defaultConfig
     */
    private static void parseShowDataSortConfig(JSONObject jsonObject, AiDo aiDo, DataFlow dataFlow, ShowData showData, DefaultConfig defaultConfig) {

        // An absent or empty sort array leaves the sort config unset rather than setting an empty
        // list. Each entry keeps the model's field name as written, without resolving it through
        // the field metadata.
        JSONArray jsonArray = jsonObject.getJSONArray("排序");
        if (!CollectionUtils.isEmpty(jsonArray)) {

            List<SortConfig> sortConfig = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                SortConfig sortItem = new SortConfig();
                //{"字段":"workOrderId","顺序":"正序"}
                JSONObject item = jsonArray.getJSONObject(i);
                sortItem.setField(item.getString("字段"));
                // An order label outside the map gives a null sort type.
                sortItem.setSortType(sortTypeMap.get(item.getString("顺序")));
                sortConfig.add(sortItem);
            }
            defaultConfig.setSortConfig(sortConfig);
        }

    }

    /**
     * 折线图数据解析
     * 数值字段可选多个：第一个字段使用右侧柱形规则，其余字段使用左侧折线规则
     *
     * @param jsonObject
     * @param aiDo
     * @param dataFlow
     * @param showData
     * @param defaultConfig
     * @param showConfig
     */
    private static void generateZheXian(JSONObject jsonObject, AiDo aiDo, DataFlow dataFlow, ShowData showData, DefaultConfig defaultConfig, ShowConfig showConfig, Map<String, BaseFieldInfo> map) {
        // The scene node type is set to 1 even when the display config lacks its "呈现配置" block, in
        // which case no rules are produced.
        JSONObject showTypeConfig = jsonObject.getJSONObject("呈现配置");
        showConfig.setSceneNodeType(1);

        if (showTypeConfig != null) {
            JSONArray jsonArray = showTypeConfig.getJSONArray("数值字段");
            if (!CollectionUtils.isEmpty(jsonArray)) {
                List<ShowRule> showRules = new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    String s = jsonArray.getString(i);
                    ShowRule showRule = new ShowRule();
                    // Position decides the rule. For ["qty_SUM", "price_AVG"], qty_SUM becomes a
                    // right-axis bar and price_AVG a left-axis line, both on the double-axis
                    // graph.
                    if (i == 0) {

                        showRule.setRule("right");
                        showRule.setApplicableGraph("doubleShaft");
                        showRule.setShowStyle("bar");
                    } else {

                        showRule.setRule("left");
                        showRule.setApplicableGraph("doubleShaft");
                        showRule.setShowStyle("line");

                    }
                    // Entries are looked up by data_name in the shared cache. A name that is not
                    // found still yields a rule, in its positional role, just without data fields.
                    BaseFieldInfo baseFieldInfo = map.get(s);
                    if (baseFieldInfo != null) {
                        ArrayList<BaseFieldInfo> list = new ArrayList<>();
                        list.add(baseFieldInfo);
                        showRule.setDataFields(list);
                    }
                    showRules.add(showRule);

                }
                showConfig.setShowRules(showRules);
            }
        }
    }

    /**
     * 柱状图数据解析
     * 每个匹配到的数值字段生成一条增长率规则
     *
     * @param
     * @param aiDo
     * @param dataFlow
     * @param showData
     * @param defaultConfig
     */
    private static void generateZhuzhuangtu(JSONObject jsonObject, AiDo aiDo, DataFlow dataFlow, ShowData showData, DefaultConfig defaultConfig, ShowConfig showConfig, Map<String, BaseFieldInfo> map) {
        // Same preconditions as the line chart: node type 1 is set regardless, and rules are built
        // only when "数值字段" is a non-empty array.
        JSONObject showTypeConfig = jsonObject.getJSONObject("呈现配置");
        showConfig.setSceneNodeType(1);

        if (showTypeConfig != null) {
            JSONArray jsonArray = showTypeConfig.getJSONArray("数值字段");
            if (!CollectionUtils.isEmpty(jsonArray)) {
                List<ShowRule> showRules = new ArrayList<>();
                // Unlike the line chart, a numeric field not found in the cache is skipped
                // entirely, so the rule count can be lower than the array size.
                for (Object o : jsonArray) {

                    ShowRule showRule = new ShowRule();
                    // Each matched field becomes a growth-rate rule on the double bar chart,
                    // taking its display name and translations from the cached field info.
                    BaseFieldInfo baseFieldInfo = map.get(o);
                    if (baseFieldInfo != null) {
                        showRule.setName(baseFieldInfo.getName());

                        showRule.setApplicableGraph("doubleBarChart");
                        //增长率
                        showRule.setRule("growthRate");
                        showRule.setLang(baseFieldInfo.getLang());
                        showRules.add(showRule);
                    }


                }
                showConfig.setShowRules(showRules);
            }
        }
    }

    /**
     * 解析过滤信息
     *
     * @param jsonObject
     * @param aiDo
     * @param dataFlow
     * @param showData
     * @param defaultConfig
     */
    private static void parseShowDataFilterConfig(JSONObject jsonObject, AiDo aiDo, DataFlow dataFlow, ShowData showData, DefaultConfig defaultConfig) {
        JSONArray jsonArray = jsonObject.getJSONArray("过滤配置");
        if (!CollectionUtils.isEmpty(jsonArray)) {

        }
        //查询数量
        Integer size = jsonObject.getInteger("查询数量");
        // The query row count is read as an Integer. If the key is absent, null is stored as the
        // show number.
        defaultConfig.setShowNum(size);
    }

    /**
     * 维度字段配置表格字段
     *
     * @param jsonObject    -ai生成的配置
     * @param aiDo
     * @param dataFlow
     * @param showData
     * @param defaultConfig
     */
    private static void parseShowDataDimensionConfig(JSONObject jsonObject, AiDo aiDo, DataFlow dataFlow, ShowData showData, DefaultConfig defaultConfig, Map<String, ApiDataFieldMetadataDTO> dataMap, Map<String, BaseFieldInfo> map) {
        //维度配置
        JSONArray jsonArray = jsonObject.getJSONArray("维度配置");

        // Each dimension must resolve through the field metadata, or the whole generation fails
        // with a BusinessException naming the field.
        if (!CollectionUtils.isEmpty(jsonArray)) {

            List<DataTypeField> dimension = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {

                DataTypeField dimensionField = new DataTypeField();

                //{"字段名":"workOrderId","新字段名":"workOrderId","数据定义":"文本"}
                JSONObject item = jsonArray.getJSONObject(i);

                // The model may give either the English data_name or the Chinese description,
                // since the metadata map is keyed by both.
                String sourceField = item.getString("字段名");
                ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = dataMap.get(sourceField);
                if (apiDataFieldMetadataDTO == null) {
                    throw new BusinessException("关联数据流datapulling数据存在未对应字段配置异常，" + aiDo.toString() + "关联字段" + sourceField);
                }
                // The display name prefers the metadata's Chinese description and falls back to
                // the name the model supplied. The "新字段名" in the JSON is not used.
                MultiLanguageDTO description1 = apiDataFieldMetadataDTO.getDescription();
                if (description1 != null) {
                    String s = (String) description1.getZh_CN();
                    if (StringUtils.isNotBlank(s)) {
                        dimensionField.setName(s);
                    }
                }

                if (StringUtils.isBlank(dimensionField.getName())) {
                    dimensionField.setName(sourceField);

                }

                // The stored data_name always comes from the metadata, so a Chinese key like "工单号"
                // is normalized to its data_name.
                dimensionField.setData_name(apiDataFieldMetadataDTO.getData_name());

                MultiLanguageDTO description = apiDataFieldMetadataDTO.getDescription();

                Map<String, MultiLanguageDTO> multiLanguageDTOMap = new HashMap<>();
                // The "name" translation entry holds the metadata description and may be null when
                // the field has none.
                multiLanguageDTOMap.put("name", description);
                dimensionField.setLang(multiLanguageDTOMap);
                dimension.add(dimensionField);

                //缓存用于配置展示数据使用
                map.put(dimensionField.getData_name(), dimensionField);

            }

            defaultConfig.setDimension(dimension);

        }

    }

    /**
     * 度量字段配置
     *
     * @param jsonObject-ai生成的配置
     * @param aiDo
     * @param dataFlow
     * @param showData
     * @param defaultConfig
     */
    private static void parseShowDataMeasureConfig(JSONObject jsonObject, AiDo aiDo, DataFlow dataFlow, ShowData showData, DefaultConfig defaultConfig, Map<String, ApiDataFieldMetadataDTO> dataMap, Map<String, BaseFieldInfo> map) {
        //度量配置
        JSONArray jsonArray = jsonObject.getJSONArray("度量配置");

        // Each measure is keyed by a new data_name built from the source field and its aggregate,
        // so the same source can appear several times with different aggregates.
        if (!CollectionUtils.isEmpty(jsonArray)) {
            List<Measure> measures = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {

                Measure measure = new Measure();

                JSONObject item = jsonArray.getJSONObject(i);
                // The source field and aggregation are each read from a primary key, with an
                // alternate key as fallback, because the model may use either label.
                String sourceField = item.getString("原字段");
                if (StringUtils.isEmpty(sourceField)) {
                    sourceField = item.getString("源字段名称");
                }

                String newField = item.getString("新字段");
                String calType = item.getString("计算方式");
                if (StringUtils.isEmpty(calType)) {
                    calType = item.getString("聚合方式");
                }
                // Strips brackets and double quotes so that an array-like value such as ["求和"]
                // reduces to the bare label 求和 before lookup.
                if (!StringUtils.isBlank(calType)) {
                    calType = calType.replaceAll("\\[", "")
                            .replaceAll("\\]", "")
                            .replaceAll("\"", "");
                }

                // An unresolvable source field aborts generation, as in the dimension parser.
                ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = dataMap.get(sourceField);
                if (apiDataFieldMetadataDTO == null) {
                    throw new BusinessException("关联数据流datapulling数据存在未对应字段配置异常，" + aiDo.toString() + "关联字段" + sourceField);
                }

                measure.setAggregationField(apiDataFieldMetadataDTO.getData_name());
                MultiLanguageDTO description = apiDataFieldMetadataDTO.getDescription();
                if (description != null) {
                    String s = (String) description.getZh_CN();
                    if (StringUtils.isNotBlank(s)) {
                        measure.setName(s);
                    }
                }

                // The name falls back to the model's "新字段" value only when the metadata has no
                // Chinese description. If both are blank, the name stays blank.
                if (StringUtils.isBlank(measure.getName())) {
                    measure.setName(newField);
                }

                Map<String, MultiLanguageDTO> multiLanguageDTOMap = new HashMap<>();
                multiLanguageDTOMap.put("name", description);
                measure.setLang(multiLanguageDTOMap);

                // The data type comes from the model's label, not from the field metadata.
                measure.setData_type(dataTypeMap.get(item.getString("数据类型")));

                //data_name生成格式 原字段_AVG/SUM/MAX等
                measure.setData_name(apiDataFieldMetadataDTO.getData_name() + "_" + calTypeMap.get(calType));

                //检查计算方式是否匹配
                String s = calTypeMap.get(calType);
                // This check runs after data_name has been set, so an unknown aggregate would
                // leave a "_null" suffix, but the exception stops that measure from reaching the
                // list or the cache. Worked example: source "数量" with data_name qty and label 求和
                // gives data_name qty_SUM and aggregation type SUM.
                if (StringUtils.isEmpty(s)) {
                    throw new BusinessException("关联ai生成的计算方式存在未匹配方式异常，" + aiDo.toString() + "关联计算字段配置" + item.toJSONString());
                }

                measure.setAggregationType(calTypeMap.get(calType));


                measures.add(measure);

                //缓存用于配置展示数据使用
                map.put(measure.getData_name(), measure);

            }

            defaultConfig.setMeasure(measures);

        }
    }

    /**
     * 计算字段配置，计算表达式中的${}变量替换为字段data_name
     *
     * @param jsonObject
     * @param aiDo
     * @param dataFlow
     * @param showData
     * @param defaultConfig
     */
    private static void parseShowDataCalculateConfig(JSONObject jsonObject, AiDo aiDo, DataFlow dataFlow, ShowData showData, DefaultConfig defaultConfig, Map<String, ApiDataFieldMetadataDTO> dataMap, Map<String, BaseFieldInfo> map) {
        //计算字段配置
        JSONArray jsonArray = jsonObject.getJSONArray("计算字段");

        if (!CollectionUtils.isEmpty(jsonArray)) {
            List<CalculateConfig> calculateConfigs = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {

                CalculateConfig calculateConfig = new CalculateConfig();
                //"计算表达式":"${发生数量}*${单价}"
                JSONObject item = jsonArray.getJSONObject(i);

                // The calculated field's name and data_name come straight from the model without
                // metadata lookup. This data_name is also the key under which it enters the column
                // list and the field cache.
                String newFieldName = item.getString("新字段名称");
                String newField = item.getString("新字段");
                calculateConfig.setName(newFieldName);
                calculateConfig.setData_name(newField);
                // Calculated fields are always kept in the output, and their precision is fixed at
                // "0".
                calculateConfig.setRetain(true);
                // Variables in the expression are rewritten to data_names. For example,
                // "${发生数量}*${单价}" with metadata mapping 发生数量 to qty and 单价 to price becomes
                // "${qty}*${price}".
                String calExpression = replaceFields(item.getString("计算表达式"), dataMap);
                calculateConfig.setExpression(calExpression);

                // Unknown display or data type labels give null styles and types.
                calculateConfig.setShowStyle(numShowTypeMap.get(item.getString("展示方式")));
                calculateConfig.setData_type(dataTypeMap.get(item.getString("数据类型")));
                calculateConfig.setPrecision("0");
                calculateConfigs.add(calculateConfig);

                //缓存用于配置展示数据使用
                BaseFieldInfo baseFieldInfo = new BaseFieldInfo();
                // A plain BaseFieldInfo copy is cached instead of the CalculateConfig itself,
                // carrying only the name, data_name and translations.
                baseFieldInfo.setName(calculateConfig.getName());
                baseFieldInfo.setData_name(calculateConfig.getData_name());
                baseFieldInfo.setLang(calculateConfig.getLang());
                map.put(calculateConfig.getData_name(), baseFieldInfo);

            }

            defaultConfig.setCalculation(calculateConfigs);

        }

    }

    /**
     * A null or empty expression is returned unchanged. Variables with no entry in the metadata
     * map are left as they are, so partial resolution is possible.
     */
    public static String replaceFields(String expression, Map<String, ApiDataFieldMetadataDTO> dataMap) {
        if (!StringUtils.isEmpty(expression)) {
            // Duplicate variable names are extracted once per occurrence. The repeated lookups are
            // harmless because the first replacement already rewrote every instance.
            List<String> strings = extractVariables(expression);
            if (!CollectionUtils.isEmpty(strings)) {
                for (String string : strings) {
                    ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = dataMap.get(string);
                    if (apiDataFieldMetadataDTO != null) {
                        String data_name = apiDataFieldMetadataDTO.getData_name();
                        // String.replace swaps every occurrence of the whole ${name} variable in the
                        // expression, so a name that repeats is handled in one pass. Text outside a
                        // ${ } wrapper is left as written.
                        expression = expression.replace("${" + string + "}", "${" + data_name + "}");
                    }
                }
            }

        }
        return expression;
    }

    /**
     * Returns the text between each "${" and the next "}", in order of appearance and with
     * duplicates kept. For example, "${a}+${b}-${a}" gives [a, b, a], and "${}" gives an empty
     * string.
     */
    public static List<String> extractVariables(String input) {
        List<String> result = new ArrayList<>();

        // 匹配格式为 ${} 的子字符串
        Pattern pattern = Pattern.compile("\\$\\{([^}]*)\\}");
        // find() scans left to right without overlap. Input with no variables gives an empty list,
        // and a null input fails inside the matcher.
        Matcher matcher = pattern.matcher(input);
        while (matcher.find()) {
            result.add(matcher.group(1));
        }

        return result;
    }

    /**
     * 去重字段配置
     *
     * @param jsonObject
     * @param aiDo
     * @param dataFlow
     * @param showData
     * @param defaultConfig
     */
    private static void parseShowDatadistinctConfig(JSONObject jsonObject, AiDo aiDo, DataFlow dataFlow, ShowData showData, DefaultConfig defaultConfig, Map<String, ApiDataFieldMetadataDTO> dataMap, Map<String, BaseFieldInfo> map) {
        //去重配置
        JSONArray jsonArray = jsonObject.getJSONArray("去重配置");

        // Any distinct entry switches the aggregation type to "distinct". The display step then
        // lists only these fields (plus calculated ones) as columns.
        if (!CollectionUtils.isEmpty(jsonArray)) {
            defaultConfig.setPolymerizationType("distinct");
            List<DataTypeField> dimension = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {

                DataTypeField distinctField = new DataTypeField();

                JSONObject item = jsonArray.getJSONObject(i);
                String sourceField = item.getString("原字段");
                String newField = item.getString("新字段");
                // Name precedence: the Chinese metadata description, then the model's "新字段", then
                // the raw source field when both are blank.
                distinctField.setName(newField);

                // A source field missing from the metadata aborts generation, as in the dimension
                // parser.
                ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = dataMap.get(sourceField);

                if (apiDataFieldMetadataDTO == null) {
                    throw new BusinessException("关联数据流datapulling数据存在未对应字段配置异常，" + aiDo.toString() + "关联字段" + sourceField);
                }
                distinctField.setData_name(apiDataFieldMetadataDTO.getData_name());

                MultiLanguageDTO description = apiDataFieldMetadataDTO.getDescription();

                // When present, the description overrides the "新字段" name set above.
                if (description != null) {
                    String s = (String) description.getZh_CN();
                    if (StringUtils.isNotBlank(s)) {
                        distinctField.setName(s);
                    }
                }

                if (StringUtils.isBlank(distinctField.getName())) {

                    distinctField.setName(sourceField);
                }

                Map<String, MultiLanguageDTO> multiLanguageDTOMap = new HashMap<>();

                multiLanguageDTOMap.put("name", description);
                distinctField.setLang(multiLanguageDTOMap);
                dimension.add(distinctField);
                //缓存用于配置展示数据使用
                map.put(distinctField.getData_name(), distinctField);
            }

            defaultConfig.setDistinctFields(dimension);

        }

    }

    /**
     * 获取集成平台关联数据的字段详情
     *
     * @param actionMetaData 平台返回数据
     * @return 以英文名称和中文名称分别作为key：(英文, 字段详情) (中文, 字段详情)
     */
    private static Map<String, ApiDataFieldMetadataDTO> getDataMap(ActionMetaData actionMetaData) {
        // The first request parameter decides where the fields are read from, so the action must
        // declare at least one request parameter. An empty list throws IndexOutOfBoundsException.
        List<ApiDataFieldMetadataDTO> resFields = new ArrayList<>();

        ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = actionMetaData.getRequest_parameters().get(0);

        // For an "object" parameter, the response object's child fields are used. Otherwise the
        // response object itself is treated as a single field.
        if (StringUtils.equals("object", apiDataFieldMetadataDTO.getData_type())) {
            resFields = actionMetaData.getResponse_object().getField();

        } else {
            resFields.add(actionMetaData.getResponse_object());

        }

        Map<String, ApiDataFieldMetadataDTO> map = new HashMap<>();

        for (ApiDataFieldMetadataDTO dtoField : resFields) {
            MultiLanguageDTO description = dtoField.getDescription();
            // Each field is registered under its data_name, and also under its Chinese description
            // when that is non-blank. A later field with the same key replaces an earlier one,
            // including when one field's description equals another's data_name.
            map.put(dtoField.getData_name(), dtoField);
            if (description != null) {
                String zhCnName = (String) description.getZh_CN();
                if (StringUtils.isNotBlank(zhCnName)) {
                    map.put(zhCnName, dtoField);
                }
            }
        }

        // Both key forms point to the same DTO instance, so a lookup by English or Chinese name
        // yields the same data_name.
        return map;
    }


}
