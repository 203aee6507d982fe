/*
 * Gives a task detail without states: operations of any TaskOperationWork subtype and its submit
 * actions.
 */
package com.drarenor.athena.domain.pageview.work;

import com.drarenor.athena.domain.pageview.work.operation.TaskOperationWork;
import java.util.List;

import lombok.Data;

@Data
public class TaskDetailWork {
    private List<? extends TaskOperationWork> operations;
    private List<DataSourceWork> submitActions;
}
