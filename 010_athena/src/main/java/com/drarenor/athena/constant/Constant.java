package com.drarenor.athena.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Shared constants: the assistant application type, and the container components of a page
 * with the keys removed from them when they are copied.
 */
public class Constant {
    public static final Integer APP_TYPE_ATHENA_ASSISTANT = 12;
    public static final List<String> SYSTEM_CONTAINER_COMPONENT_TYPE_LIST = Collections.unmodifiableList(Arrays.asList(
            "FORM_LIST", "ATHENA_TABLE", "TREE_TABLE", "TABS", "COLLAPSE", "LAYOUT", "CARD"));
    public static final List<String> SYSTEM_CONTAINER_COMPONENT_REMOVEKEY_LIST = Collections.unmodifiableList(Arrays.asList(
            "id", "schema", "path"));
}
