package com.drarenor.athena.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Converts a value given as text to the basic type it is declared with; a value that does not fit
 * the type throws (NumberFormatException, IllegalArgumentException, or the JSON parser's error).
 */
public class BasicTypeConversionUtil {

    /**
     * Process variable types (STRING, NUMBER, BOOLEAN, upper case); an array variable holds a
     * JSON array whose every element must fit the type.
     */
    public static Object transferByType(String dataType, String value, Boolean isArray) {
        if (Boolean.TRUE.equals(isArray)) {
            JSONArray array = JSON.parseArray(value);
            if (array == null) {
                return null;
            }
            List<Object> result = new ArrayList<>();
            for (Object element : array) {
                result.add(transfer(dataType, element == null ? null : String.valueOf(element)));
            }
            return result;
        }
        return transfer(dataType, value);
    }

    /**
     * Field types by name: integer/long types, numeric/decimal/number/double/float types, and
     * boolean; any other type (strings, dates...) keeps the text.
     */
    public static Object transfer(String type, Object value) {
        if (value == null || type == null) {
            return value;
        }
        String text = String.valueOf(value).trim();
        String upper = type.toUpperCase(Locale.ROOT);
        if (upper.contains("INT") || upper.equals("LONG")) {
            return Long.parseLong(text);
        }
        if (upper.contains("NUM") || upper.contains("DECIMAL") || upper.contains("DOUBLE") || upper.contains("FLOAT")) {
            return new BigDecimal(text);
        }
        if (upper.contains("BOOL")) {
            if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                throw new IllegalArgumentException("not a boolean: " + text);
            }
            return Boolean.parseBoolean(text);
        }
        return text;
    }
}
