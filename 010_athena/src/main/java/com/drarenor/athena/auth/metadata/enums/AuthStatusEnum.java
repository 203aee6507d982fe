package com.drarenor.athena.auth.metadata.enums;

/**
 * State of a role: asked for and waiting for an audit, or given.
 */
public enum AuthStatusEnum {
    TO_AUDIT,
    PASSED
}
