/*
 * For one application, group and code, lists the draft and effective tasks, each with the task
 * codes and data-state codes they refer to, and a separate list of task codes.
 */
package com.drarenor.athena.dto.task;

import com.drarenor.athena.mongodb.domain.task.Task;

import java.util.List;

import lombok.Data;

@Data
public class ProjectTaskGraphDto {
    private String application;
    private String code;
    private List<String> draftRefDataStatesCodes;
    private List<String> draftRefTaskCodes;
    private List<Task> draftTask;
    private List<String> effectRefDataStatesCodes;
    private List<String> effectRefTaskCodes;
    private List<Task> effectTasks;
    private String groupCode;
    private List<String> taskCodes;
}
