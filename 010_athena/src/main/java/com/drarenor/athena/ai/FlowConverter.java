/*
 * Builds the flow graph of one task from GPT output: a JSON array of activities becomes flow
 * nodes, plus Activity records where the FlowNodeEnum type produces one, and a pipe-separated link
 * table becomes FlowLinks between those nodes. The task is found by GPT session and name, and its
 * flowCode leads to the FlowGraph that DtdConverter stores empty under the task code. The graph's
 * nodes and links are replaced and handed to ActivityService together with the new activities.
 * codeMap translates the activity codes used in the GPT text into the generated node ids that
 * links refer to.
 */
package com.drarenor.athena.ai;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.constant.FlowNodeEnum;
import com.drarenor.athena.domain.ai.GptActivity;
import com.drarenor.athena.dto.ai.GPTConverterDto;
import com.drarenor.athena.enums.GPTModeEnum;
import com.drarenor.athena.mongodb.domain.activity.Activity;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowGraph;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowLink;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowNode;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.activity.ActivityService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class FlowConverter implements GPTConverter {
    
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    @Autowired
    private ActivityService activityService;
    @Override
    public GPTModeEnum mode() {
        return GPTModeEnum.PARSE_FLOW;
    }

    @Override
    public void convert(GPTConverterDto gptConverterDto) {
        gptConverterDto.getKeyContentMap();
    }

    /**
     * Expects the task created for this session and name and its flow graph to exist already,
     * because both findOne results are dereferenced without a check.
     */
    public void convert(String gptSessionId, String appCode, String taskName, String linkStr, String activityStr) {
        List<GptActivity> activityList = JSON.parseArray(activityStr, GptActivity.class);
        Task task = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("gptSessionId").is(gptSessionId).and("name").is(taskName)), "task", Task.class);
        String flowCode = task.getFlowCode();
        List<Activity> activities = new ArrayList<>();
        Map<String, String> codeMap = new HashMap<>();
        List<FlowNode> nodes = new ArrayList<>();
        for (GptActivity gptActivity : activityList) {
            // An unrecognised type gives no node and no codeMap entry, so any link naming that
            // activity resolves to null at that end.
            FlowNodeEnum activityEnum = FlowNodeEnum.getFlowNodeEnum(gptActivity.getType());
            if (activityEnum != null) {
                // When the enum builds an Activity, the node id is the activity's own code, so
                // links reach the activity through codeMap.
                Activity activity = activityEnum.getActivity(appCode, gptActivity);
                if (activity != null) {
                    activities.add(activity);
                    codeMap.put(gptActivity.getCode(), activity.getCode());
                    FlowNode flowNode = new FlowNode();
                    flowNode.setType("activity");
                    flowNode.setActivityCode(activity.getCode());
                    flowNode.setName(activity.getName());
                    flowNode.setId(activity.getCode());
                    nodes.add(flowNode);
                } else {
                    //生成默认节点
                    String code = IdUtil.fastUUID();
                    // Types that produce no Activity become plain nodes with a fresh hyphenated
                    // UUID id; gateway nodes get the exclusive gate type, and end nodes get a
                    // dataKey of end followed by the current epoch milliseconds.
                    FlowNode flowNode = new FlowNode();
                    flowNode.setType(gptActivity.getType());
                    flowNode.setName(gptActivity.getName());
                    flowNode.setGateType(FlowNodeEnum.GATEWAY.getType().equals(gptActivity.getType()) ? "exclusive" : null);
                    flowNode.setDataKey(FlowNodeEnum.END.getType().equals(gptActivity.getType()) ? "end"+new Date().getTime() : null);
                    flowNode.setId(code);
                    // If no DataState with that name exists, dataStateCode stays unset on the end
                    // node.
                    if (FlowNodeEnum.END.getType().equals(gptActivity.getType())) {
                        // Looks up the data state by name within this application.
                        DataState dataState = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("name").is(gptActivity.getName()).and("application").is(appCode)), "dataState", DataState.class);
                        if (dataState != null) {
                            flowNode.setDataStateCode(dataState.getCode());
                        }
                    }
                    nodes.add(flowNode);
                    codeMap.put(gptActivity.getCode(), code);
                }
            }
        }

        linkStr = linkStr.replaceAll("\r","").trim();
        String[] linkLines = linkStr.split("\n");
        List<FlowLink> linkList = new ArrayList<>();
        //解析link关系
        for (int i = 1; i < linkLines.length; i++) {
            FlowLink flowLink = new FlowLink();
            // Row 0 is the header. Rows are from|to|condition, and the condition is optional:
            // A1|A2|amount>100 gives condition amount>100, while A1|A2 gives null.
            String[] fields = linkLines[i].split("\\|");
            flowLink.setFrom(codeMap.get(fields[0]));
            flowLink.setTo(codeMap.get(fields[1]));
            flowLink.setCondition(fields.length > 2 ? fields[2] : null);
            linkList.add(flowLink);
        }
        // The graph is found through the task's flowCode, which DtdConverter sets to the task
        // code.
        FlowGraph flowGraph = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(flowCode)), "flowGraph", FlowGraph.class);
        flowGraph.setLinks(linkList);
        // Existing nodes and links are replaced outright, not merged with what the graph held
        // before.
        flowGraph.setNodes(nodes);
        //存储数据库
        activityService.saveActivitiesAndFlowGraph(MapUtil.builder()
                .put("activities", activities)
                .put("flowGraph", flowGraph).build());
    }

    private FlowNode generateDefaultNode(String type, String dataStateCode, String dataKey, Map<String, String> codeMap) {
        FlowNode node = new FlowNode();
        node.setType(type);
        node.setId(codeMap.get(type));
        node.setDataStateCode(dataStateCode);
        node.setDataKey(dataKey);
        return node;
    }
}
