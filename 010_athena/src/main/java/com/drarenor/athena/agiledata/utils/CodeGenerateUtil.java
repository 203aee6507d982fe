package com.drarenor.athena.agiledata.utils;

import cn.hutool.core.util.RandomUtil;

/**
 * Codes for copies and generated objects: the source code with a random suffix.
 */
public class CodeGenerateUtil {

    public static String generateRandomString(int length) {
        return RandomUtil.randomString(RandomUtil.BASE_CHAR_NUMBER_LOWER, length);
    }

    public static String generateCode(String code) {
        return code + "_" + generateRandomString(6);
    }

    public static String generateDataViewCode(String pageDesignCode) {
        return "DV_" + pageDesignCode + "_" + generateRandomString(6);
    }
}
