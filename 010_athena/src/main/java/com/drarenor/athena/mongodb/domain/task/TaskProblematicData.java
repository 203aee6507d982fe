/*
 * Lombok value holder for an item with an id, a name and a list of labels.
 */
package com.drarenor.athena.mongodb.domain.task;

import java.util.List;

import lombok.Data;

@Data
public class TaskProblematicData {
    private String id;
    private List<String> labels;
    private String name;
}
