/*
 * Turns an AI-produced calculation node into the data-flow node format. It builds the node header,
 * an operation config listing the calculated fields, one input dataset made from the input fields,
 * a mapping config that maps each input field onto itself, and an output dataset made from the
 * output fields. One generated mapping id is shared by the operation config and the mapping
 * config. The first input field's source node stands for the whole upstream side, so at least one
 * input field is required. The assembled node then goes to AiNodeUtil.buildCalNode before it is
 * returned.
 */
package com.drarenor.athena.agiledata.domain.ai.node.microTrans;

import com.alibaba.fastjson.annotation.JSONField;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowNode;
import com.drarenor.athena.agiledata.domain.dataFlow.InputConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.NodeConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.OperationConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.OutputConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.CalculateConfig;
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

/**
 * Calculation node that adds a list of calculated fields to what MicroTransNode holds; Lombok
 * generates the accessors that the static converter reads.
 */
@Data
public class CalNode extends MicroTransNode{

    /**
     * Each entry supplies a name, data name, data type and expression, and is bound to the JSON
     * key given in the annotation.
     */
    @JSONField(name = "计算字段")
    private List<CalField> calFieldList;

    /**
     * Reads the node id, name, description, type, config type, calculated fields, input fields and
     * output fields from calNode, so the calculated-field, input-field and output-field lists must
     * all be non-null. The input list must also be non-empty, because element 0 supplies the
     * upstream node identity.
     */
    public static DataFlowNode convertToDataFlowNode(CalNode calNode){
        // The same id goes into the operation config and the mapping config, which links the two
        // inside the resulting node.
        String mappingId = "MAPPING_ID" + AiJsonParseUtil.generateNodeId();

        OperationConfig operationConfig = new OperationConfig();
        operationConfig.setAction("dataProcess");
        List<CalculateConfig> calculateConfigList = new ArrayList<>();
        // An empty calculated-field list leaves the operation with an empty calcField list.
        for (CalField calField : calNode.getCalFieldList()) {
            CalculateConfig calculateConfig = new CalculateConfig();
            calculateConfig.setData_name(calField.getData_name());
            // The data type is not copied as given; it is translated through AiNodeUtil's
            // dataTyoeMap.
            calculateConfig.setData_type(AiNodeUtil.dataTyoeMap.get(calField.getData_type()));
            calculateConfig.setName(calField.getName());
            // Every calculated field gets the same fixed flags: not an array, not a business key,
            // required "true" as a string, and retained.
            calculateConfig.setIs_array(false);
            calculateConfig.setIs_businesskey(false);
            calculateConfig.setRequired("true");
            calculateConfig.setRetain(true);
            calculateConfig.setExpression(calField.getExpression());
            calculateConfigList.add(calculateConfig);
        }
        operationConfig.setCalcField(calculateConfigList);
        operationConfig.setMappingId(mappingId);
        // The node's config type is translated through calTyoeMap rather than copied.
        operationConfig.setConfigType(AiNodeUtil.calTyoeMap.get(calNode.getConfigType()));

        NodeConfig nodeConfig = new NodeConfig();
        nodeConfig.setId(calNode.getNodeId());
        nodeConfig.setName(calNode.getNodeName());
        nodeConfig.setDescription(calNode.getDescription());
        nodeConfig.setType(AiJsonParseUtil.nodeTypeMap.get(calNode.getNodeType()));
        nodeConfig.setOperationConfig(operationConfig);

        // The input side is a single object named "data" whose children are the input fields. All
        // of those fields are attributed to one source node, the one named by the first input
        // field.
        ApiDataFieldMetadataAgileDTO dataSet = new ApiDataFieldMetadataAgileDTO();
        dataSet.setData_name("data");
        dataSet.setData_type("object");
        dataSet.setRequired("false");
        List<ApiDataFieldMetadataDTO> fieldList = new ArrayList<>();
        for (AiBaseField inputField : calNode.getInputFields()) {
            ApiDataFieldMetadataDTO field = new ApiDataFieldMetadataDTO();
            field.setData_name(inputField.getData_name());
            field.setName(inputField.getName());
            field.setData_type(inputField.getData_type());
            field.setRequired("false");
            // The full path is the field's data name, which places it directly under the "data"
            // object.
            field.setFullPath(inputField.getData_name());
            field.setIs_array(false);
            field.setIs_businesskey(false);
            fieldList.add(field);
        }
        dataSet.setField(fieldList);
        dataSet.setFullPath("data");
        // Only the first input field's source node id and name are used, so input fields from
        // other source nodes are still reported under this one.
        dataSet.setNodeId(calNode.getInputFields().get(0).getSourceNodeId());
        dataSet.setNodeName(calNode.getInputFields().get(0).getSourceNodeName());
        // The node type is derived from the source node id through AiConvertUtil rather than read
        // from the field.
        dataSet.setNodeType(AiConvertUtil.extractNodeType(calNode.getInputFields().get(0).getSourceNodeId()));
        dataSet.setIs_array(false);
        dataSet.setIs_businesskey(false);
        dataSet.setDimensions(new ArrayList<>());
        dataSet.setMeasures(new ArrayList<>());
        List<ApiDataFieldMetadataAgileDTO> dataSetList = Collections.singletonList(dataSet);
        InputConfig inputConfig = new InputConfig();
        inputConfig.setInputParams(new ArrayList<>());
        inputConfig.setDataSet(dataSetList);

        // The mapping config describes the same "data" object. Each input field is paired with a
        // mapping value that has the same data name, name, type and path, so every field maps onto
        // itself.
        FilterConditionDto mappingConfig = new FilterConditionDto();
        mappingConfig.setData_name("data");
        mappingConfig.setData_type("object");
        mappingConfig.setRequired("false");
        List<ApiDataFieldMetadataDTO> mappingConfigFieldList = new ArrayList<>();
        for (AiBaseField inputField : calNode.getInputFields()) {
            // createMappingConfigField builds the base entry, and the loop then attaches a
            // matching mapping value to it.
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
        List<ApiDataFieldMetadataDTO> mappingValueFieldList = new ArrayList<>();
        for (AiBaseField inputField : calNode.getInputFields()) {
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
        // The mapping's node name, node type and mapping name all come from the first input
        // field's source node, matching the input dataset.
        mappingConfig.setNodeName(calNode.getInputFields().get(0).getSourceNodeName());
        mappingConfig.setNodeType(AiConvertUtil.extractNodeType(calNode.getInputFields().get(0).getSourceNodeId()));
        // The top-level mapping value is a fresh header built from the input dataset by
        // creatMappingValue.
        mappingConfig.setMappingValue(creatMappingValue(dataSet));
        mappingConfig.setMappingName(calNode.getInputFields().get(0).getSourceNodeName());
        mappingConfig.setMappingId(mappingId);
        mappingConfig.setIs_array(false);
        mappingConfig.setIs_businesskey(false);
        // This equals the first input field's source node id, because dataSet got its node id from
        // that field.
        mappingConfig.setNodeId(dataSet.getNodeId());
        List<FilterConditionDto> mappingConfigList = Collections.singletonList(mappingConfig);

        // The output dataset is attributed to this calculation node itself (its own id, name and
        // mapped type), not to the upstream node.
        ApiDataFieldMetadataAgileDTO dataSetInOutputConfig = new ApiDataFieldMetadataAgileDTO();
        dataSetInOutputConfig.setData_name("data");
        dataSetInOutputConfig.setData_type("object");
        dataSetInOutputConfig.setRequired("false");
        List<ApiDataFieldMetadataDTO> fieldListInOutputConfig = new ArrayList<>();
        for (AiBaseField outputField : calNode.getOutputFields()) {
            ApiDataFieldMetadataDTO fieldInOutputConfig = new ApiDataFieldMetadataDTO();
            fieldInOutputConfig.setData_name(outputField.getData_name());
            fieldInOutputConfig.setName(outputField.getName());
            fieldInOutputConfig.setData_type(outputField.getData_type());
            fieldInOutputConfig.setRequired("false");
            fieldInOutputConfig.setFullPath(outputField.getData_name());
            // A null data type on an output field would throw here, so every output field needs a
            // type. For example, an output field of type "numeric" gets percent "thousand" and
            // decimal 2, while a field of any other type gets neither.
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
        dataSetInOutputConfig.setNodeId(calNode.getNodeId());
        dataSetInOutputConfig.setNodeName(calNode.getNodeName());
        dataSetInOutputConfig.setNodeType(AiJsonParseUtil.nodeTypeMap.get(calNode.getNodeType()));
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
        dataFlowNode.setNodeId(calNode.getNodeId());
        dataFlowNode.setNodeType(AiJsonParseUtil.nodeTypeMap.get(calNode.getNodeType()));
        // The node is marked as passed with an empty error list before it is handed to
        // AiNodeUtil.buildCalNode. The same instance is returned afterwards.
        dataFlowNode.setIsPassed(true);
        dataFlowNode.setErrors(new ArrayList<>());

        AiNodeUtil.buildCalNode(dataFlowNode);

        return dataFlowNode;
    }

    /**
     * Builds a new dataset header by setting scalar properties and the node identity from
     * inputDataSet, then passing the input's field list to setField. Dimensions and measures are
     * not set on the new object.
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
        mappingDataSet.setNodeType(inputDataSet.getNodeType());

        mappingDataSet.setField(inputDataSet.getField());
        return mappingDataSet;
    }

    /**
     * Builds one mapping-config field from an input field. Its full path is the data name, and
     * required, is_array and is_businesskey are fixed to "false", false and false. The caller
     * attaches the mapping value.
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
}
