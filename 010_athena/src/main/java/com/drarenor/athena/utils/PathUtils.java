/*
 * String helpers for dotted paths. They find the segment that precedes a key and rewrite
 * whole-word table names to aliases.
 */
package com.drarenor.athena.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class PathUtils {
    /**
     * 从json path获取上级字段名
     * @param fullpath
     * @param currentKey
     * @return
     */
    public static String getParentName(String fullpath,String currentKey){
        if (fullpath == null || currentKey == null || fullpath.isEmpty()) {
            return "";
        }
        // 拆分完整路径为各部分
        String[] parts = fullpath.split("\\.");

        int lastIndex = -1;
        // 从后向前查找匹配的位置
        for (int i = parts.length - 1; i >= 0; i--) {
            // Scans from the end, so the last occurrence of the key is used. For "a.b.c" with key
            // "c" the result is "b".
            if (parts[i].equals(currentKey)) {
                lastIndex = i;
                break;
            }
        }

        if (lastIndex == -1) {
            return "";
        }

        // A single-segment path returns that segment. When the key is the first of several
        // segments, the last return yields the key itself, as with "a.b" and key "a".
        if (lastIndex == 0 && parts.length == 1) {
            return parts[0];
        } else if (lastIndex > 0) {
            // 提取并返回 current 的上级部分
            return parts[lastIndex - 1];
        }
        return parts[0];
    }

    public static String replaceTableNamesWithAliases(String input, Map<String, String> aliMap) {
        // 将表名按长度从长到短排序，确保优先匹配最长的表名
        List<String> sortedKeys = new ArrayList<>(aliMap.keySet());
        sortedKeys.sort((a, b) -> Integer.compare(b.length(), a.length()));

        // 遍历排序后的表名列表
        for (String tableName : sortedKeys) {
            String alias = aliMap.get(tableName);
            // 使用正则表达式进行精确替换
            String regex = "(?<![a-zA-Z0-9_])" + Pattern.quote(tableName) + "(?![a-zA-Z0-9_])";
            input = input.replaceAll(regex, alias);
        }

        return input;
    }

    public static void main(String[] args) {
        // The output is "t1.owner_emp_name + t2.plan_date_id + t1.t3.date_line_t_id". The suffixes
        // "_id" block a match, so "plan_date_id" and "date_line_t_id" stay as they are.
        String input = "date_line_t.owner_emp_name + plan_date.plan_date_id + date_line_t.date_dd.date_line_t_id";

        Map<String, String> aliMap = new HashMap<>();
        aliMap.put("date_line_t", "t1");
        aliMap.put("plan_date", "t2");
        aliMap.put("date_dd", "t3");

        String output = replaceTableNamesWithAliases(input, aliMap);

        System.out.println("替换后：" + output);
    }
}
