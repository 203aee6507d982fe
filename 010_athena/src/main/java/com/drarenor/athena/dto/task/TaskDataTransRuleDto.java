/*
 * Links a task and an activity to an input data code, a data key and a type; it is built with the
 * builder or setters.
 */
package com.drarenor.athena.dto.task;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskDataTransRuleDto {
    private String activityCode;
    private String dataKey;
    private String inputDataCode;
    private String taskCode;
    private String type;
}
