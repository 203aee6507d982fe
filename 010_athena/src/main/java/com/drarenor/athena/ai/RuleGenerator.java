/*
 * Builds front-end rule definitions for the fields of a data model by filling JSON templates with
 * field data. The instance initializer loads one template text per instance field from the
 * classpath. Every generator fills a template with StrUtil.format, whose {} placeholders take the
 * arguments in order, and turns the text into either a Rule with a Content (through
 * generateRuleBean) or a plain Map. generateRules is the main path. For each field it first
 * expands the field's GptRule entries through generateRulesByGpt, then adds rules derived from
 * column metadata for keys those entries did not cover, and finally adds composite-unique and
 * tree-node rules chosen by category. The generateXxxRules methods each handle a single GptRule
 * key and return parsed maps instead of Rule beans.
 */
package com.drarenor.athena.ai;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.constant.modelDriven.MysqlDataTypeEnum;
import com.drarenor.athena.domain.ai.GptRule;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.mongodb.domain.rules.Content;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.domain.rules.Trigger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jodd.util.StringUtil;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.util.CollectionUtils;

/**
 * Each instance holds the loaded template texts as its own state, and every generator reads them,
 * so they depend on the initializer below having run for that instance. The two static constants
 * are excluded from template loading.
 */
public class RuleGenerator {


  //外键规则链接
  private String foreignKeyConnection;

  //外键规则行默认值
  private String foreignKeyRowDefaultValue;

  // 必填
  private String required;

  // 正则
  private String pattern;

  // disabled
  private String disabled;

  // maxLength
  private String maxLength;

  // minLength
  private String minLength;

  // min
  private String min;

  // max
  private String max;

  // 自定义
  private String custom;

  // 隐藏
  private String hidden;

  // 默认值
  private String defaultValue;

  // 行默认值
  private String rowDefaultValue;

  // 赋值
  private String value;

  // 颜色
  private String color;

  // 样式
  private String style;

  // 重复
  private String repeat;


  // 按字段名从 template/gpt/rules 加载对应的规则模板
  {
    // Reads the UTF-8 text of template/gpt/rules/<field name>.json into each non-static field by
    // reflection, so a field's name is its template file name. Renaming a field or adding a new
    // one therefore needs a matching resource. Static constants are skipped because they are not
    // templates.
    Field[] declaredFields = this.getClass().getDeclaredFields();
    for (Field declaredField : declaredFields) {
      boolean isStatic = Modifier.isStatic(declaredField.getModifiers());
      if (isStatic) {
        continue;
      }
      String ruleTemplate = ResourceUtil.readUtf8Str("template/gpt/rules/" + declaredField.getName() + ".json");
      ReflectUtil.setFieldValue(this, declaredField.getName(), ruleTemplate);
    }
  }

  public static final String DATA_CHANGED = "dataChanged";

  public static final String DEFAULT = "default";


  /**
   * path is written into every rule, businessKeys lists the field ids that together must be
   * unique, category selects layout-specific rules and child marks a child table. businessKeys is
   * altered in place. Output order is per field: GptRule-derived rules first, then the
   * single-field unique rule, then the required, maxLength, defaultValue and pattern rules.
   * Composite-unique and tree-node rules follow after all fields.
   */
  public List<Rule> generateRules(String path, List<ModelField> fields, String application, String code, List<String> businessKeys, String category, Boolean child, List<String> childPathList) {
    List<Rule> result = new ArrayList<>();

    for (ModelField field : fields) {
      //引用类型字段不生成规则
      String type = field.getType();
      // Quote-type fields get no rules at all, neither from GptRule entries nor from metadata.
      if (FieldTypeEnum.QUOTE.getCode().equals(type)) {
        continue;
      }

      List<GptRule> rules = field.getRule();
      //排除rule中的,后面不重复加入
      List<String> ruleKeys = new ArrayList<>();
      // The keys of the field's own GptRule entries suppress the same-named metadata rule below.
      // For example, a GptRule with key required stops the automatic not-null rule, and one with
      // key pattern stops the numeric pattern.
      if (CollUtil.isNotEmpty(rules)) {
        ruleKeys = rules.stream().map(rule -> rule.getKey()).collect(Collectors.toList());
        result.addAll(generateRulesByGpt(path, application, code, field.getFieldId(), field.getFieldName(), rules));
      }
      String size = field.getSize();
      String scale = field.getScale();
      Boolean unique = field.getUnique();
      Boolean isSystem = field.getIsSystem();
      Boolean notNull = field.getNotNull();
      String fieldType = field.getFieldType();
      String fieldDefaultValue = field.getDefaultValue();
      List<String> ruleStrList = new ArrayList<>();
      // System fields still keep their GptRule-derived rules, since those were added above, but
      // they get no metadata-derived rules.
      if (isSystem != null && isSystem) {
        continue;
      }

      // The required template receives an empty target schema, the DEFAULT trigger point and the
      // fixed condition true.
      if (notNull != null && notNull && !ruleKeys.contains("required")) {
        String errorMessage = field.getFieldName() + "不可空白";
        String name = field.getFieldName() + "必填";
        ruleStrList.add(StrUtil.format(required, path, field.getFieldId(), "", errorMessage, errorMessage, errorMessage, errorMessage, DEFAULT, "true", IdUtil.fastSimpleUUID(), name));
      }

      // A single-field unique rule is made only for a nested path (one containing a dot) and only
      // for fields that are not business keys, because business keys are covered together by the
      // composite rule after the loop. The first template argument, the linkage schema list, stays
      // empty here. This rule goes straight into result, so it comes before this field's rules
      // collected in ruleStrList.
      if (unique != null && unique && !ruleKeys.contains("repeat") && !businessKeys.contains(field.getFieldId()) && path.contains(".")) {
        String name = field.getFieldName() + "唯一";
        String format = StrUtil.format(repeat, "", path, field.getFieldId(), IdUtil.fastSimpleUUID(), name, name, name, name);
        result.add(generateRuleBean(application, code, format));
      }

      // True unless the column is DATE, DATETIME, TIMESTAMP or TIME. Time columns carry a size but
      // get no length limit.
      boolean notTimeField = !MysqlDataTypeEnum.DATE.getCode().equals(field.getFieldType())
        && !MysqlDataTypeEnum.DATETIME.getCode().equals(field.getFieldType())
        && !MysqlDataTypeEnum.TIMESTAMP.getCode().equals(field.getFieldType())
        && !MysqlDataTypeEnum.TIME.getCode().equals(field.getFieldType());
      //非数字类型设置最大长度.
      if (Boolean.TRUE.equals(StrUtil.isNotBlank(size) && scale == null && notTimeField
        && !isNumber(fieldType, size) && (!MysqlDataTypeEnum.TINYINT.getCode().equals(fieldType) || Convert.toInt(field.getSize()) != 1) && !MysqlDataTypeEnum.BIT.getCode().equals(fieldType))
        && !ruleKeys.contains("maxLength")) {
        // A length limit applies only when size is non-blank, scale is null, the column is not a
        // time type, isNumber is false, and the column is neither TINYINT of size 1 nor BIT. For
        // example, VARCHAR size 50 yields the message 最大长度为50 and a limit of 50, checked only when
        // the value is non-empty. Numeric columns get the pattern rule instead.
        String msg = "最大长度为" + size;
        String condition = "currentControl.value !== null && currentControl.value !== ''";
        ruleStrList.add(StrUtil.format(maxLength, path, field.getFieldId(), "", size, DEFAULT, condition, IdUtil.fastSimpleUUID(),
          msg, msg, msg, msg, field.getFieldName() + msg));
      }

      //日期数字小数类型有默认值设置.
      if (StrUtil.isNotBlank(fieldDefaultValue) && !ruleKeys.contains("defaultValue")) {
        //boolean处理
        if (MysqlDataTypeEnum.BIT.getCode().equals(field.getFieldType())) {
          // BIT defaults stored as 0 or 1 become the script literals false and true. Any other
          // text passes through unchanged.
          if (fieldDefaultValue.equals("0")) {
            fieldDefaultValue = "false";
          }
          if (fieldDefaultValue.equals("1")) {
            fieldDefaultValue = "true";
          }
          ruleStrList.add(StrUtil.format(defaultValue, path, field.getFieldId(), fieldDefaultValue, IdUtil.fastSimpleUUID(),field.getFieldName() + "赋默认值"));
        } else {
          //默认值设置
          String condition;
          // Character columns keep a non-empty current value and otherwise fall back to the quoted
          // default. A manage_status column gets no default rule here. For example, default A
          // gives currentControl.value !== null && currentControl.value !== '' ?
          // currentControl.value :'A'.
          if(MysqlDataTypeEnum.VARCHAR.getCode().equals(field.getFieldType())||MysqlDataTypeEnum.CHAR.getCode().equals(field.getFieldType())){
            if (!"manage_status".equals(field.getFieldId())) {
              condition="currentControl.value !== null && currentControl.value !== '' ?  currentControl.value "+":"+"'"+fieldDefaultValue+"'";
              ruleStrList.add(StrUtil.format(defaultValue, path, field.getFieldId(), condition, IdUtil.fastSimpleUUID(),field.getFieldName() + "赋默认值"));
            }

          }else if(MysqlDataTypeEnum.DATE.getCode().equals(field.getFieldType())||MysqlDataTypeEnum.DATETIME.getCode().equals(field.getFieldType())
          ||MysqlDataTypeEnum.TIMESTAMP.getCode().equals(field.getFieldType())||MysqlDataTypeEnum.TIME.getCode().equals(field.getFieldType())){
            // For a date or time column the script assigns the quoted default to data.<fieldId>
            // with no fallback. For example, fieldId d and default X give data.d = 'X'.
            condition="data."+field.getFieldId() +" = "+"'"+fieldDefaultValue+"'";
            ruleStrList.add(StrUtil.format(defaultValue, path, field.getFieldId(), condition, IdUtil.fastSimpleUUID(),field.getFieldName() + "赋默认值"));

          }else{
            // All other columns, numeric ones included, fall back to the default without quotes,
            // so the default text is inserted into the script as a literal expression such as 0.
            condition="currentControl.value !== null && currentControl.value !== '' ?  currentControl.value "+": "+fieldDefaultValue;
            ruleStrList.add(StrUtil.format(defaultValue, path, field.getFieldId(), condition, IdUtil.fastSimpleUUID(),field.getFieldName() + "赋默认值"));

          }

        }

      }

      //正则逻辑
      if (isNumber(fieldType, size) && !ruleKeys.contains("pattern")) {
        // Numeric columns are limited by a pattern instead of a length rule.
        String pattern;
        //小数
        if (StringUtil.isNotBlank(scale) && Convert.toInt(scale) > 0) {
          // With a positive scale, the integer part may have size minus scale digits: size 10 and
          // scale 2 give ^\d{0,8}(\.\d{0,2})?$. Otherwise any characters up to size are allowed,
          // so INT size 11 gives ^.{0,11}$.
          int length = Convert.toInt(size) - Convert.toInt(scale);
          pattern = "^\\d{0," + length + "}(\\.\\d{0," + scale + "})?$";
        } else {
          pattern = "^.{0," + size + "}$";
        }
        String errorMessage = "请输入符合要求的数据";
        String condition = "currentControl.value !== null && currentControl.value !== ''";
        // The pattern is JSON-escaped because it is substituted into a JSON string inside the
        // template. Without this step, a backslash as in \d would break parsing or be lost.
        pattern = StringEscapeUtils.escapeJson(pattern);
        ruleStrList.add(StrUtil.format(this.pattern, path, field.getFieldId(), "", IdUtil.fastSimpleUUID(), condition, pattern,
          errorMessage, errorMessage, errorMessage, errorMessage, errorMessage));
      }

      // Each filled template is parsed into a Rule, in the order the checks above added them.
      for (String ruleStr : ruleStrList) {
        Rule r = generateRuleBean(application, code, ruleStr);
        result.add(r);
      }
    }

    // 业务唯一键视为联合唯一
    List<String> pkField = fields.stream().filter(e -> Boolean.TRUE.equals(e.getIsPk())).collect(Collectors.toList()).stream().map(ModelField::getFieldId).collect(Collectors.toList());
    // Removes primary-key ids from the caller's businessKeys list in place. The composite-unique
    // rule then covers only non-key business fields, and the caller sees the shortened list
    // afterwards.
    businessKeys.removeIf(pkField::contains);

    if (!CollectionUtils.isEmpty(businessKeys)) {

      //单表单档或者子表
      if ("SIGN-DOCUMENT".equals(category) || "TREEDATA-SINGLE-DOCUMENT".equals(category) || child) {
        // Single-document layouts and child tables get one composite-unique rule for all remaining
        // business keys. For example, keys a and b give the linkage text "a","b" once the trailing
        // comma is cut. The rule name joins the matching fields' display names and adds 唯一, and
        // the first key serves as the rule's schema.
        String linkageSchemasStr = "";
        for (String businessKey : businessKeys) {
          linkageSchemasStr = linkageSchemasStr + "\"" + businessKey + "\",";
        }
        List<String> businessKeyNames = fields.stream().filter(field -> businessKeys.contains(field.getFieldId())).map(field -> field.getFieldName()).collect(Collectors.toList());
        String name = String.join(",", businessKeyNames) + "唯一";
        // Drops the trailing comma. This relies on businessKeys being non-empty, which the
        // enclosing check ensures.
        linkageSchemasStr = linkageSchemasStr.substring(0, linkageSchemasStr.length() - 1);
        String format = StrUtil.format(repeat, linkageSchemasStr, path, businessKeys.get(0), IdUtil.fastSimpleUUID(), name, name, name, name);
        result.add(generateRuleBean(application, code, format));
      }

      //双档或者双档多档的单头
      if (("DOUBLE-DOCUMENT".equals(category) || "DOUBLE-DOCUMENT-MULTI".equals(category)
        ||"TREEDATA-DOUBLE-DOCUMENT".equals(category) || "TREEDATA-DOUBLE-DOCUMENT-MULTI".equals(category)) && !child) {
        for (String s : businessKeys) {

        }
      }
    }

    //树档单头且是单档需要单档多栏数节点自动带入子节点编号的规则
    if (category.equals("TREEDATA-SINGLE-DOCUMENT") && !child) {
      // A tree-data single-document header gets a row default rule that copies node_no from the
      // page parameter.
      result.add(generateNavigateSingleRule(application, code, path));
    }

    //树档单头双档需要单双档自动带入子节点编号的规则
    if ((category.equals("TREEDATA-DOUBLE-DOCUMENT-FORM") || category.equals("TREEDATA-DOUBLE-DOCUMENT") || category.equals("TREEDATA-DOUBLE-DOCUMENT-MULTI")) && !child) {
      // Tree-data double-document headers get a default rule that fills node_no from the page
      // parameter when the record's own node_no is empty.
      result.add(generateNavigateDocumentRule(application, code, path));
    }

    return result;
  }


  /**
   * Expands a field's GptRule entries into rules by key, each filling the template named after
   * that key. A blank condition becomes true through getCondition, and the parameter is passed
   * unchanged through getFirstParameter. For dataChanged triggers, required, disabled, max, min,
   * hidden and color behave in two ways. With a target schema they replace the trigger point with
   * DEFAULT. Without one they put an empty string in the target slot and keep the trigger point.
   * maxLength and minLength keep the trigger point in both cases.
   */
  private List<Rule> generateRulesByGpt(String path, String application, String code, String fieldId, String fieldName, List<GptRule> rules) {
    List<Rule> result = new ArrayList<>();
    for (GptRule rule : rules) {
      String key = rule.getKey();
      List<String> ruleStrList = new ArrayList<>();
      String condition;
      Object para;
      String pattern;
      String errorMessage;
      switch (key) {
        case "required":
          errorMessage = fieldName + "不可空白";
          String name = fieldName + "必填";
          String triggerPoint = rule.getTriggerPoint();
          condition = getCondition(rule);
          if (DATA_CHANGED.equals(triggerPoint)) {
            Object targetSchema = rule.getTargetSchema();
            if (targetSchema == null) {
              targetSchema = "";
              ruleStrList.add(StrUtil.format(required, path, fieldId, targetSchema, errorMessage, errorMessage, errorMessage, errorMessage, triggerPoint, condition, IdUtil.fastSimpleUUID(), name));
            } else {
              ruleStrList.add(StrUtil.format(required, path, fieldId, targetSchema, errorMessage, errorMessage, errorMessage, errorMessage, DEFAULT, condition, IdUtil.fastSimpleUUID(), name));
            }
          } else {
            ruleStrList.add(StrUtil.format(required, path, fieldId, "", errorMessage, errorMessage, errorMessage, errorMessage, triggerPoint, condition, IdUtil.fastSimpleUUID(), name));
          }
          break;
        case "pattern":
          // 正则
          errorMessage = "请输入符合要求的数据";
          condition = getCondition(rule);
          para = getFirstParameter(rule);
          // The parameter is taken as the raw regular expression and is escaped for JSON before
          // substitution.
          pattern = String.valueOf(para);
          pattern = StringEscapeUtils.escapeJson(pattern);
          ruleStrList.add(StrUtil.format(this.pattern, path, fieldId, "", IdUtil.fastSimpleUUID(), condition, pattern, errorMessage,
            errorMessage, errorMessage, errorMessage, "请输入符合要求的数据"));
          break;
        case "disabled":
          // disabled
          triggerPoint = rule.getTriggerPoint();
          condition = getCondition(rule);
          if (DATA_CHANGED.equals(triggerPoint)) {
            Object targetSchema = rule.getTargetSchema();
            if (targetSchema == null) {
              targetSchema = "";
              ruleStrList.add(StrUtil.format(disabled, path, fieldId, targetSchema, triggerPoint, condition, IdUtil.fastSimpleUUID(), fieldName + "禁用"));
            } else {
              ruleStrList.add(StrUtil.format(disabled, path, fieldId, targetSchema, DEFAULT, condition, IdUtil.fastSimpleUUID(), fieldName + "禁用"));
            }
          } else {
            ruleStrList.add(StrUtil.format(disabled, path, fieldId, "", triggerPoint, condition, IdUtil.fastSimpleUUID(), fieldName + "禁用"));
          }
          break;
        case "maxLength":
          //最大长度
          condition = getCondition(rule);
          String maxLength = String.valueOf(getFirstParameter(rule));
          // msg is used as given by the GptRule. Unlike max and min, there is no generated
          // fallback when it is blank.
          String msg = rule.getMsg();
          triggerPoint = rule.getTriggerPoint();

          if (DATA_CHANGED.equals(triggerPoint)) {
            Object targetSchema = rule.getTargetSchema();
            if (targetSchema == null) {
              targetSchema = "";
              ruleStrList.add(StrUtil.format(this.maxLength,
                path, fieldId, targetSchema, maxLength, triggerPoint, condition, IdUtil.fastSimpleUUID(), msg, msg, msg, msg, fieldName + "最小长度为" + maxLength + "用户参数的数据"));
            } else {
              ruleStrList.add(StrUtil.format(this.maxLength,
                path, fieldId, targetSchema, maxLength, triggerPoint, condition, IdUtil.fastSimpleUUID(), msg, msg, msg, msg, fieldName + "最小长度为" + maxLength + "用户参数的数据"));
            }
          } else {
            ruleStrList.add(StrUtil.format(this.maxLength,
              path, fieldId, "", maxLength, triggerPoint, condition, IdUtil.fastSimpleUUID(), msg, msg, msg, msg, fieldName + "最小长度为" + maxLength + "用户参数的数据"));
          }
          break;
        case "minLength":
          //最小长度
          condition = getCondition(rule);
          Object minLength = getFirstParameter(rule);
          msg = rule.getMsg();
          triggerPoint = rule.getTriggerPoint();
          if (DATA_CHANGED.equals(triggerPoint)) {
            Object targetSchema = rule.getTargetSchema();
            if (targetSchema == null) {
              targetSchema = "";
              ruleStrList.add(StrUtil.format(this.minLength,
                path, fieldId, targetSchema, minLength, triggerPoint, condition, IdUtil.fastSimpleUUID(), msg, msg, msg, msg, fieldName + "最小长度为" + minLength + "用户参数的数据"));
            } else {
              ruleStrList.add(StrUtil.format(this.minLength,
                path, fieldId, targetSchema, minLength, triggerPoint, condition, IdUtil.fastSimpleUUID(), msg, msg, msg, msg, fieldName + "最小长度为" + minLength + "用户参数的数据"));
            }
          } else {
            ruleStrList.add(StrUtil.format(this.minLength,
              path, fieldId, "", minLength, triggerPoint, condition, IdUtil.fastSimpleUUID(), msg, msg, msg, msg, fieldName + "最小长度为" + minLength + "用户参数的数据"));
          }
          break;
        case "max":
          // 最大值
          condition = getCondition(rule);
          Object maxValue = getFirstParameter(rule);
          msg = rule.getMsg();
          // A blank message falls back to a generated one; for example, parameter 100 gives
          // 最大值不能大于100.
          if (StrUtil.isBlank(msg)) {
            msg = "最大值不能大于" + maxValue;
          }
          triggerPoint = rule.getTriggerPoint();
          if (DATA_CHANGED.equals(triggerPoint)) {
            Object targetSchema = rule.getTargetSchema();
            if (targetSchema == null) {
              targetSchema = "";
              ruleStrList.add(StrUtil.format(max, path, fieldId, targetSchema, msg, msg, msg, msg, maxValue, triggerPoint, condition, IdUtil.fastSimpleUUID(), fieldName + "最大值"));
            } else {
              ruleStrList.add(StrUtil.format(max, path, fieldId, targetSchema, msg, msg, msg, msg, maxValue, DEFAULT, condition, IdUtil.fastSimpleUUID(), fieldName + "最大值"));
            }
          } else {
            ruleStrList.add(StrUtil.format(max, path, fieldId, "", msg, msg, msg, msg, maxValue, triggerPoint, condition, IdUtil.fastSimpleUUID(), fieldName + "最大值"));
          }
          break;
        case "min":
          // 最小值
          condition = getCondition(rule);
          Object minValue = getFirstParameter(rule);
          msg = rule.getMsg();
          if (StrUtil.isBlank(msg)) {
            msg = "最小值不能小于" + minValue;
          }
          triggerPoint = rule.getTriggerPoint();
          if (DATA_CHANGED.equals(triggerPoint)) {
            Object targetSchema = rule.getTargetSchema();
            if (targetSchema == null) {
              targetSchema = "";
              ruleStrList.add(StrUtil.format(min, path, fieldId, targetSchema, msg, msg, msg, msg, minValue, triggerPoint, condition, IdUtil.fastSimpleUUID(), fieldName + "最小值"));
            } else {
              ruleStrList.add(StrUtil.format(min, path, fieldId, targetSchema, msg, msg, msg, msg, minValue, DEFAULT, condition, IdUtil.fastSimpleUUID(), fieldName + "最小值"));
            }
          } else {
            ruleStrList.add(StrUtil.format(min, path, fieldId, "", msg, msg, msg, msg, minValue, triggerPoint, condition, IdUtil.fastSimpleUUID(), fieldName + "最小值"));
          }
          break;
        case "rowDefaultValue":
          condition = getCondition(rule);
          // The parameter becomes the row default script, and the condition fills the template's
          // condition slot.
          Object valueScript = getFirstParameter(rule);
          ruleStrList.add(StrUtil.format(rowDefaultValue, path, fieldId, condition, valueScript, IdUtil.fastSimpleUUID()));
          break;
        case "defaultValue":
          // 默认值
          Object parameter = getCondition(rule);
          String defaultValueScript="data."+fieldId +"?data."+fieldId+":'"+parameter+"'";
          ruleStrList.add(StrUtil.format(defaultValue, path, fieldId, defaultValueScript, IdUtil.fastSimpleUUID(),fieldName + "赋默认值"));
          break;
        case "value": {
          // value 数值联动
          condition = getCondition(rule);
          // Here the parameter fills the target schema slot of the value template.
          Object targetSchema = getFirstParameter(rule);
          ruleStrList.add(StrUtil.format(value, path, fieldId, targetSchema, condition, IdUtil.fastSimpleUUID(), fieldName + "赋值"));
          break;
        }
        case "custom":
          // custom uses no condition. The parameter follows the four copies of msg.
          para = getFirstParameter(rule);
          msg = rule.getMsg();
          ruleStrList.add(StrUtil.format(custom, path, fieldId, msg, msg, msg, msg, para, IdUtil.fastSimpleUUID(), fieldName + "自定义"));
          break;
        case "hidden":
          triggerPoint = rule.getTriggerPoint();
          condition = getCondition(rule);
          // Any condition other than the literal true is prefixed with the path; path p and
          // condition data.a give p.data.a.
          if (!"true".equals(condition)) {
            condition = path + "." + condition;
          }
          if (DATA_CHANGED.equals(triggerPoint)) {
            Object targetSchema = rule.getTargetSchema();
            if (targetSchema == null) {
              targetSchema = "";
              ruleStrList.add(StrUtil.format(hidden, path, fieldId, targetSchema, triggerPoint, condition, IdUtil.fastSimpleUUID(), fieldName + "隐藏"));
            } else {
              ruleStrList.add(StrUtil.format(hidden, path, fieldId, targetSchema, DEFAULT, condition, IdUtil.fastSimpleUUID(), fieldName + "隐藏"));
            }
          } else {
            ruleStrList.add(StrUtil.format(hidden, path, fieldId, "", triggerPoint, condition, IdUtil.fastSimpleUUID(), fieldName + "隐藏"));
          }
          break;
        case "color":
          // 颜色
          condition = getCondition(rule);
          triggerPoint = rule.getTriggerPoint();
          if (DATA_CHANGED.equals(triggerPoint)) {
            Object targetSchema = rule.getTargetSchema();
            if (targetSchema == null) {
              targetSchema = "";
              ruleStrList.add(StrUtil.format(color, path, fieldId, targetSchema, triggerPoint, condition, IdUtil.fastSimpleUUID()));
            } else {
              ruleStrList.add(StrUtil.format(color, path, fieldId, targetSchema, DEFAULT, condition, IdUtil.fastSimpleUUID()));
            }
          } else {
            ruleStrList.add(StrUtil.format(color, path, fieldId, "", triggerPoint, condition, IdUtil.fastSimpleUUID()));
          }
          break;
        // repeat produces nothing here, yet its key still suppresses the single-field unique rule
        // in generateRules.
        case "repeat":
          //跳过重复规则
          break;
        // Unknown keys, style among them, produce no rule.
        default:
          break;
      }
      // Each string is parsed by generateRuleBean, so a template's text must still be valid JSON
      // after substitution.
      for (String ruleStr : ruleStrList) {
        Rule r = generateRuleBean(application, code, ruleStr);
        result.add(r);
      }
    }
    return result;
  }

  /**
   * Builds a fixed defaultValue rule on node_no for tree-data double-document headers. Its sync
   * trigger at the default point runs a script. The script keeps data.node_no unless it is empty,
   * and otherwise reads node_no from uibot__page__parameter two parents up from the current
   * control. Unlike generateRuleBean, this method sets taskCode and the category base.
   */
  private static Rule generateNavigateDocumentRule(String application, String code, String path) {
    Rule rule = new Rule();
    rule.setKey(IdUtil.fastSimpleUUID());
    rule.setDomain("DataEntry");
    rule.setDomainId(code);
    rule.setTaskCode(code);
    rule.setApplication(application);
    rule.setName("单档双档多档自动带入树节点编号");
    rule.setCategory("base");

    Content content = new Content();
    content.setName("单档双档多档自动带入树节点编号");
    content.setPath(path);
    content.setSchema("node_no");
    content.setTargetSchema("node_no");
    content.setKey("defaultValue");
    content.setScope("EDIT");
    content.setValidatorType("error");

    Trigger trigger = new Trigger();
    trigger.setType("sync");
    trigger.setPoint("default");
    trigger.setCondition(" data.node_no =='' ? currentControl.parent.parent.value.uibot__page__parameter.node_no : data.node_no ;");
    content.setTrigger(trigger);

    rule.setContent(content);

    return rule;
  }

  /**
   * Builds a fixed rowDefaultValue rule whose value script returns an object holding node_no, read
   * from the parent's uibot__page__parameter control. It sets no trigger, unlike the
   * double-document variant, and also sets taskCode and category.
   */
  private static Rule generateNavigateSingleRule(String application, String code, String path) {
    Rule rule = new Rule();
    rule.setKey(IdUtil.fastSimpleUUID());
    rule.setDomain("DataEntry");
    rule.setDomainId(code);
    rule.setTaskCode(code);
    rule.setApplication(application);
    rule.setName("单档多栏自动带入树节点编号");
    rule.setCategory("base");

    Content content = new Content();
    content.setPath(path);
    content.setKey("rowDefaultValue");
    content.setName("单档多栏自动带入树节点编号");
    content.setScope("EDIT");

    String valueScript = "const value = { node_no: currentControl.parent.get('uibot__page__parameter').value.node_no}; return value;";
    content.setValueScript(valueScript);

    rule.setContent(content);
    return rule;
  }


  /**
   * Wraps one filled template into a Rule. The JSON text is parsed and copied into a Content, the
   * rule name is taken from that content's name, and a fresh UUID becomes the key. Domain is
   * DataEntry with code as the domain id; taskCode and category are left unset.
   */
  private static Rule generateRuleBean(String application, String code, String ruleStr) {
    Rule r = new Rule();
    r.setApplication(application);
    r.setDomain("DataEntry");
    r.setDomainId(code);
    r.setKey(IdUtil.fastSimpleUUID());
    r.setContent(BeanUtil.toBean(JSON.parseObject(ruleStr), Content.class));
    r.setName(r.getContent().getName());
    return r;
  }

  /**
   * Returns each field's required GptRule entries as parsed maps rather than Rule beans, always
   * with the DEFAULT trigger point and an empty target schema. Unlike generateRules, this method
   * and the map-returning methods below skip neither quote nor system fields and add no
   * metadata-derived rules.
   */
  public List<Map<String, Object>> generateRequiredRules(String path, List<ModelField> fields) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (ModelField field : fields) {
      List<GptRule> rules = field.getRule();
      if (CollUtil.isNotEmpty(rules)) {
        rules.stream().filter(gptRule -> "required".equals(gptRule.getKey())).forEach(gptRule -> {
          //处理规则

          String errorMessage = field.getFieldName() + "不可空白";
          String name = field.getFieldName() + "必填";
          String format = StrUtil.format(required, path, field.getFieldId(), "", errorMessage, errorMessage, errorMessage, errorMessage, DEFAULT, getCondition(gptRule), IdUtil.fastSimpleUUID(), name);
          Map<String, Object> rule = JSON.parseObject(format);
          result.add(rule);
        });
      }
    }
    return result;
  }

  /**
   * Same filtering as generateRequiredRules, for pattern entries. The parameter is the regular
   * expression and is JSON-escaped before it goes into the template.
   */
  public List<Map<String, Object>> generatePatternRules(String path, List<ModelField> fields) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (ModelField field : fields) {
      List<GptRule> rules = field.getRule();
      if (CollUtil.isNotEmpty(rules)) {
        rules.stream().filter(gptRule -> "pattern".equals(gptRule.getKey())).forEach(gptRule -> {

          String errorMessage = "请输入符合要求的数据";
          String condition = getCondition(gptRule);
          Object para = getFirstParameter(gptRule);
          String pattern = String.valueOf(para);
          pattern = StringEscapeUtils.escapeJson(pattern);
          String format = StrUtil.format(this.pattern, path, field.getFieldId(), "", IdUtil.fastSimpleUUID(), condition, pattern, errorMessage, errorMessage, errorMessage, errorMessage);
          Map<String, Object> rule = JSON.parseObject(format);
          result.add(rule);
        });
      }
    }
    return result;
  }

  /**
   * Passes path, field id, condition and a UUID to the hidden template. Unlike generateRulesByGpt,
   * it supplies no target schema or trigger point and does not prefix the condition with the path.
   */
  public List<Map<String, Object>> generateHiddenRules(String path, List<ModelField> fields) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (ModelField field : fields) {
      List<GptRule> rules = field.getRule();
      if (CollUtil.isNotEmpty(rules)) {
        rules.stream().filter(gptRule -> "hidden".equals(gptRule.getKey())).forEach(gptRule -> {
          String condition = getCondition(gptRule);
          String format = StrUtil.format(hidden, path, field.getFieldId(), condition, IdUtil.fastSimpleUUID());

          Map<String, Object> rule = JSON.parseObject(format);
          result.add(rule);
        });
      }
    }
    return result;
  }


  /**
   * The parameter fills the target schema slot and the condition, defaulting to true, follows it.
   */
  public List<Map<String, Object>> generateValueRules(String path, List<ModelField> fields) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (ModelField field : fields) {
      List<GptRule> rules = field.getRule();
      if (CollUtil.isNotEmpty(rules)) {
        rules.stream().filter(gptRule -> "value".equals(gptRule.getKey())).forEach(gptRule -> {
          String condition = getCondition(gptRule);
          Object targetSchema = getFirstParameter(gptRule);
          String format = StrUtil.format(value, path, field.getFieldId(), targetSchema, condition, IdUtil.fastSimpleUUID());
          Map<String, Object> rule = JSON.parseObject(format);
          result.add(rule);
        });
      }
    }
    return result;
  }


  /**
   * Here the default comes from the parameter, whereas generateRulesByGpt builds a fallback script
   * from the condition.
   */
  public List<Map<String, Object>> generateDefaultValueRules(String path, List<ModelField> fields) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (ModelField field : fields) {
      List<GptRule> rules = field.getRule();
      if (CollUtil.isNotEmpty(rules)) {
        rules.stream().filter(gptRule -> "defaultValue".equals(gptRule.getKey())).forEach(gptRule -> {
          Object parameter = getFirstParameter(gptRule);
          String format = StrUtil.format(defaultValue, path, field.getFieldId(), parameter, IdUtil.fastSimpleUUID());
          Map<String, Object> rule = JSON.parseObject(format);
          result.add(rule);
        });
      }
    }
    return result;
  }

  /**
   * 行默认值
   */
  public List<Map<String, Object>> generateRowDefaultValueRules(String path, List<ModelField> fields) {
    // Each rowDefaultValue entry yields one map with the condition and, as value script, the
    // parameter, in the same argument order generateRulesByGpt uses.
    List<Map<String, Object>> result = new ArrayList<>();
    for (ModelField field : fields) {
      List<GptRule> rules = field.getRule();
      if (CollUtil.isNotEmpty(rules)) {
        rules.stream().filter(gptRule -> "rowDefaultValue".equals(gptRule.getKey())).forEach(gptRule -> {
          String condition = getCondition(gptRule);
          Object valueScript = getFirstParameter(gptRule);
          String format = StrUtil.format(rowDefaultValue, path, field.getFieldId(), condition, valueScript, IdUtil.fastSimpleUUID());
          Map<String, Object> rule = JSON.parseObject(format);
          result.add(rule);
        });
      }
    }
    return result;
  }

  /**
   * Turns each input map into a defaultValue rule without any template. name, path, schema and
   * condition are read from the map keys of those names, and the path gets the suffix _detail. The
   * condition becomes the sync trigger script at the default point. Unlike generateRuleBean, this
   * method sets taskCode.
   */
  public List<com.drarenor.athena.mongodb.domain.rules.Rule> generateDataPermissionsRules(String application, String code, List<Map<String, String>> filedMaps) {
    List<com.drarenor.athena.mongodb.domain.rules.Rule> rules = new ArrayList<>();
    for (Map<String, String> filedMap : filedMaps) {
      Rule rule = new Rule();
      rule.setKey(IdUtil.fastSimpleUUID());
      String name = filedMap.get("name");
      rule.setName(name);
      rule.setDomain("DataEntry");
      rule.setDomainId(code);
      rule.setTaskCode(code);
      rule.setApplication(application);

      Content content = new Content();
      String path = filedMap.get("path") + "_detail";
      String schema = filedMap.get("schema");
      String condition = filedMap.get("condition");
      content.setPath(path);
      content.setSchema(schema);
      content.setKey("defaultValue");
      content.setScope("EDIT");
      content.setName(name);

      Trigger trigger = new Trigger();
      trigger.setType("sync");
      trigger.setPoint("default");
      trigger.setCondition(condition);
      content.setTrigger(trigger);

      rule.setContent(content);
      rules.add(rule);
    }

    return rules;
  }

  /**
   * min rules here always use the DEFAULT trigger point and an empty target schema. A blank msg is
   * passed as is, with no generated fallback.
   */
  public List<Map<String, Object>> generateMinRules(String path, List<ModelField> fields) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (ModelField field : fields) {
      List<GptRule> rules = field.getRule();
      if (CollUtil.isNotEmpty(rules)) {
        rules.stream().filter(gptRule -> "min".equals(gptRule.getKey())).forEach(gptRule -> {
          String condition = getCondition(gptRule);
          Object minValue = getFirstParameter(gptRule);
          String msg = gptRule.getMsg();
          String format = StrUtil.format(min, path, field.getFieldId(), "", msg, msg, msg, msg, minValue, DEFAULT, condition, IdUtil.fastSimpleUUID(), field.getFieldName() + "最小值");
          Map<String, Object> rule = JSON.parseObject(format);
          result.add(rule);
        });
      }
    }
    return result;
  }

  /**
   * Passes path, field id, four copies of msg, the parameter, the condition and a UUID to the max
   * template. The template gets no target schema, trigger point or rule name, so the argument
   * order differs from the max case in generateRulesByGpt.
   */
  public List<Map<String, Object>> generateMaxRules(String path, List<ModelField> fields) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (ModelField field : fields) {
      List<GptRule> rules = field.getRule();
      if (CollUtil.isNotEmpty(rules)) {
        rules.stream().filter(gptRule -> "max".equals(gptRule.getKey())).forEach(gptRule -> {
          String condition = getCondition(gptRule);
          Object maxValue = getFirstParameter(gptRule);
          String msg = gptRule.getMsg();
          String format = StrUtil.format(max, path, field.getFieldId(), msg, msg, msg, msg, maxValue, condition,
            IdUtil.fastSimpleUUID());
          Map<String, Object> rule = JSON.parseObject(format);
          result.add(rule);
        });
      }
    }
    return result;
  }

  /**
   * Passes path, field id, the rule's raw parameter string, the condition and a UUID to the
   * disabled template.
   */
  public List<Map<String, Object>> generateDisabledRules(String path, List<ModelField> fields) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (ModelField field : fields) {
      List<GptRule> rules = field.getRule();
      if (CollUtil.isNotEmpty(rules)) {
        rules.stream().filter(gptRule -> "disabled".equals(gptRule.getKey())).forEach(gptRule -> {
          String condition = getCondition(gptRule);
          String parameter = gptRule.getParameter();
          String format = StrUtil.format(disabled, path, field.getFieldId(), parameter, condition, IdUtil.fastSimpleUUID());
          Map<String, Object> rule = JSON.parseObject(format);
          result.add(rule);
        });
      }
    }
    return result;
  }

  /**
   * Length rules here always use the DEFAULT trigger point and an empty target schema. The rule
   * name is the field name followed by 最大长度为 and the length.
   */
  public List<Map<String, Object>> generateMaxLengthRules(String path, List<ModelField> fields) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (ModelField field : fields) {
      List<GptRule> rules = field.getRule();
      if (CollUtil.isNotEmpty(rules)) {
        rules.stream().filter(gptRule -> "maxLength".equals(gptRule.getKey())).forEach(gptRule -> {
          String condition = getCondition(gptRule);
          String length = String.valueOf(getFirstParameter(gptRule));
          String msg = gptRule.getMsg();
          String format = StrUtil.format(maxLength, path, field.getFieldId(), "", length, DEFAULT, condition, IdUtil.fastSimpleUUID(), msg,
            msg, msg, msg, field.getFieldName() + "最大长度为" + length);
          Map<String, Object> rule = JSON.parseObject(format);
          result.add(rule);
        });
      }
    }
    return result;
  }

  /**
   * The rule name here does not include the field name; length 3 gives 最小长度为3用户参数的数据.
   */
  public List<Map<String, Object>> generateMinLengthRules(String path, List<ModelField> fields) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (ModelField field : fields) {
      List<GptRule> rules = field.getRule();
      if (CollUtil.isNotEmpty(rules)) {
        rules.stream().filter(gptRule -> "minLength".equals(gptRule.getKey())).forEach(gptRule -> {
          String condition = getCondition(gptRule);
          String length = String.valueOf(getFirstParameter(gptRule));
          String msg = gptRule.getMsg();
          String format = StrUtil.format(minLength, path, field.getFieldId(), length, condition,
            IdUtil.fastSimpleUUID(), msg, msg, msg, msg, "最小长度为" + length + "用户参数的数据");
          Map<String, Object> rule = JSON.parseObject(format);
          result.add(rule);
        });
      }
    }
    return result;
  }

  /**
   * Like generateStyleRules, this method passes only path, field id, condition and a UUID to its
   * template.
   */
  public List<Map<String, Object>> generateColorRules(String path, List<ModelField> fields) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (ModelField field : fields) {
      List<GptRule> rules = field.getRule();
      if (CollUtil.isNotEmpty(rules)) {
        rules.stream().filter(gptRule -> "color".equals(gptRule.getKey())).forEach(gptRule -> {

          String condition = getCondition(gptRule);
          String format = StrUtil.format(color, path, field.getFieldId(), condition, IdUtil.fastSimpleUUID());
          Map<String, Object> rule = JSON.parseObject(format);
          result.add(rule);
        });
      }
    }
    return result;
  }

  /**
   * style rules are produced only here; generateRulesByGpt has no case for the style key.
   */
  public List<Map<String, Object>> generateStyleRules(String path, List<ModelField> fields) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (ModelField field : fields) {
      List<GptRule> rules = field.getRule();
      if (CollUtil.isNotEmpty(rules)) {
        rules.stream().filter(gptRule -> "style".equals(gptRule.getKey())).forEach(gptRule -> {
          String condition = getCondition(gptRule);
          String format = StrUtil.format(style, path, field.getFieldId(), condition, IdUtil.fastSimpleUUID());
          Map<String, Object> rule = JSON.parseObject(format);
          result.add(rule);
        });
      }
    }
    return result;
  }

  /**
   * The parameter follows four copies of msg, and no condition is used.
   */
  public List<Map<String, Object>> generateCustomRules(String path, List<ModelField> fields) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (ModelField field : fields) {
      List<GptRule> rules = field.getRule();
      if (CollUtil.isNotEmpty(rules)) {
        rules.stream().filter(gptRule -> "custom".equals(gptRule.getKey())).forEach(gptRule -> {

          Object parameter = getFirstParameter(gptRule);
          String msg = gptRule.getMsg();
          String format = StrUtil.format(custom, path, field.getFieldId(), msg, msg, msg, msg, parameter,
            IdUtil.fastSimpleUUID());
          Map<String, Object> rule = JSON.parseObject(format);
          result.add(rule);
        });
      }
    }
    return result;
  }

  /**
   * A blank or missing condition becomes the script literal true, so the condition slot of a
   * template is never left empty.
   */
  private String getCondition(GptRule gptRule) {
    String condition = gptRule.getCondition();
    if (StrUtil.isBlank(condition)) {
      condition = "true";
    }
    return condition;
  }

  /**
   * Returns the rule's parameter unchanged, whatever its type.
   */
  private Object getFirstParameter(GptRule gptRule) {
    return gptRule.getParameter();
  }

  /**
   * Counts DECIMAL, INT, DOUBLE, FLOAT, BIGINT and SMALLINT as numeric, and TINYINT only when its
   * size is above 1. A TINYINT of size 1 therefore gets neither a pattern nor a length rule in
   * generateRules, while every numeric column gets a pattern and no maxLength rule.
   */
  private Boolean isNumber(String fieldType, String size) {
    return (MysqlDataTypeEnum.DECIMAL.getCode().equals(fieldType)
      || MysqlDataTypeEnum.INT.getCode().equals(fieldType)
      || MysqlDataTypeEnum.DOUBLE.getCode().equals(fieldType)
      || MysqlDataTypeEnum.FLOAT.getCode().equals(fieldType)
      || (MysqlDataTypeEnum.TINYINT.getCode().equals(fieldType) && Convert.toInt(size) > 1)
      || MysqlDataTypeEnum.BIGINT.getCode().equals(fieldType))
      || MysqlDataTypeEnum.SMALLINT.getCode().equals(fieldType);
  }


}
