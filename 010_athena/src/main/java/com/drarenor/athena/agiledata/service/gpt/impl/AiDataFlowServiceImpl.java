/*
 * Calls a remote agent service over HTTP to turn a user's natural-language request into data-flow
 * graphs, either sketching a whole flow's nodes and links or generating detailed configuration for
 * each node. getSimpleDataFlow posts one relation request and wraps the returned nodes into a
 * simple flow plus session history; getDataFlow either regenerates the single node named in the
 * description or walks every node in dependency order through generateRelation and generateNode.
 * Every agent call goes through restAgent, which sends the headers from createHttpHeaders and
 * stores the agent's returned log data through AiLogInfoService. During node generation a shared
 * map collects each generated node's output fields under that node's id, so later nodes in the
 * order can see them. ir asks the agent for the user's intent and maps it to a rejection message,
 * an empty string meaning go ahead, or null.
 */
package com.drarenor.athena.agiledata.service.gpt.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.dao.AiLogInfoDao;
import com.drarenor.athena.agiledata.dao.BusinessVariablesDao;
import com.drarenor.athena.agiledata.domain.ai.AILogInfo;
import com.drarenor.athena.agiledata.domain.ai.node.DataPullingNode;
import com.drarenor.athena.agiledata.domain.ai.node.microTrans.FilterNode;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlow;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowNode;
import com.drarenor.athena.agiledata.domain.dataFlow.NodeConfig;
import com.drarenor.athena.agiledata.dto.ai.AiNodeRes;
import com.drarenor.athena.agiledata.dto.ai.dataFlow.AIRequestDo;
import com.drarenor.athena.agiledata.dto.ai.dataFlow.AiRelationRes;
import com.drarenor.athena.agiledata.dto.ai.dataFlow.AiResponse;
import com.drarenor.athena.agiledata.dto.ai.dataFlow.AiSessionRecord;
import com.drarenor.athena.agiledata.dto.ai.dataFlow.DrarenorRestHeader;
import com.drarenor.athena.agiledata.dto.ai.dataFlow.NodeDescription;
import com.drarenor.athena.agiledata.dto.ai.dataFlow.SimpleDataFlow;
import com.drarenor.athena.agiledata.dto.ai.dataFlow.node.AiBaseField;
import com.drarenor.athena.agiledata.dto.ai.dataFlow.node.AiSimpleNode;
import com.drarenor.athena.agiledata.enums.AiFunctionTypeEnums;
import com.drarenor.athena.agiledata.http.OperatePlatformApiServiceHelper;
import com.drarenor.athena.agiledata.service.DataFlowService;
import com.drarenor.athena.agiledata.service.gpt.AiDataFlowService;
import com.drarenor.athena.agiledata.service.gpt.AiLogInfoService;
import com.drarenor.athena.agiledata.utils.ai.AiGenerateUtil;
import com.drarenor.athena.agiledata.utils.ai.AiJsonParseUtil;
import com.drarenor.athena.agiledata.utils.ai.AiLangUtil;
import com.drarenor.athena.agiledata.utils.ai.AiNodeUtil;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Service
@Slf4j
public class AiDataFlowServiceImpl implements AiDataFlowService {

    @Autowired
    private RestTemplate restTemplate;

    /**
     * Base address of the agent service; restAgent prefixes every endpoint path with it.
     */
    @Value("${rest-url.langchain4jUrl}")
    private String langchain4jUrl;

    /**
     * Application token sent as its own header on every agent request, next to the current user's
     * token.
     */
    @Value("${rest-url.appToken}")
    private String appToken;

    @Autowired
    private DataFlowService dataFlowService;

    @Autowired
    private AiLangUtil aiLangUtil;

    @Autowired
    private BusinessVariablesDao businessVariablesDao;

    @Autowired
    private AiLogInfoService aiLogInfoService;
    @Resource
    private OperatePlatformApiServiceHelper operatePlatformApiServiceHelper;

    /**
     * Endpoint paths appended to langchain4jUrl; the two intent paths below are the only values ir
     * tells apart.
     */
    public static final String PRIVATE_All_URL = "/agileAgent/aiDataFlowGenerateController/generateRelation";
    public static final String PRIVATE_NODES_URL = "/agileAgent/aiDataFlowGenerateController/generateNode";
    public static final String constructIR = "/agileAgent/aiDataFlowGenerateController/intentioRecognition";
    public static final String nodeIR = "/agileAgent/aiDataFlowGenerateController/nodeIntentioRecognition";
    /**
     * Node type labels (data fetch, SQL, indicator and API nodes) whose existing configuration
     * generateRelation reuses instead of asking the agent to generate it.
     */
    private static final List<String> typeList = new ArrayList<>(Arrays.asList("获取数据节点", "sql节点", "指标节点", "api节点"));
    @Autowired
    private AiLogInfoDao aiLogInfoDao;

    /**
     * Builds a frame flow: returns code "0" with the flow and updated session history, or code "1"
     * with a message when the agent returns no node array or a BusinessException occurs; any other
     * exception is rethrown unchecked with only its message.
     */
    @Override
    public AiResponse getSimpleDataFlow(AIRequestDo aiRequestDo) {
        try {
            //遍历数据流生成源节点信息
            List<AiSimpleNode> aiSimpleNodes = AiJsonParseUtil.generateSourceNodes(aiRequestDo);
            // 组装请求agent的数据流request请求体
            AiRelationRes aiRelationRes = AiGenerateUtil.generateAiRelationReq(aiRequestDo, aiSimpleNodes, createHttpHeaders());
            // Round-trips the request object through JSON because restAgent takes a JSONObject
            // body.
            String jsonString = JSONObject.toJSONString(aiRelationRes);
            JSONObject requestBody = JSONObject.parseObject(jsonString);
            // DATAFLOW_FRAME marks the stored log entry as a frame request, unlike the per-node
            // DATAFLOW_NODE entries.
            AILogInfo aiLogInfo = new AILogInfo<>();
            aiLogInfo.setAppCode(aiRequestDo.getApplication());
            aiLogInfo.setTenantId(aiRequestDo.getTenantId());
            aiLogInfo.setType(AiFunctionTypeEnums.DATAFLOW_FRAME.getCode());
            JSONObject response = restAgent(requestBody, PRIVATE_All_URL, aiLogInfo);
            // restAgent already unwraps the outer "data" object, so the node array is a nested
            // "data" inside it; when the outer data is missing the raw body comes back, this
            // lookup yields null, and the body's "msg" is returned.
            JSONArray dataArray = response.getJSONArray("data");
            if (dataArray == null) {
                return new AiResponse<>("1", response.getString("msg"), aiRequestDo.getRequestId(), null, null);
            } else {
                List<NodeDescription> nodeDescriptions = aiRequestDo.getNodeDescriptions();
                //封装agent返回的节点数据
                List<AiSimpleNode> simpleNodes = AiJsonParseUtil.parseSimpleNode(dataArray, AiJsonParseUtil.getOldIdMap(nodeDescriptions), aiRequestDo.getDescription());
                //重名处理
                AiGenerateUtil.processSameName(simpleNodes);
                //数据流基础构建
                SimpleDataFlow simpleDataFlow = AiGenerateUtil.generateSimpleDataFlow(simpleNodes, nodeDescriptions, aiRequestDo.getPositionParam());
                // Session history comes from the client; a missing list starts a new one so the
                // response always carries the history plus this round's entry.
                List<AiSessionRecord> sessionRecords = aiRequestDo.getSessionRecords();
                if (sessionRecords == null) {
                    sessionRecords = new ArrayList<>();
                }
                //维护上下文信息
                sessionRecords.add(new AiSessionRecord(simpleDataFlow, aiRequestDo.getTagFlag(), aiRequestDo.getDescription(), new Date().getTime()));
                return new AiResponse<>("0", "生成成功", aiRequestDo.getRequestId(), sessionRecords, simpleDataFlow);
            }
        } catch (BusinessException e) {
            return new AiResponse<>("1", e.getMessage(), aiRequestDo.getRequestId(), null, null);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

    }

    /**
     * Works in two modes chosen by the description: non-blank regenerates only the node whose id
     * is extracted from it, blank regenerates every node. Both modes change aiRequestDo's DataFlow
     * in place and return that same object.
     */
    @Override
    public AiResponse getDataFlow(AIRequestDo aiRequestDo) {
        try {
            String description = aiRequestDo.getDescription();
            // 源数据流解析
            List<AiSimpleNode> aiSimpleNodes = AiJsonParseUtil.generateSourceNodes(aiRequestDo);
            //查找各节点的下游节点
            AiJsonParseUtil.findNextId(aiSimpleNodes, aiRequestDo.getDataFlow().getDataFlowConfig());
            //按下游节点id分组前置节点
            Map<String, List<AiSimpleNode>> leavesAndGroupByNextId = AiNodeUtil.findLeavesAndGroupByNextId(aiSimpleNodes);
            DataFlowConfig dataFlowConfig = aiRequestDo.getDataFlow().getDataFlowConfig();
            // 构造nodeId和节点的映射集合
            Map<String, AiSimpleNode> nodeMap = new HashMap<>();
            for (AiSimpleNode aiSimpleNode : aiSimpleNodes) {
                nodeMap.put(aiSimpleNode.getNodeId(), aiSimpleNode);
            }
            // A non-blank description means the user is editing one node, so only that node is
            // regenerated and the rest of the flow is kept.
            if (!StringUtils.isBlank(description)) {
                // 从用户输入中提取要修改的节点id
                String onId = AiNodeUtil.extractContentBetweenAt(description);
                AiSimpleNode aiSimpleNode = nodeMap.get(onId);
                if (aiSimpleNode == null) {
                    throw new BusinessException("修改节点配置需要提供正确的节点id，请检查您的输入内容");
                }
                // flag true makes generateNode merge the new description with the node's original
                // one; a fresh map is enough because no later node reads this single node's
                // outputs.
                DataFlowNode dataFlowNode = generateNode(aiSimpleNode, aiRequestDo, leavesAndGroupByNextId.get(onId), new HashMap<>(), true);
                // 查找节点所处索引位置
                List<DataFlowNode> nodes = dataFlowConfig.getNodes();
                // Locates the existing node by id so the regenerated node keeps the same position
                // in the list.
                Integer index = null;
                for (DataFlowNode node : nodes) {
                    if (node.getNodeId().equals(aiSimpleNode.getNodeId())) {
                        index = nodes.indexOf(node);
                        break;
                    }
                }
                if (index == null) {
                    throw new BusinessException("未能找到节点：" + onId + "请检查您的输入");
                }
                nodes.set(index, dataFlowNode);
            } else {
                //生成关联关系
                List<DataFlowNode> dataFlowNodes = generateRelation(aiSimpleNodes, aiRequestDo, leavesAndGroupByNextId, nodeMap);
                dataFlowConfig.setNodes(dataFlowNodes);
            }
            //多语言字段构建
            try {
                // Multi-language extraction failures are only logged, so a generated flow is still
                // returned without those fields.
                aiLangUtil.extractLangFields(aiRequestDo.getDataFlow());
            } catch (Exception e) {
                e.printStackTrace();
                log.warn("AI生成数据流构建多语言出现异常" + e.getMessage());
            }
            // Session records are not returned in this path; the mutated source flow is the
            // result.
            return new AiResponse<>("0", "构建成功", aiRequestDo.getRequestId(), null, aiRequestDo.getDataFlow());
        } catch (BusinessException e) {
            return new AiResponse<>("1", e.getMessage(), aiRequestDo.getRequestId(), null, null);
        }
    }

    /**
     * Rebuilds the whole node list in the order from generateOrderedNodeIds, so each node is
     * handled after the nodes it depends on and generateNode can read their stored outputs. The
     * returned list replaces the flow config's nodes.
     */
    public List<DataFlowNode> generateRelation(List<AiSimpleNode> aiSimpleNodes,
                                               AIRequestDo aiRequestDo,
                                               Map<String, List<AiSimpleNode>> leavesAndGroupByNextId,
                                               Map<String, AiSimpleNode> nodeMap) {
        // 源数据流
        DataFlow dataFlow = aiRequestDo.getDataFlow();
        // 源数据流配置
        DataFlowConfig dataFlowConfig = dataFlow.getDataFlowConfig();
        // 源node节点集合
        List<DataFlowNode> nodes = dataFlowConfig.getNodes();
        // Index of the existing configured nodes by id, used to reuse base nodes unchanged.
        Map<String, DataFlowNode> dataFlowNodeHashMap = new HashMap<>();
        for (DataFlowNode dataFlowNode : nodes) {
            dataFlowNodeHashMap.put(dataFlowNode.getNodeId(), dataFlowNode);
        }
        // 生成节点遍历顺序
        List<String> orderedNodeIds = AiNodeUtil.generateOrderedNodeIds(aiSimpleNodes);
        // 存储处理后的node节点
        List<DataFlowNode> resultNodes = new ArrayList<>();
        // 维护前置节点的输出字段集合,在当前节点处理完成后将其outputFields放入
        Map<String, List<AiBaseField>> inputAiBaseFieldMap = new HashMap<>();
        for (String nodeId : orderedNodeIds) {
            AiSimpleNode aiSimpleNode = nodeMap.get(nodeId);
            // An ordered id with no parsed node aborts the whole rebuild.
            if (aiSimpleNode == null) {
                throw new BusinessException("遍历到当前要处理的节点id不在当前数据流内");
            }
            // 给当前节点注入输入字段变量
            aiSimpleNode.setInputFields(inputAiBaseFieldMap.get(aiSimpleNode.getNodeId()));
            String nodeType = aiSimpleNode.getNodeType();
            // 判断是否是基本节点(gpt不需要处理)，如若是则只处理已有node
            if (typeList.contains(nodeType)) {
                DataFlowNode dataFlowNode = dataFlowNodeHashMap.get(aiSimpleNode.getNodeId());
                AiNodeUtil.processBaseNode(aiSimpleNode, dataFlowNode, leavesAndGroupByNextId.get(nodeId), resultNodes);
                resultNodes.add(dataFlowNode);
                continue;
            }
            // flag false keeps the node's own description, and the shared map lets this node's
            // outputs reach the nodes processed after it.
            DataFlowNode dataFlowNode = generateNode(aiSimpleNode, aiRequestDo, leavesAndGroupByNextId.get(nodeId), inputAiBaseFieldMap, false);
            resultNodes.add(dataFlowNode);
        }
        return resultNodes;
    }

    /**
     * Produces one configured node. A description is required on the node or the request. Pulling
     * and push nodes are converted locally with their input fields as outputs; every other type is
     * generated by the agent, checked, stamped with source info, stored in inputAiBaseFieldMap and
     * converted to an editable node.
     */
    public DataFlowNode generateNode(AiSimpleNode aiSimpleNode, AIRequestDo aiRequestDo, List<AiSimpleNode> upNodes, Map<String, List<AiBaseField>> inputAiBaseFieldMap, Boolean flag) {
        if (StringUtils.isBlank(aiSimpleNode.getDescription()) && StringUtils.isBlank(aiRequestDo.getDescription())) {
            throw new BusinessException("当前生成节点没有需求描述");
        }
        // In edit mode a non-empty request description is merged into the node's: original "sum
        // sales" plus new "by region" becomes "用户原需求是sum sales。  用户新需求是by region". An empty
        // request description leaves the node's description as it was.
        if (flag) {
            String desc = null;
            if (StringUtils.isEmpty(aiRequestDo.getDescription())) {
                desc = aiSimpleNode.getDescription();
            } else {
                desc = aiRequestDo.getDescription();
                aiSimpleNode.setDescription("用户原需求是" + aiSimpleNode.getDescription() + "。  用户新需求是" + desc);
            }
        }
        // Inputs must be assembled from upstream nodes before the checks and before the agent
        // request, which is built from this node.
        AiNodeUtil.buildInput(aiSimpleNode, upNodes, inputAiBaseFieldMap);
        String application = aiRequestDo.getApplication();
        // 处理必输字段为null的问题
        AiNodeUtil.beforeCheck(aiSimpleNode);
        // 数据链接节点记录上游节点
        if ("DATAJOIN".equals(aiSimpleNode.getNodeType()) || "数据链接节点".equals(aiSimpleNode.getNodeType())) {
            aiSimpleNode.setParentNodes(upNodes);
        }
        // 如果是一个数据拉取节点，则不需要生成配置，直接赋值
        if (!("DATA_PULLING".equals(aiSimpleNode.getNodeType())
                || "推送数据节点".equals(aiSimpleNode.getNodeType())
                || aiSimpleNode.getNodeId().startsWith("DATA_PULLING"))) {
            AiNodeRes aiNodeRes = AiNodeUtil.getAiNodeRes(aiSimpleNode, aiRequestDo.getRequestId(), new DrarenorRestHeader(this.createHttpHeaders()), aiRequestDo.getDescription());
            // 日志信息
            AILogInfo aiLogInfo = new AILogInfo<>();
            aiLogInfo.setAppCode(aiRequestDo.getApplication());
            aiLogInfo.setTenantId(aiRequestDo.getTenantId());
            aiLogInfo.setType(AiFunctionTypeEnums.DATAFLOW_NODE.getCode());
            JSONObject response = restAgent(JSON.parseObject(JSON.toJSONString(aiNodeRes)), PRIVATE_NODES_URL, aiLogInfo);
            JSONObject nodeData = response.getJSONObject("data");
            // As in getSimpleDataFlow, the node configuration sits in a nested "data" inside the
            // unwrapped agent data.
            if (nodeData == null) {
                throw new BusinessException("请求agent获取节点生成配置异常,请重试一次，若多次不成功，请调整您的需求表述以便ai更好理解您的需求。");
            }
            AiSimpleNode generatedNode = AiNodeUtil.getAiSimpleNode(nodeData);
            // 原nodeId回显
            generatedNode.setNodeId(aiSimpleNode.getNodeId());
            AiNodeUtil.afterCheck(generatedNode, upNodes);
            // Inputs come from the locally built fields, not from whatever the agent returned.
            generatedNode.setInputFields(aiSimpleNode.getInputFields());
            List<AiBaseField> outputFields = generatedNode.getOutputFields();
            // No output fields fails the generation, since nodes further down take their inputs
            // from these outputs.
            if (CollectionUtils.isEmpty(outputFields)) {
                throw new BusinessException("当前节点输出字段为空，节点信息" + JSON.toJSONString(generatedNode));
            }
            // Each output field is tagged with the producing node's id and name so later nodes can
            // trace where a field came from.
            for (AiBaseField outputField : outputFields) {
                outputField.setSourceNodeId(generatedNode.getNodeId());
                outputField.setSourceNodeName(generatedNode.getNodeName());
            }
            // 当前节点所生成的输出字段直接存储，在遍历下一节点时直接调用该集合设置inputFields
            inputAiBaseFieldMap.put(aiSimpleNode.getNodeId(), outputFields);
            // 字段必填处理
            AiNodeUtil.processNodeFields(generatedNode);
            generatedNode.setApplication(application);
            // 转换为编辑数据流节点
            DataFlowNode dataFlowNode = AiNodeUtil.getDataFlowNode(generatedNode);
            // Node type is translated through nodeTypeMap; a type missing from that map becomes
            // null.
            dataFlowNode.setNodeType(AiJsonParseUtil.nodeTypeMap.get(dataFlowNode.getNodeType()));
            NodeConfig nodeConfig = dataFlowNode.getNodeConfig();
            // 过滤节点处理业务变量
            if ("MICRO_TRANS".equals(nodeConfig.getType()) && "filter".equals(nodeConfig.getOperationConfig().getConfigType())) {
                FilterNode.processBusinessVar(dataFlowNode, businessVariablesDao.getList(application));
            }
            // The config description is the node description, which in edit mode is the merged
            // original-plus-new text.
            nodeConfig.setDescription(aiSimpleNode.getDescription());
            AiNodeUtil.afterParseCheck(dataFlowNode);
            AiNodeUtil.langBuild(dataFlowNode);
            return dataFlowNode;
        } else {
            // Pulling nodes pass their inputs through unchanged as outputs.
            aiSimpleNode.setOutputFields(aiSimpleNode.getInputFields());
            aiSimpleNode.setNodeType(AiJsonParseUtil.nodeTypeMap.get(aiSimpleNode.getNodeType()));
            // 数据拉取节点输出字段即是输入字段
            return DataPullingNode.convertToDataFlowNode(aiSimpleNode);
        }
    }

    /**
     * Loads a flow by code and converts it into an example JSON object.
     */
    @Override
    public JSONObject demo(String code) {
        DataFlow dataFlow = dataFlowService.detail(code);
        return AiJsonParseUtil.dataFlowToExample(dataFlow);
    }

    /**
     * Returns true only when the platform's AI user record for the current user's name has an
     * account equal to that name and a name equal to the user's nickname; no user, no response or
     * no data all give false.
     */
    @Override
    public Boolean permission() {
        UserPO user = UserHelper.getCurrentUser();
        if (user != null && user.getName() != null) {
            String iamToken = UserHelper.getCurrentIamToken();
            // The lookup uses the current IAM token and puts the user name in the query string.
            JSONObject invoke = operatePlatformApiServiceHelper.apiInvoke(HttpMethod.GET, "{}", "/platform/aiUser/account?account=" + user.getName(), iamToken);
            if (Objects.nonNull(invoke)) {
                JSONObject jsonObject = invoke.getJSONObject("data");
                if (jsonObject != null) {
                    String account = jsonObject.getString("account");
                    String name = jsonObject.getString("name");
                    return user.getName().equals(account) && user.getNickName() != null && user.getNickName().equals(name);
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Posts to the agent; any transport error becomes a BusinessException carrying the message.
     * When the reply has no "data" object the whole body is returned so callers can read "msg";
     * otherwise that object is also stored as a log record and returned.
     */
    private JSONObject restAgent(JSONObject jsonObject, String url, AILogInfo aiLogInfo) {
        HttpEntity<?> httpEntity = new HttpEntity(jsonObject, this.createHttpHeaders());
        ResponseEntity<JSONObject> result;
        try {
            log.info("请求langchian4j接口" + langchain4jUrl + url);
            result = restTemplate.postForEntity(langchain4jUrl + url, httpEntity, JSONObject.class);
        } catch (Exception e) {
            throw new BusinessException(e.getMessage());
        }
        JSONObject body = result.getBody();
        JSONObject data = body.getJSONObject("data");
        if (data == null) {
            return body;
        }
        // The returned data object doubles as the log record, so its fields are read as AILogInfo
        // while callers read the nested payload from it.
        AILogInfo responseLogInfo = data.toJavaObject(AILogInfo.class);
        UserPO user = UserHelper.getCurrentUser();
        if (user != null) {
            responseLogInfo.setUserName(user.getName());
        }
        responseLogInfo.setCreateTime(new Date());
        // Type, tenant and app come from the caller's context when given; ir passes null, so those
        // stay as parsed from the reply.
        if (Objects.nonNull(aiLogInfo)){
            responseLogInfo .setType(aiLogInfo.getType());
            responseLogInfo.setTenantId(aiLogInfo.getTenantId());
            responseLogInfo.setAppCode(aiLogInfo.getAppCode());
        }
        aiLogInfoService.insert(responseLogInfo);
        return data;

    }

    /**
     * Sends the current user's IAM token under two header names plus the application token;
     * headers are built per call so they follow the current user.
     */
    private HttpHeaders createHttpHeaders() {
        HttpHeaders headers = new HttpHeaders();
        String userToken = UserHelper.getCurrentIamToken();
        headers.add("token", userToken);
        headers.add("digi-middleware-auth-user", userToken);
        headers.add("digi-middleware-auth-app", appToken);
        return headers;
    }

    /**
     * Posts desc to an intent endpoint, using a node request for nodeIR and a relation request for
     * any other path. The result: a rejection message for disallowed intents, "" to proceed, and
     * null when no intent is returned, the intent is unlisted, or the path is neither constant.
     */
    public String ir(String url, String desc) {
        JSONObject body = null;
        if (url.equals(nodeIR)) {
            AiNodeRes aiNodeRes = new AiNodeRes();
            aiNodeRes.setRestHeader(new DrarenorRestHeader(this.createHttpHeaders()));
            aiNodeRes.setDescription(desc);
            body = JSON.parseObject(JSON.toJSONString(aiNodeRes));
        } else {
            AiRelationRes aiRelationRes = new AiRelationRes();
            aiRelationRes.setRestHeader(new DrarenorRestHeader(this.createHttpHeaders()));
            aiRelationRes.setDescription(desc);
            body = JSON.parseObject(JSON.toJSONString(aiRelationRes));
        }
        JSONObject response = restAgent(body, url, null);
        JSONObject data = response.getJSONObject("data");
        // The intent is read from the "用户意图" key (user intent); a missing data object or key
        // yields null.
        String ir = data == null ? null : data.getString("用户意图");
        if (ir == null) {
            return null;
        }
        String resultStr = null;
        if (url.equals(nodeIR)) {
            // Node editing allows only updating or generating configuration; deleting, adding,
            // retyping and meaningless input each map to their own rejection message.
            switch (ir) {
                case "删除节点":
                    resultStr = "修改节点配置阶段不允许删除节点";
                    break;
                case "修改节点类型":
                    resultStr = "修改节点配置阶段不允许更改节点类型";
                    break;
                case "无意义内容":
                    resultStr = "本功能仅允许修改节点配置或者生成节点配置";
                    break;
                case "新增节点":
                    resultStr = "修改节点配置阶段不允许新增节点";
                    break;
                case "更新或者生成节点配置":
                    resultStr = "";
                    break;
            }
        } else if (url.equals(constructIR)) {
            // Structure requests reject only meaningless input; "生成配置" (generate configuration)
            // proceeds with "".
            switch (ir) {
                case "无意义内容":
                    resultStr = "本功能仅允许对数据流结构进行生成或者更改";
                    break;
                case "生成配置":
                    resultStr = "";
                    break;
            }
        }
        return resultStr;
    }
}
