package com.drarenor.athena.base;

/**
 * A request that fails validation; the message says why.
 */
public class ValidateException extends RuntimeException {

    public ValidateException(String message) {
        super(message);
    }
}
