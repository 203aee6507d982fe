package com.drarenor.athena.auth.metadata.enums;

/**
 * Who holds an authority.
 */
public enum SubjectTypeEnum {
    USER
}
