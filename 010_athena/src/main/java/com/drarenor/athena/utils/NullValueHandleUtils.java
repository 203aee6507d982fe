/*
 * Recursively deletes keys whose values are empty from a JSON-like map. It descends into nested
 * maps and into lists of maps.
 */
package com.drarenor.athena.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.ObjectUtils;

public class NullValueHandleUtils {

    /**
     * 处理数据为空的值
     *
     * @param jsonValue
     */
    public static void processNullValue(Map<String,Object> jsonValue) {
        List<String> keyName = new ArrayList<>();
        for (Map.Entry<String,Object> entry : jsonValue.entrySet()) {
            // Keys are collected first and removed after the loop, because removing during
            // entrySet iteration would break the iterator.
            if (ObjectUtils.isEmpty(entry.getValue())) {
                keyName.add(entry.getKey());
            } else {
                // 如果是数组类型
                if (entry.getValue() instanceof List) {
                    // Empty lists were already caught as empty above, so get(0) runs only on a
                    // non-empty list. Only the first element decides whether the list is treated
                    // as a list of maps.
                    Object listOne = ((List<?>) entry.getValue()).get(0);
                    if (listOne instanceof Map) {
                        for (Map<String, Object> item : (List<Map<String, Object>>) entry.getValue()) {
                            processNullValue(item);
                        }
                    }
                } else if (entry.getValue() instanceof Map) {
                    processNullValue((Map<String, Object>) entry.getValue());
                }
            }
        }

        // 删除空值字段
        keyName.forEach(jsonValue::remove);
    }
}
