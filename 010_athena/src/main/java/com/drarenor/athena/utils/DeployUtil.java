package com.drarenor.athena.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.mongodb.domain.application.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Cypher of a compiled application's graph for deployment.
 */
public class DeployUtil {
    private static final String VERSION_PLACEHOLDER = "{athena_version}";

    /**
     * One statement per relationship: the source node (by its label's primary key, application
     * and version) is linked to the target node (by the target label's primary key and the version,
     * or the entry's commonVersionPlaceholder for nodes of a common application). Entries without
     * a target, a type or a known primary key give no statement.
     *
     * @param neo4jNodeKeyJson label -> primary key property
     * @param relationTableMap node key {label, labelPK, application, version} -> its relationTable
     */
    public static List<String> getRelationCypherList(JSONObject neo4jNodeKeyJson, Map<JSONObject, JSONArray> relationTableMap, Application app) {
        List<String> cyphers = new ArrayList<>();
        relationTableMap.forEach((nodeKey, relationTables) -> {
            String label = nodeKey.getString("label");
            String pk = neo4jNodeKeyJson.getString(label);
            if (StringUtils.isEmpty(pk) || nodeKey.get("labelPK") == null) {
                return;
            }
            String source = String.format("(s:%s{`%s`:%s,nameSpace:'%s',version:'%s'})", label, pk, literal(nodeKey.get("labelPK")),
                    nodeKey.getString("application"), StringUtils.defaultIfEmpty(nodeKey.getString("version"), VERSION_PLACEHOLDER));
            for (Object item : relationTables) {
                JSONObject rt = (JSONObject) item;
                String targetLabel = rt.getString("targetLabel");
                String targetPk = targetLabel == null ? null : neo4jNodeKeyJson.getString(targetLabel);
                if (rt.get("targetId") == null || StringUtils.isAnyEmpty(targetLabel, targetPk, rt.getString("type"))) {
                    continue;
                }
                String version = StringUtils.defaultIfEmpty(rt.getString("commonVersionPlaceholder"), VERSION_PLACEHOLDER);
                String target = String.format("(t:%s{`%s`:%s,version:'%s'})", targetLabel, targetPk, literal(rt.get("targetId")), version);
                cyphers.add(String.format("match %s,%s create (s)-[:%s]->(t)", source, target, rt.getString("type")));
            }
        });
        return cyphers;
    }

    private static String literal(Object value) {
        return value instanceof String ? "'" + ((String) value).replace("'", "\"") + "'" : String.valueOf(value);
    }
}
