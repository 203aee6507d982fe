/*
 * Whole configuration of a process: its nodes and the links between them, input data, project name
 * and description, and subject rule.
 */
package com.drarenor.athena.mongodb.domain.process;

import java.util.List;

import lombok.Data;

@Data
public class ProcessConfig {
    private Boolean enableCustomProjectCard;
    private String inputData;
    private List<ProcessConfigLink> links;
    private List<ProcessConfigNode> nodes;
    private String projectDescription;
    private String projectName;
    private String sourceName;
    private String subjectRule;
}
