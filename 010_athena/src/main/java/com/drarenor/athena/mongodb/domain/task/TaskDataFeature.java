/*
 * Lombok data holder carrying a single code string, with generated accessors, equals, hashCode and
 * toString.
 */
package com.drarenor.athena.mongodb.domain.task;

import lombok.Data;

@Data
public class TaskDataFeature {
    private String code;
}
