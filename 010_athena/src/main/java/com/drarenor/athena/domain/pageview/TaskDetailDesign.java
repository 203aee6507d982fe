/*
 * Describes a task detail design, made of its list of data states.
 */
package com.drarenor.athena.domain.pageview;

import java.util.List;

import lombok.Data;

@Data
public class TaskDetailDesign {
    private List<TaskDetailDataStateDesign> dataStates;
}
