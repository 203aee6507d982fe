/*
 * Unchecked exception for business failures. It carries a message, a cause or both, plus a string
 * error code that stays null unless one of the two code constructors sets it.
 */
package com.drarenor.athena.base;

import lombok.Getter;

/**
 * Business failure; the message is meant for the caller, errorCode is optional.
 */
@Getter
public class BusinessException extends RuntimeException {
    private String errorCode;

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(Throwable cause) {
        super(cause);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }

    public BusinessException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * An Integer code is stored as its decimal text, so 10001 becomes "10001"; a null Integer
     * becomes the string "null".
     */
    public BusinessException(Integer errorCode, String message) {
        this(String.valueOf(errorCode), message);
    }
}
