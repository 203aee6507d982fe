package com.drarenor.athena.listener.IndividualListener;

import lombok.Data;

/**
 * A model of a standard branch changed; the individual (case) applications built on it are told.
 */
@Data
public class IndividualEvent {
    private String modelCode;
    private String serviceCode;
    private String stdBranch;
}
