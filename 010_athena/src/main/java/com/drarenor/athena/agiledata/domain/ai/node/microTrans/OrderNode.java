/*
 * Converts an AI-described sort node into a DataFlowNode for the data flow engine. The single
 * public method reads the node's order rules and input fields. It builds a data-process
 * OperationConfig with sort entries, an input data set, a single-element mapping config and an
 * output data set, then passes the assembled node to AiNodeUtil.buildCalNode. One generated
 * mapping id is shared by the operation config and the mapping config, and the first input field
 * supplies the source node's identity.
 */
package com.drarenor.athena.agiledata.domain.ai.node.microTrans;

import com.alibaba.fastjson.annotation.JSONField;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowNode;
import com.drarenor.athena.agiledata.domain.dataFlow.InputConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.NodeConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.OperationConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.OutputConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SortConfig;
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
import lombok.EqualsAndHashCode;

/**
 * Lombok generates getters, setters, equals, hashCode and toString; equals and hashCode ignore
 * MicroTransNode's fields because callSuper is false.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class OrderNode extends MicroTransNode {

    /** 排序配置 */
    @JSONField(name = "\u6392\u5e8f\u914d\u7f6e")
    private List<OrderRule> orderRules;


    /**
     * 排序节点
     */
    public static DataFlowNode convertToDataFlowNode(OrderNode orderNode){

        // Prefixing a freshly generated node id gives one mapping id. The same value is set on the
        // operation config and the mapping config below, so the two refer to each other.
        String mappingId = "MAPPING_ID"+AiJsonParseUtil.generateNodeId();

        //OperationConfig
        OperationConfig operationConfig = new OperationConfig();
        operationConfig.setAction("dataProcess");
        //OperationConfig-sort
        List<SortConfig> sort = new ArrayList<>();
        // Each rule becomes one SortConfig in rule order, so the list order is the sort priority
        // passed on. orderRules must be non-null; an empty list yields an empty sort list.
        for(OrderRule orderRule : orderNode.getOrderRules()){
            SortConfig sortConfig = new SortConfig();
            sortConfig.setField(orderRule.getName());
            sortConfig.setSortType(orderRule.getType());
            sort.add(sortConfig);
        }
        operationConfig.setSort(sort);

        operationConfig.setMappingId(mappingId);
        // The node's config type is translated through calTyoeMap; a key absent from the map
        // leaves the config type null.
        operationConfig.setConfigType(AiNodeUtil.calTyoeMap.get(orderNode.getConfigType()));

        //NodeConfig
        NodeConfig nodeConfig = new NodeConfig();
        nodeConfig.setId(orderNode.getNodeId());
        nodeConfig.setName(orderNode.getNodeName());
        nodeConfig.setDescription(orderNode.getDescription());
        nodeConfig.setType(orderNode.getNodeType());
        nodeConfig.setOperationConfig(operationConfig);

        //InputConfig
        ApiDataFieldMetadataAgileDTO dataSet = new ApiDataFieldMetadataAgileDTO();
        dataSet.setData_name("data");
        dataSet.setData_type("object");
        dataSet.setRequired("false");

        List<ApiDataFieldMetadataDTO> fieldList = new ArrayList<>();
        // Every input field becomes a non-required, non-array field of the single "data" object,
        // with fullPath equal to its data_name.
        for(AiBaseField inputField : orderNode.getInputFields()){
            ApiDataFieldMetadataDTO field = new ApiDataFieldMetadataDTO();
            field.setData_name(inputField.getData_name());
            field.setName(inputField.getName());
            field.setData_type(inputField.getData_type());
            field.setRequired("false");
            field.setFullPath(inputField.getData_name());
            field.setIs_array(false);
            field.setIs_businesskey(false);
            fieldList.add(field);
        }
        dataSet.setField(fieldList);
        dataSet.setFullPath("data");
        // The data set takes its node id, name and type from the first input field. At least one
        // input field is therefore required (an empty list throws IndexOutOfBoundsException), and
        // all fields are treated as coming from that one source node.
        dataSet.setNodeId(orderNode.getInputFields().get(0).getSourceNodeId());
        dataSet.setNodeName(orderNode.getInputFields().get(0).getSourceNodeName());
        dataSet.setNodeType(AiConvertUtil.extractNodeType(orderNode.getInputFields().get(0).getSourceNodeId()));
        dataSet.setIs_array(false);
        dataSet.setIs_businesskey(false);
        dataSet.setDimensions(new ArrayList<>());
        dataSet.setMeasures(new ArrayList<>());
        List<ApiDataFieldMetadataAgileDTO> dataSetList = Collections.singletonList(dataSet);

        InputConfig inputConfig = new InputConfig();
        inputConfig.setInputParams(new ArrayList<>());
        inputConfig.setDataSet(dataSetList);

        //MappingConfig
        FilterConditionDto mappingConfig = new FilterConditionDto();
        mappingConfig.setData_name("data");
        mappingConfig.setData_type("object");
        mappingConfig.setRequired("false");

        List<ApiDataFieldMetadataDTO> mappingConfigFieldList = new ArrayList<>();
        // Each mapping entry pairs a field description with a mapping value that describes the
        // same input field, so every field maps to itself.
        for (AiBaseField inputField : orderNode.getInputFields()) {
            ApiDataFieldMetadataDTO mappingConfigField = createMappingConfigField(inputField);
            ApiDataFieldMetadataAgileDTO mappingValueInField = new ApiDataFieldMetadataAgileDTO();
            mappingValueInField.setData_name(inputField.getData_name());
            mappingValueInField.setName(inputField.getName());
            mappingValueInField.setData_type(inputField.getData_type());
            mappingValueInField.setRequired("false");
            mappingValueInField.setFullPath(inputField.getData_name());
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

        // Unlike the input data set, these fields use the field's name rather than its data_name
        // as fullPath.
        List<ApiDataFieldMetadataDTO> mappingValueFieldList = new ArrayList<>();
        for (AiBaseField inputField : orderNode.getInputFields()) {
            ApiDataFieldMetadataDTO mappingValueField = new ApiDataFieldMetadataDTO();
            mappingValueField.setData_name(inputField.getData_name());
            mappingValueField.setName(inputField.getName());
            mappingValueField.setData_type(inputField.getData_type());
            mappingValueField.setRequired("false");
            mappingValueField.setFullPath(inputField.getName());
            mappingValueField.setIs_array(false);
            mappingValueField.setIs_businesskey(false);
            mappingValueFieldList.add(mappingValueField);
        }
        mappingValue.setField(mappingValueFieldList);
        mappingValue.setMappingValue(mappingValue);

        mappingConfig.setNodeName(orderNode.getInputFields().get(0).getSourceNodeName());
        mappingConfig.setNodeType(AiConvertUtil.extractNodeType(orderNode.getInputFields().get(0).getSourceNodeId()));
        mappingConfig.setMappingName(orderNode.getInputFields().get(0).getSourceNodeName());
        mappingConfig.setMappingId(mappingId);
        // Reuses the node id already taken from the first input field, so the mapping points at
        // the same source as the input data set.
        mappingConfig.setNodeId(dataSet.getNodeId());
        // The mapping value is a new object built from the input data set, so its top-level
        // properties are separate, but the field list inside is the same list instance.
        mappingConfig.setMappingValue(creatMappingValue(dataSet));
        mappingConfig.setIs_array(false);
        mappingConfig.setIs_businesskey(false);
        List<FilterConditionDto> mappingConfigList = Collections.singletonList(mappingConfig);

        //OutputConfig
        ApiDataFieldMetadataAgileDTO dataSetInOutputConfig = new ApiDataFieldMetadataAgileDTO();
        dataSetInOutputConfig.setData_name("data");
        dataSetInOutputConfig.setData_type("object");
        dataSetInOutputConfig.setRequired("false");
        List<ApiDataFieldMetadataDTO> fieldListInOutputConfig = new ArrayList<>();
        // Output fields mirror the input fields one for one. Each field's data_type must be
        // non-null for the equals check below.
        for(AiBaseField outputField : orderNode.getInputFields()){
            ApiDataFieldMetadataDTO fieldInOutputConfig = new ApiDataFieldMetadataDTO();
            fieldInOutputConfig.setData_name(outputField.getData_name());
            fieldInOutputConfig.setName(outputField.getName());
            fieldInOutputConfig.setData_type(outputField.getData_type());
            fieldInOutputConfig.setRequired("false");
            fieldInOutputConfig.setFullPath(outputField.getData_name());
            // Numeric fields get display settings: a field with data_type "numeric" gets percent
            // "thousand" and 2 decimals, while one with "string" gets neither.
            if(outputField.getData_type().equals("numeric")){
                fieldInOutputConfig.setPercent("thousand");
                fieldInOutputConfig.setDecimal(2);
            }
            fieldInOutputConfig.setIs_array(false);
            fieldInOutputConfig.setIs_businesskey(false);
            fieldListInOutputConfig.add(fieldInOutputConfig);
        }
        dataSetInOutputConfig.setField(fieldListInOutputConfig);
        dataSetInOutputConfig.setFullPath("data");
        // The output data set is attributed to this sort node itself, not to the source node the
        // input came from.
        dataSetInOutputConfig.setNodeId(orderNode.getNodeId());
        dataSetInOutputConfig.setNodeName(orderNode.getNodeName());
        dataSetInOutputConfig.setNodeType(AiJsonParseUtil.nodeTypeMap.get(orderNode.getNodeType()));
        dataSetInOutputConfig.setDimensions(new ArrayList<>());
        dataSetInOutputConfig.setMeasures(new ArrayList<>());
        dataSetInOutputConfig.setIs_array(false);
        dataSetInOutputConfig.setIs_businesskey(false);
        OutputConfig outputConfig = new OutputConfig();
        outputConfig.setDataSet(dataSetInOutputConfig);

        //DataFlowNode
        DataFlowNode dataFlowNode = new DataFlowNode();
        dataFlowNode.setNodeConfig(nodeConfig);
        dataFlowNode.setInputConfig(inputConfig);
        dataFlowNode.setOutputConfig(outputConfig);
        dataFlowNode.setMappingConfig(mappingConfigList);
        dataFlowNode.setNodeId(orderNode.getNodeId());
        // The node type is translated through nodeTypeMap, as for the output data set, so both
        // carry the same value.
        dataFlowNode.setNodeType(AiJsonParseUtil.nodeTypeMap.get(orderNode.getNodeType()));
        // The node starts marked as passed, with an empty error list.
        dataFlowNode.setIsPassed(true);
        dataFlowNode.setErrors(new ArrayList<>());

        // Called last, after every config is attached, so it receives the fully assembled node.
        AiNodeUtil.buildCalNode(dataFlowNode);

        return dataFlowNode;
    }

    /**
     * Builds the field part of one mapping entry: a non-required, non-array, non-business-key
     * field whose fullPath is the input's data_name.
     */
    private static ApiDataFieldMetadataDTO createMappingConfigField(AiBaseField inputField) {
        ApiDataFieldMetadataDTO field = new ApiDataFieldMetadataDTO();
        field.setData_name(inputField.getData_name());
        field.setName(inputField.getName());
        field.setData_type(inputField.getData_type());
        field.setRequired("false");
        field.setFullPath(inputField.getData_name());
        field.setIs_array(false);
        field.setIs_businesskey(false);
        return field;
    }

    /**
     * Copies the data set's basic and node properties into a new object; the field list is shared
     * rather than copied.
     */
    private static ApiDataFieldMetadataAgileDTO creatMappingValue(ApiDataFieldMetadataAgileDTO inputDataSet){

        ApiDataFieldMetadataAgileDTO mappingDataSet = new ApiDataFieldMetadataAgileDTO();
        // 基本信息
        mappingDataSet.setData_name(inputDataSet.getData_name());
        mappingDataSet.setData_type(inputDataSet.getData_type());
        mappingDataSet.setRequired(inputDataSet.getRequired());
        mappingDataSet.setFullPath(inputDataSet.getFullPath());
        mappingDataSet.setIs_array(inputDataSet.getIs_array());
        mappingDataSet.setIs_businesskey(inputDataSet.getIs_businesskey());
        // 节点信息
        mappingDataSet.setNodeId(inputDataSet.getNodeId());
        mappingDataSet.setNodeName(inputDataSet.getNodeName());
        // The node type is not copied as it is but translated again through nodeTypeMap, using the
        // data set's already extracted type as the key.
        mappingDataSet.setNodeType(AiJsonParseUtil.nodeTypeMap.get(inputDataSet.getNodeType()));
        // 字段
        mappingDataSet.setField(inputDataSet.getField());
        return mappingDataSet;
    }

}
