package com.drarenor.athena.utils;

import cn.hutool.core.util.StrUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Renames codes when an application is copied: mapping holds source code -> code in the copy.
 */
public class ApplicationDataManageUtil {

    /**
     * The mapped code of a field (or table) id; an id with no mapping is kept.
     */
    public static String transFieldId(String fieldId, Map<String, String> mapping) {
        if (fieldId == null) {
            return null;
        }
        return mapping.getOrDefault(fieldId, fieldId);
    }

    /**
     * A dotted path (table.child.field): each part is mapped on its own, unmapped parts are kept.
     */
    public static String transFullPathByModel(String fullPath, Map<String, String> mapping) {
        if (StrUtil.isBlank(fullPath)) {
            return fullPath;
        }
        return Arrays.stream(fullPath.split("\\.", -1)).map(part -> transFieldId(part, mapping)).collect(Collectors.joining("."));
    }

    /**
     * The code in the copy: the source application's prefix (also in its underscore spelling) is
     * taken off and the new prefix put in front; blank codes are returned as they are.
     */
    public static String handleNewCode(String code, String prefix, String sourcePrefix) {
        if (StrUtil.isBlank(code)) {
            return code;
        }
        if (code.startsWith(sourcePrefix)) {
            code = code.substring(sourcePrefix.length());
        } else {
            String underscorePrefix = sourcePrefix.replaceAll("-", "_");
            if (code.startsWith(underscorePrefix)) {
                code = code.substring(underscorePrefix.length());
            }
        }
        return prefix + code;
    }
}
