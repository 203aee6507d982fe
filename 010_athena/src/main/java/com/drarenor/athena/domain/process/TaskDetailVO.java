package com.drarenor.athena.domain.process;

import java.util.List;

import lombok.Data;

/**
 * The detail page model (task-detail, project-detail) built for a process node: its data states.
 */
@Data
public class TaskDetailVO {
    private List<DataStatesVO> dataStates;
}
