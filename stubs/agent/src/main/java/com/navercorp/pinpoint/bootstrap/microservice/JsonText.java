/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the JSON the micro-service holders read rules
 * from and write tags / match results / envs with. Writes maps, collections, arrays, strings, numbers, booleans and
 * beans (their non-static fields); reads text into maps, lists, strings, numbers and booleans, and binds those onto
 * beans by field name and declared field type.
 */
package com.navercorp.pinpoint.bootstrap.microservice;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonText {

    private final String text;
    private int pos;

    private JsonText(String text) {
        this.text = text;
    }

    public static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    /** Map, List, String, Long / Double, Boolean or null */
    public static Object parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        JsonText reader = new JsonText(text);
        Object value = reader.value();
        reader.skip();
        if (reader.pos != text.length()) {
            throw new IllegalArgumentException("trailing text at " + reader.pos + ": " + text);
        }
        return value;
    }

    public static <T> List<T> parseList(String text, Class<T> type) {
        Object value = parse(text);
        List<T> list = new ArrayList<T>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                list.add(type.cast(convert(item, type)));
            }
        }
        return list;
    }

    public static <T> T bind(Object value, Class<T> type) {
        return type.cast(convert(value, type));
    }

    private static Object convert(Object value, Type type) {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (value == null) {
            return raw.isPrimitive() ? convert(raw == boolean.class ? Boolean.FALSE : (Object) 0L, raw) : null;
        }
        if (raw == Object.class) {
            return value;
        }
        if (raw == String.class) {
            return value instanceof String ? value : toJsonOrText(value);
        }
        if (raw == int.class || raw == Integer.class) {
            return number(value).intValue();
        }
        if (raw == long.class || raw == Long.class) {
            return number(value).longValue();
        }
        if (raw == double.class || raw == Double.class) {
            return number(value).doubleValue();
        }
        if (raw == float.class || raw == Float.class) {
            return number(value).floatValue();
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        if (raw.isEnum()) {
            return Enum.valueOf(raw.asSubclass(Enum.class), value.toString());
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Type element = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            Collection<Object> list = raw.isAssignableFrom(ArrayList.class) ? new ArrayList<Object>() : new java.util.TreeSet<Object>();
            for (Object item : value instanceof List ? (List<?>) value : java.util.Collections.singletonList(value)) {
                list.add(convert(item, element));
            }
            return list;
        }
        if (raw.isArray()) {
            List<?> items = value instanceof List ? (List<?>) value : java.util.Collections.singletonList(value);
            Object array = Array.newInstance(raw.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, convert(items.get(i), raw.getComponentType()));
            }
            return array;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Type valueType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), convert(entry.getValue(), valueType));
            }
            return map;
        }
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("cannot bind " + value + " to " + raw.getName());
        }
        try {
            java.lang.reflect.Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Field field = field(raw, String.valueOf(entry.getKey()));
                if (field != null) {
                    field.set(bean, convert(entry.getValue(), field.getGenericType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot bind to " + raw.getName(), e);
        }
    }

    private static String toJsonOrText(Object value) {
        return value instanceof Map || value instanceof List ? toJson(value) : String.valueOf(value);
    }

    private static Number number(Object value) {
        return value instanceof Number ? (Number) value : Double.valueOf(value.toString().trim());
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String || value instanceof Character || value instanceof Enum) {
            quote(out, value.toString());
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                quote(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> items = new ArrayList<Object>();
            if (value instanceof Collection) {
                items.addAll((Collection<?>) value);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(Array.get(value, i));
                }
            }
            out.append('[');
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                write(out, items.get(i));
            }
            out.append(']');
        } else {
            Map<String, Object> fields = new LinkedHashMap<String, Object>();
            for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        Object fieldValue = field.get(value);
                        if (fieldValue != null && !fields.containsKey(field.getName())) {
                            fields.put(field.getName(), fieldValue);
                        }
                    } catch (RuntimeException | IllegalAccessException e) {
                        // a field of a JDK class: left out
                    }
                }
            }
            write(out, fields);
        }
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private char peek() {
        skip();
        if (pos >= text.length()) {
            throw new IllegalArgumentException("unexpected end of JSON: " + text);
        }
        return text.charAt(pos);
    }

    private void expect(char c) {
        if (peek() != c) {
            throw new IllegalArgumentException("expected '" + c + "' at " + pos + ": " + text);
        }
        pos++;
    }

    private Object value() {
        char c = peek();
        if (c == '{') {
            pos++;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            if (peek() == '}') {
                pos++;
                return map;
            }
            do {
                String key = string();
                expect(':');
                map.put(key, value());
            } while (comma('}'));
            return map;
        }
        if (c == '[') {
            pos++;
            List<Object> list = new ArrayList<Object>();
            if (peek() == ']') {
                pos++;
                return list;
            }
            do {
                list.add(value());
            } while (comma(']'));
            return list;
        }
        if (c == '"') {
            return string();
        }
        int start = pos;
        while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        String word = text.substring(start, pos);
        if ("null".equals(word)) {
            return null;
        }
        if ("true".equals(word) || "false".equals(word)) {
            return Boolean.valueOf(word);
        }
        try {
            return word.contains(".") || word.contains("e") || word.contains("E") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad JSON value '" + word + "' at " + start + ": " + text);
        }
    }

    private boolean comma(char close) {
        char c = peek();
        pos++;
        if (c == ',') {
            return true;
        }
        if (c == close) {
            return false;
        }
        throw new IllegalArgumentException("expected ',' or '" + close + "' at " + (pos - 1) + ": " + text);
    }

    private String string() {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (true) {
            char c = text.charAt(pos++);
            if (c == '"') {
                return out.toString();
            }
            if (c == '\\') {
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                    default: out.append(e);
                }
            } else {
                out.append(c);
            }
        }
    }
}
