package com.drarenor.athena.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON text to and from objects (Jackson).
 */
public class JsonUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T toObject(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A JSON array as a list of objects of the class.
     */
    public static <T> List<T> toList(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Collects, depth first, the values of every field named key anywhere under node.
     */
    public static void getNode(JsonNode node, String key, List<JsonNode> result) {
        getNode(node, Collections.singletonList(key), result);
    }

    /**
     * Collects, depth first, the values of every field whose name is one of keys anywhere under node.
     */
    public static void getNode(JsonNode node, List<String> keys, List<JsonNode> result) {
        if (node == null) {
            return;
        }
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (keys.contains(field.getKey())) {
                    result.add(field.getValue());
                }
                getNode(field.getValue(), keys, result);
            }
        } else if (node.isArray()) {
            node.forEach(child -> getNode(child, keys, result));
        }
    }
}
