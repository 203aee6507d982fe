package com.drarenor.athena.mongodb.domain.template;

import lombok.Data;

/**
 * A task of an AD template: its type and sub-type, input parameters and the graph it is drawn with.
 */
@Data
public class Task {
    private String id;
    private String type;
    private String subType;
    private InputParameter inputParameters;
    private Object graphData;
}
