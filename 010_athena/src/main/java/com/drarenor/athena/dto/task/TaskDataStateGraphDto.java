/*
 * Holds a GraphVo of tasks and data states and an untyped graph, and lists separately the tasks
 * without a data state and the data states without a relation.
 */
package com.drarenor.athena.dto.task;

import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.task.Task;

import java.util.List;

import lombok.Data;

@Data
public class TaskDataStateGraphDto {
    private GraphVo dataStateTaskInfo;
    private Object graph;
    private List<Task> noDataStateTask;
    private List<DataState> noRelaDataState;
}
