/*
 * Names the task code to copy, the new code and name, and the related application and group.
 */
package com.drarenor.athena.dto.task;

import lombok.Data;

@Data
public class TaskCopyVo {
    private String newTaskCode;
    private String newTaskName;
    private String relationApplication;
    private String relationGroupCode;
    private String taskCode;
}
