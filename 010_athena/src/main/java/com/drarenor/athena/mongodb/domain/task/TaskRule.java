/*
 * Lombok holder for a list of task code strings, with generated accessors and equals.
 */
package com.drarenor.athena.mongodb.domain.task;

import java.util.List;

import lombok.Data;

@Data
public class TaskRule {
    private List<String> taskCodes;
}
