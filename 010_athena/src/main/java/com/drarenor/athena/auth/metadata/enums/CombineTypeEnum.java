package com.drarenor.athena.auth.metadata.enums;

/**
 * How several permission questions combine.
 */
public enum CombineTypeEnum {
    AND,
    OR
}
