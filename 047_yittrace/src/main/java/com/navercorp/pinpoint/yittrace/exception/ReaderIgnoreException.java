/*
 * An unchecked exception carrying a message and an optional cause, with no state beyond
 * RuntimeException.
 */
package com.navercorp.pinpoint.yittrace.exception;

public class ReaderIgnoreException extends RuntimeException{
    public ReaderIgnoreException(String message) {
        super(message);
    }

    public ReaderIgnoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
