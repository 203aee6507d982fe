/*
 * Gives the runtime project detail: its data states and the enableDataState string.
 */
package com.drarenor.athena.domain.pageview.work;

import java.util.List;

import lombok.Data;

@Data
public class ProjectDetailWork {
    private List<ProjectDetailDataStateWork> dataStates;
    private String enableDataState;
}
