/*
 * Collects the display texts of a data flow into one set, translates the whole set with a single
 * batch call, and writes the results back onto the same flow objects as lang maps.
 * extractLangFields is the entry point. It adds four fixed placeholder texts plus the flow's name
 * and description, then for each node picks an extract helper by node type string to add that
 * node's names, descriptions and field names. translateFields turns the set into a
 * text-to-MultiLanguageDTO map. applyTranslations then walks the nodes again with the same type
 * dispatch, looking each text up and installing lang maps in place.
 */
package com.drarenor.athena.agiledata.utils.ai;

import cn.hutool.core.util.ObjectUtil;

import com.drarenor.athena.agiledata.domain.dataFlow.DataFlow;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowNode;
import com.drarenor.athena.agiledata.domain.dataFlow.GroupSorting;
import com.drarenor.athena.agiledata.domain.dataFlow.InputConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.InputNodeConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.NodeConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.OperationConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.OutputConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.BaseFieldInfo;
import com.drarenor.athena.agiledata.dto.dataFlow.FilterConditionDto;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataAgileDTO;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.service.translate.TranslateService;

import io.jsonwebtoken.lang.Collections;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean whose one field is the injected TranslateService; it keeps no per-call state, so the
 * collected set and the translation map live only inside one extractLangFields call.
 */
@Component
public class AiLangUtil {
    /**
     * Used only by translateFields, which makes one batch request per extractLangFields call.
     */
    @Autowired
    private TranslateService translateService;

    /**
     * extractLangFields
     *
     * @param dataFlow dataFlow
     */
    public void extractLangFields(DataFlow dataFlow) {
        // Runs collect, translate, apply in that order. applyTranslations can only find texts that
        // were placed in the set before translateFields ran, so a new lookup added there needs its
        // text added here or in the matching extract helper. A null flow is rejected with
        // BusinessException, and the flow also needs a non-null data flow config and node list.
        Set<String> fieldsToTranslate = new HashSet<>();
        if (dataFlow == null) {
            throw new BusinessException("dataFlow is null");
        }
        // 收集固定的占位描述文本
        fieldsToTranslate.add("用于表示外部输入参数");
        fieldsToTranslate.add("用于实现参数之间加减乘除等算术运算");
        fieldsToTranslate.add("用于实现引入的数据源");
        fieldsToTranslate.add("用于实现数据明细合并、求和、平均等处理");
        // A null name or description is added as is, since HashSet accepts one null element.
        // Duplicate texts from different nodes collapse into one entry, so each distinct text is
        // translated once.
        fieldsToTranslate.add(dataFlow.getDataFlowName());
        fieldsToTranslate.add(dataFlow.getDescription());
        // 收集所有描述字段
        List<DataFlowNode> nodes = dataFlow.getDataFlowConfig().getNodes();
        // Node types are compared with equals on the node's type string, so the type must be
        // non-null. Types other than these six add nothing here and get no type-specific handling
        // in applyTranslations either.
        for (DataFlowNode node : nodes) {
            //收集各个节点的描述字段
            if (node.getNodeType().equals("INPUT")) {
                extractInputLangFields(fieldsToTranslate, node);
            } else if (node.getNodeType().equals("FORMULAC")) {
                extractFormulaLangFields(fieldsToTranslate, node);
            } else if (node.getNodeType().equals("BMD_GENERAL")) {
                extractBmdLangFields(fieldsToTranslate, node);
            } else if (node.getNodeType().equals("DATA_JOIN")) {
                extractDataJoinLangFields(fieldsToTranslate, node);
            } else if (node.getNodeType().equals("MICRO_TRANS")) {
                extractTransLangFields(fieldsToTranslate, node);
            } else if (node.getNodeType().equals("DATA_PULLING")) {
                extractPullingLangFields(fieldsToTranslate, node);
            }
        }

        // 调用翻译服务获得翻译内容
        Map<String, MultiLanguageDTO> stringMultiLanguageDTOMap = translateFields(fieldsToTranslate);

        // 将翻译结果应用到数据流
        applyTranslations(dataFlow, stringMultiLanguageDTOMap);

        Map<String, MultiLanguageDTO> dataFlownLang = new HashMap<>();
        MultiLanguageDTO nodeNameTranslations = stringMultiLanguageDTOMap.get(dataFlow.getDataFlowName());
        dataFlownLang.put("dataFlowName", nodeNameTranslations);
        MultiLanguageDTO nodeDescriptionTranslations = stringMultiLanguageDTOMap.get(dataFlow.getDescription());
        dataFlownLang.put("description", nodeDescriptionTranslations);
    }

    /**
     * extractInputLangFields
     *
     * @param fieldsToTranslate fieldsToTranslate
     * @param node              node
     * @return fieldsToTranslate
     */
    public static Set<String> extractInputLangFields(Set<String> fieldsToTranslate, DataFlowNode node) {
        // Adds the node config's name and description and its inner input config's name, so the
        // inner input config must be non-null whenever the node config is. Returns the same set it
        // was given, as every extract helper does.
        if (node != null && node.getNodeConfig() != null) {
            fieldsToTranslate.add(node.getNodeConfig().getName());
            fieldsToTranslate.add(node.getNodeConfig().getDescription());
            fieldsToTranslate.add(node.getNodeConfig().getInputConfig().getName());
        }
        return fieldsToTranslate;
    }

    /**
     * extractFormulaLangFields
     * @param fieldsToTranslate fieldsToTranslate
     * @param node node
     * @return fieldsToTranslate
     */
    public static Set<String> extractFormulaLangFields(Set<String> fieldsToTranslate, DataFlowNode node) {
        // Each input param contributes its node name and the name of its first field. The node's
        // input config and param list must therefore be non-null, and every param needs at least
        // one field.
        for(ApiDataFieldMetadataAgileDTO inputTemp : node.getInputConfig().getInputParams())
        {
            fieldsToTranslate.add(inputTemp.getNodeName());
            fieldsToTranslate.add(inputTemp.getField().get(0).getName());
        }
        // The formula config name is added only when a formula config exists; applyTranslations
        // reads it back for the formula config and for the first output param field.
        if (node != null && node.getNodeConfig() != null) {
            fieldsToTranslate.add(node.getNodeConfig().getName());
            fieldsToTranslate.add(node.getNodeConfig().getDescription());
            if (node.getNodeConfig().getFormulaConfig() != null) {
                fieldsToTranslate.add(node.getNodeConfig().getFormulaConfig().getName());
            }
        }
        return fieldsToTranslate;
    }

    /**
     * extractBmdLangFields
     *
     * @param fieldsToTranslate fieldsToTranslate
     * @param node              node
     * @return fieldsToTranslate
     */
    private static Set<String> extractBmdLangFields(Set<String> fieldsToTranslate, DataFlowNode node) {
        // 首先，进行 Null 检查
        if (node == null) {
            // A null node leaves the set unchanged.
            return fieldsToTranslate;
        }

        // 处理 InputConfig
        InputConfig inputConfig = node.getInputConfig();
        if (inputConfig != null) {
            // Both the input param list and the scheme param list are iterated without a null
            // check on the lists, so a present input config needs both of them non-null.
            for (ApiDataFieldMetadataAgileDTO inputTemp : inputConfig.getInputParams()) {
                fieldsToTranslate.add(inputTemp.getNodeName());
                // Only the first field of each input param is collected, matching
                // applyTranslations, which relabels only field index 0 of each param.
                if (inputTemp.getField() != null && inputTemp.getField().get(0) != null) {
                    fieldsToTranslate.add(inputTemp.getField().get(0).getName());
                }
            }
            // Each scheme entry adds its own name and, when present, its mapping value's name.
            for (FilterConditionDto schemeTemp : inputConfig.getSchemeParams()) {
                fieldsToTranslate.add(schemeTemp.getName());
                //方案映射值的名称
                ApiDataFieldMetadataAgileDTO mappingValue = schemeTemp.getMappingValue();
                if (mappingValue != null) {
                    fieldsToTranslate.add(mappingValue.getName());
                }
            }
        }
        // 处理 NodeConfig
        NodeConfig nodeConfig = node.getNodeConfig();
        if (nodeConfig != null) {
            fieldsToTranslate.add(nodeConfig.getName());
            fieldsToTranslate.add(nodeConfig.getDescription());
        }

        // 处理 OutputConfig
        OutputConfig outputConfig = node.getOutputConfig();
        // Every output dataset field name is collected; applyTranslations later gives each of
        // these fields its own name entry.
        if (outputConfig != null && outputConfig.getDataSet() != null) {
            for (ApiDataFieldMetadataDTO outputTemp : outputConfig.getDataSet().getField()) {
                fieldsToTranslate.add(outputTemp.getName());
            }
        }
        return fieldsToTranslate;
    }

    /**
     * extractDataJoinLangFields
     *
     * @param fieldsToTranslate fieldsToTranslate
     * @param node              node
     * @return fieldsToTranslate
     */
    private static Set<String> extractDataJoinLangFields(Set<String> fieldsToTranslate, DataFlowNode node) {
        // Every input dataset entry contributes its node name and all of its field names, so each
        // entry's field list must be non-null. A null or empty dataset list skips this step.
        if (node != null && node.getInputConfig() != null &&
                !CollectionUtils.isEmpty(node.getInputConfig().getDataSet())) {
            for (ApiDataFieldMetadataAgileDTO inputTemp : node.getInputConfig().getDataSet()) {
                fieldsToTranslate.add(inputTemp.getNodeName());
                inputTemp.getField().forEach(field -> fieldsToTranslate.add(field.getName()));
            }
        }

        if (node != null && node.getNodeConfig() != null) {
            fieldsToTranslate.add(node.getNodeConfig().getName());
            fieldsToTranslate.add(node.getNodeConfig().getDescription());
        }

        return fieldsToTranslate;
    }

    /**
     * extractTransLangFields
     *
     * @param fieldsToTranslate fieldsToTranslate
     * @param node              node
     * @return fieldsToTranslate
     */
    private static Set<String> extractTransLangFields(Set<String> fieldsToTranslate, DataFlowNode node) {
        // 处理 NodeConfig
        NodeConfig nodeConfig = node.getNodeConfig();
        // 处理 inputConfig.dataSet
        if (node.getInputConfig() != null
                && !CollectionUtils.isEmpty(node.getInputConfig().getDataSet())
                && node.getInputConfig().getDataSet().get(0) != null) {
            // Only the first dataset entry's fields are used, and its node name is not collected
            // here.
            List<ApiDataFieldMetadataDTO> field = node.getInputConfig().getDataSet().get(0).getField();
            if (!CollectionUtils.isEmpty(field)) {
                field.forEach(fieldTemp -> fieldsToTranslate.add(fieldTemp.getName()));
            }
        }

        // The node and its node config are dereferenced here without a check, so both must be
        // non-null for a MICRO_TRANS node.
        fieldsToTranslate.add(nodeConfig.getName());
        fieldsToTranslate.add(nodeConfig.getDescription());
        // hutool's ObjectUtil.isEmpty treats a plain object as empty only when it is null, so the
        // number range and group sorting checks act as null checks. The Collections.isEmpty checks
        // cover both null and empty lists.
        if (node != null && nodeConfig != null && nodeConfig.getOperationConfig() != null) {
            //获取运算配置的数字范围
            if(!ObjectUtil.isEmpty(nodeConfig.getOperationConfig().getNumberRange())) {
               fieldsToTranslate.add(nodeConfig.getOperationConfig().getNumberRange().getName());
            }
            //运算配置的分组分类
            if(!ObjectUtil.isEmpty(nodeConfig.getOperationConfig().getGroupSorting())) {
                // Group fields, calc fields, dimensions and measures each add every field name, so
                // a text used in several of these places is still translated once.
                nodeConfig.getOperationConfig().getGroupSorting().getGroupField()
                        .forEach(field -> fieldsToTranslate.add(field.getName()));
            }
            //运算配置的计算字段
            if(!Collections.isEmpty(nodeConfig.getOperationConfig().getCalcField()))
            {
                nodeConfig.getOperationConfig().getCalcField()
                        .forEach(field -> fieldsToTranslate.add(field.getName()));
            }
            //运算模式配置字段，维度
            if(null!=nodeConfig.getOperationConfig().getFieldConfig() && !Collections.isEmpty(nodeConfig.getOperationConfig().getFieldConfig().getDimensions()))
            {
                nodeConfig.getOperationConfig().getFieldConfig().getDimensions()
                        .forEach(field -> fieldsToTranslate.add(field.getName()));
            }
            //运算模式配置字段-度量
            if(null!=nodeConfig.getOperationConfig().getFieldConfig() && !Collections.isEmpty(nodeConfig.getOperationConfig().getFieldConfig().getMeasures()))
            {
                nodeConfig.getOperationConfig().getFieldConfig().getMeasures()
                        .forEach(field -> fieldsToTranslate.add(field.getName()));
            }
        }

        return fieldsToTranslate;
    }

    private static Set<String> extractPullingLangFields(Set<String> fieldsToTranslate, DataFlowNode node) {
        // Only the first input dataset entry is read, so the list must be non-empty and its field
        // list non-null. Its node name, field names, dimension names and measure names are all
        // added.
        if (node != null && node.getInputConfig() != null && node.getInputConfig().getDataSet() != null) {
            ApiDataFieldMetadataAgileDTO apiDataFieldMetadataAgileDTO = node.getInputConfig().getDataSet().get(0);
            fieldsToTranslate.add(apiDataFieldMetadataAgileDTO.getNodeName());
            apiDataFieldMetadataAgileDTO.getField().forEach(fieldTemp -> fieldsToTranslate.add(fieldTemp.getName()));
            List<ApiDataFieldMetadataDTO> dimensions = apiDataFieldMetadataAgileDTO.getDimensions();
            if (dimensions != null && dimensions.size() > 0) {
                for (ApiDataFieldMetadataDTO dTemp : dimensions) {
                    fieldsToTranslate.add(dTemp.getName());
                }
            }
            List<ApiDataFieldMetadataDTO> measures = apiDataFieldMetadataAgileDTO.getMeasures();
            if (measures != null && measures.size() > 0) {
                for (ApiDataFieldMetadataDTO mTemp : measures) {
                    fieldsToTranslate.add(mTemp.getName());
                }
            }
            NodeConfig nodeConfig = node.getNodeConfig();
            if (nodeConfig != null) {
                fieldsToTranslate.add(nodeConfig.getName());
                fieldsToTranslate.add(nodeConfig.getDescription());
            }
            // From the mapping config only the first entry's node name is collected.
            if(!CollectionUtils.isEmpty(node.getMappingConfig())) {
                fieldsToTranslate.add(node.getMappingConfig().get(0).getNodeName());
            }
        }
        return fieldsToTranslate;
    }
    /**
     * translateFields
     *
     * @param fieldsToTranslate fieldsToTranslate
     * @return Map<String, MultiLanguageDTO>
     */
    private Map<String, MultiLanguageDTO> translateFields(Set<String> fieldsToTranslate) {
        // A null set yields an empty map, and so does a null or empty service response. In both
        // cases every later lookup returns null, and fillLang falls back to an empty
        // MultiLanguageDTO.
        Map<String, MultiLanguageDTO> map = new HashMap<>();

        if (fieldsToTranslate == null) {
            return map;
        }

        Map<String, String> mapTemp = new HashMap<>();
        // Each text is sent as both key and value, for example {Orders=Orders}, so the key used
        // for lookups later is the original text itself.
        fieldsToTranslate.forEach(field -> {
            mapTemp.put(field, field);
        });
        // desc is the tag passed to the service, and the same tag names the entry read from each
        // returned inner map below.
        Map<String, Map<String, MultiLanguageDTO>> desc = translateService.translateBatch(mapTemp, "desc");
        if (!Collections.isEmpty(desc)) {
            // Flattens the nested response: an inner map {desc=dto} under the key Orders becomes
            // Orders=dto. Any other tags in an inner map are dropped, and a missing desc entry
            // stores a null value.
            for (String key : desc.keySet()) {
                Map<String, MultiLanguageDTO> map1 = desc.get(key);
                MultiLanguageDTO languageDTO = map1.get("desc");
                map.put(key, languageDTO);
            }
        }
        return map;
    }


    /**
     * 翻译NodeConfig
     *
     * @param nodeConfig     nodeConfig
     * @param translationMap translationMap
     */
    private void translateNodeConfig(NodeConfig nodeConfig, Map<String, MultiLanguageDTO> translationMap) {
        // Installs a fresh lang map with name and description looked up by the node config's own
        // texts, replacing whatever lang it had. A text missing from the map puts a null value
        // under its key.
        Map<String, MultiLanguageDTO> nodeConfigLang = new HashMap<>();
        MultiLanguageDTO nodeNameTranslations = translationMap.get(nodeConfig.getName());
        nodeConfigLang.put("name", nodeNameTranslations);
        MultiLanguageDTO nodeDescriptionTranslations = translationMap.get(nodeConfig.getDescription());
        nodeConfigLang.put("description", nodeDescriptionTranslations);
        nodeConfig.setLang(nodeConfigLang);
    }

    /**
     * 创建应用翻译结果的方法
     *
     * @param dataFlow       dataFlow
     * @param translationMap translationMap
     */

    private void applyTranslations(DataFlow dataFlow, Map<String, MultiLanguageDTO> translationMap) {
        // 为流添加翻译
        MultiLanguageDTO dataFlowNameTranslations = translationMap.get(dataFlow.getDataFlowName());
        // The flow's existing lang map is reused when present, so entries other than name and
        // description survive. Otherwise a new map is created and attached.
        Map<String, MultiLanguageDTO> lang1 = dataFlow.getLang();
        if (lang1 == null) {
            lang1 = new HashMap<>();
        }

        lang1.put("name", dataFlowNameTranslations);
        MultiLanguageDTO descriptionTranslations = translationMap.get(dataFlow.getDescription());
        lang1.put("description", descriptionTranslations);
        dataFlow.setLang(lang1);

        List<DataFlowNode> nodes = dataFlow.getDataFlowConfig().getNodes();
        System.out.println("nodes数量" + nodes.size());
        // 将nodeConfig和outputConfig的翻译应用到同一个nodes对象上
        for (DataFlowNode node : nodes) {
            System.out.println("当前处理的node" + node.getNodeId());
            NodeConfig nodeConfig = node.getNodeConfig();
            OutputConfig outputConfig = node.getOutputConfig();

            // Nodes lacking either a node config or an output config are skipped entirely,
            // translateNodeConfig included, even though their texts may have been collected.
            if (nodeConfig != null && outputConfig != null) {
                //翻译nodeconfig里面的数据
                translateNodeConfig(nodeConfig, translationMap);
                //翻译输入节点的数据
                if (node.getNodeType().equals("INPUT")) {
                    // This relies on translateNodeConfig having just installed a non-null lang
                    // map. The INPUT and FORMULAC branches add to that same map, and BMD_GENERAL
                    // and DATA_JOIN hand it to the output params, so it must exist first.
                    Map<String, MultiLanguageDTO> nodeConfigLang = nodeConfig.getLang();
                    MultiLanguageDTO placeholderTranslations = translationMap.get("用于表示外部输入参数");
                    nodeConfigLang.put("placeholder", placeholderTranslations);
                    nodeConfig.setLang(nodeConfigLang);
                    // 翻译nodeConfig中的InputNodeConfig
                    InputNodeConfig inputConfig = nodeConfig.getInputConfig();
                    if (inputConfig != null) {
                        // One map instance is shared by the inner input config, the output params
                        // and the first output param field. All three show the same name
                        // translation, and a later change to any of them affects all.
                        Map<String, MultiLanguageDTO> inputConfigLang = new HashMap<>();
                        MultiLanguageDTO inputConfigNameTranslations = translationMap.get(inputConfig.getName());
                        inputConfigLang.put("name", inputConfigNameTranslations);
                        inputConfig.setLang(inputConfigLang);

                        // 输出的params及其第一个字段
                        if (outputConfig.getParams() != null) {
                            outputConfig.getParams().setLang(inputConfigLang);
                            List<ApiDataFieldMetadataDTO> field = outputConfig.getParams().getField();
                            if (!CollectionUtils.isEmpty(field) && field.get(0) != null) {
                                field.get(0).setLang(inputConfigLang);
                            }
                        }
                    }
                } else if (node.getNodeType().equals("FORMULAC")) {
                    // 处理公式节点的inputConfig.inputParams
                    InputConfig inputConfig = node.getInputConfig();
                    // Each input param gets its name from its node name, an empty description and
                    // the first fixed placeholder text, the same placeholder the INPUT branch
                    // uses.
                    if (inputConfig != null && !CollectionUtils.isEmpty(inputConfig.getInputParams())) {
                        for (ApiDataFieldMetadataAgileDTO inputTemp : inputConfig.getInputParams()) {
                            Map<String, MultiLanguageDTO> inputLang = new HashMap<>();
                            MultiLanguageDTO inputNodeNameTranslations = translationMap.get(inputTemp.getNodeName());
                            inputLang.put("name", inputNodeNameTranslations);
                            inputLang.put("description", new MultiLanguageDTO<>());
                            MultiLanguageDTO inputPlaceholderTranslations = translationMap.get("用于表示外部输入参数");
                            inputLang.put("placeholder", inputPlaceholderTranslations);
                            inputTemp.setLang(inputLang);

                            Map<String, MultiLanguageDTO> fieldLang = new HashMap<>();
                            if (!CollectionUtils.isEmpty(inputTemp.getField())) {
                                MultiLanguageDTO fieldNameTranslations = translationMap.get(inputTemp.getField().get(0).getName());
                                fieldLang.put("name", fieldNameTranslations);
                                inputTemp.getField().get(0).setLang(fieldLang);
                            }
                        }
                    }
                    //把[用于实现参数之间加减乘除等算术运算]的翻译作为nodeConfig的description
                    Map<String, MultiLanguageDTO> nodeConfigLang = nodeConfig.getLang();
                    // The node's own description translation, set by translateNodeConfig, is
                    // replaced here by that of the second fixed text. Output params receive this
                    // same map below, so they show it too.
                    MultiLanguageDTO placeholderTranslations = translationMap.get("用于实现参数之间加减乘除等算术运算");
                    nodeConfigLang.put("description", placeholderTranslations);
                    nodeConfig.setLang(nodeConfigLang);

                    //翻译nodeConfig.formulaConfig的名称
                    Map<String, MultiLanguageDTO> nodeConfigFieldLang = new HashMap<>();
                    // When formulaConfig is null, nodeConfigFieldLang stays empty, and the first
                    // output param field still receives that empty map.
                    ApiDataFieldMetadataDTO formulaConfig = nodeConfig.getFormulaConfig();
                    if (formulaConfig != null) {
                        MultiLanguageDTO nodeConfigFielTranslations = translationMap.get(formulaConfig.getName());
                        nodeConfigFieldLang.put("name", nodeConfigFielTranslations);
                        formulaConfig.setLang(nodeConfigFieldLang);
                    }
                    //把mappingConfig中每项name的翻译设置给该项及其mappingValue
                    for (FilterConditionDto mappingTemp : node.getMappingConfig()) {
                        // The mapping config list and every entry's mapping value must be non-null
                        // here. The entry's name supplies both name and mappingName, and the
                        // mapping value gets a separate map holding the same name value.
                        Map<String, MultiLanguageDTO> mappingLang = new HashMap<>();
                        MultiLanguageDTO mappingNodeNameTranslations = translationMap.get(mappingTemp.getName());
                        mappingLang.put("name", mappingNodeNameTranslations);
                        mappingLang.put("mappingName", mappingNodeNameTranslations);
                        mappingTemp.setLang(mappingLang);
                        Map<String, MultiLanguageDTO> mappingValueLang = new HashMap<>();
                        mappingValueLang.put("name", mappingNodeNameTranslations);
                        mappingTemp.getMappingValue().setLang(mappingValueLang);
                    }
                    //把outputConfig.params翻译成nodeConfig的name和description属性
                    if (outputConfig.getParams() != null) {
                        outputConfig.getParams().setLang(nodeConfigLang);
                        List<ApiDataFieldMetadataDTO> field = outputConfig.getParams().getField();
                        if (!CollectionUtils.isEmpty(field) && field.get(0) != null) {
                            field.get(0).setLang(nodeConfigFieldLang);
                        }
                    }
                } else if (node.getNodeType().equals("BMD_GENERAL")) {
                    //处理输入参数
                    InputConfig inputConfig = node.getInputConfig();
                    if (inputConfig != null) {
                        // Input params use the third fixed text as placeholder. Each param must
                        // have a non-empty field list, because field index 0 is read without a
                        // check.
                        List<ApiDataFieldMetadataAgileDTO> inputParams = node.getInputConfig().getInputParams();
                        if (!CollectionUtils.isEmpty(inputParams)) {
                            for (ApiDataFieldMetadataAgileDTO inputTemp : inputParams) {
                                Map<String, MultiLanguageDTO> inputLang = new HashMap<>();
                                MultiLanguageDTO inputNodeNameTranslations = translationMap.get(inputTemp.getNodeName());
                                inputLang.put("name", inputNodeNameTranslations);
                                inputLang.put("description", new MultiLanguageDTO<>());
                                MultiLanguageDTO inputPlaceholderTranslations = translationMap.get("用于实现引入的数据源");
                                inputLang.put("placeholder", inputPlaceholderTranslations);
                                inputTemp.setLang(inputLang);

                                Map<String, MultiLanguageDTO> fieldLang = new HashMap<>();
                                MultiLanguageDTO fieldNameTranslations = translationMap.get(inputTemp.getField().get(0).getName());
                                fieldLang.put("name", fieldNameTranslations);
                                inputTemp.getField().get(0).setLang(fieldLang);
                            }
                        }
                        //处理输入方案
                        List<FilterConditionDto> schemeParams = inputConfig.getSchemeParams();
                        if (!CollectionUtils.isEmpty(schemeParams)) {
                            for (FilterConditionDto schemeTemp : schemeParams) {
                                Map<String, MultiLanguageDTO> schemeLang = new HashMap<>();
                                // Scheme entries are looked up by scheme name, which
                                // extractBmdLangFields collects.
                                MultiLanguageDTO schemeNodeNameTranslations = translationMap.get(schemeTemp.getName());
                                schemeLang.put("name", schemeNodeNameTranslations);
                                schemeLang.put("mappingName", schemeNodeNameTranslations);
                                schemeTemp.setLang(schemeLang);

                                Map<String, MultiLanguageDTO> schemeMappingValueLang = new HashMap<>();
                                schemeMappingValueLang.put("name", schemeNodeNameTranslations);
                                ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = schemeTemp.getMappingValue();
                                if (apiDataFieldMetadataDTO != null) {
                                    apiDataFieldMetadataDTO.setLang(schemeMappingValueLang);
                                }
                            }
                        }
                    }
                    // Unlike scheme params, mapping entries are looked up by node name. An entry
                    // and its mapping value get separate maps that hold the same translation.
                    List<FilterConditionDto> mappingConfig = node.getMappingConfig();
                    if (!CollectionUtils.isEmpty(mappingConfig)) {
                        for (FilterConditionDto mappingTemp : mappingConfig) {
                            Map<String, MultiLanguageDTO> mappingLang = new HashMap<>();
                            MultiLanguageDTO mappingTempNameTranslations = translationMap.get(mappingTemp.getNodeName());
                            mappingLang.put("name", mappingTempNameTranslations);
                            mappingLang.put("mappingName", mappingTempNameTranslations);
                            mappingTemp.setLang(mappingLang);

                            Map<String, MultiLanguageDTO> mappingValueLang = new HashMap<>();
                            mappingValueLang.put("name", mappingTempNameTranslations);
                            ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = mappingTemp.getMappingValue();
                            if (apiDataFieldMetadataDTO != null) {
                                apiDataFieldMetadataDTO.setLang(mappingValueLang);
                            }
                        }
                    }
                    //处理输出
                    if (outputConfig != null) {
                        ApiDataFieldMetadataAgileDTO params = outputConfig.getParams();
                        if (params == null) {
                            params = new ApiDataFieldMetadataAgileDTO();
                        }
                        // params takes the node config's lang map instance itself, so it carries
                        // the name and description set by translateNodeConfig.
                        params.setLang(nodeConfig.getLang());

                        ApiDataFieldMetadataAgileDTO dataSet = outputConfig.getDataSet();
                        if (dataSet != null && !CollectionUtils.isEmpty(dataSet.getField())) {
                            for (ApiDataFieldMetadataDTO outputTemp : dataSet.getField()) {
                                Map<String, MultiLanguageDTO> outputLang = new HashMap<>();
                                MultiLanguageDTO outputNodeNameTranslations = translationMap.get(outputTemp.getName());
                                outputLang.put("name", outputNodeNameTranslations);
                                outputTemp.setLang(outputLang);
                            }
                        }
                    }
                } else if (node.getNodeType().equals("DATA_JOIN")) {
                    //处理对象字段映射的数据
                    // --翻译node节点的输入
                    InputConfig inputConfig = node.getInputConfig();
                    // Each input dataset entry is labelled from its node name and description, and
                    // every field from its own name, so each entry's field list must be non-null.
                    if (inputConfig != null && !CollectionUtils.isEmpty(inputConfig.getDataSet())) {
                        for (ApiDataFieldMetadataAgileDTO inputTemp : inputConfig.getDataSet()) {
                            Map<String, MultiLanguageDTO> inputLang = new HashMap<>();
                            MultiLanguageDTO inputNodeNameTranslations = translationMap.get(inputTemp.getNodeName());
                            inputLang.put("name", inputNodeNameTranslations);
                            MultiLanguageDTO nodeDescriptionTranslations = translationMap.get(inputTemp.getDescription());
                            inputLang.put("description", nodeDescriptionTranslations);
                            inputTemp.setLang(inputLang);

                            inputTemp.getField().forEach(field ->
                            {
                                Map<String, MultiLanguageDTO> inputFieldLang = new HashMap<>();
                                MultiLanguageDTO fieldNameTranslations1 = translationMap.get(field.getName());
                                inputFieldLang.put("name", fieldNameTranslations1);
                                field.setLang(inputFieldLang);
                            });
                        }
                    }

                    //翻译节点的左右表数据
                    OperationConfig operationConfig = nodeConfig.getOperationConfig();
                    // Left and right join fields are relabelled independently, each by its field
                    // name, and either side may be absent.
                    if (operationConfig != null) {
                        if (operationConfig.getLeft() != null &&
                                !CollectionUtils.isEmpty(operationConfig.getLeft().getJoinFields())) {
                            for (ApiDataFieldMetadataDTO leftJoinField : operationConfig.getLeft().getJoinFields()) {
                                Map<String, MultiLanguageDTO> leftJoinFieldLang = new HashMap<>();
                                MultiLanguageDTO joinFieldTranslations = translationMap.get(leftJoinField.getName());
                                leftJoinFieldLang.put("name", joinFieldTranslations);
                                leftJoinField.setLang(leftJoinFieldLang);
                            }
                        }

                        if (operationConfig.getRight() != null &&
                                !CollectionUtils.isEmpty(operationConfig.getRight().getJoinFields())) {
                            for (ApiDataFieldMetadataDTO joinField : operationConfig.getRight().getJoinFields()) {
                                Map<String, MultiLanguageDTO> joinFieldLang = new HashMap<>();
                                MultiLanguageDTO joinFieldTranslations = translationMap.get(joinField.getName());
                                joinFieldLang.put("name", joinFieldTranslations);
                                joinField.setLang(joinFieldLang);
                            }
                        }
                    }
                    //翻译节点的方案数据,以及输入的字段属性,以及节点的方案输出和最终的输出
                    if (!CollectionUtils.isEmpty(node.getMappingConfig())) {
                        // Output params and output dataset fields are relabelled inside this loop.
                        // They are rewritten once per mapping entry and not at all when the
                        // mapping config is empty. The output dataset, each entry's mapping value
                        // and each entry's field list must be non-null.
                        for (FilterConditionDto mappingTemp : node.getMappingConfig()) {
                            Map<String, MultiLanguageDTO> mappingLang = new HashMap<>();
                            MultiLanguageDTO mappingNodeNameTranslations = translationMap.get(mappingTemp.getMappingName());
                            MultiLanguageDTO mappingNodeDescriptionTranslations = translationMap.get(mappingTemp.getDescription());
                            mappingLang.put("name", mappingNodeNameTranslations);
                            mappingLang.put("mappingName", mappingNodeNameTranslations);
                            mappingLang.put("Description", mappingNodeDescriptionTranslations);
                            mappingTemp.setLang(mappingLang);
                            // The entry and its mapping value share one map instance, built from
                            // the entry's mapping name and description.
                            mappingTemp.getMappingValue().setLang(mappingLang);

                            //翻译推荐方案对应字段的数据
                            mappingTemp.getField().forEach(fieldTemp ->
                            {
                                Map<String, MultiLanguageDTO> fieldLang = new HashMap<>();
                                MultiLanguageDTO fieldNameTranslations = translationMap.get(fieldTemp.getName());
                                fieldLang.put("name", fieldNameTranslations);
                                fieldTemp.setLang(fieldLang);
                            });

                            if (outputConfig.getParams() != null) {
                                outputConfig.getParams().setLang(nodeConfig.getLang());
                            }

                            for (ApiDataFieldMetadataDTO outputTemp : outputConfig.getDataSet().getField()) {
                                Map<String, MultiLanguageDTO> outputLang = new HashMap<>();
                                MultiLanguageDTO outputNodeNameTranslations = translationMap.get(outputTemp.getName());
                                outputLang.put("name", outputNodeNameTranslations);
                                outputTemp.setLang(outputLang);
                            }
                        }
                    }
                } else if (node.getNodeType().equals("MICRO_TRANS")) {
                    InputConfig inputConfig = node.getInputConfig();
                    // Without an input config the node keeps only the lang set by
                    // translateNodeConfig, and continue moves on to the next node.
                    if (inputConfig == null) continue;
                    List<ApiDataFieldMetadataAgileDTO> dataSet = inputConfig.getDataSet();
                    // All remaining MICRO_TRANS work, the output dataset included, runs only when
                    // the first input dataset entry exists.
                    if (!CollectionUtils.isEmpty(dataSet) && dataSet.get(0) != null) {
                        // 对象字段加总翻译
                        Map<String, MultiLanguageDTO> inputLang = new HashMap<>();
                        MultiLanguageDTO inputNodeNameTranslations = translationMap.get(dataSet.get(0).getNodeName());
                        inputLang.put("name", inputNodeNameTranslations);
                        MultiLanguageDTO inputDescriptionTranslations = translationMap.get(dataSet.get(0).getDescription());
                        inputLang.put("description", inputDescriptionTranslations);
                        dataSet.get(0).setLang(inputLang);
                        // 使用方法来处理字段翻译
                        processFields(dataSet.get(0).getField(), translationMap);

                        // 运算规则范围
                        OperationConfig operationConfig = nodeConfig.getOperationConfig();
                        if (operationConfig != null) {
                            GroupSorting groupSorting = operationConfig.getGroupSorting();
                            if (groupSorting != null && !Collections.isEmpty(groupSorting.getGroupField())) {
                                // Group fields, calc fields, dimensions and measures are
                                // relabelled in the blocks below.
                                List<BaseFieldInfo> groupField = groupSorting.getGroupField();
                                if (!ObjectUtil.isEmpty(groupSorting)) {
                                    groupField.forEach(field -> {
                                        Map<String, MultiLanguageDTO> operationConfigLang = new HashMap<>();
                                        MultiLanguageDTO operationNameTranslations = translationMap.get(field.getName());
                                        operationConfigLang.put("name", operationNameTranslations);
                                        field.setLang(operationConfigLang);
                                    });
                                }
                                // Calc fields, dimensions and measures sit inside the group-field
                                // check, so they are relabelled only when the group field list is
                                // non-empty.
                                if (!Collections.isEmpty(operationConfig.getCalcField())) {
                                    operationConfig.getCalcField().forEach(field -> {
                                        Map<String, MultiLanguageDTO> operationConfigLang = new HashMap<>();
                                        MultiLanguageDTO operationNameTranslations = translationMap.get(field.getName());
                                        operationConfigLang.put("name", operationNameTranslations);
                                        field.setLang(operationConfigLang);
                                    });
                                }
                                // fieldConfig may be null; its dimensions and measures are then
                                // skipped.
                                if (operationConfig.getFieldConfig() != null && !Collections.isEmpty(operationConfig.getFieldConfig().getDimensions())) {
                                    operationConfig.getFieldConfig().getDimensions().forEach(field -> {
                                        Map<String, MultiLanguageDTO> operationConfigLang = new HashMap<>();
                                        MultiLanguageDTO operationNameTranslations = translationMap.get(field.getName());
                                        operationConfigLang.put("name", operationNameTranslations);
                                        field.setLang(operationConfigLang);
                                    });
                                }
                                if (operationConfig.getFieldConfig() != null && !Collections.isEmpty(operationConfig.getFieldConfig().getMeasures())) {
                                    operationConfig.getFieldConfig().getMeasures().forEach(field -> {
                                        Map<String, MultiLanguageDTO> operationConfigLang = new HashMap<>();
                                        MultiLanguageDTO operationNameTranslations = translationMap.get(field.getName());
                                        operationConfigLang.put("name", operationNameTranslations);
                                        field.setLang(operationConfigLang);
                                    });
                                }
                            }
                            // Mapping labels reuse the first input dataset entry's node name and
                            // description, and only the first mapping config entry receives them.
                            // This step runs whenever an operation config exists.
                            Map<String, MultiLanguageDTO> mapppingLang = new HashMap<>();
                            MultiLanguageDTO mappingTranslations = translationMap.get(dataSet.get(0).getNodeName());
                            mapppingLang.put("name", mappingTranslations);
                            mapppingLang.put("mappingName", mappingTranslations);
                            MultiLanguageDTO mappingDescriptionTranslations = translationMap.get(dataSet.get(0).getDescription());
                            mapppingLang.put("description", mappingDescriptionTranslations);
                            List<FilterConditionDto> mappingConfig = node.getMappingConfig();
                            if (!CollectionUtils.isEmpty(mappingConfig) && mappingConfig.get(0) != null) {
                                mappingConfig.get(0).setLang(mapppingLang);
                                // Each field of that entry shares one map with its mapping value,
                                // so that mapping value must be non-null. The entry's own mapping
                                // value must also be non-null for the next step.
                                mappingConfig.get(0).getField().forEach(field -> {
                                    Map<String, MultiLanguageDTO> mappingFieldLang = new HashMap<>();
                                    MultiLanguageDTO mappingFieldTranslations = translationMap.get(field.getName());
                                    mappingFieldLang.put("name", mappingFieldTranslations);
                                    field.setLang(mappingFieldLang);
                                    field.getMappingValue().setLang(mappingFieldLang);
                                });
                                mappingConfig.get(0).getMappingValue().getField().forEach(field -> {
                                    Map<String, MultiLanguageDTO> mappingValueFieldLang = new HashMap<>();
                                    MultiLanguageDTO mappingFieldTranslations = translationMap.get(field.getName());
                                    mappingValueFieldLang.put("name", mappingFieldTranslations);
                                    field.setLang(mappingValueFieldLang);
                                });
                            }
                        }

                        // Output dataset fields, dimensions and measures are labelled by
                        // processFields, and the dataset itself from its node name. The output
                        // dataset must be non-null here.
                        processFields(outputConfig.getDataSet().getField(), translationMap);
                        processFields(outputConfig.getDataSet().getDimensions(), translationMap);
                        processFields(outputConfig.getDataSet().getMeasures(), translationMap);
                        fillLang(translationMap, outputConfig.getDataSet().getNodeName(), lang -> outputConfig.getDataSet().setLang(lang));
                    }
                } else if (node.getNodeType().equals("DATA_PULLING")) {
                    // The input config is dereferenced without a check, so a DATA_PULLING node
                    // needs one; an empty dataset list only skips the input labelling.
                    List<ApiDataFieldMetadataAgileDTO> inputDateSet = node.getInputConfig().getDataSet();
                    if (!Collections.isEmpty(inputDateSet) && inputDateSet.get(0) != null) {
                        processFields(inputDateSet.get(0).getField(), translationMap);
                        processFields(inputDateSet.get(0).getDimensions(), translationMap);
                        processFields(inputDateSet.get(0).getMeasures(), translationMap);
                        fillLang(translationMap, inputDateSet.get(0).getNodeName(), lang -> inputDateSet.get(0).setLang(lang));
                    }

                    // Order matters here, because fillLang always installs a fresh map and the
                    // last call on an object wins. handleSpecialTranslations runs last below, so
                    // the input dataset, mapping entries and output dataset keep its name,
                    // placeholder and description.
                    // mappingConfig must be non-null, and every entry needs a mappingValue.
                    node.getMappingConfig().forEach(mapping -> {
                        fillLang(translationMap, mapping.getNodeName(), mapping::setLang);
                        processFields(mapping.getField(), translationMap);
                        processFields(mapping.getMappingValue().getField(), translationMap);
                        processFields(mapping.getMappingValue().getDimensions(), translationMap);
                    });

                    // Besides the output dataset's own fields, dimensions and measures, its
                    // mapping value's lists are labelled too when a mapping value is present.
                    ApiDataFieldMetadataAgileDTO dataSet = outputConfig.getDataSet();
                    if (dataSet != null) {
                        processFields(dataSet.getDimensions(), translationMap);
                        processFields(dataSet.getMeasures(), translationMap);
                        processFields(dataSet.getField(), translationMap);

                        ApiDataFieldMetadataAgileDTO mappingValue = dataSet.getMappingValue();
                        if (mappingValue != null) {
                            processFields(mappingValue.getField(), translationMap);
                            processFields(mappingValue.getDimensions(), translationMap);
                            processFields(mappingValue.getMeasures(), translationMap);
                        }
                        fillLang(translationMap, dataSet.getNodeName(), lang -> dataSet.setLang(lang));
                    }
                    // handleSpecialTranslations reads the first input dataset entry and the output
                    // dataset without checks. It therefore needs both present even when the checks
                    // above skipped them.
                    handleSpecialTranslations(node, translationMap);
                }
            }
        }
    }

    /**
     * Builds a fresh map holding only a name entry and hands it to the setter, so any earlier lang
     * on the target is replaced, not merged.
     */
    private static void fillLang(Map<String, MultiLanguageDTO> translationMap, String key, Consumer<Map<String, MultiLanguageDTO>> setter) {
        Map<String, MultiLanguageDTO> langMap = new HashMap<>();
        // getOrDefault substitutes an empty MultiLanguageDTO only when the key is absent. A key
        // present with a null value, which translateFields can store, still yields null.
        langMap.put("name", translationMap.getOrDefault(key, new MultiLanguageDTO<>()));
        setter.accept(langMap);
    }

    /**
     * A null or empty list is a no-op and null elements are skipped, so callers can pass dimension
     * or measure lists that may be missing.
     */
    private static void processFields(List<ApiDataFieldMetadataDTO> fields, Map<String, MultiLanguageDTO> translationMap) {
        if (Collections.isEmpty(fields)) return;
        fields.forEach(field -> {
            if (field != null) {
                fillLang(translationMap, field.getName(), field::setLang);
                if (field.getMappingValue() != null) {
                    // The mapping value gets its own map from a second fillLang call. For a field
                    // named Amount translated as T, the field and its mapping value each hold a
                    // separate {name=T} map.
                    fillLang(translationMap, field.getName(), field.getMappingValue()::setLang);
                }
            }
        });
    }

    /**
     * Gives the first input dataset entry, the output dataset and every mapping entry a map with
     * name from their node name, placeholder from the fourth fixed text and an empty description.
     * For example, node name Orders translated as X with that placeholder translated as P gives
     * {name=X, placeholder=P, description=empty DTO}. If Orders is absent from the map, name is an
     * empty DTO instead.
     */
    private static void handleSpecialTranslations(DataFlowNode node, Map<String, MultiLanguageDTO> translationMap) {
        // 统一填充数据集翻译
        Map<String, MultiLanguageDTO> inputLang = new HashMap<>();
        MultiLanguageDTO inputPlaceholderTranslations = translationMap.get("用于实现数据明细合并、求和、平均等处理");
        inputLang.put("placeholder", inputPlaceholderTranslations);
        inputLang.put("description", new MultiLanguageDTO<>());
        // The extra entries are merged into the fresh map inside the setter, after fillLang has
        // put name. inputLang has no name key, so the name entry is never overwritten.
        fillLang(translationMap, node.getInputConfig().getDataSet().get(0).getNodeName(), lang -> {
            lang.putAll(inputLang);
            ((ApiDataFieldMetadataAgileDTO) node.getInputConfig().getDataSet().get(0)).setLang(lang);
        });

        Map<String, MultiLanguageDTO> outputLang = new HashMap<>();
        MultiLanguageDTO outputPlaceholderTranslations = translationMap.get("用于实现数据明细合并、求和、平均等处理");
        outputLang.put("placeholder", outputPlaceholderTranslations);
        outputLang.put("description", new MultiLanguageDTO<>());
        // The output config and its dataset must be non-null. This replaces the name-only map that
        // applyTranslations set on the dataset just before.
        fillLang(translationMap, node.getOutputConfig().getDataSet().getNodeName(), lang -> {
            lang.putAll(outputLang);
            node.getOutputConfig().getDataSet().setLang(lang);
        });
        // 统一处理mappingConfig
        node.getMappingConfig().forEach(mapping -> {
            // The mapping loop in applyTranslations runs before this, so this map is the one
            // kept.
            Map<String, MultiLanguageDTO> mappingLang = new HashMap<>();
            MultiLanguageDTO mappingNodeDescriptionTranslations = translationMap.get("用于实现数据明细合并、求和、平均等处理");
            mappingLang.put("placeholder", mappingNodeDescriptionTranslations);
            mappingLang.put("description", new MultiLanguageDTO<>());
            fillLang(translationMap, mapping.getNodeName(), lang -> {
                lang.putAll(mappingLang);
                mapping.setLang(lang);
            });
        });
    }
}
