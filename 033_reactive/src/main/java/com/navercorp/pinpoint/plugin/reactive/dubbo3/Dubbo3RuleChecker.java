/*
 * Builds one Spring Expression Language boolean expression from a Dubbo mock rule and evaluates it
 * against a Dubbo Invocation. Each argument item becomes one clause that reads either the
 * invocation's arguments or its attachments. The clauses are joined by the rule's condition text,
 * and the whole string is parsed and evaluated on every call.
 */
package com.navercorp.pinpoint.plugin.reactive.dubbo3;

import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.mock.DubboArgumentMockItem;
import com.navercorp.pinpoint.bootstrap.microservice.mock.DubboMockItem;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.Arrays;

import org.apache.dubbo.common.utils.StringUtils;
import org.apache.dubbo.rpc.Invocation;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

public class Dubbo3RuleChecker {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    private ExpressionParser parser = new SpelExpressionParser();

    public boolean check(Invocation invocation, DubboMockItem rule) throws Exception {
        StringBuilder exprStr = new StringBuilder();

        // The invocation is the root object, so the bare words arguments and attachments in the
        // clauses resolve to its getters. Instance methods are enabled so clauses can call
        // toString and contains.
        SimpleEvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().withRootObject(invocation).build();
        // Inside the expression, #parseDouble and #getHash refer to these registered Method
        // objects.
        context.setVariable("parseDouble", Double.class.getDeclaredMethod("parseDouble", String.class));
        context.setVariable("getHash", CanaryUtil.class.getDeclaredMethod("getHash", Object.class));

        // The item name is appended straight after arguments or attachments, so it must complete
        // the path itself; for example, name [0] gives arguments[0].
        for (int index = 0; index < rule.getArgumentMockItems().size(); index++) {
            DubboArgumentMockItem item = rule.getArgumentMockItems().get(index);
            // Type is compared lower-cased, so Param and PARAM both take this branch, while the
            // operator must match exactly.
            if (StringUtils.isEquals(item.getType().toLowerCase(), "param")) {
                if (item.getOperator().equals("list")) {
                    StringBuilder conditionSb = new StringBuilder("{");
                    for (String whiteName : item.getNameList()) {
                        // Single quotes are doubled, which is the SpEL escape inside a quoted
                        // literal, so o'k becomes 'o''k'.
                        conditionSb.append("'").append(whiteName.replace("'", "''")).append("'");
                        conditionSb.append(",");
                    }

                    // Drops the trailing comma: names a and b give {'a','b'}, and the clause reads
                    // {'a','b'}.contains(arguments[0]).toString().
                    String conditionResult = conditionSb.substring(0, conditionSb.length() - 1) + "}";

                    exprStr.append(conditionResult + ".contains(" + "arguments" + item.getName() + ").toString()");

                } else if (item.getOperator().equals("rawvalue")) {
                    // Ordering comparisons go through #parseDouble with the datum unquoted, e.g.
                    // #parseDouble(arguments[0])>10. Any other cond compares strings with the
                    // datum quoted, e.g. arguments[0].toString()=='gold'.
                    if (Arrays.asList(">", "<", ">=", "<=").contains(item.getCond())) {
                        exprStr.append("#parseDouble(" + "arguments" + item.getName() + ")" + item.getCond() + "" + item.getDatum() + "");
                    } else {
                        exprStr.append("arguments" + item.getName() + ".toString()" + item.getCond() + "'" + item.getDatum() + "'");
                    }
                } else if (item.getOperator().equals("mod")) {
                    // The cond sits directly between divisor and remainder, so divisor 10, cond ==
                    // and remainder 3 give arguments[0] % 10==3.
                    exprStr.append("arguments" + item.getName() + " % " + item.getDivisor() + item.getCond() + "" + item.getRemainder() + "");
                } else if (item.getOperator().equals("deterministic_proportional_steaming_division")) {
                    // The hash bucket is compared with <= whatever the item's cond is, e.g.
                    // #getHash(arguments[0]) % 100 <= 20.
                    exprStr.append("#getHash(arguments" + item.getName() + ") % " + item.getDivisor() + " <= " + item.getRemainder());
                }
            } else if (StringUtils.isEquals(item.getType().toLowerCase(), "rpccontext")) {
                if (item.getOperator().equals("list")) {
                    StringBuilder conditionSb = new StringBuilder("{");
                    for (String whiteName : item.getNameList()) {
                        conditionSb.append("'").append(whiteName.replace("'", "''")).append("'");
                        conditionSb.append(",");
                    }

                    String conditionResult = conditionSb.substring(0, conditionSb.length() - 1) + "}";

                    exprStr.append(conditionResult + ".contains(" + "attachments" + item.getName() + ").toString()");
                } else if (item.getOperator().equals("rawvalue")) {
                    if (Arrays.asList(">", "<", ">=", "<=").contains(item.getCond())) {
                        exprStr.append("#parseDouble(" + "attachments" + item.getName() + ")" + item.getCond() + "" + item.getDatum() + "");
                    } else {
                        exprStr.append("attachments" + item.getName() + ".toString()" + item.getCond() + "'" + item.getDatum() + "'");
                    }
                } else if (item.getOperator().equals("mod")) {
                    exprStr.append("attachments" + item.getName() + " % " + item.getDivisor() + item.getCond() + "" + item.getRemainder() + "");
                } else if (item.getOperator().equals("deterministic_proportional_steaming_division")) {
                    exprStr.append("#getHash(attachments" + item.getName() + ") % " + item.getDivisor() + " <= " + item.getRemainder());
                }
            }
            // The rule's condition text goes between clauses but not after the last one, so it
            // must be a SpEL operator that joins two booleans.
            if (index != rule.getArgumentMockItems().size() - 1) {
                //同一个condition包括多种匹配方式AND、OR
                exprStr.append(" " + rule.getCondition() + " ");
            }

        }
        LOGGER.debug("Dubbo Router Expr: " + exprStr);
        Expression expr = parser.parseExpression(exprStr.toString());
        // The value is converted to Boolean; parse or evaluation errors propagate to the caller as
        // exceptions.
        return expr.getValue(context, Boolean.class);
    }

}
