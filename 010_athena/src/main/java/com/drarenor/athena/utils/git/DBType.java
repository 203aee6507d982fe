package com.drarenor.athena.utils.git;

/**
 * The store a recorded design change was written to.
 */
public enum DBType {
    MONGO,
    NEO4J
}
