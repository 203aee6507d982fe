package com.drarenor.athena.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Redis list keys of the favourites of a category: public ones, and private ones (the user id is
 * appended).
 */
public class FavouriteConstant {
    private static final Map<String, String> REDIS_PUBLIC_MAP = new HashMap<>();
    private static final Map<String, String> REDIS_PRIVATE_MAP = new HashMap<>();

    static {
        for (String category : new String[]{"dtd", "component", "template"}) {
            REDIS_PUBLIC_MAP.put(category, "athena:favourite:public:" + category);
            REDIS_PRIVATE_MAP.put(category, "athena:favourite:private:" + category + ":");
        }
    }

    public static Map<String, String> getREDIS_PUBLIC_MAP() {
        return REDIS_PUBLIC_MAP;
    }

    public static Map<String, String> getREDIS_PRIVATE_MAP() {
        return REDIS_PRIVATE_MAP;
    }
}
