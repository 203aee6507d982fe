/*
 * create returns one response holding the given graph and activity list as they are, with no
 * copying or null checks.
 */
package com.drarenor.athena.dto.task;

import com.drarenor.athena.mongodb.domain.activity.Activity;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowGraph;

import java.util.List;

import lombok.Data;

/**
 * A saved flow graph and the activities saved with it.
 */
@Data
public class FlowGraphResDTO {
    private FlowGraph flowGraph;
    private List<Activity> activities;

    public static FlowGraphResDTO create(FlowGraph flowGraph, List<Activity> activities) {
        FlowGraphResDTO dto = new FlowGraphResDTO();
        dto.setFlowGraph(flowGraph);
        dto.setActivities(activities);
        return dto;
    }
}
