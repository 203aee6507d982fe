/*
 * A project's target: its code, name and execute type.
 */
package com.drarenor.athena.mongodb.domain.task;

import lombok.Data;

@Data
public class ProjectTarget {
    private String code;
    private String executeType;
    private String name;
}
