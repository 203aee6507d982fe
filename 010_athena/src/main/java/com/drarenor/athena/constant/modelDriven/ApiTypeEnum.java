/*
 * Lists the three kinds of model API, each with the lower-case code returned by getCode.
 */
package com.drarenor.athena.constant.modelDriven;

/**
 * Kinds of model API.
 */
public enum ApiTypeEnum {
    CREATE("create"),
    DETAIL("detail"),
    LIST("list");

    private final String code;

    ApiTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
