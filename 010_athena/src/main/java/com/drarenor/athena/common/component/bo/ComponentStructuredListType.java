package com.drarenor.athena.common.component.bo;

/**
 * What a structured component list belongs to.
 */
public enum ComponentStructuredListType {
    Mechanism
}
