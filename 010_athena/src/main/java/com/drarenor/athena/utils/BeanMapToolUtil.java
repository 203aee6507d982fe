package com.drarenor.athena.utils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.cglib.beans.BeanMap;

/**
 * The readable properties of a bean as a map (property name -> value, nulls included); nested
 * beans stay objects.
 */
public class BeanMapToolUtil {

    @SuppressWarnings("unchecked")
    public static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new HashMap<>();
        if (bean != null) {
            BeanMap.create(bean).forEach((key, value) -> map.put(String.valueOf(key), value));
        }
        return map;
    }
}
