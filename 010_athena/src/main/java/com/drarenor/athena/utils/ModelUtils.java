/*
 * Helpers for model design. They map database column type names to API type names, detect
 * tree-shaped models from five node fields, and flatten the names of nested child models. They
 * also build the standard event mappings for a model type, strip tenantsid equality conditions out
 * of SELECT statements, and copy event enable flags onto mappings. Mappings from
 * getModelEventMappings all start enabled as "Y"; handleEventEnable can then overwrite those
 * flags. It matches each mapping's targetId against the event ids.
 */
package com.drarenor.athena.utils;

import cn.hutool.core.collection.CollUtil;

import com.drarenor.athena.constant.DataBaseFieldTypeEnum;
import com.drarenor.athena.domain.event.Event;
import com.drarenor.athena.domain.modeldesign.model.ModelEventMapping;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.enums.StandardEventTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ModelUtils {

    /**
     * Keys are the enum constant names plus the literal "BIT" and "JSON", so lookups are
     * case-sensitive. Any column type not listed here maps to null.
     */
    public static Map<String, String> dataTypeMap ;
    static {
        dataTypeMap = new HashMap<>();
        dataTypeMap.put(DataBaseFieldTypeEnum.BIGINT.name(), "number");
        dataTypeMap.put(DataBaseFieldTypeEnum.TINYINT.name(), "number");
        dataTypeMap.put(DataBaseFieldTypeEnum.DECIMAL.name(), "number");
        dataTypeMap.put(DataBaseFieldTypeEnum.INT.name(), "number");
        dataTypeMap.put(DataBaseFieldTypeEnum.FLOAT.name(), "number");
        dataTypeMap.put(DataBaseFieldTypeEnum.SMALLINT.name(), "number");
        dataTypeMap.put(DataBaseFieldTypeEnum.DOUBLE.name(), "number");
        dataTypeMap.put(DataBaseFieldTypeEnum.VARBINARY.name(), "number");
        dataTypeMap.put(DataBaseFieldTypeEnum.BINARY.name(), "number");

        dataTypeMap.put(DataBaseFieldTypeEnum.VARCHAR.name(), "string");
        dataTypeMap.put(DataBaseFieldTypeEnum.CHAR.name(), "string");

        dataTypeMap.put(DataBaseFieldTypeEnum.DATE.name(), "date");
        dataTypeMap.put(DataBaseFieldTypeEnum.DATETIME.name(), "datetime");
        dataTypeMap.put(DataBaseFieldTypeEnum.TIME.name(), "time");

        dataTypeMap.put(DataBaseFieldTypeEnum.NUMERIC.name(), "numeric");
        dataTypeMap.put(DataBaseFieldTypeEnum.BOOLEAN.name(), "boolean");
        dataTypeMap.put(DataBaseFieldTypeEnum.TEXT.name(), "string");

        dataTypeMap.put("BIT", "boolean");
        dataTypeMap.put("JSON", "json");

        dataTypeMap.put(DataBaseFieldTypeEnum.TIMESTAMP.name(), "datetime");
    }

    /**
     * Looks each of the five node field names up in every field and counts the matches.
     */
    public static boolean checkIsTreeFlag(List<ModelField> modelFields) {
        List<String> fieldName = Stream.of("node_id", "node_no", "node_name",
                "node_type", "parent_node_id").collect(Collectors.toList());
        int count = 0;
        for (String fn : fieldName) {
            for (ModelField modelField : modelFields) {
                if (modelField.getFieldId().equals(fn)) {
                    count += 1;
                }
            }
        }

        // The total counts matches, not distinct names, so a repeated field id adds one per
        // occurrence. Any total other than exactly 5 gives false.
        if (count == 5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null rather than an empty list when the model has no children. The root model's own
     * name is never included.
     */
    public static List<String> getChildTableList(Model model) {
        List<Model> children = model.getChildren();
        if (CollUtil.isEmpty(children)) {
            return null;
        }
        List<String> childTables = new ArrayList<>();
        getSubTableList(children, childTables);

        return childTables;
    }

    /**
     * Walks the tree depth-first and adds each node's name before its descendants. For children B
     * (with child C) and D, the list gets B, C, D in that order.
     */
    private static void getSubTableList(List<Model> children, List<String> childTables) {
        for (Model child : children) {
            childTables.add(child.getName());
            List<Model> children1 = child.getChildren();
            if (CollUtil.isEmpty(children1)) {
                continue;
            } else {
                getSubTableList(children1, childTables);
            }
        }
    }

    /**
     * Builds the standard event mappings. Each sourceId is a table/model path, and each targetId
     * is the same path under the app's "md" namespace.
     */
    public static List<ModelEventMapping> getModelEventMappings(String modelType, String modelId, String tableName, String appId) {
        // Blank or DEFAULT model types get null, not an empty list.
        if (StringUtils.isBlank(modelType) || modelType.equals(ModelTypeEnum.DEFAULT.getType())) {
            return null;
        }

        List<ModelEventMapping> eventMappings = new ArrayList<>();

        //所有类型模型都需要create、update、delete事件
        ModelEventMapping createMapping = new ModelEventMapping();
        // With tableName "orders", modelId "m1" and appId "app", source is "/orders/m1/<create
        // type>" and target is "/app/md/orders/m1/<create type>".
        createMapping.setSourceId("/" + tableName + "/" + modelId + "/" + StandardEventTypeEnum.CREATE.getEventType());
        createMapping.setTargetId("/" + appId + "/md/" + tableName + "/" + modelId + "/" + StandardEventTypeEnum.CREATE.getEventType());
        createMapping.setEventEnable("Y");
        eventMappings.add(createMapping);

        ModelEventMapping updateMapping = new ModelEventMapping();
        updateMapping.setSourceId("/" + tableName + "/" + modelId + "/" + StandardEventTypeEnum.UPDATE.getEventType());
        updateMapping.setTargetId("/" + appId + "/md/" + tableName + "/" + modelId + "/" + StandardEventTypeEnum.UPDATE.getEventType());
        updateMapping.setEventEnable("Y");
        eventMappings.add(updateMapping);

        ModelEventMapping deleteMapping = new ModelEventMapping();
        deleteMapping.setSourceId("/" + tableName + "/" + modelId + "/" + StandardEventTypeEnum.DELETE.getEventType());
        deleteMapping.setTargetId("/" + appId + "/md/" + tableName + "/" + modelId + "/" + StandardEventTypeEnum.DELETE.getEventType());
        deleteMapping.setEventEnable("Y");
        eventMappings.add(deleteMapping);

        // PARAM and BASIC add two more mappings, and so does TRANSACTION. Any other type returns
        // only the three create/update/delete mappings.
        if (modelType.equals(ModelTypeEnum.PARAM.getType()) || modelType.equals(ModelTypeEnum.BASIC.getType())) {
            //基础资料和参数资料会产生dataValid、dataInvalid
            ModelEventMapping dataValidMapping = new ModelEventMapping();
            // Unlike the CRUD mappings, these sources key on the manage_status value (Y or V)
            // rather than on an event type. The target still carries the event type.
            dataValidMapping.setSourceId("/" + tableName + "/" + modelId + "/manage_status/Y");
            dataValidMapping.setTargetId("/" + appId + "/md/" + tableName + "/" + modelId + "/" + StandardEventTypeEnum.DATA_VALID.getEventType());
            dataValidMapping.setEventEnable("Y");
            eventMappings.add(dataValidMapping);

            ModelEventMapping dataInvalidMapping = new ModelEventMapping();
            dataInvalidMapping.setSourceId("/" + tableName + "/" + modelId + "/manage_status/V");
            dataInvalidMapping.setTargetId("/" + appId + "/md/" + tableName + "/" + modelId + "/" + StandardEventTypeEnum.DATA_INVALID.getEventType());
            dataInvalidMapping.setEventEnable("Y");
            eventMappings.add(dataInvalidMapping);
        } else if (modelType.equals(ModelTypeEnum.TRANSACTION.getType())) {
            //交易资料会产生审核通过、作废的事件
            ModelEventMapping auditCompleteMapping = new ModelEventMapping();
            auditCompleteMapping.setSourceId("/" + tableName + "/" + modelId + "/manage_status/Y");
            auditCompleteMapping.setTargetId("/" + appId + "/md/" + tableName + "/" + modelId + "/" + StandardEventTypeEnum.AUDIT_COMPLETE.getEventType());
            auditCompleteMapping.setEventEnable("Y");
            eventMappings.add(auditCompleteMapping);

            ModelEventMapping abolishedMapping = new ModelEventMapping();
            abolishedMapping.setSourceId("/" + tableName + "/" + modelId + "/manage_status/V");
            abolishedMapping.setTargetId("/" + appId + "/md/" + tableName + "/" + modelId + "/" + StandardEventTypeEnum.ABOLISHED.getEventType());
            abolishedMapping.setEventEnable("Y");
            eventMappings.add(abolishedMapping);
        }

        return eventMappings;
    }

    /**
     * Returns null for any type name missing from dataTypeMap.
     */
    public static String getApiTypeByModelType(String fieldType) {
        return dataTypeMap.get(fieldType);
    }

    /**
     * Parses the SQL and removes tenantsid equality conditions from WHERE and from every JOIN ON
     * clause. It then re-renders the statement from the parse tree, so spacing and case may differ
     * from the input.
     */
    public static String removeTenantsidFromSql(String sql) {
        try {
            Select select = (Select) CCJSqlParserUtil.parse(sql);
            // Anything that is not a plain SELECT, such as a UNION, fails this cast. That lands in
            // the catch block, which returns the input unchanged.
            PlainSelect plainSelect = (PlainSelect) select.getSelectBody();
            Expression whereExpression = plainSelect.getWhere();

            if (whereExpression != null) {
                // If every condition was a tenantsid equality, this sets WHERE to null and the
                // clause disappears from the output.
                plainSelect.setWhere(removeTenantsidFromExpression(whereExpression));
            }

            List<Join> joins = plainSelect.getJoins();
            if (joins != null) {
                for (Join join : joins) {
                    Collection<Expression> onExpressions = join.getOnExpressions();
                    Collection<Expression> onExpressionsNew = new ArrayList<>();
                    // ON conditions that reduce entirely to null are dropped. A join whose
                    // conditions all mention tenantsid ends up with an empty ON list.
                    if (CollectionUtils.isNotEmpty(onExpressions)) {
                        for (Expression onExpression : onExpressions) {
                            Expression newExpression = removeTenantsidFromExpression(onExpression);
                            if (newExpression != null) {
                                onExpressionsNew.add(newExpression);
                            }
                        }
                        join.setOnExpressions(onExpressionsNew);
                    }
                }
            }
            return select.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Parse or cast failures return the original SQL string untouched.
            return sql;
        }
    }

    /**
     * Returns null when the whole expression should be removed. An EqualsTo is removed when the
     * text of either side contains the lowercase substring "tenantsid".
     */
    private static Expression removeTenantsidFromExpression(Expression expression) {
        if (expression instanceof EqualsTo) {
            EqualsTo equalsTo = (EqualsTo) expression;
            if (equalsTo.getLeftExpression().toString().contains("tenantsid") ||
                    equalsTo.getRightExpression().toString().contains("tenantsid")) {
                return null;
            }
        } else if (expression instanceof AndExpression) {
            AndExpression andExpression = (AndExpression) expression;
            Expression left = removeTenantsidFromExpression(andExpression.getLeftExpression());
            Expression right = removeTenantsidFromExpression(andExpression.getRightExpression());

            // A removed side collapses the AND to the surviving side. For "a = 1 AND t.tenantsid =
            // ?" the result is just "a = 1".
            if (left == null && right == null) {
                return null;
            } else if (left == null) {
                return right;
            } else if (right == null) {
                return left;
            } else {
                return new AndExpression(left, right);
            }
        } else if (expression instanceof OrExpression) {
            OrExpression orExpression = (OrExpression) expression;
            Expression left = removeTenantsidFromExpression(orExpression.getLeftExpression());
            Expression right = removeTenantsidFromExpression(orExpression.getRightExpression());

            // The same collapse applies to OR. "a = 1 OR t.tenantsid = ?" becomes "a = 1".
            if (left == null && right == null) {
                return null;
            } else if (left == null) {
                return right;
            } else if (right == null) {
                return left;
            } else {
                return new OrExpression(left, right);
            }
        } else if (expression instanceof Parenthesis) {
            Parenthesis parenthesis = (Parenthesis) expression;
            Expression innerExpression = parenthesis.getExpression();
            Expression modifiedInnerExpression = removeTenantsidFromExpression(innerExpression);

            // Parentheses whose content is fully removed vanish as well, so the parent AND or OR
            // can collapse around them.
            if (modifiedInnerExpression == null) {
                return null;
            } else {
                return new Parenthesis(modifiedInnerExpression);
            }
        }
        // Any other expression kind, such as IN or LIKE, is returned unchanged even if it mentions
        // tenantsid.
        return expression;
    }

    /**
     * Mutates the mappings in place. If either list is null or empty, it does nothing.
     */
    public static void handleEventEnable(List<Event> events, List<ModelEventMapping> modelEventMappings) {
        if (CollUtil.isEmpty(events) || CollUtil.isEmpty(modelEventMappings)) {
            return;
        }
        // Keeps the first enable value seen for each eventId, and the combiner also uses
        // putIfAbsent. When ids repeat, the earlier event wins.
        Map<String, String> eventMap = events.stream()
                .collect(() -> new HashMap<String, String>(), (m, e) -> {
                    if (!m.containsKey(e.getEventId())) {
                        m.put(e.getEventId(), e.getEventEnable());
                    }
                }, (a, b) -> b.forEach(a::putIfAbsent));
        for (ModelEventMapping modelEventMapping : modelEventMappings) {
            // Only a non-blank enable value overrides the mapping. Otherwise the mapping keeps its
            // current value, such as the "Y" set at build time.
            String eventEnable = eventMap.get(modelEventMapping.getTargetId());
            if (StringUtils.isNotBlank(eventEnable)) {
                modelEventMapping.setEventEnable(eventEnable);
            }
        }
    }
}
