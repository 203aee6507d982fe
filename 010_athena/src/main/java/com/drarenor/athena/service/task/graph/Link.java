package com.drarenor.athena.service.task.graph;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A directed edge from the node with id source to the node with id target.
 */
@Data
@AllArgsConstructor
public class Link {
    private String source;
    private String target;
}
