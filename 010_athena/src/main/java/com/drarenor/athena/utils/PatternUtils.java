/*
 * Regex-based text tools for app install and script handling. One replaces $(TYPE.code)
 * placeholders in a JSON object using per-type code maps. Another strips block comments from
 * scripts. A third converts separated names to upper camel case. The last lists the top-level keys
 * of the object a script returns; it first runs the comment stripper so commented-out braces and
 * keys do not count.
 */
package com.drarenor.athena.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.utils.applicationCopy.AppCopyMappingTypeEnum;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PatternUtils {

    public static JSONObject appInstallReplacePatternJson(JSONObject jsonObject,
                                                          Map<String, Map<String, String>> codeMapping, String tenantId) throws Exception {
        String jsonStr = jsonObject.toJSONString();
        // The lazy group stops at the first ")". For "$(PROD.bn)", group 1 is "PROD.bn".
        Pattern pattern = Pattern.compile("\\$\\((.*?)\\)");
        // 创建一个 Matcher 对象
        Matcher matcher = pattern.matcher(jsonStr);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // 获取括号内的内容
            String match = matcher.group(1);
            // PROD.bn -> bn
            String type = match.split("\\.")[0];
            String source = match.split("\\.")[1];
            String replacement;
            // When the enum knows the type, the placeholder becomes the mapped code from
            // codeMapping for that type and source.
            if (StringUtils.isNotEmpty(AppCopyMappingTypeEnum.getValue(type))) {
                Map<String, String> map = codeMapping.get(type);
                String target = map.get(source);
                replacement = target;
            } else {
                // Unknown types keep only the inner text: "$(X.y)" becomes "X.y", and the $( )
                // wrapper is dropped.
                replacement = match;
            }
            matcher.appendReplacement(result, replacement);
        }
        matcher.appendTail(result);
        // The rewritten text is parsed back into a new JSONObject, so the input object is left
        // unchanged.
        return JSON.parseObject(result.toString());
    }

    /**
     * 分组多条件查询中脚本的标签替换
     * @param script
     * @return
     */
    public static String groupingQueryConditionScriptReplace(String script){
        String regex = "/\\*[\\s\\S]*?\\*/";
        // 创建 Pattern 对象
        Pattern pattern = Pattern.compile(regex);
        // 创建 Matcher 对象
        Matcher matcher = pattern.matcher(script);
        // 循环匹配并替换所有符合条件的子字符串
        while (matcher.find()) {
            script = script.replace(matcher.group(), "");
        }
        return script.trim();
    }

    /**
     * 下划线及中划线转大写
     * @param sb
     * @return
     */
    public static String transUpperCase(String sb) {
        // Each run of '-', '_' or whitespace is consumed along with the character after it, which
        // is uppercased. A trailing separator has no following character and is simply dropped.
        Pattern pattern = Pattern.compile("[-_\\s]+(.)?");
        Matcher matcher = pattern.matcher(sb);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String replacement = matcher.group(1) != null ? matcher.group(1).toUpperCase() : "";
            matcher.appendReplacement(result, replacement);
        }
        matcher.appendTail(result);
        // The first character is then uppercased, so "user_name-id" becomes "UserNameId".
        if (result.length() > 0) {
            result.replace(0, 1, result.substring(0, 1).toUpperCase());
        }
        return result.toString();
    }

    /**
     * 判断json字符串中包含的所有属性
     * @param jsonStr
     * @return
     */
    public static Set<String> parseFirstLevelKeys(String jsonStr) {
        jsonStr = groupingQueryConditionScriptReplace(jsonStr);
        if (StringUtils.isBlank(jsonStr)) {
            return Collections.emptySet();
        }

        // Key extraction assumes the script contains "return", followed by the object literal.
        int returnPos = jsonStr.indexOf("return");
        char[] charArray = jsonStr.toCharArray();
        int deep = 0;
        int end = 0;
        // Counts brace depth from "return" onward and stops at the brace that brings the depth
        // back to zero, which closes the first object.
        for (int i = returnPos; i < charArray.length; i++) {
            if (charArray[i] == '{') {
                deep++;
            }
            if (charArray[i] == '}') {
                deep--;
                if (deep == 0) {
                    end = i;
                    break;
                }
            }
        }

        // Keeps the text from "return" through that closing brace.
        jsonStr = jsonStr.substring(returnPos, end + 1);
        // Each $variables reference, up to the next comma, closing brace or end of line, becomes a
        // dummy string value so the object can be parsed. org.json also accepts unquoted keys.
        jsonStr = jsonStr.replaceAll("\\$variables[^,}\\r\\n]*,?", "\"a\",");

        Set<String> keys = new HashSet<>();
        int jsonStart = jsonStr.indexOf('{');
        if (jsonStart == -1) {
            return keys;
        } else {
            // Parsing starts at the first brace, which drops the "return" keyword. For "return {
            // a: $variables.x, b: 1 }" the keys are a and b.
            org.json.JSONObject json = new org.json.JSONObject(jsonStr.substring(jsonStart));
            return json.keySet();
        }
    }
}
