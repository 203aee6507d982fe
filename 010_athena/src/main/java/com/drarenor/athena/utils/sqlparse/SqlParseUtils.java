/*
 * Parses SQL text with JSqlParser and works on SELECT statements only, in two independent ways.
 * parseAndClassifyConditions walks each plain SELECT's WHERE tree with an anonymous visitor and
 * flattens every comparison, BETWEEN, IN and IS NULL leaf into one list of SqlConditionInfo. Each
 * entry records the column, its qualifier, the operator, the literal value, and whether the column
 * belongs to the FROM table. addMainTableCondition instead edits the tree: it adds a tenantsid
 * equality to each plain SELECT's WHERE and re-renders the statement as text. Either way, a UNION
 * is handled by treating each member select separately.
 */
package com.drarenor.athena.utils.sqlparse;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.HexValue;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SetOperationList;

/**
 * 解析并分类SQL语句的条件
 */
public class SqlParseUtils {
    /**
     * 解析并分类SQL语句的条件
     * @param sql SQL语句
     * @return 条件分类信息
     * @throws JSQLParserException 解析异常
     */
    public static  List<SqlConditionInfo> parseAndClassifyConditions(String sql) throws JSQLParserException {
        // One list is shared by every member select of a UNION, so the conditions from all members
        // end up in a single flat list in source order.
        List<SqlConditionInfo> conditions = new ArrayList<>();
        // 将SQL语句转换为抽象语法树
        Statement statement = CCJSqlParserUtil.parse(sql);
        // 只处理SELECT语句
        if (statement instanceof Select select) {
            // 获取SELECT主体
            SelectBody selectBody = select.getSelectBody();
            // 处理UNION语句
            if (selectBody instanceof SetOperationList setOp) {
                // Each member of a set operation is classified on its own, so the main table is
                // worked out per member from that member's own FROM clause.
                List<SelectBody> selects = setOp.getSelects();
                for (SelectBody body : selects) {
                    PlainSelect plainSelect = (PlainSelect) body;
                    getSqlConditionInfo(plainSelect,conditions);
                }
            }
            // 处理普通SELECT语句
            if (selectBody instanceof PlainSelect plainSelect) {
                getSqlConditionInfo(plainSelect,conditions);
            }
        }
        // Statements that are not SELECT, and selects without a WHERE, give an empty list rather
        // than null.
        return conditions;
    }

    /**
     * 获取SQL语句的条件信息
     * @param plainSelect SQL语句的SELECT部分
     * @param conditions 条件信息列表
     */
    private static void getSqlConditionInfo(PlainSelect plainSelect, List<SqlConditionInfo> conditions) {
        // 获取主表别名和表名
        FromItem fromItem = plainSelect.getFromItem();
        // Computed once per select and captured by the anonymous visitor below, so every condition
        // in this WHERE is judged against the same FROM table.
        String mainTableAlias = getMainTableAlias(fromItem);
        String mainTableName = getMainTableName(fromItem);
        // 获取WHERE条件
        Expression where = plainSelect.getWhere();
        // With no WHERE clause, nothing is added for this select.
        if (where != null) {
            // 创建表达式访问者来收集条件
            where.accept(new ExpressionVisitorAdapter() {
                // 处理AND表达式
                @Override
                public void visit(AndExpression expr) {
                    // AND nodes only recurse, so only their leaf conditions reach the list; the
                    // AND itself is never recorded.
                    expr.getLeftExpression().accept(this);
                    expr.getRightExpression().accept(this);
                }
                // 处理OR表达式
                @Override
                public void visit(OrExpression expr) {
                    // OR nodes are walked exactly like AND, so the operands of an OR go into the
                    // same flat list, and the list does not record that they were alternatives.
                    expr.getLeftExpression().accept(this);
                    expr.getRightExpression().accept(this);
                }
                // 处理等于表达式
                @Override
                public void visit(EqualsTo expr) {
                    handleComparison(expr, "=");
                }
                // 处理不等于表达式
                @Override
                public void visit(NotEqualsTo expr) {
                    handleComparison(expr, "!=");
                }
                // 处理大于表达式
                @Override
                public void visit(GreaterThan expr) {
                    handleComparison(expr, ">");
                }
                // 处理大于等于表达式
                @Override
                public void visit(GreaterThanEquals expr) {
                    handleComparison(expr, ">=");
                }
                // 处理小于表达式
                @Override
                public void visit(MinorThan expr) {
                    handleComparison(expr, "<");
                }
                // 处理小于等于表达式
                @Override
                public void visit(MinorThanEquals expr) {
                    handleComparison(expr, "<=");
                }

                // 处理LIKE表达式
                @Override
                public void visit(LikeExpression expr) {
                    // LIKE goes through the generic binary handler, and the NOT flag only changes
                    // the operator text, so the column and pattern are picked up the same way as
                    // for "=".
                    handleComparison(expr, expr.isNot() ? "NOT LIKE" : "LIKE");
                }
                // 处理BETWEEN表达式
                @Override
                public void visit(Between expr) {
                    handleBetween(expr);
                }

                // 处理IN表达式
                @Override
                public void visit(InExpression expr) {
                    handleInExpression(expr);
                }

                // 处理IS NULL表达式
                @Override
                public void visit(IsNullExpression expr) {
                    handleIsNull(expr);
                }

                // 处理比较表达式
                private void handleComparison(BinaryExpression expr, String operator) {
                    // Also used for LIKE, since every comparison handled here is a
                    // BinaryExpression with a left and a right operand.
                    Expression left = expr.getLeftExpression();
                    Expression right = expr.getRightExpression();

                    // First tries the left side as the column and the right side as the value. If
                    // the left side is not a column, the sides are swapped. For example, 5 < a.age
                    // gives column age, table a, value 5L, with the operator string "<" stored
                    // unchanged.
                    SqlConditionInfo leftInfo = extractConditionInfo(left, right, operator);
                    if (leftInfo == null) {
                        leftInfo = extractConditionInfo(right, left, operator);
                    }

                    // A null here means neither side is a plain Column, for example 1 = 1 or a
                    // function on both sides.
                    if (leftInfo != null) {
                        boolean isMainTable = isMainTableCondition(
                            leftInfo.getTable(), mainTableAlias, mainTableName
                        );
                        // The first argument is the condition's rendered text. The remaining
                        // fields come from the temporary info built by extractConditionInfo, which
                        // itself carries no text.
                        conditions.add(new SqlConditionInfo(
                            expr.toString(),
                            isMainTable,
                            leftInfo.getTable(),
                            leftInfo.getColumn(),
                            leftInfo.getOperator(),
                            leftInfo.getValue()
                        ));
                    } else {
                        // 如果不是字段条件（如 1 = 1），直接添加原始条件
                        conditions.add(new SqlConditionInfo(expr.toString(), false));
                    }
                }

                // 处理BETWEEN表达式
                private void handleBetween(Between expr) {
                    // Passing null as the value expression leaves the info's value empty. The two
                    // bounds are extracted separately below.
                    SqlConditionInfo info = extractConditionInfo(
                        expr.getLeftExpression(), 
                        null, 
                        expr.isNot() ? "NOT BETWEEN" : "BETWEEN"
                    );
                    
                    if (info != null) {
                        Object fromValue = extractValue(expr.getBetweenExpressionStart());
                        Object toValue = extractValue(expr.getBetweenExpressionEnd());
                        boolean isMainTable = isMainTableCondition(
                            info.getTable(), mainTableAlias, mainTableName
                        );
                        // The bounds are joined into one string, so BETWEEN 18 AND 30 is stored as
                        // the value "18 AND 30", not as two separate values.
                        conditions.add(new SqlConditionInfo(
                            expr.toString(),
                            isMainTable,
                            info.getTable(),
                            info.getColumn(),
                            info.getOperator(),
                            fromValue + " AND " + toValue
                        ));
                    } else {
                        // Reached when the tested expression is not a bare column, such as a
                        // function call; only the text is kept and the condition is marked as not
                        // belonging to the main table.
                        conditions.add(new SqlConditionInfo(expr.toString(), false));
                    }
                }

                // 处理IN表达式
                private void handleInExpression(InExpression expr) {
                    // The operator carries the negation, "IN" or "NOT IN", and the value list is
                    // built separately below.
                    SqlConditionInfo info = extractConditionInfo(
                        expr.getLeftExpression(),
                        null,
                        expr.isNot() ? "NOT IN" : "IN"
                    );
                    
                    if (info != null) {
                        // Only an explicit ExpressionList is unpacked. For any other items list,
                        // such as a sub-select, the value list stays empty, but the entry is still
                        // added.
                        ItemsList items = expr.getRightItemsList();
                        List<Object> values = new ArrayList<>();
                        if (items instanceof ExpressionList list) {
                            for (Expression e : list.getExpressions()) {
                                values.add(extractValue(e));
                            }
                        }
                        boolean isMainTable = isMainTableCondition(
                            info.getTable(), mainTableAlias, mainTableName
                        );
                        conditions.add(new SqlConditionInfo(
                            expr.toString(),
                            isMainTable,
                            info.getTable(),
                            info.getColumn(),
                            info.getOperator(),
                            values
                        ));
                    } else {
                        conditions.add(new SqlConditionInfo(expr.toString(), false));
                    }
                }

                // 处理IS NULL表达式
                private void handleIsNull(IsNullExpression expr) {
                    // An IS NULL test has no value operand, so the stored value is always null for
                    // both IS NULL and IS NOT NULL.
                    SqlConditionInfo info = extractConditionInfo(
                        expr.getLeftExpression(),
                        null,
                        expr.isNot() ? "IS NOT NULL" : "IS NULL"
                    );
                    
                    if (info != null) {
                        boolean isMainTable = isMainTableCondition(
                            info.getTable(), mainTableAlias, mainTableName
                        );
                        conditions.add(new SqlConditionInfo(
                            expr.toString(),
                            isMainTable,
                            info.getTable(),
                            info.getColumn(),
                            info.getOperator(),
                            null
                        ));
                    } else {
                        conditions.add(new SqlConditionInfo(expr.toString(), false));
                    }
                }

                // 提取条件信息
                private SqlConditionInfo extractConditionInfo(
                    Expression expr, Expression valueExpr, String operator) {
                    // Only a direct Column counts as a field. Wrapped columns, such as
                    // UPPER(name), fall through to null so the caller records them as text only.
                    if (expr instanceof Column column) {
                        // The qualifier is whatever was written before the dot, whether that is an
                        // alias or a table name. An unqualified column gives null, which
                        // isMainTableCondition treats as the main table.
                        String table = column.getTable() != null ?
                            column.getTable().getName() : null;
                        String colName = column.getColumnName();
                        Object value = valueExpr != null ?
                            extractValue(valueExpr) : null;
                        return new SqlConditionInfo(
                            null, false, table, colName, operator, value);
                    }
                    return null;
                }

                // 判断是否为主表条件
                private boolean isMainTableCondition(String tableName, String mainTableAlias, String mainTableName) {
                    // Given FROM orders o, the qualifier o matches, orders does not because an
                    // alias exists, and no qualifier matches. Given FROM db.orders with no alias,
                    // orders matches, because the main name has its schema removed.
                    if (tableName == null) {
                        // 无表名限定的字段默认属于主表
                        return true;
                    }
                    if (mainTableAlias != null && mainTableAlias.equals(tableName)) {
                        // 表名匹配主表别名
                        return true;
                    }
                    if (mainTableAlias == null && mainTableName != null && mainTableName.equals(tableName)) {
                        // 表名匹配主表名
                        return true;
                    }
                    return false;
                }

                // 提取条件值
                private Object extractValue(Expression expr) {
                    // Literals come back as the values JSqlParser holds, for example StringValue
                    // gives the text without quotes and LongValue gives a long. A JDBC placeholder
                    // becomes the string "?", and anything else, including functions and columns,
                    // falls back to its SQL text.
                    if (expr instanceof StringValue) {
                        return ((StringValue) expr).getValue();
                    } else if (expr instanceof LongValue) {
                        return ((LongValue) expr).getValue();
                    } else if (expr instanceof DoubleValue) {
                        return ((DoubleValue) expr).getValue();
                    } else if (expr instanceof DateValue) {
                        return ((DateValue) expr).getValue();
                    } else if (expr instanceof TimestampValue) {
                        return ((TimestampValue) expr).getValue();
                    } else if (expr instanceof TimeValue) {
                        return ((TimeValue) expr).getValue();
                    } else if (expr instanceof HexValue) {
                        return ((HexValue) expr).getValue();
                    } else if (expr instanceof JdbcParameter) {
                        // 处理占位符 ?
                        return "?";
                    } else if (expr instanceof Function) {
                        // 处理函数
                        return expr.toString();
                    } else if (expr instanceof Column) {
                        // 处理列引用
                        return expr.toString();
                    } else {
                        // 其他类型，直接返回字符串表示
                        return expr.toString();
                    }
                }
            });
        }
    }

    // 获取主表别名
    private static String getMainTableAlias(FromItem fromItem) {
        // Only a plain table in FROM can give an alias. A sub-select or other FROM item returns
        // null, which makes isMainTableCondition match only unqualified columns.
        if (fromItem instanceof Table table) {
            if (table.getAlias() != null) {
                return table.getAlias().getName();
            }
        }
        return null;
    }
    // 获取主表名
    private static String getMainTableName(FromItem fromItem) {
        if (fromItem instanceof Table table) {
            String tableName = table.getName();
            // Keeps only the part after the last dot, so db.orders becomes orders, to match the
            // qualifier columns usually carry.
            if (tableName.contains(".")) {
                return tableName.substring(tableName.lastIndexOf('.') + 1);
            }
            return tableName;
        }
        return null;
    }
    /**
     * 添加tenantsid = '{{租户id}}'条件
     * @param sql SQL语句
     * @return 处理后的SQL语句
     * @throws JSQLParserException 解析异常
     */
    public static String addMainTableCondition(String sql) throws JSQLParserException {
        // 将SQL语句转换为抽象语法树
        Statement statement = CCJSqlParserUtil.parse(sql);
        // 只处理SELECT语句
        if (statement instanceof Select) {
            // The returned text is regenerated from the syntax tree, so spacing and layout may
            // differ from the input. Non-SELECT statements are returned exactly as given.
            return processSelect((Select) statement);
        }
        return sql;
    }
    // 处理SELECT语句
    private static String processSelect(Select select) {
        SelectBody selectBody = select.getSelectBody();
        // A plain select and a set operation are mutually exclusive, so at most one of these two
        // branches runs.
        if (selectBody instanceof PlainSelect plainSelect) {
            addTenantCondition(plainSelect);
        }
        if (selectBody instanceof SetOperationList setOp) {
            List<SelectBody> selects = setOp.getSelects();
            for (SelectBody body : selects) {
                // Each member of the UNION gets its own tenant condition, qualified with that
                // member's own alias.
                PlainSelect subSelect = (PlainSelect) body;
                addTenantCondition(subSelect);
            }
        }
        // Rendering the top-level Select picks up the WHERE changes made in place on its bodies.
        return select.toString();
    }
    // 添加tenantsid = '{{租户id}}'条件
    private static void addTenantCondition(PlainSelect plainSelect) {
        // 获取主表别名
        FromItem fromItem = plainSelect.getFromItem();
        // The alias is read again here rather than through getMainTableAlias, with the same rule:
        // only a plain table with an alias gives one.
        String tableAlias = null;
        if (fromItem instanceof Table table) {
            if (table.getAlias() != null) {
                tableAlias = table.getAlias().getName();
            }
        }
        // 创建tenantsid = '{{租户id}}'条件
        Expression condition = createTenantCondition(tableAlias);
        // 获取WHERE条件
        Expression where = plainSelect.getWhere();
        // The parentheses keep operator precedence when the added condition is ANDed in. For
        // example, a = 1 OR b = 2 becomes (a = 1 OR b = 2) AND tenantsid = ..., so the tenant
        // check applies to both branches.
        if (where == null) {
            plainSelect.setWhere(condition);
        } else {
            // The existing WHERE, wrapped in parentheses, becomes the left operand, and the tenant
            // condition is appended after it.
            plainSelect.setWhere(new AndExpression(new Parenthesis(where), condition));
        }
    }
    // 创建tenantsid = '{{租户id}}'条件
    private static Expression createTenantCondition(String tableAlias) {
        EqualsTo equalsTo = new EqualsTo();
        // With FROM orders o the column is o.tenantsid. Without an alias it is left unqualified as
        // tenantsid, even when the table name is known.
        String columnName = tableAlias != null ?
            tableAlias + ".tenantsid" : "tenantsid";
        equalsTo.setLeftExpression(new Column(columnName));
        // The right side is a CustomExpression built from the literal "{@SYSTEM_TENANT_SID}"
        // rather than a string literal, so it is not wrapped in SQL quotes by a StringValue.
        equalsTo.setRightExpression(new CustomExpression("{@SYSTEM_TENANT_SID}"));
        return equalsTo;
    }
}
