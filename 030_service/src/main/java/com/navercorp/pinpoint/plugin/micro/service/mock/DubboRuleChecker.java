/*
 * Decides whether a Dubbo invocation satisfies a mock rule. It turns the rule's argument items
 * into one Spring Expression Language string and evaluates that string against the invocation.
 * Items of type param read the invocation's arguments, items of type rpccontext read its
 * attachments, and the item expressions are joined by the rule's condition word. Both check
 * methods build the same text and differ only in which Invocation class is the root object. Errors
 * from reflection, parsing or evaluation are not caught and reach the caller.
 */
package com.navercorp.pinpoint.plugin.micro.service.mock;

import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.mock.DubboArgumentMockItem;
import com.navercorp.pinpoint.bootstrap.microservice.mock.DubboMockItem;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.StringUtils;

import java.util.Arrays;

import org.apache.dubbo.rpc.Invocation;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

public class DubboRuleChecker {

  /**
   * One parser serves every call; each check still parses its freshly built string.
   */
  private ExpressionParser parser = new SpelExpressionParser();
  private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

  public boolean check(Invocation invocation, DubboMockItem rule)
      throws Exception {
    StringBuilder exprStr = new StringBuilder();
    // Read-only data binding with instance methods lets the expression read the root invocation's
    // arguments and attachments properties. It also lets the expression call methods on them, such
    // as toString and contains.
    SimpleEvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().withRootObject(invocation).build();
    // Registered as variables, these Method objects can be called in the expression as
    // #parseDouble(...) and #getHash(...).
    context.setVariable("parseDouble", Double.class.getDeclaredMethod("parseDouble", String.class));
    context.setVariable("getHash", CanaryUtil.class.getDeclaredMethod("getHash", Object.class));
    for (int index = 0; index < rule.getArgumentMockItems().size(); index++) {
      DubboArgumentMockItem item = rule.getArgumentMockItems().get(index);
      // The type is matched ignoring case, but the operator strings below must match exactly, in
      // lower case as written.
      if (StringUtils.equalsIgnoreCase(item.getType(), "param")) {
        if (item.getOperator().equals("list")) {
          // Builds an inline list literal. Names a and b give "{'a','b'}", with the trailing comma
          // cut off by the substring. A single quote in a name is doubled, as SpEL escapes it.
          // The list must not be empty: with no names the literal is just "}" and
          // parsing throws.
          StringBuilder conditionSb = new StringBuilder("{");
          for (String whiteName : item.getNameList()) {
            conditionSb.append("'").append(whiteName.replace("'", "''")).append("'");
            conditionSb.append(",");
          }
          String conditionResult = conditionSb.substring(0, conditionSb.length() - 1) + "}";
          // The item name is appended right after arguments, so it must supply its own accessor,
          // such as [0]. That gives {'a','b'}.contains(arguments[0]).toString().
          exprStr.append(conditionResult + ".contains(arguments" + item.getName()
              + ").toString()");
        } else if (item.getOperator().equals("rawvalue")) {
          // The four ordering comparisons are done numerically: the argument is parsed with
          // #parseDouble and the datum goes in unquoted. For example, name [0], cond >= and datum
          // 10 give #parseDouble(arguments[0])>=10.
          if (Arrays.asList(">", "<", ">=", "<=").contains(item.getCond())) {
            exprStr
                .append("#parseDouble(arguments" + item.getName() + ")" + item.getCond() + ""
                    + item.getDatum() + "");
          } else {
            // Any other condition compares text: the argument's toString is set against the datum
            // in single quotes. For example, cond == and datum gold give
            // arguments[0].toString()=='gold'.
            exprStr.append(
                "arguments" + item.getName() + ".toString()" + item.getCond() + "'" + item.getDatum()
                    + "'");
          }
        } else if (item.getOperator().equals("mod")) {
          // The condition sits between divisor and remainder. For example, divisor 10, cond == and
          // remainder 3 give arguments[0] % 10==3.
          exprStr.append(
              "arguments" + item.getName() + " % " + item.getDivisor() + item.getCond() + "" + item
                  .getRemainder() + "");
        } else if (item.getOperator()
            .equals("deterministic_proportional_steaming_division")) {
          // Buckets the argument by its hash, with a fixed <= comparison. For example, divisor 100
          // and remainder 30 give #getHash(arguments[0]) % 100 <= 30.
          exprStr.append(
              "#getHash(arguments" + item.getName() + ") % " + item.getDivisor() + " <= " + item
                  .getRemainder());
        }
      } else if (StringUtils.equalsIgnoreCase(item.getType(), "rpccontext")) {
        if (item.getOperator().equals("list")) {
          StringBuilder conditionSb = new StringBuilder("{");
          for (String whiteName : item.getNameList()) {
            conditionSb.append("'").append(whiteName.replace("'", "''")).append("'");
            conditionSb.append(",");
          }
          String conditionResult = conditionSb.substring(0, conditionSb.length() - 1) + "}";
          exprStr.append(conditionResult + ".contains(attachments" + item.getName()
              + ").toString()");
        } else if (item.getOperator().equals("rawvalue")) {
          if (Arrays.asList(">", "<", ">=", "<=").contains(item.getCond())) {
            exprStr
                .append("#parseDouble(attachments" + item.getName() + ")" + item.getCond() + ""
                    + item.getDatum() + "");
          } else {
            exprStr.append(
                "attachments" + item.getName() + ".toString()" + item.getCond() + "'" + item.getDatum()
                    + "'");
          }
        } else if (item.getOperator().equals("mod")) {
          exprStr.append(
              "attachments" + item.getName() + " % " + item.getDivisor() + item.getCond() + ""
                  + item.getRemainder() + "");
        } else if (item.getOperator()
            .equals("deterministic_proportional_steaming_division")) {
          exprStr.append(
              "#getHash(attachments" + item.getName() + ") % " + item.getDivisor() + " <= " + item
                  .getRemainder());
        }
      }
      // The condition word goes only between items, never after the last. For example, three items
      // with condition and give A and B and C.
      if (index != rule.getArgumentMockItems().size() - 1) {
        exprStr.append(" " + rule.getCondition() + " ");
      }
    }
    LOGGER.debug("Dubbo Router Expr: " + exprStr);
    Expression expr = parser.parseExpression(exprStr.toString());
    // The combined expression must yield a value convertible to Boolean; that value is the
    // method's answer.
    return expr.getValue(context, Boolean.class);
  }

  /**
   * Same construction as the method above, for the com.alibaba.dubbo Invocation type; a change to
   * the expression grammar has to be made in both.
   */
  public boolean check(com.alibaba.dubbo.rpc.Invocation invocation, DubboMockItem rule)
      throws Exception {
    StringBuilder exprStr = new StringBuilder();
    SimpleEvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().withRootObject(invocation).build();
    context.setVariable("parseDouble", Double.class.getDeclaredMethod("parseDouble", String.class));
    context.setVariable("getHash", CanaryUtil.class.getDeclaredMethod("getHash", Object.class));
    for (int index = 0; index < rule.getArgumentMockItems().size(); index++) {
      DubboArgumentMockItem item = rule.getArgumentMockItems().get(index);
      if (StringUtils.equalsIgnoreCase(item.getType(), "param")) {
        if (item.getOperator().equals("list")) {
          StringBuilder conditionSb = new StringBuilder("{");
          for (String whiteName : item.getNameList()) {
            conditionSb.append("'").append(whiteName.replace("'", "''")).append("'");
            conditionSb.append(",");
          }
          String conditionResult = conditionSb.substring(0, conditionSb.length() - 1) + "}";
          exprStr.append(conditionResult + ".contains(arguments" + item.getName()
              + ").toString()");
        } else if (item.getOperator().equals("rawvalue")) {
          if (Arrays.asList(">", "<", ">=", "<=").contains(item.getCond())) {
            exprStr
                .append("#parseDouble(arguments" + item.getName() + ")" + item.getCond() + ""
                    + item.getDatum() + "");
          } else {
            exprStr.append(
                "arguments" + item.getName() + ".toString()" + item.getCond() + "'" + item.getDatum()
                    + "'");
          }
        } else if (item.getOperator().equals("mod")) {
          exprStr.append(
              "arguments" + item.getName() + " % " + item.getDivisor() + item.getCond() + "" + item
                  .getRemainder() + "");
        } else if (item.getOperator()
            .equals("deterministic_proportional_steaming_division")) {
          exprStr.append(
              "#getHash(arguments" + item.getName() + ") % " + item.getDivisor() + " <= " + item
                  .getRemainder());
        }
      } else if (StringUtils.equalsIgnoreCase(item.getType(), "rpccontext")) {
        if (item.getOperator().equals("list")) {
          StringBuilder conditionSb = new StringBuilder("{");
          for (String whiteName : item.getNameList()) {
            conditionSb.append("'").append(whiteName.replace("'", "''")).append("'");
            conditionSb.append(",");
          }
          String conditionResult = conditionSb.substring(0, conditionSb.length() - 1) + "}";
          exprStr.append(conditionResult + ".contains(attachments" + item.getName()
              + ").toString()");
        } else if (item.getOperator().equals("rawvalue")) {
          if (Arrays.asList(">", "<", ">=", "<=").contains(item.getCond())) {
            exprStr
                .append("#parseDouble(attachments" + item.getName() + ")" + item.getCond() + ""
                    + item.getDatum() + "");
          } else {
            exprStr.append(
                "attachments" + item.getName() + ".toString()" + item.getCond() + "'" + item.getDatum()
                    + "'");
          }
        } else if (item.getOperator().equals("mod")) {
          exprStr.append(
              "attachments" + item.getName() + " % " + item.getDivisor() + item.getCond() + ""
                  + item.getRemainder() + "");
        } else if (item.getOperator()
            .equals("deterministic_proportional_steaming_division")) {
          exprStr.append(
              "#getHash(attachments" + item.getName() + ") % " + item.getDivisor() + " <= " + item
                  .getRemainder());
        }
      }
      if (index != rule.getArgumentMockItems().size() - 1) {
        exprStr.append(" " + rule.getCondition() + " ");
      }
    }
    LOGGER.debug("Dubbo Router Expr: " + exprStr);
    Expression expr = parser.parseExpression(exprStr.toString());
    return expr.getValue(context, Boolean.class);
  }
}
