/*
 * When a rule fires: its trigger type, point and condition.
 */
package com.drarenor.athena.mongodb.domain.rules;

import lombok.Data;

@Data
public class Trigger {
    private String condition;
    private String point;
    private String type;
}
