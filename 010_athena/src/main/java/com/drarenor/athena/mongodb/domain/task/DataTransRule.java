/*
 * Names an activity, data key, input data code and type.
 */
package com.drarenor.athena.mongodb.domain.task;

import lombok.Data;

@Data
public class DataTransRule {
    private String activityCode;
    private String dataKey;
    private String inputDataCode;
    private String type;
}
