/*
 * Holds one shared error code constant whose value is its own name.
 */
package com.drarenor.athena.constant;

public class ErrorCodeConstant {
    public static final String USER_NOT_LOGIN = "USER_NOT_LOGIN";
}
