/*
 * Names an action related to a task by its action id and role.
 */
package com.drarenor.athena.domain.tag;

import lombok.Data;

@Data
public class TaskRelationActionParam {
    private String actionId;
    private String role;
    private String taskCode;
}
