package com.drarenor.athena.utils;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Puts the texts of one locale into objects that carry a lang map (field name -> locale -> text).
 */
public class LanguageUtil {

    /**
     * Sets each field named in an element's lang to its text in locale, where that text is not empty.
     */
    public static void processLocaleLanguage(List<?> list, String locale) {
        if (list == null || StringUtils.isEmpty(locale)) {
            return;
        }
        for (Object item : list) {
            BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(item);
            if (!wrapper.isReadableProperty("lang") || !(wrapper.getPropertyValue("lang") instanceof Map)) {
                continue;
            }
            Map<?, ?> lang = (Map<?, ?>) wrapper.getPropertyValue("lang");
            lang.forEach((field, texts) -> {
                if (texts instanceof Map && wrapper.isWritableProperty(String.valueOf(field))) {
                    Object text = ((Map<?, ?>) texts).get(locale);
                    if (text instanceof String && StringUtils.isNotEmpty((String) text)) {
                        wrapper.setPropertyValue(String.valueOf(field), text);
                    }
                }
            });
        }
    }

    /**
     * As for a list, for one object; a null object is left.
     */
    public static void processLocaleLanguage(Object item, String locale) {
        if (item != null) {
            processLocaleLanguage(Collections.singletonList(item), locale);
        }
    }

    /**
     * The text of field in locale, or defaultValue where there is none.
     */
    public static String processLocaleLanguageByMap(Map<String, Map<String, String>> lang, String locale, String field, String defaultValue) {
        if (lang == null || lang.get(field) == null || StringUtils.isEmpty(lang.get(field).get(locale))) {
            return defaultValue;
        }
        return lang.get(field).get(locale);
    }

    /**
     * The text of field in locale from a map of translations (MultiLanguageDTO or locale map per field), or
     * defaultValue where there is none.
     */
    public static String processLocaleLanguage(Map<String, ?> lang, String locale, String field, String defaultValue) {
        Object value = lang == null ? null : lang.get(field);
        Object text = null;
        if (value instanceof MultiLanguageDTO) {
            text = ((MultiLanguageDTO<?>) value).toMap().get(locale);
        } else if (value instanceof Map) {
            text = ((Map<?, ?>) value).get(locale);
        }
        return text == null || StringUtils.isEmpty(text.toString()) ? defaultValue : text.toString();
    }

    /**
     * {newKey: the locale texts of lang[key]}, empty where lang has no entry for key.
     */
    public static Map<String, MultiLanguageDTO> mapLangToMultiLanguageDTO(Map<String, Map<String, String>> lang, String key, String newKey) {
        Map<String, String> texts = lang == null ? null : lang.get(key);
        if (texts == null) {
            return new java.util.HashMap<>();
        }
        return new java.util.HashMap<>(Collections.singletonMap(newKey, com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(texts), MultiLanguageDTO.class)));
    }
}
