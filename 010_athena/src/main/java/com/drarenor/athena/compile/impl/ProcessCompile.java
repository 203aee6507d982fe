package com.drarenor.athena.compile.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.mongodb.domain.process.CustomVariable;
import com.drarenor.athena.mongodb.domain.process.Process;
import com.drarenor.athena.mongodb.domain.process.ProcessConfigNode;
import com.drarenor.athena.mongodb.domain.process.StrategyConfig;
import com.drarenor.athena.mongodb.domain.task.PlanEndTimeDefinition;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Compiles the parts of a process node the process conversion needs: its execution strategy, its plan end time
 * and the condition expression of a condition branch.
 */
@Service
public class ProcessCompile {

    private static final String AND = "&&";
    private static final String OR = "||";

    /**
     * The execution strategy configured on the node; an empty one when the node has none.
     */
    public StrategyConfig handleStrategyConfig(ProcessConfigNode processNode, Process process) {
        StrategyConfig strategyConfig = processNode.getStrategyConfig();
        return strategyConfig == null ? new StrategyConfig() : JSON.parseObject(JSON.toJSONString(strategyConfig), StrategyConfig.class);
    }

    /**
     * The plan end time definition of a node, bound from the node's plan end time setting when that is an object.
     */
    public PlanEndTimeDefinition handlePlanEndTime(Process process, Object planEndTime) {
        String json = JSON.toJSONString(planEndTime);
        return JSON.isValidObject(json) ? JSON.parseObject(json, PlanEndTimeDefinition.class) : new PlanEndTimeDefinition();
    }

    /**
     * The condition of a branch as one expression. queryConditions is a JSON array of conditions
     * {schema, operator, value, logic}: each compares a custom process variable (when schema is a variable name)
     * or a field of the selected model data with the value, and is joined to the one before it with its logic
     * (AND by default, OR). Every operand is recorded in conditionVariableMap: variable name to its source
     * (the custom variable, or the model field path).
     */
    public String createFilterExpressionV2(String queryConditions, String modelSelObj, boolean parallelFlag,
                                           Map<String, String> conditionVariableMap, List<CustomVariable> customVariables) {
        if (StringUtils.isBlank(queryConditions)) {
            return "";
        }
        JSONArray conditions = JSON.parseArray(queryConditions);
        String modelCode = modelCode(modelSelObj);
        StringBuilder expression = new StringBuilder();
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            String schema = condition.getString("schema");
            String variable = variableOf(schema, customVariables);
            String source = variable != null ? variable : (StringUtils.isBlank(modelCode) ? schema : modelCode + "." + schema);
            String name = variable != null ? variable : schema;
            conditionVariableMap.put(name, source);
            if (expression.length() > 0) {
                expression.append(' ').append("OR".equalsIgnoreCase(condition.getString("logic")) ? OR : AND).append(' ');
            }
            expression.append(name).append(' ').append(StringUtils.defaultIfBlank(condition.getString("operator"), "=="))
                    .append(' ').append(literal(condition.get("value")));
        }
        return expression.toString();
    }

    private static String variableOf(String schema, List<CustomVariable> customVariables) {
        if (customVariables == null) {
            return null;
        }
        return customVariables.stream().map(CustomVariable::getVarName).filter(Objects::nonNull)
                .filter(varName -> varName.equals(schema)).findFirst().orElse(null);
    }

    private static String modelCode(String modelSelObj) {
        if (StringUtils.isBlank(modelSelObj)) {
            return null;
        }
        if (!JSON.isValidObject(modelSelObj)) {
            return modelSelObj;
        }
        return JSON.parseObject(modelSelObj).getString("code");
    }

    private static String literal(Object value) {
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return value == null ? "null" : JSON.toJSONString(String.valueOf(value));
    }
}
