package com.drarenor.athena.service.task.graph;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A node of a directed graph, named by its id.
 */
@Data
@AllArgsConstructor
public class Node {
    private String id;
}
