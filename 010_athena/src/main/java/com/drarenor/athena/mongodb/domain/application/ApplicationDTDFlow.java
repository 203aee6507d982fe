package com.drarenor.athena.mongodb.domain.application;

import com.drarenor.athena.mongodb.domain.task.Project;

import java.util.List;

import lombok.Data;

/**
 * The DTD flows of an application: the monitor rule flows and the manually startable projects.
 */
@Data
public class ApplicationDTDFlow {
    private List<List<MonitorRuleDTDFlow>> monitorRuleDTDFlows;
    private List<Project> projects;
}
