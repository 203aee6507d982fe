package com.drarenor.athena.utils;

import java.util.UUID;

/**
 * Random ids: a bare UUID without dashes, or one behind a type prefix.
 */
public class GenerateUUID {

    public static String generatorUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String generatorID(String type) {
        return type + "_" + generatorUUID();
    }
}
