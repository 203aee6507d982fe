/*
 * Rewrites stored graph-node JSON in three MongoDB collections so that each node carries an
 * explicit shape, size, markup and attrs in place of a component reference, then saves the result.
 * Each public entry point picks documents by an optional key, or loads every document when no key
 * is given. It edits the nodes in memory and writes each document back inside its own try block,
 * so a failing document is logged and the others still run. Flow graphs and ad templates are saved
 * whole through the multi-version repository decorator. Favourites are written with a
 * field-by-field upsert and then pushed to a Redis list. The flow graph and favourite passes share
 * the private brushGraphData helper and carry Spring's async annotation, while the ad template
 * pass runs on the caller's thread.
 */
package com.drarenor.athena.service.activity.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.constant.FavouriteConstant;
import com.drarenor.athena.enums.FavouriteTypeEnum;
import com.drarenor.athena.mongodb.domain.activity.Activity;
import com.drarenor.athena.mongodb.domain.favourite.Favourite;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowGraph;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowNode;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.mongodb.domain.template.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.RedisService;
import com.drarenor.athena.service.activity.X6BrushDataService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service bean whose only fields are the two injected collaborators, so concurrent async
 * runs share nothing else held by this class.
 */
@Slf4j
@Service
public class X6BrushDataServiceImpl implements X6BrushDataService {

    /**
     * Every MongoDB read and write in this class goes through this decorator: find, findAll,
     * findOne, save and upsert.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Used only after a favourite upsert, to push the rewritten favourite onto a public list or a
     * per-user list.
     */
    @Autowired
    private RedisService redisService;

    /**
     * When called through the Spring proxy, this runs on the executor bean named asyncExecutor, so
     * the caller gets control back before any graph is read; a call from inside this class would
     * bypass the proxy and run inline. Selection precedence is code, then application, then every
     * flow graph, so passing both code and application filters by code alone.
     */
    @Override
    @Async("asyncExecutor")
    public void flowGraphBrushData(String code, String application) {
        List<FlowGraph> flowGraphs;
        // A non-empty code wins even when application is also set. StringUtils.isNotEmpty treats
        // null and the empty string alike, so an empty code falls through to the application test.
        if (StringUtils.isNotEmpty(code)) {
            Query query = new Query(Criteria.where("code").is(code));
            flowGraphs = mongoMultiVersionsRepositoryDecorator.find(query, FlowGraph.class);
        } else if (StringUtils.isNotEmpty(application)) {
            Query query = new Query(Criteria.where("application").is(application));
            flowGraphs = mongoMultiVersionsRepositoryDecorator.find(query, FlowGraph.class);
        } else {
            // With neither key set, every flow graph is loaded into memory at once and rewritten.
            flowGraphs = mongoMultiVersionsRepositoryDecorator.findAll(FlowGraph.class);
        }
        // Nothing matched, so the method logs and returns without touching the database.
        if (CollectionUtils.isEmpty(flowGraphs)) {
            log.info("没查询到数据");
            return;
        }
        // One 50 by 50 size object is created per call and put into the graph data of every
        // flowchart_start and flowchart_end node, so all those nodes reference the same instance
        // until they are saved.
        JSONObject size = new JSONObject();
        size.put("width",50);
        size.put("height",50);
        for (FlowGraph flowGraph : flowGraphs) {
            // The try covers one whole graph. An exception in any node abandons that graph before
            // save, so the stored document stays as it was, and the loop moves to the next graph.
            try {
                List<FlowNode> nodes = flowGraph.getNodes();
                // Graphs without nodes are skipped and are not saved.
                if (CollectionUtils.isEmpty(nodes)) {
                    continue;
                }
                // This list receives every node exactly once, changed or not, and replaces the
                // graph's node list before saving.
                List<FlowNode> newNodes = new ArrayList<>();
                for (FlowNode node : nodes) {
                    Object graphData = node.getGraphData();
                    // Spring's StringUtils.isEmpty(Object) is true for null or an empty string, so
                    // both count as missing graph data.
                    if (org.springframework.util.StringUtils.isEmpty(graphData)) {
                        // Only a node of type start gets default graph data. A node of any other
                        // type with missing graph data falls through and is kept as it is.
                        if(StringUtils.equals(node.getType(), "start")){
                            // The default places the start node at 100,100 with a 50 by 50 size, a
                            // circle shape, a fixed label, four hidden port groups and four port
                            // items with fixed ids.
                            JSONObject defaultGraphData = JSONObject.parseObject("{\n" +
                                    "\t\"position\": {\n" +
                                    "\t\t\"x\": 100,\n" +
                                    "\t\t\"y\": 100\n" +
                                    "\t},\n" +
                                    "\t\"size\": {\n" +
                                    "\t\t\"width\": 50,\n" +
                                    "\t\t\"height\": 50\n" +
                                    "\t},\n" +
                                    "\t\"attrs\": {\n" +
                                    "\t\t\"body\": {\n" +
                                    "\t\t\t\"fill\": \"#DAE8FF\",\n" +
                                    "\t\t\t\"stroke\": \"#2113D9\",\n" +
                                    "\t\t\t\"strokeWidth\": 1\n" +
                                    "\t\t},\n" +
                                    "\t\t\"label\": {\n" +
                                    "\t\t\t\"fontSize\": 12,\n" +
                                    "\t\t\t\"text\": \"开始\",\n" +
                                    "\t\t\t\"fill\": \"#333\"\n" +
                                    "\t\t}\n" +
                                    "\t},\n" +
                                    "\t\"visible\": true,\n" +
                                    "\t\"shape\": \"circle\",\n" +
                                    "\t\"id\": \"start\",\n" +
                                    "\t\"nodeType\": \"start\",\n" +
                                    "\t\"data\": {\n" +
                                    "\t\t\"id\": \"start\",\n" +
                                    "\t\t\"activityType\": \"start\"\n" +
                                    "\t},\n" +
                                    "\t\"ports\": {\n" +
                                    "\t\t\"groups\": {\n" +
                                    "\t\t\t\"top\": {\n" +
                                    "\t\t\t\t\"position\": \"top\",\n" +
                                    "\t\t\t\t\"attrs\": {\n" +
                                    "\t\t\t\t\t\"circle\": {\n" +
                                    "\t\t\t\t\t\t\"r\": 4,\n" +
                                    "\t\t\t\t\t\t\"magnet\": true,\n" +
                                    "\t\t\t\t\t\t\"stroke\": \"#5F95FF\",\n" +
                                    "\t\t\t\t\t\t\"strokeWidth\": 1,\n" +
                                    "\t\t\t\t\t\t\"fill\": \"#fff\",\n" +
                                    "\t\t\t\t\t\t\"style\": {\n" +
                                    "\t\t\t\t\t\t\t\"visibility\": \"hidden\"\n" +
                                    "\t\t\t\t\t\t}\n" +
                                    "\t\t\t\t\t}\n" +
                                    "\t\t\t\t}\n" +
                                    "\t\t\t},\n" +
                                    "\t\t\t\"right\": {\n" +
                                    "\t\t\t\t\"position\": \"right\",\n" +
                                    "\t\t\t\t\"attrs\": {\n" +
                                    "\t\t\t\t\t\"circle\": {\n" +
                                    "\t\t\t\t\t\t\"r\": 4,\n" +
                                    "\t\t\t\t\t\t\"magnet\": true,\n" +
                                    "\t\t\t\t\t\t\"stroke\": \"#5F95FF\",\n" +
                                    "\t\t\t\t\t\t\"strokeWidth\": 1,\n" +
                                    "\t\t\t\t\t\t\"fill\": \"#fff\",\n" +
                                    "\t\t\t\t\t\t\"style\": {\n" +
                                    "\t\t\t\t\t\t\t\"visibility\": \"hidden\"\n" +
                                    "\t\t\t\t\t\t}\n" +
                                    "\t\t\t\t\t}\n" +
                                    "\t\t\t\t}\n" +
                                    "\t\t\t},\n" +
                                    "\t\t\t\"bottom\": {\n" +
                                    "\t\t\t\t\"position\": \"bottom\",\n" +
                                    "\t\t\t\t\"attrs\": {\n" +
                                    "\t\t\t\t\t\"circle\": {\n" +
                                    "\t\t\t\t\t\t\"r\": 4,\n" +
                                    "\t\t\t\t\t\t\"magnet\": true,\n" +
                                    "\t\t\t\t\t\t\"stroke\": \"#5F95FF\",\n" +
                                    "\t\t\t\t\t\t\"strokeWidth\": 1,\n" +
                                    "\t\t\t\t\t\t\"fill\": \"#fff\",\n" +
                                    "\t\t\t\t\t\t\"style\": {\n" +
                                    "\t\t\t\t\t\t\t\"visibility\": \"hidden\"\n" +
                                    "\t\t\t\t\t\t}\n" +
                                    "\t\t\t\t\t}\n" +
                                    "\t\t\t\t}\n" +
                                    "\t\t\t},\n" +
                                    "\t\t\t\"left\": {\n" +
                                    "\t\t\t\t\"position\": \"left\",\n" +
                                    "\t\t\t\t\"attrs\": {\n" +
                                    "\t\t\t\t\t\"circle\": {\n" +
                                    "\t\t\t\t\t\t\"r\": 4,\n" +
                                    "\t\t\t\t\t\t\"magnet\": true,\n" +
                                    "\t\t\t\t\t\t\"stroke\": \"#5F95FF\",\n" +
                                    "\t\t\t\t\t\t\"strokeWidth\": 1,\n" +
                                    "\t\t\t\t\t\t\"fill\": \"#fff\",\n" +
                                    "\t\t\t\t\t\t\"style\": {\n" +
                                    "\t\t\t\t\t\t\t\"visibility\": \"hidden\"\n" +
                                    "\t\t\t\t\t\t}\n" +
                                    "\t\t\t\t\t}\n" +
                                    "\t\t\t\t}\n" +
                                    "\t\t\t}\n" +
                                    "\t\t},\n" +
                                    "\t\t\"items\": [{\n" +
                                    "\t\t\t\t\"group\": \"top\",\n" +
                                    "\t\t\t\t\"id\": \"bbf71fe6-9f4c-4263-9d6e-7aa023833c83\"\n" +
                                    "\t\t\t},\n" +
                                    "\t\t\t{\n" +
                                    "\t\t\t\t\"group\": \"right\",\n" +
                                    "\t\t\t\t\"id\": \"c31d1d02-0e0c-4a50-8629-5c63ca2f19cf\"\n" +
                                    "\t\t\t},\n" +
                                    "\t\t\t{\n" +
                                    "\t\t\t\t\"group\": \"bottom\",\n" +
                                    "\t\t\t\t\"id\": \"fb7c83a8-9dc6-476e-a61b-8a2a3ccd1a48\"\n" +
                                    "\t\t\t},\n" +
                                    "\t\t\t{\n" +
                                    "\t\t\t\t\"group\": \"left\",\n" +
                                    "\t\t\t\t\"id\": \"22c90d21-4733-4937-badd-e9bee624c7bf\"\n" +
                                    "\t\t\t}\n" +
                                    "\t\t]\n" +
                                    "\t},\n" +
                                    "\t\"zIndex\": 1\n" +
                                    "}");
                            // The default is stored as a JSONObject. This node skips the shape and
                            // nodeType rewriting below, which runs only for nodes that already had
                            // graph data.
                            node.setGraphData(defaultGraphData);
                        }

                    } else {
                        // Serializing and reparsing yields a JSONObject whatever type the stored
                        // graph data has, so the branches below can edit it by key. The result is
                        // written back to the node at the end.
                        JSONObject graphDataJson = JSONObject.parseObject(JSONObject.toJSONString(graphData), JSONObject.class);
                        // The old shape picks at most one branch below. A missing shape, or one
                        // that matches no branch, leaves the object unchanged until the nodeType
                        // chain.
                        String shape = graphDataJson.getString("shape");
                        // For angular-shape nodes the new look is chosen from the stored nodeType,
                        // not from an Activity lookup.
                        if (StringUtils.equals("angular-shape", shape)) {
                            // The component fields are removed because the node is re-expressed as
                            // a plain rect with explicit markup.
                            graphDataJson.remove("componentName");
                            graphDataJson.remove("view");
                            graphDataJson.put("shape", "rect");
                            String nodeType = graphDataJson.getString("nodeType");
                            // Without a nodeType, only the shape and the removed fields change
                            // here. The chain below then sets attrs but no markup.
                            if (StringUtils.isNotEmpty(nodeType)) {
                                // The node's existing size object is edited in place. Only width
                                // changes, so the stored height is kept.
                                JSONObject nodeSize = graphDataJson.getJSONObject("size");
                                // composite and invokeSubProject both get the wrap-plus-body
                                // markup and width 64. They differ only in attrs: for example, the
                                // invokeSubProject wrap is 70 wide with refX -3, and its body has
                                // no rounded corners.
                                if ("composite".equals(nodeType)) {
                                    nodeSize.put("width", 64);
                                    // Because the target is flowGraph, the label text becomes the
                                    // node name.
                                    brushGraphData("flowGraph", node.getName(), graphDataJson, nodeSize,
                                            "[{\"tagName\": \"rect\",  \"selector\": \"wrap\" },{ \"tagName\": \"rect\",\"selector\": \"body\"},{\"tagName\": \"text\",\"selector\": \"label\"}]",
                                            "{\"body\": {\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\",\"rx\": 6,\"ry\": 6},\"wrap\": {\"width\": 64,\"height\": 38,\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\",\"rx\": 6,\"ry\": 6,\"refX\": 4,\"refY\": 4},\"label\": {\"text\": \"\",\"fontSize\": 13,\"fill\": \"#333\",\"textWrap\": {\"width\": 64,\"ellipsis\":true}}}");
                                } else if ("invokeSubProject".equals(nodeType)) {
                                    nodeSize.put("width",64);
                                    brushGraphData("flowGraph", node.getName(), graphDataJson, nodeSize,
                                            "[{\"tagName\": \"rect\",  \"selector\": \"wrap\" },{ \"tagName\": \"rect\",\"selector\": \"body\"},{\"tagName\": \"text\",\"selector\": \"label\"}]",
                                            "{\"body\": {\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\"},\"wrap\": {\"width\": 70,\"height\": 38,\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\",\"rx\": 6,\"ry\": 6,\"refX\": -3},\"label\": {\"text\": \"\",\"fontSize\": 13,\"fill\": \"#333\",\"textWrap\": {\"width\": 64,\"ellipsis\":true}}}");
                                } else {
                                    // Any other nodeType keeps its stored size and gets the body,
                                    // label, circle and image markup.
                                    brushGraphData("flowGraph", node.getName(), graphDataJson, null,
                                            "[{\"tagName\":\"rect\",\"selector\":\"body\"},{\"tagName\":\"text\",\"selector\":\"label\",},{\"tagName\":\"rect\",\"selector\":\"circle\"},{\"tagName\":\"image\"}]",
                                            "{\"body\": {\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\",\"rx\": 6,\"ry\": 6},\"label\": {\"text\": \"\",\"fontSize\": 12,\"fill\": \"#333\",\"textWrap\":{\"width\":66,\"ellipsis\":true}},\"circle\": {\"width\": 16,\"height\": 16,\"refX\":55,\"refY\":-8,\"rx\":9,\"ry\":9,\"fill\":\"#2113d9\",\"strokeWidth\":0},\"image\":{\"width\": 14,\"height\": 14,\"refX\":56,\"refY\":-8,\"xlink:href\":\"\"}}");
                                }
                            }
                        } else if (StringUtils.equals("flowchart_start", shape)) {
                            // flowchart_start becomes a circle with fixed start attrs, nodeType
                            // start and the shared 50 by 50 size. The chain below then replaces
                            // attrs with an equal copy.
                            graphDataJson.put("shape", "circle");
                            JSONObject startAttrs = JSONObject.parseObject("{\n" +
                                    "\t\"body\": {\n" +
                                    "\t\t\"fill\": \"#DAE8FF\",\n" +
                                    "\t\t\"stroke\": \"#2113D9\",\n" +
                                    "\t\t\"strokeWidth\": 1\n" +
                                    "\t},\n" +
                                    "\t\"label\": {\n" +
                                    "\t\t\"fontSize\": 12,\n" +
                                    "\t\t\"text\": \"开始\",\n" +
                                    "\t\t\"fill\": \"#333\",\n" +
                                    "\t\t\"textWrap\": {\n" +
                                    "\t\t\t\"width\": 50,\n" +
                                    "\t\t\t\"ellipsis\": true\n" +
                                    "\t\t}\n" +
                                    "\t}\n" +
                                    "}");
                            graphDataJson.put("attrs", startAttrs);
                            graphDataJson.put("nodeType", "start");
                            graphDataJson.put("size", size);
                        } else if (StringUtils.equals("flowchart_end", shape)) {
                            // This matches the start branch but uses nodeType end, a different
                            // stroke colour and a stroke width of 3.
                            graphDataJson.put("shape", "circle");
                            JSONObject endAttrs = JSONObject.parseObject("{\n" +
                                    "\t\"body\": {\n" +
                                    "\t\t\"fill\": \"#DAE8FF\",\n" +
                                    "\t\t\"stroke\": \"#746FE5\",\n" +
                                    "\t\t\"strokeWidth\": 3\n" +
                                    "\t},\n" +
                                    "\t\"label\": {\n" +
                                    "\t\t\"fontSize\": 12,\n" +
                                    "\t\t\"text\": \"结束\",\n" +
                                    "\t\t\"fill\": \"#333\",\n" +
                                    "\t\t\"textWrap\": {\n" +
                                    "\t\t\t\"width\": 50,\n" +
                                    "\t\t\t\"ellipsis\": true\n" +
                                    "\t\t}\n" +
                                    "\t}\n" +
                                    "}");
                            graphDataJson.put("attrs", endAttrs);
                            graphDataJson.put("nodeType", "end");
                            graphDataJson.put("size", size);
                        } else if (StringUtils.equals("flowchart_task", shape)) {
                            // flowchart_task nodes take their new look from the Activity whose
                            // code equals the node's activity code, with one findOne query per
                            // such node.
                            String activityCode = node.getActivityCode();
                            Activity activity = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(activityCode)), Activity.class);
                            if(Objects.isNull(activity)){
                                // A flowchart_task node whose activity code matches no Activity is
                                // kept in the node list unchanged.
                                newNodes.add(node);
                                continue;
                            }
                            // The activity type, not anything in the graph data, chooses the size
                            // and the markup.
                            String type = activity.getType();
                            // A fresh size object replaces the stored one for every flowchart_task
                            // node that finds its activity.
                            JSONObject newSize = new JSONObject();
                            // composite gets 64 by 38, the wrap markup and nodeType composite,
                            // which the chain below leaves alone.
                            if(StringUtils.equals("composite", type)){
                                newSize.put("width", 64);
                                newSize.put("height",38);
                                graphDataJson.put("shape", "rect");
                                graphDataJson.put("nodeType", "composite");
                                brushGraphData("flowGraph", node.getName(), graphDataJson, newSize,
                                        "[{\"tagName\": \"rect\",  \"selector\": \"wrap\" },{ \"tagName\": \"rect\",\"selector\": \"body\"},{\"tagName\": \"text\",\"selector\": \"label\"}]",
                                        "{\"body\": {\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\",\"rx\": 6,\"ry\": 6},\"wrap\": {\"width\": 64,\"height\": 38,\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\",\"rx\": 6,\"ry\": 6,\"refX\": 4,\"refY\": 4},\"label\": {\"text\": \"\",\"fontSize\": 13,\"fill\": \"#333\",\"textWrap\": {\"width\": 64,\"ellipsis\":true}}}");

                            } else if(StringUtils.equals("invokeSubProject", type)) {
                                // invokeSubProject gets the same 64 by 38 size and wrap markup as
                                // composite, with the invokeSubProject wrap attrs.
                                newSize.put("width", 64);
                                newSize.put("height", 38);
                                graphDataJson.put("shape", "rect");
                                graphDataJson.put("nodeType", "invokeSubProject");
                                brushGraphData("flowGraph", node.getName(), graphDataJson, newSize,
                                        "[{\"tagName\": \"rect\",  \"selector\": \"wrap\" },{ \"tagName\": \"rect\",\"selector\": \"body\"},{\"tagName\": \"text\",\"selector\": \"label\"}]",
                                        "{\"body\": {\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\"},\"wrap\": {\"width\": 70,\"height\": 38,\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\",\"rx\": 6,\"ry\": 6,\"refX\": -3},\"label\": {\"text\": \"\",\"fontSize\": 13,\"fill\": \"#333\",\"textWrap\": {\"width\": 64,\"ellipsis\":true}}}");
                            } else {
                                // Any other type gets 66 by 38, the plain markup and a nodeType
                                // copied from the activity type; for example, type http becomes
                                // nodeType http. The chain then rewrites attrs with the same plain
                                // template and the node name.
                                newSize.put("width", 66);
                                newSize.put("height", 38);
                                graphDataJson.put("shape", "rect");
                                // If the activity type is null, nodeType is stored as null, which
                                // the chain treats like a missing nodeType.
                                graphDataJson.put("nodeType", type);
                                brushGraphData("flowGraph", node.getName(), graphDataJson, newSize,
                                        "[{\"tagName\":\"rect\",\"selector\":\"body\"},{\"tagName\":\"text\",\"selector\":\"label\",},{\"tagName\":\"rect\",\"selector\":\"circle\"},{\"tagName\":\"image\"}]",
                                        "{\"body\": {\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\",\"rx\": 6,\"ry\": 6},\"label\": {\"text\": \"\",\"fontSize\": 12,\"fill\": \"#333\",\"textWrap\":{\"width\":66,\"ellipsis\":true}},\"circle\": {\"width\": 16,\"height\": 16,\"refX\":55,\"refY\":-8,\"rx\":9,\"ry\":9,\"fill\":\"#2113d9\",\"strokeWidth\":0},\"image\":{\"width\": 14,\"height\": 14,\"refX\":56,\"refY\":-8,\"xlink:href\":\"\"}}");
                            }

                        } else if (StringUtils.equals("flowchart_gateway", shape)) {
                            // flowchart_gateway becomes a 65 by 50 polygon with nodeType gateway.
                            // The four refPoints in its attrs give the polygon's outline, and no
                            // markup is set here.
                            JSONObject newSize = new JSONObject();
                            newSize.put("width", 65);
                            newSize.put("height", 50);
                            graphDataJson.put("size", newSize);
                            graphDataJson.put("shape", "polygon");
                            graphDataJson.put("nodeType", "gateway");
                            JSONObject gatewayAttrs = JSONObject.parseObject("{\n" +
                                    "\t\"body\": {\n" +
                                    "\t\t\"fill\": \"#DAE8FF\",\n" +
                                    "\t\t\"stroke\": \"#746FE5\",\n" +
                                    "\t\t\"strokeWidth\": 1,\n" +
                                    "\t\t\"refPoints\": \"0,10 10,0 20,10 10,20\"\n" +
                                    "\t},\n" +
                                    "\t\"label\": {\n" +
                                    "\t\t\"fontSize\": 12,\n" +
                                    "\t\t\"text\": \"分支\",\n" +
                                    "\t\t\"fill\": \"#333\",\n" +
                                    "\t\t\"textWrap\": {\n" +
                                    "\t\t\t\"width\": 50,\n" +
                                    "\t\t\t\"ellipsis\": true\n" +
                                    "\t\t}\n" +
                                    "\t}\n" +
                                    "}");
                            graphDataJson.put("attrs", gatewayAttrs);
                        } else if (StringUtils.equals("custom-rect", shape)) {
                            // custom-rect keeps its stored size and nodeType and only gets the
                            // rect shape, the plain markup and attrs.
                            graphDataJson.put("shape", "rect");
                            brushGraphData("flowGraph", node.getName(), graphDataJson, null,
                                    "[{\"tagName\":\"rect\",\"selector\":\"body\"},{\"tagName\":\"text\",\"selector\":\"label\",},{\"tagName\":\"rect\",\"selector\":\"circle\"},{\"tagName\":\"image\"}]",
                                    "{\"body\": {\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\",\"rx\": 6,\"ry\": 6},\"label\": {\"text\": \"\",\"fontSize\": 12,\"fill\": \"#333\",\"textWrap\":{\"width\":66,\"ellipsis\":true}},\"circle\": {\"width\": 16,\"height\": 16,\"refX\":55,\"refY\":-8,\"rx\":9,\"ry\":9,\"fill\":\"#2113d9\",\"strokeWidth\":0},\"image\":{\"width\": 14,\"height\": 14,\"refX\":56,\"refY\":-8,\"xlink:href\":\"\"}}");
                        }

                       // This chain runs after the shape branches and chooses attrs from nodeType
                       // alone, so it also covers nodes whose shape matched no branch above. Graph
                       // data without a nodeType gets the plain rect attrs of the last branch.
                       if(StringUtils.equals(graphDataJson.getString("nodeType"), "start")){
                           JSONObject attrs = JSONObject.parseObject("{\n" +
                                   "\t\"body\": {\n" +
                                   "\t\t\"fill\": \"#DAE8FF\",\n" +
                                   "\t\t\"stroke\": \"#2113D9\",\n" +
                                   "\t\t\"strokeWidth\": 1\n" +
                                   "\t},\n" +
                                   "\t\"label\": {\n" +
                                   "\t\t\"fontSize\": 12,\n" +
                                   "\t\t\"text\": \"开始\",\n" +
                                   "\t\t\"fill\": \"#333\",\n" +
                                   "\t\t\"textWrap\": {\n" +
                                   "\t\t\t\"width\": 50,\n" +
                                   "\t\t\t\"ellipsis\": true\n" +
                                   "\t\t}\n" +
                                   "\t}\n" +
                                   "}");
                           // Start nodes arriving from the flowchart_start branch end up with
                           // attrs equal to those that branch set.
                           graphDataJson.put("attrs", attrs);
                       }else if(StringUtils.equals(graphDataJson.getString("nodeType"), "end")){
                           JSONObject attrs = JSONObject.parseObject("{\n" +
                                   "\t\"body\": {\n" +
                                   "\t\t\"fill\": \"#DAE8FF\",\n" +
                                   "\t\t\"stroke\": \"#746FE5\",\n" +
                                   "\t\t\"strokeWidth\": 3\n" +
                                   "\t},\n" +
                                   "\t\"label\": {\n" +
                                   "\t\t\"fontSize\": 12,\n" +
                                   "\t\t\"text\": \"结束\",\n" +
                                   "\t\t\"fill\": \"#333\",\n" +
                                   "\t\t\"textWrap\": {\n" +
                                   "\t\t\t\"width\": 50,\n" +
                                   "\t\t\t\"ellipsis\": true\n" +
                                   "\t\t}\n" +
                                   "\t}\n" +
                                   "}");
                           graphDataJson.put("attrs",attrs);
                       }else if(StringUtils.equals(graphDataJson.getString("nodeType"), "gateway")){
                           JSONObject attrs = JSONObject.parseObject("{\n" +
                                   "\t\"body\": {\n" +
                                   "\t\t\"fill\": \"#DAE8FF\",\n" +
                                   "\t\t\"stroke\": \"#746FE5\",\n" +
                                   "\t\t\"strokeWidth\": 1,\n" +
                                   "\t\t\"refPoints\": \"0,10 10,0 20,10 10,20\"\n" +
                                   "\t},\n" +
                                   "\t\"label\": {\n" +
                                   "\t\t\"fontSize\": 12,\n" +
                                   "\t\t\"text\": \"分支\",\n" +
                                   "\t\t\"fill\": \"#333\",\n" +
                                   "\t\t\"textWrap\": {\n" +
                                   "\t\t\t\"width\": 50,\n" +
                                   "\t\t\t\"ellipsis\": true\n" +
                                   "\t\t}\n" +
                                   "\t}\n" +
                                   "}");
                           graphDataJson.put("attrs", attrs);
                       }else if(!StringUtils.equals(graphDataJson.getString("nodeType"), "composite")
                               && !StringUtils.equals(graphDataJson.getString("nodeType"), "invokeSubProject")) {
                           // Any nodeType other than start, end, gateway, composite or
                           // invokeSubProject, or none, gets the plain rect attrs, with the node
                           // name as label text. This replaces attrs that brushGraphData set above.
                           // Composite and invokeSubProject keep their wrap markup attrs.
                           JSONObject attrs = JSONObject.parseObject("{\"body\": {\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\",\"rx\": 6,\"ry\": 6},\"label\": {\"text\": \"\",\"fontSize\": 12,\"fill\": \"#333\",\"textWrap\":{\"width\":66,\"ellipsis\":true}},\"circle\": {\"width\": 16,\"height\": 16,\"refX\":55,\"refY\":-8,\"rx\":9,\"ry\":9,\"fill\":\"#2113d9\",\"strokeWidth\":0},\"image\":{\"width\": 14,\"height\": 14,\"refX\":56,\"refY\":-8,\"xlink:href\":\"\"}}");
                           // Only the label text differs from the template. It becomes the node
                           // name, the same text brushGraphData writes for a flowGraph target.
                           JSONObject label = attrs.getJSONObject("label");
                           label.put("text", node.getName());
                           attrs.put("label", label);
                           graphDataJson.put("attrs", attrs);
                       }


                        // Replaces the node's graph data with the edited JSONObject, whatever type
                        // it held before.
                        node.setGraphData(graphDataJson);
                    }
                    // Reached for every node except flowchart_task nodes without an activity,
                    // which were added earlier, so each node appears once.
                    newNodes.add(node);
                }
                // The node order is the stored order.
                flowGraph.setNodes(newNodes);
                // The graph is saved whenever it had nodes, even if none of them changed.
                mongoMultiVersionsRepositoryDecorator.save(flowGraph);
                log.info("{}:刷新成功" , flowGraph.getCode());
            } catch (Exception e) {
                // Failures are logged at info level with only the exception message, so no stack
                // trace is recorded.
                log.info("{}:刷新失败-{}" , flowGraph.getCode() , e.getMessage());
            }
        }
    }

    /**
     * Runs on asyncExecutor like the flow graph pass. The tenant and user filter applies only when
     * both are given; with either missing, for example tenantId t1 and userId null, every
     * favourite is loaded.
     */
    @Override
    @Async("asyncExecutor")
    public void favouriteBrushData(String tenantId, Long userId) {
        List<Favourite> favourites;
        if (StringUtils.isNotEmpty(tenantId) && Objects.nonNull(userId)) {
            Query query = new Query(Criteria.where("tenantId").is(tenantId).and("userId").is(userId));
            favourites = mongoMultiVersionsRepositoryDecorator.find(query, Favourite.class);
        } else {
            favourites = mongoMultiVersionsRepositoryDecorator.findAll(Favourite.class);
        }
        if (CollectionUtils.isEmpty(favourites)) {
            log.info("没查询到数据");
            return;
        }
        // Each favourite has its own try, so a failure skips its upsert and Redis push and the
        // loop continues.
        for (Favourite favourite : favourites) {
            try {
                // Only list-shaped content is rewritten. A favourite with null or non-list content
                // gets no write and no Redis push.
                if (Objects.isNull(favourite.getContent())) {
                    continue;
                }
                Object content = favourite.getContent();
                if (!(content instanceof List)) {
                    continue;
                }
                // A round trip through JSON text gives a JSONArray whose elements can be edited by
                // key.
                JSONArray contentJ = JSONObject.parseArray(JSONObject.toJSONString(content));
                // Both category branches add every element exactly once, in the original order.
                JSONArray newContent = new JSONArray();
                // Template favourites are keyed on their data object, so elements without data are
                // kept untouched even when their shape is angular-shape.
                if (StringUtils.equals("template", favourite.getCategory())) {
                    for (int i = 0; i < contentJ.size(); i++) {
                        JSONObject cont = contentJ.getJSONObject(i);
                        JSONObject data = cont.getJSONObject("data");
                        if (Objects.isNull(data)) {
                            newContent.add(cont);
                            continue;
                        }
                        if (StringUtils.equals("angular-shape", cont.getString("shape"))) {
                            // The label name is read from data.ngArguments.name before ngArguments
                            // is removed, because it is gone afterwards.
                            JSONObject ngArguments = data.getJSONObject("ngArguments");
                            String name = ngArguments.getString("name");
                            data.remove("ngArguments");
                            // Puts the edited data object back under the data key.
                            cont.put("data", data);
                            cont.remove("componentName");
                            cont.remove("view");
                            cont.put("shape", "rect");
                            // Template elements always get 66 by 38 and the plain markup; no
                            // nodeType is consulted.
                            JSONObject size = new JSONObject();
                            size.put("width", 66);
                            size.put("height", 38);
                            // The flowGraph target makes brushGraphData use the name argument as
                            // label text instead of data.name.
                            brushGraphData("flowGraph", name, cont, size,
                                    "[{\"tagName\":\"rect\",\"selector\":\"body\"},{\"tagName\":\"text\",\"selector\":\"label\",},{\"tagName\":\"rect\",\"selector\":\"circle\"},{\"tagName\":\"image\"}]",
                                    "{\"body\": {\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\",\"rx\": 6,\"ry\": 6},\"label\": {\"text\": \"\",\"fontSize\": 12,\"fill\": \"#333\",\"textWrap\":{\"width\":66,\"ellipsis\":true}},\"circle\": {\"width\": 16,\"height\": 16,\"refX\":55,\"refY\":-8,\"rx\":9,\"ry\":9,\"fill\":\"#2113d9\",\"strokeWidth\":0},\"image\":{\"width\": 14,\"height\": 14,\"refX\":56,\"refY\":-8,\"xlink:href\":\"\"}}");
                            newContent.add(cont);
                        } else {
                            newContent.add(cont);
                        }
                    }
                } else {
                    // For other categories the shape test comes first, so an angular-shape element
                    // loses its component fields and becomes a rect even when it has no data.
                    for (int i = 0; i < contentJ.size(); i++) {
                        JSONObject cont = contentJ.getJSONObject(i);
                        String shape = cont.getString("shape");
                        if (!StringUtils.equals("angular-shape", shape)) {
                            newContent.add(cont);
                            continue;
                        }
                        cont.remove("componentName");
                        cont.remove("view");
                        cont.put("shape", "rect");
                        JSONObject data = cont.getJSONObject("data");
                        // Without data, the element keeps only the shape change; no size, markup
                        // or attrs are written.
                        if (Objects.isNull(data)) {
                            newContent.add(cont);
                            continue;
                        }
                        data.remove("ngArguments");
                        cont.put("data", data);

                        // As in the flow graph pass, the nodeType picks the markup. An empty
                        // nodeType leaves markup and attrs as stored.
                        String nodeType = cont.getString("nodeType");
                        if (StringUtils.isNotEmpty(nodeType)) {
                            // Edits the element's own size in place. composite and
                            // invokeSubProject get width 64, and others keep the stored size.
                            JSONObject newSize = cont.getJSONObject("size");
                            if ("composite".equals(nodeType)) {
                                newSize.put("width",64);
                                // The favourite target makes the label text come from data.name.
                                // data is non-null here because elements without data were added
                                // above and skipped.
                                brushGraphData("favourite", "", cont, newSize,
                                        "[{\"tagName\": \"rect\",  \"selector\": \"wrap\" },{ \"tagName\": \"rect\",\"selector\": \"body\"},{\"tagName\": \"text\",\"selector\": \"label\"}]",
                                        "{\"body\": {\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\",\"rx\": 6,\"ry\": 6},\"wrap\": {\"width\": 64,\"height\": 38,\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\",\"rx\": 6,\"ry\": 6,\"refX\": 4,\"refY\": 4},\"label\": {\"text\": \"\",\"fontSize\": 13,\"fill\": \"#333\",\"textWrap\": {\"width\": 64,\"ellipsis\":true}}}");
                            } else if ("invokeSubProject".equals(nodeType)) {
                                newSize.put("width",64);
                                brushGraphData("favourite", "", cont, newSize,
                                        "[{\"tagName\": \"rect\",  \"selector\": \"wrap\" },{ \"tagName\": \"rect\",\"selector\": \"body\"},{\"tagName\": \"text\",\"selector\": \"label\"}]",
                                        "{\"body\": {\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\"},\"wrap\": {\"width\": 70,\"height\": 38,\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\",\"rx\": 6,\"ry\": 6,\"refX\": -3},\"label\": {\"text\": \"\",\"fontSize\": 13,\"fill\": \"#333\",\"textWrap\": {\"width\": 64,\"ellipsis\":true}}}");
                            } else {
                                brushGraphData("favourite", "", cont, null,
                                        "[{\"tagName\":\"rect\",\"selector\":\"body\"},{\"tagName\":\"text\",\"selector\":\"label\",},{\"tagName\":\"rect\",\"selector\":\"circle\"},{\"tagName\":\"image\"}]",
                                        "{\"body\": {\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\",\"rx\": 6,\"ry\": 6},\"label\": {\"text\": \"\",\"fontSize\": 12,\"fill\": \"#333\",\"textWrap\":{\"width\":66,\"ellipsis\":true}},\"circle\": {\"width\": 16,\"height\": 16,\"refX\":55,\"refY\":-8,\"rx\":9,\"ry\":9,\"fill\":\"#2113d9\",\"strokeWidth\":0},\"image\":{\"width\": 14,\"height\": 14,\"refX\":56,\"refY\":-8,\"xlink:href\":\"\"}}");
                            }
                        }

                        newContent.add(cont);
                    }
                }

                // The rewritten array replaces the content before the whole favourite is
                // serialized for the update.
                favourite.setContent(newContent);
                // fastjson leaves out null fields by default, so null properties of the favourite
                // are not written by the update.
                String json = JSON.toJSONString(favourite);

                JSONObject jsonObject = JSON.parseObject(json);
                // These four fields are dropped from the update, so the stored createTime, userId
                // and tenantId stay as they are; updateTime is set separately below.
                jsonObject.fluentRemove("createTime")
                        .fluentRemove("updateTime")
                        .fluentRemove("userId")
                        .fluentRemove("tenantId");

                Update update = new Update();
                // Each remaining top-level field becomes its own set operation, so stored fields
                // missing from the favourite's JSON are left untouched.
                jsonObject.forEach(update::set);
                // updateTime becomes the time of this rewrite, but only in the database; the
                // favourite object pushed to Redis below keeps the updateTime it was loaded with.
                update.set("updateTime", new Date());

                // Matches documents in the favourite collection by code. Because this is an
                // upsert, a code found in no document inserts a new one.
                mongoMultiVersionsRepositoryDecorator.upsert(new Query(Criteria.where("code").is(favourite.getCode())), update, "favourite");


                String category = favourite.getCategory();
                String type = favourite.getType();
                Long id = favourite.getUserId();

                // PUBLIC favourites go to a list whose key is looked up by category alone. Any
                // other type goes to a key made of the private map's value for the category
                // followed by the user id; for example, prefix P and user 7 give P7.
                if(FavouriteTypeEnum.PUBLIC.getCode().equals(type)){
                    // The pushed object is the favourite with its rewritten content. The push runs
                    // only after the upsert has returned without an exception.
                    redisService.lPush((String) FavouriteConstant.getREDIS_PUBLIC_MAP().get(category), favourite , 120L);
                }else {
                    redisService.lPush(FavouriteConstant.getREDIS_PRIVATE_MAP().get(category) + id, favourite , 120L);
                }

                log.info("{}:刷新成功" , favourite.getCode());
            } catch (Exception e) {
                log.info("{}:刷新失败-{}" , favourite.getCode() , e.getMessage());
            }
        }

    }

    /**
     * Not annotated for async, so it runs on the caller's thread and returns only after every
     * selected template is processed. Selection precedence is id, then applicationCode, then every
     * ad template.
     */
    @Override
    public void adTemplateBrushData(String id, String application) {
        List<AdTemplate> adTemplates;
        if (StringUtils.isNotEmpty(id)) {
            adTemplates = mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("id").is(id)), AdTemplate.class);
        } else if (StringUtils.isNotEmpty(application)) {
            adTemplates = mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("applicationCode").is(application)), AdTemplate.class);
        } else {
            adTemplates = mongoMultiVersionsRepositoryDecorator.findAll(AdTemplate.class);
        }
        if (CollectionUtils.isEmpty(adTemplates)) {
            log.info("没查询到数据");
            return;
        }
        // Each template has its own try, so an exception skips that template's save and the next
        // template is processed.
        for (AdTemplate adTemplate : adTemplates) {
            try {
                List<Task> tasks = adTemplate.getTasks();
                // Templates without tasks are skipped and are not saved.
                if (CollectionUtils.isEmpty(tasks)) {
                    continue;
                }
                for (Task task : tasks) {
                    // The task's graph data is edited in place as a map; null or empty maps are
                    // skipped.
                    Map<String, Object> graphData = task.getGraphData();
                    if (CollectionUtils.isEmpty(graphData)) {
                        continue;
                    }
                    String shape = (String) graphData.get("shape");
                    // Only angular-shape tasks change; all others stay as stored.
                    if (StringUtils.equals(shape, "angular-shape")) {
                        graphData.remove("view");
                        graphData.remove("componentName");
                        // Every converted task gets 66 by 38, the rect shape and the plain markup,
                        // whatever its type.
                        JSONObject size = new JSONObject();
                        size.put("width", 66);
                        size.put("height", 38);
                        graphData.put("size", size);
                        graphData.put("shape", "rect");
                        // nodeType is the task type in lower case; for example, a task type of
                        // HTTP gives http.
                        graphData.put("nodeType", task.getType().toLowerCase());
                        graphData.put("markup", JSONObject.parseObject("[{\"tagName\":\"rect\",\"selector\":\"body\"},{\"tagName\":\"text\",\"selector\":\"label\",},{\"tagName\":\"rect\",\"selector\":\"circle\"},{\"tagName\":\"image\"}]", JSONArray.class));
                        JSONObject attrs = JSONObject.parseObject("{\"body\": {\"strokeWidth\": 1,\"stroke\": \"#2113D9\",\"fill\": \"#DAE8FF\",\"rx\": 6,\"ry\": 6},\"label\": {\"text\": \"\",\"fontSize\": 12,\"fill\": \"#333\",\"textWrap\":{\"width\":66,\"ellipsis\":true}},\"circle\": {\"width\": 16,\"height\": 16,\"refX\":55,\"refY\":-8,\"rx\":9,\"ry\":9,\"fill\":\"#2113d9\",\"strokeWidth\":0},\"image\":{\"width\": 14,\"height\": 14,\"refX\":56,\"refY\":-8,\"xlink:href\":\"\"}}");
                        JSONObject label = attrs.getJSONObject("label");
                        // The label text becomes the task name, and the rest of attrs is the plain
                        // template.
                        label.put("text", task.getName());
                        attrs.put("label", label);
                        graphData.put("attrs", attrs);
                        // Sets the same edited map back on the task.
                        task.setGraphData(graphData);
                    }

                }
                // The template is saved whole even when none of its tasks changed.
                mongoMultiVersionsRepositoryDecorator.save(adTemplate);
                log.info("{}:刷新成功" , adTemplate.getId());
            }catch (Exception e){
                log.info("{}:刷新失败-{}" , adTemplate.getId() , e.getMessage());
            }
        }
    }

    /**
     * Applies size, markup and attrs to a graph node; the label text is the given name for flow graphs,
     * otherwise the name from the node's data.
     */
    private void brushGraphData(String target, String name, JSONObject dataJson, JSONObject nodeSize, String markup, String attrs) {
        // A null size leaves the stored size in place; callers pass null when only markup and
        // attrs should change.
        if (Objects.nonNull(nodeSize)) {
            dataJson.put("size", nodeSize);
        }
        // Replaces any existing markup with a JSONArray parsed from the given text.
        dataJson.put("markup", JSONObject.parseObject(markup, JSONArray.class));
        // A new attrs object is parsed on each call, so no two nodes share one attrs instance.
        JSONObject attrsJson = JSONObject.parseObject(attrs);
        // Every attrs text passed in this class contains a label object, and this method relies on
        // that.
        JSONObject label = attrsJson.getJSONObject("label");
        // Only the exact string flowGraph selects the name argument. Any other target reads the
        // name from the node's data object, which must therefore exist.
        if (StringUtils.equals(target, "flowGraph")) {
            label.put("text", name);
        } else {
            label.put("text", dataJson.getJSONObject("data").getString("name"));
        }
        attrsJson.put("label", label);
        // The whole attrs key is replaced, dropping any attrs the node had before.
        dataJson.put("attrs", attrsJson);
    }
}
