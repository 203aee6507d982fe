/*
 * Turns an AI-described deduplication step into the data-flow engine's DataFlowNode model. The
 * static converter reads the node's distinct fields and input fields and builds, in order, an
 * operation config, a node config, one input dataset named "data", one mapping config linking that
 * input back to the upstream node, and an output dataset listing the same fields. It then passes
 * the assembled node to AiNodeUtil.buildCalNode. One generated mapping id is shared by the
 * operation config and the mapping config. Upstream node identity is always read from the first
 * input field, so inputFields must not be empty.
 */
package com.drarenor.athena.agiledata.domain.ai.node.microTrans;

import com.alibaba.fastjson.annotation.JSONField;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowNode;
import com.drarenor.athena.agiledata.domain.dataFlow.InputConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.NodeConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.OperationConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.OutputConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.BaseFieldInfo;
import com.drarenor.athena.agiledata.dto.ai.dataFlow.node.AiBaseField;
import com.drarenor.athena.agiledata.dto.dataFlow.FilterConditionDto;
import com.drarenor.athena.agiledata.utils.ai.AiConvertUtil;
import com.drarenor.athena.agiledata.utils.ai.AiJsonParseUtil;
import com.drarenor.athena.agiledata.utils.ai.AiNodeUtil;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataAgileDTO;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;

@Data
public class DistinctNode extends MicroTransNode {
    //去重字段，多选
    @JSONField(name = "去重字段")
    private List<AiBaseField> distinctFields;

    /**
     * Builds a new DataFlowNode from scratch on every call; the given DistinctNode is only read. A
     * null distinctFields or inputFields list throws NullPointerException in the for-each loops,
     * and an empty inputFields list fails at the first get(0).
     */
    public static DataFlowNode convertToDataFlowNode(DistinctNode distinctNode) {
        // The same id is set on both operationConfig and mappingConfig below, which ties the
        // operator to its mapping entry.
        String mappingId = "MAPPING_ID" + AiJsonParseUtil.generateNodeId();

        //节点配置-算子配置
        OperationConfig operationConfig = new OperationConfig();
        operationConfig.setAction("dataProcess");
        //去重字段
        List<BaseFieldInfo> distinctFields = new ArrayList<>();
        // Only data_name is copied into each BaseFieldInfo, so names and types of the distinct
        // fields are dropped here. For example, fields [city, region] become two entries whose
        // data_name is set and whose other properties are left unset.
        for (AiBaseField distinctField : distinctNode.getDistinctFields()) {
            BaseFieldInfo baseFieldInfo = new BaseFieldInfo();
            baseFieldInfo.setData_name(distinctField.getData_name());
            distinctFields.add(baseFieldInfo);
        }
        operationConfig.setDistinctFields(distinctFields);
        operationConfig.setMappingId(mappingId);
        // The AI-side config type is translated through a lookup map; an unmapped key leaves the
        // operator's config type null rather than failing.
        operationConfig.setConfigType(AiNodeUtil.calTyoeMap.get(distinctNode.getConfigType()));

        //节点配置
        NodeConfig nodeConfig = new NodeConfig();
        nodeConfig.setId(distinctNode.getNodeId());
        nodeConfig.setName(distinctNode.getNodeName());
        nodeConfig.setDescription(distinctNode.getDescription());
        // The node type is translated the same way, and the identical lookup is repeated for the
        // output dataset and the DataFlowNode itself, so all three carry the same type.
        nodeConfig.setType(AiJsonParseUtil.nodeTypeMap.get(distinctNode.getNodeType()));
        nodeConfig.setOperationConfig(operationConfig);

        //输入配置
        //节点输入集合
        ApiDataFieldMetadataAgileDTO dataSet = new ApiDataFieldMetadataAgileDTO();
        // The input is modelled as a single object named "data", and each field's fullPath is
        // built under that prefix.
        dataSet.setData_name("data");
        dataSet.setData_type("object");
        dataSet.setRequired("false");
        List<ApiDataFieldMetadataDTO> fieldList = new ArrayList<>();
        // Every input field becomes an optional, non-array, non-key field; for example, data_name
        // "amount" gets fullPath "data.amount".
        for (AiBaseField inputField : distinctNode.getInputFields()) {
            ApiDataFieldMetadataDTO field = new ApiDataFieldMetadataDTO();
            field.setData_name(inputField.getData_name());
            field.setName(inputField.getName());
            field.setData_type(inputField.getData_type());
            field.setRequired("false");
            field.setFullPath("data." + inputField.getData_name());
            field.setIs_array(false);
            field.setIs_businesskey(false);
            fieldList.add(field);
        }
        dataSet.setField(fieldList);
        dataSet.setFullPath("data");
        // The whole dataset is attributed to the first input field's source node, which assumes
        // all input fields come from one upstream node.
        dataSet.setNodeId(distinctNode.getInputFields().get(0).getSourceNodeId());
        dataSet.setNodeName(distinctNode.getInputFields().get(0).getSourceNodeName());
        dataSet.setNodeType(AiConvertUtil.extractNodeType(distinctNode.getInputFields().get(0).getSourceNodeId()));
        dataSet.setIs_array(false);
        dataSet.setIs_businesskey(false);
        dataSet.setDimensions(new ArrayList<>());
        dataSet.setDimensions(new ArrayList<>());
        // Collections.singletonList makes the dataset list hold exactly one element and rejects
        // later adds.
        List<ApiDataFieldMetadataAgileDTO> dataSetList = Collections.singletonList(dataSet);

        InputConfig inputConfig = new InputConfig();
        inputConfig.setInputParams(new ArrayList<>());
        inputConfig.setDataSet(dataSetList);

        //取值配置集合
        FilterConditionDto mappingConfig = new FilterConditionDto();
        mappingConfig.setData_name("data");
        mappingConfig.setData_type("object");
        mappingConfig.setRequired("false");
        List<ApiDataFieldMetadataDTO> mappingConfigFieldList = new ArrayList<>();
        for (AiBaseField inputField : distinctNode.getInputFields()) {
            // Each mapping entry describes an input field and also gets a mappingValue that points
            // at the same "data.<data_name>" path, so every field maps one-to-one onto itself.
            ApiDataFieldMetadataDTO mappingConfigField = createMappingConfigField(inputField);
            // Create mappingValue field for each inputfield
            ApiDataFieldMetadataAgileDTO mappingValueInField = new ApiDataFieldMetadataAgileDTO();
            mappingValueInField.setData_name(inputField.getData_name());
            mappingValueInField.setName(inputField.getName());
            mappingValueInField.setData_type(inputField.getData_type());
            mappingValueInField.setRequired("false");
            mappingValueInField.setFullPath("data." + inputField.getData_name());
            mappingValueInField.setIs_array(false);
            mappingValueInField.setIs_businesskey(false);
            mappingConfigField.setMappingValue(mappingValueInField);
            mappingConfigFieldList.add(mappingConfigField);
        }
        mappingConfig.setField(mappingConfigFieldList);
        mappingConfig.setFullPath("data");
        ApiDataFieldMetadataAgileDTO mappingValue = new ApiDataFieldMetadataAgileDTO();
        mappingValue.setData_name("data");
        mappingValue.setData_type("object");
        mappingValue.setRequired("false");
        List<ApiDataFieldMetadataDTO> mappingValueFieldList = new ArrayList<>();

        for (AiBaseField inputField : distinctNode.getInputFields()) {
            ApiDataFieldMetadataDTO mappingValueField = new ApiDataFieldMetadataDTO();
            mappingValueField.setData_name(inputField.getData_name());
            mappingValueField.setName(inputField.getName());
            mappingValueField.setData_type(inputField.getData_type());
            mappingValueField.setRequired("false");
            mappingValueField.setFullPath("data." + inputField.getName());
            mappingValueField.setIs_array(false);
            mappingValueField.setIs_businesskey(false);
            mappingValueFieldList.add(mappingValueField);
        }

        mappingValue.setField(mappingValueFieldList);
        mappingValue.setMappingValue(mappingValue);
        // Node name, node type and mapping name of the mapping config all come from the first
        // input field's upstream node, matching the input dataset above.
        mappingConfig.setNodeName(distinctNode.getInputFields().get(0).getSourceNodeName());
        mappingConfig.setNodeType(AiConvertUtil.extractNodeType(distinctNode.getInputFields().get(0).getSourceNodeId()));
        mappingConfig.setMappingName(distinctNode.getInputFields().get(0).getSourceNodeName());
        mappingConfig.setMappingId(mappingId);
        // The mapping config's top-level mappingValue is copied from the input dataset rather than
        // taken from the locally built mappingValue object.
        mappingConfig.setMappingValue(creatMappingValue(dataSet));
        // Reusing dataSet's node id keeps the mapping config and the input dataset pointing at the
        // same upstream node.
        mappingConfig.setNodeId(dataSet.getNodeId());
        mappingConfig.setIs_array(false);
        mappingConfig.setIs_businesskey(false);
        List<FilterConditionDto> mappingConfigList = Collections.singletonList(mappingConfig);

        //输出配置-out_put集合
        ApiDataFieldMetadataAgileDTO dataSetInOutputConfig = new ApiDataFieldMetadataAgileDTO();
        dataSetInOutputConfig.setData_name("data");
        dataSetInOutputConfig.setData_type("object");
        dataSetInOutputConfig.setRequired("false");
        List<ApiDataFieldMetadataDTO> fieldListInOutputConfig = new ArrayList<>();
        // The output schema is derived from inputFields, not from distinctFields, so deduplication
        // keeps every input column in the result.
        for (AiBaseField outputField : distinctNode.getInputFields()) {
            ApiDataFieldMetadataDTO fieldInOutputConfig = new ApiDataFieldMetadataDTO();
            fieldInOutputConfig.setData_name(outputField.getData_name());
            fieldInOutputConfig.setName(outputField.getName());
            fieldInOutputConfig.setData_type(outputField.getData_type());
            fieldInOutputConfig.setRequired("false");
            fieldInOutputConfig.setFullPath("data." + outputField.getData_name());
            // Numeric fields get "thousand" formatting and two decimals in the output. Calling
            // equals on getData_type means a field with a null data type throws
            // NullPointerException here.
            if (outputField.getData_type().equals("numeric")) {
                fieldInOutputConfig.setPercent("thousand");
                fieldInOutputConfig.setDecimal(2);
            }
            fieldInOutputConfig.setIs_array(false);
            fieldInOutputConfig.setIs_businesskey(false);
            fieldListInOutputConfig.add(fieldInOutputConfig);
        }
        dataSetInOutputConfig.setField(fieldListInOutputConfig);
        dataSetInOutputConfig.setFullPath("data");
        // Unlike the input dataset, the output dataset is attributed to this distinct node itself,
        // so downstream nodes see it as the source.
        dataSetInOutputConfig.setNodeId(distinctNode.getNodeId());
        dataSetInOutputConfig.setNodeName(distinctNode.getNodeName());
        dataSetInOutputConfig.setNodeType(AiJsonParseUtil.nodeTypeMap.get(distinctNode.getNodeType()));
        dataSetInOutputConfig.setDimensions(new ArrayList<>());
        dataSetInOutputConfig.setMeasures(new ArrayList<>());
        dataSetInOutputConfig.setIs_array(false);
        dataSetInOutputConfig.setIs_businesskey(false);

        OutputConfig outputConfig = new OutputConfig();
        outputConfig.setDataSet(dataSetInOutputConfig);

        DataFlowNode dataFlowNode = new DataFlowNode();
        dataFlowNode.setNodeConfig(nodeConfig);
        dataFlowNode.setInputConfig(inputConfig);
        dataFlowNode.setOutputConfig(outputConfig);
        dataFlowNode.setMappingConfig(mappingConfigList);
        dataFlowNode.setNodeId(distinctNode.getNodeId());
        dataFlowNode.setNodeType(AiJsonParseUtil.nodeTypeMap.get(distinctNode.getNodeType()));
        // The node is marked as passed, with an empty error list, at conversion time; no
        // validation step in this method could set it otherwise.
        dataFlowNode.setIsPassed(true);
        dataFlowNode.setErrors(new ArrayList<>());


        //calNode
        AiNodeUtil.buildCalNode(dataFlowNode);

        return dataFlowNode;

    }

    /**
     * Builds the per-field mapping descriptor, using the same optional, non-array,
     * "data."-prefixed layout as the input dataset fields.
     */
    private static ApiDataFieldMetadataDTO createMappingConfigField(AiBaseField inputField) {
        ApiDataFieldMetadataDTO field = new ApiDataFieldMetadataDTO();
        field.setData_name(inputField.getData_name());
        field.setName(inputField.getName());
        field.setData_type(inputField.getData_type());
        field.setRequired("false");
        field.setFullPath("data." + inputField.getData_name());
        field.setIs_array(false);
        field.setIs_businesskey(false);
        return field;
    }

    /**
     * Copies the dataset's scalar properties into a new object, but passes the field list by
     * reference, so the input dataset and the mapping value share one list and a change made
     * through either is seen by both.
     */
    private static ApiDataFieldMetadataAgileDTO creatMappingValue(ApiDataFieldMetadataAgileDTO inputDataSet) {
        ApiDataFieldMetadataAgileDTO mappingDataSet = new ApiDataFieldMetadataAgileDTO();
        mappingDataSet.setData_name(inputDataSet.getData_name());
        mappingDataSet.setData_type(inputDataSet.getData_type());
        mappingDataSet.setRequired(inputDataSet.getRequired());
        mappingDataSet.setFullPath(inputDataSet.getFullPath());
        mappingDataSet.setIs_array(inputDataSet.getIs_array());
        mappingDataSet.setIs_businesskey(inputDataSet.getIs_businesskey());
        mappingDataSet.setNodeId(inputDataSet.getNodeId());
        mappingDataSet.setNodeName(inputDataSet.getNodeName());
        // The node type stored on the input dataset is passed through nodeTypeMap again before it
        // is assigned to the copy.
        mappingDataSet.setNodeType(AiJsonParseUtil.nodeTypeMap.get(inputDataSet.getNodeType()));
        mappingDataSet.setField(inputDataSet.getField());
        return mappingDataSet;
    }
}
