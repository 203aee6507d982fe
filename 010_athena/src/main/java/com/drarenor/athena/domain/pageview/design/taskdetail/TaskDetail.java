/*
 * Holds the task detail of a task as a JSON string.
 */
package com.drarenor.athena.domain.pageview.design.taskdetail;

import lombok.Data;

@Data
public class TaskDetail {
    private String json;
    private String taskCode;
}
