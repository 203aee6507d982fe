/*
 * Turns an OlapNode, a group-sort-select step described by AI-parsed JSON, into a DataFlowNode.
 * convertToDataFlowNode builds the parts of that node in turn: an OperationConfig with the
 * grouping and sorting rules, a NodeConfig, an input data set, a mapping config and an output data
 * set. Each part is then attached to the DataFlowNode, which is handed to AiNodeUtil.buildCalNode.
 * All three schemas come from the inherited input field list, so the output has the same columns
 * as the input. Two private helpers shape single mapping fields and a copy of the input data set.
 */
package com.drarenor.athena.agiledata.domain.ai.node.microTrans;

import com.alibaba.fastjson.annotation.JSONField;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowNode;
import com.drarenor.athena.agiledata.domain.dataFlow.GroupSorting;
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
public class OlapNode extends MicroTransNode {

    /**
     * The JSON key is the annotation name, not the field name, so only input keyed that way fills
     * this list; the same holds for the four fields below. Every element becomes a group field,
     * and a null list throws NullPointerException in the conversion loop.
     */
    @JSONField(name = "分组字段")
    private List<AiBaseField> groupFields;

    /**
     * Only the first element is read; an empty list throws IndexOutOfBoundsException and a null
     * list throws NullPointerException.
     */
    @JSONField(name = "排序字段")
    private List<AiBaseField> orderFields;

    /**
     * Passed unchanged to GroupSorting as the sort type; the value is not checked here.
     */
    @JSONField(name = "排序规则" )
    private String orderType;

    /**
     * Passed unchanged to GroupSorting as the select type.
     */
    @JSONField(name = "取值方式" )
    private String getValueType;

    /**
     * Passed as the GroupSorting select value; a null here is not checked before it is set.
     */
    @JSONField(name = "N值")
    private Integer n;


    /**
     * 将 OlapNode 转换为 DataFlowNode 对象
     * 此方法主要处理分组排序取值操作的配置，创建数据流节点所需的各种配置信息包括基础配置、输入配置、输出配置等
     * @param olapNode 待转换的 OlapNode 对象，包含分组排序操作的相关信息
     * @return 返回构建好的 DataFlowNode 对象
     */
    public static DataFlowNode convertToDataFlowNode(OlapNode olapNode) {

        // 创建一个操作配置对象，用于控制数据处理的行为
        // 生成映射ID
        String mappingId = "MAPPING_ID" + AiJsonParseUtil.generateNodeId();
        // The same mappingId is set on the mapping config further down, which links this operation
        // to that mapping entry.
        OperationConfig operationConfig = new OperationConfig();
        operationConfig.setAction("dataProcess");
        operationConfig.setMappingId(mappingId);
        // The node's config type is looked up in AiNodeUtil.calTyoeMap, and the mapped value is
        // stored, not the raw one.
        operationConfig.setConfigType(AiNodeUtil.calTyoeMap.get(olapNode.getConfigType()));

        // 分组配置字段
        List<BaseFieldInfo> groupFieldList = new ArrayList<>();
        // Only data_name and name are copied into each group field, in list order; data types and
        // source node details are dropped.
        for (AiBaseField groupField : olapNode.getGroupFields()) {
            BaseFieldInfo baseFieldInfo = new BaseFieldInfo();
            baseFieldInfo.setData_name(groupField.getData_name());
            baseFieldInfo.setName(groupField.getName());
            groupFieldList.add(baseFieldInfo);
        }

        GroupSorting groupSorting = new GroupSorting();
        groupSorting.setGroupField(groupFieldList);
        //排序字段
        BaseFieldInfo sortField = new BaseFieldInfo();
        // A single sort field is supported, so any order fields after the first are ignored.
        sortField.setData_name(olapNode.getOrderFields().get(0).getData_name());
        sortField.setName(olapNode.getOrderFields().get(0).getName());
        groupSorting.setSortField(sortField);
        //排序规则
        groupSorting.setSortType(olapNode.getOrderType());
        //取值方式
        groupSorting.setSelectType(olapNode.getGetValueType());
        //N值
        groupSorting.setSelectValue(olapNode.getN());

        operationConfig.setGroupSorting(groupSorting);
        // NodeConfig设置：配置节点的基本信息
        NodeConfig nodeConfig = new NodeConfig();

        // The node id is also used as the DataFlowNode id and as the output data set's node id, so
        // all three stay in step.
        nodeConfig.setId(olapNode.getNodeId());
        nodeConfig.setName(olapNode.getNodeName());
        nodeConfig.setDescription(olapNode.getDescription());
        nodeConfig.setType(olapNode.getNodeType());
        nodeConfig.setOperationConfig(operationConfig);

        // 创建数据集，用于存储分组排序操作的输入数据
        ApiDataFieldMetadataAgileDTO dataSet = new ApiDataFieldMetadataAgileDTO();
        // The root is named "data" with full path "data", and each child path is "data." plus its
        // data_name; for example, data_name "amount" gives "data.amount".
        dataSet.setData_name("data");
        dataSet.setData_type("object");
        dataSet.setRequired("false");
        //setFiled的字段
        List<ApiDataFieldMetadataDTO> fieldList = new ArrayList<>();
        // All fields are marked optional, not arrays and not business keys, whatever the source
        // field says.
        for (AiBaseField inputField : olapNode.getInputFields()) {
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

        // The upstream node id and name come from the first input field only; the source ids on
        // later fields are not read. An empty list throws IndexOutOfBoundsException here.
        String inputNodeId = olapNode.getInputFields().get(0).getSourceNodeId();
        dataSet.setNodeId(inputNodeId);

        String inputNodeName = olapNode.getInputFields().get(0).getSourceNodeName();
        dataSet.setNodeName(inputNodeName);

        // The node type is derived from the upstream id itself by AiConvertUtil.extractNodeType
        // rather than read from the field.
        String type = AiConvertUtil.extractNodeType(inputNodeId);
        dataSet.setNodeType(type);
        dataSet.setIs_array(false);
        dataSet.setIs_businesskey(false);
        dataSet.setDimensions(new ArrayList<>());

        dataSet.setDimensions(new ArrayList<>());

        // Collections.singletonList returns an immutable list, so later code that tries to add a
        // second data set gets UnsupportedOperationException.
        List<ApiDataFieldMetadataAgileDTO> dataSetList = Collections.singletonList(dataSet);

        InputConfig inputConfig = new InputConfig();
        inputConfig.setInputParams(new ArrayList<>());
        inputConfig.setDataSet(dataSetList);

        // 创建FilterConditionDto，用于配置数据转换的规则
        FilterConditionDto mappingConfig = new FilterConditionDto();
        // The mapping root mirrors the input data set's "data" root so that the paths line up.
        mappingConfig.setData_name("data");
        mappingConfig.setData_type("object");
        mappingConfig.setRequired("false");

        List<ApiDataFieldMetadataDTO> mappingConfigFieldList = new ArrayList<>();
        for (AiBaseField inputField : olapNode.getInputFields()) {
            // Each mapping field points to a mapping value with the same name, type and path, so
            // every input column maps onto itself.
            ApiDataFieldMetadataDTO mappingConfigField = createMappingConfigField(inputField);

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
        for (AiBaseField inputField : olapNode.getInputFields()) {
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

        // The mapping name reuses the upstream node name, and the mapping type is the type
        // extracted from the upstream id.
        mappingConfig.setNodeName(inputNodeName);
        mappingConfig.setNodeType(type);
        mappingConfig.setMappingName(inputNodeName);
        mappingConfig.setMappingId(mappingId);
        // The mapping value is a copy of the input data set whose node type is passed again
        // through nodeTypeMap.
        mappingConfig.setMappingValue(creatMappingValue(dataSet));
        mappingConfig.setNodeId(dataSet.getNodeId());
        mappingConfig.setIs_array(false);
        mappingConfig.setIs_businesskey(false);

        List<FilterConditionDto> mappingConfigList = Collections.singletonList(mappingConfig);

        // 创建另一个数据集，用于存储分组排序操作的输出结果
        ApiDataFieldMetadataAgileDTO dataSetInOutputConfig = new ApiDataFieldMetadataAgileDTO();
        dataSetInOutputConfig.setData_name("data");
        dataSetInOutputConfig.setData_type("object");
        dataSetInOutputConfig.setRequired("false");

        List<ApiDataFieldMetadataDTO> fieldListInOutputConfig = new ArrayList<>();
        // Output fields are built from the input fields, so the group-sort step keeps every input
        // column.
        for (AiBaseField outputField : olapNode.getInputFields()) {
            ApiDataFieldMetadataDTO fieldInOutputConfig = new ApiDataFieldMetadataDTO();
            fieldInOutputConfig.setData_name(outputField.getData_name());
            fieldInOutputConfig.setName(outputField.getName());
            fieldInOutputConfig.setData_type(outputField.getData_type());
            fieldInOutputConfig.setRequired("false");
            fieldInOutputConfig.setFullPath("data." + outputField.getData_name());
            // Numeric columns get percent "thousand" and two decimals, and other types get
            // neither. A field with a null data type throws NullPointerException here.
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
        // The output data set is labelled with this node's own id and name, so downstream nodes
        // reference it as their source.
        dataSetInOutputConfig.setNodeId(olapNode.getNodeId());
        dataSetInOutputConfig.setNodeName(olapNode.getNodeName());
        // The node type is translated through AiJsonParseUtil.nodeTypeMap; the same lookup is
        // repeated for the DataFlowNode's type.
        String nodeType = AiJsonParseUtil.nodeTypeMap.get(olapNode.getNodeType());
        dataSetInOutputConfig.setNodeType(nodeType);
        dataSetInOutputConfig.setDimensions(new ArrayList<>());
        dataSetInOutputConfig.setMeasures(new ArrayList<>());
        dataSetInOutputConfig.setIs_array(false);
        dataSetInOutputConfig.setIs_businesskey(false);

        OutputConfig outputConfig = new OutputConfig();
        outputConfig.setDataSet(dataSetInOutputConfig);

        // 创建并配置数据流节点，包括节点配置、输入配置、输出配置等
        DataFlowNode dataFlowNode = new DataFlowNode();
        dataFlowNode.setNodeConfig(nodeConfig);
        dataFlowNode.setInputConfig(inputConfig);
        dataFlowNode.setOutputConfig(outputConfig);
        dataFlowNode.setMappingConfig(mappingConfigList);
        dataFlowNode.setNodeId(olapNode.getNodeId());
        dataFlowNode.setNodeType(AiJsonParseUtil.nodeTypeMap.get(olapNode.getNodeType()));
        // The node starts marked as passed with an empty error list.
        dataFlowNode.setIsPassed(true);
        dataFlowNode.setErrors(new ArrayList<>());

        // Called only after every config is attached, so buildCalNode works on the fully populated
        // node.
        AiNodeUtil.buildCalNode(dataFlowNode);

        // 返回构建好的数据流节点
        return dataFlowNode;
    }





    /**
     * 创建映射配置字段
     * @param inputField 输入字段信息，包含字段名称、类型等属性
     * @return 返回构建好的映射配置字段元数据对象
     * 该方法用于将输入字段信息转换为映射配置字段元数据，主要用于数据映射和配置过程中
     */
    private static ApiDataFieldMetadataDTO createMappingConfigField(AiBaseField inputField) {
        // 初始化映射配置字段元数据对象
        ApiDataFieldMetadataDTO field = new ApiDataFieldMetadataDTO();
        // 设置字段的数据名称
        field.setData_name(inputField.getData_name());
        // 设置字段名称
        field.setName(inputField.getName());
        // 设置字段数据类型
        field.setData_type(inputField.getData_type());
        // 设置该字段不是必需的
        field.setRequired("false");
        // 设置字段的完整路径
        field.setFullPath("data." + inputField.getData_name());
        // 设置该字段不是数组类型
        field.setIs_array(false);
        // 设置该字段不是业务主键
        field.setIs_businesskey(false);
        // 返回构建好的映射配置字段元数据对象
        return field;
    }

    /**
     * Copies the data set's name, type, flags, path, node id and name, and field list reference.
     * Only the node type is changed, mapped through nodeTypeMap. Dimensions and measures are not
     * copied.
     */
    private static ApiDataFieldMetadataAgileDTO creatMappingValue(ApiDataFieldMetadataAgileDTO inputDataSet) {
        // 初始化映射数据集对象
        ApiDataFieldMetadataAgileDTO mappingDataSet = new ApiDataFieldMetadataAgileDTO();
        mappingDataSet.setData_name(inputDataSet.getData_name());
        mappingDataSet.setData_type(inputDataSet.getData_type());
        mappingDataSet.setRequired(inputDataSet.getRequired());
        mappingDataSet.setFullPath(inputDataSet.getFullPath());
        mappingDataSet.setIs_array(inputDataSet.getIs_array());
        mappingDataSet.setIs_businesskey(inputDataSet.getIs_businesskey());
        mappingDataSet.setNodeId(inputDataSet.getNodeId());
        mappingDataSet.setNodeName(inputDataSet.getNodeName());
        mappingDataSet.setNodeType(AiJsonParseUtil.nodeTypeMap.get(inputDataSet.getNodeType()));
        mappingDataSet.setField(inputDataSet.getField());
        // 返回构建好的映射数据集对象
        return mappingDataSet;
    }




}
