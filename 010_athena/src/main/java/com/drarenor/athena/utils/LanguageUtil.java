package com.drarenor.athena.utils;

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
     * The text of field in locale, or defaultValue where there is none.
     */
    public static String processLocaleLanguageByMap(Map<String, Map<String, String>> lang, String locale, String field, String defaultValue) {
        if (lang == null || lang.get(field) == null || StringUtils.isEmpty(lang.get(field).get(locale))) {
            return defaultValue;
        }
        return lang.get(field).get(locale);
    }
}
