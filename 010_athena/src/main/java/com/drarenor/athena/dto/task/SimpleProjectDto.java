/*
 * Holds a project's code and name together with its projectFrom value.
 */
package com.drarenor.athena.dto.task;

import lombok.Data;

@Data
public class SimpleProjectDto {
    private String code;
    private String name;
    private String projectFrom;
}
