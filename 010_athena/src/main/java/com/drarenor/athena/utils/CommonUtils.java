package com.drarenor.athena.utils;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers on stored documents read as plain maps and lists.
 */
public class CommonUtils {

    /**
     * Walks a document (maps and lists at any depth) and, in every map that has a "lang" map
     * (field -> locale -> text), sets each field to its text in locale where that text is not empty.
     */
    @SuppressWarnings("unchecked")
    public static void dealLangRecusive(Object obj, String locale) {
        if (obj instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) obj;
            Object lang = map.get("lang");
            if (lang instanceof Map) {
                ((Map<String, Object>) lang).forEach((field, texts) -> {
                    Object text = texts instanceof Map ? ((Map<?, ?>) texts).get(locale) : null;
                    if (text instanceof String && StringUtils.isNotEmpty((String) text)) {
                        map.put(field, text);
                    }
                });
            }
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (!"lang".equals(entry.getKey())) {
                    dealLangRecusive(entry.getValue(), locale);
                }
            }
        } else if (obj instanceof Collection) {
            for (Object item : (Collection<?>) obj) {
                dealLangRecusive(item, locale);
            }
        }
    }
}
