package com.navercorp.pinpoint.common.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class ObjectUtil {

    private static final int MAX_DEPTH = 4;

    private ObjectUtil() {
    }

    /**
     * JSON text of a value: null, numbers and booleans as they are, text quoted, arrays and
     * collections as lists, maps and other objects (their non-static fields) as objects. Below four
     * levels, or for an object whose fields cannot be read, the value's toString() is quoted.
     */
    public static String toSimpleJSON(Object object) {
        StringBuilder json = new StringBuilder();
        write(json, object, 0);
        return json.toString();
    }

    private static void write(StringBuilder json, Object value, int depth) {
        if (value == null) {
            json.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            json.append(value);
        } else if (depth >= MAX_DEPTH) {
            quote(json, String.valueOf(value));
        } else if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
            writeContainer(json, value, depth);
        } else if (value.getClass().getName().startsWith("java.") || value instanceof Enum) {
            quote(json, String.valueOf(value));
        } else {
            writeFields(json, value, depth);
        }
    }

    private static void writeContainer(StringBuilder json, Object value, int depth) {
        if (value instanceof Map) {
            json.append('{');
            Iterator<? extends Map.Entry<?, ?>> entries = ((Map<?, ?>) value).entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<?, ?> entry = entries.next();
                quote(json, String.valueOf(entry.getKey()));
                json.append(':');
                write(json, entry.getValue(), depth + 1);
                if (entries.hasNext()) {
                    json.append(',');
                }
            }
            json.append('}');
            return;
        }
        json.append('[');
        if (value instanceof Collection) {
            Iterator<?> items = ((Collection<?>) value).iterator();
            while (items.hasNext()) {
                write(json, items.next(), depth + 1);
                if (items.hasNext()) {
                    json.append(',');
                }
            }
        } else {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    json.append(',');
                }
                write(json, Array.get(value, i), depth + 1);
            }
        }
        json.append(']');
    }

    private static void writeFields(StringBuilder json, Object value, int depth) {
        StringBuilder fields = new StringBuilder("{");
        try {
            boolean first = true;
            for (Class<?> type = value.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (!first) {
                        fields.append(',');
                    }
                    first = false;
                    quote(fields, field.getName());
                    fields.append(':');
                    write(fields, field.get(value), depth + 1);
                }
            }
        } catch (RuntimeException | IllegalAccessException e) {
            quote(json, String.valueOf(value));
            return;
        }
        json.append(fields).append('}');
    }

    private static void quote(StringBuilder json, String text) {
        json.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    json.append("\\\"");
                    break;
                case '\\':
                    json.append("\\\\");
                    break;
                case '\n':
                    json.append("\\n");
                    break;
                case '\r':
                    json.append("\\r");
                    break;
                case '\t':
                    json.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        json.append(String.format("\\u%04x", (int) c));
                    } else {
                        json.append(c);
                    }
            }
        }
        json.append('"');
    }
}
