/*
 * Builds single JSON key/value fragments without braces. For example, key a with value b gives
 * "a":"b", and key n with value 5 gives "n":5. Key and value are inserted as given, with no
 * escaping.
 */
package com.dorsavex.trace.yittrace.replay.datasource.util;

public class JsonUtils {

    public static String[] NUMBER_NODE_FORMAT = {"\"", "\":"};

    /**
     * A quote before the key plus quote-colon after it gives 1 + 2 = 3 characters.
     */
    public static int NUMBER_NODE_FORMAT_CHAR_LENGTH = NUMBER_NODE_FORMAT[0].length() + NUMBER_NODE_FORMAT[1].length();

    public static String[] STRING_NODE_FORMAT = {"\"", "\":\"", "\""};

    /**
     * The opening quote, quote-colon-quote and the closing quote give 1 + 3 + 1 = 5 characters.
     */
    public static int STRING_NODE_FORMAT_CHAR_LENGTH = STRING_NODE_FORMAT[0].length() + STRING_NODE_FORMAT[1].length() + STRING_NODE_FORMAT[2].length();

    public static String buildJsonStrNode(String key, String value) {
        // Capacity equals the exact output length, so the builder never grows; a null key or value
        // throws here on length().
        StringBuilder result = new StringBuilder(STRING_NODE_FORMAT_CHAR_LENGTH + key.length() + value.length());
        result.append(STRING_NODE_FORMAT[0]);
        result.append(key);
        result.append(STRING_NODE_FORMAT[1]);
        result.append(value);
        result.append(STRING_NODE_FORMAT[2]);
        return result.toString();
    }

    public static String buildJsonNumberNode(String key, int value) {
        String valueStr = Integer.toString(value);
        // Sizes by the decimal text of the number, so -12 adds 3 characters, sign included.
        StringBuilder result = new StringBuilder(NUMBER_NODE_FORMAT_CHAR_LENGTH + key.length() + valueStr.length());
        result.append(NUMBER_NODE_FORMAT[0]);
        result.append(key);
        result.append(NUMBER_NODE_FORMAT[1]);
        result.append(value);
        return result.toString();
    }
}
