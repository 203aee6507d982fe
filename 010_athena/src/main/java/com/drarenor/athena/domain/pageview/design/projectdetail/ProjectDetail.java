/*
 * Holds the project detail of a task as a JSON string.
 */
package com.drarenor.athena.domain.pageview.design.projectdetail;

import lombok.Data;

@Data
public class ProjectDetail {
    private String json;
    private String taskCode;
}
