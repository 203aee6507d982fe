package com.drarenor.athena.enums;

/**
 * The application operations a solution permission is verified for.
 */
public enum SolutionPermissionVerificationEnum {
    CREATE,
    COMPILE,
    PUBLISH,
    SWITCH
}
