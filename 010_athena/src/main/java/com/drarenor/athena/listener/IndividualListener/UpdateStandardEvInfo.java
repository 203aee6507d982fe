package com.drarenor.athena.listener.IndividualListener;

import lombok.Data;

/**
 * A standard event of a standard branch changed; the individual (case) applications built on it are told.
 */
@Data
public class UpdateStandardEvInfo {
    private String application;
    private String bizCode;
    private String eventId;
    private String stdBranch;
}
