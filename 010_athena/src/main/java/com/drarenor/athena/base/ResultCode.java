/*
 * Fixed failure codes 10001 to 10005, each with an English message, which ResultBean.fail copies
 * into a response.
 */
package com.drarenor.athena.base;

/**
 * Failure codes carried in ResultBean.
 */
public enum ResultCode {
    PARAM_NOT_COMPLETE(10001, "Parameter is incomplete"),
    DATA_NOT_EXIST(10002, "Data does not exist"),
    ID_NOT_EXIST(10003, "Id does not exist"),
    PRIMARY_KEY_EXIST(10004, "Primary key already exists"),
    NO_AUDIT(10005, "No audit permission");

    private final Integer code;
    private final String message;

    ResultCode(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The accessors are named code() and message(), not getters.
     */
    public Integer code() {
        return code;
    }

    public String message() {
        return message;
    }
}
