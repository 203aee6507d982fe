package com.drarenor.athena.utils.git;

/**
 * What a recorded design change did to its document.
 */
public enum ActionType {
    CREATE,
    UPDATE,
    DELETE
}
