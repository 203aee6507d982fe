/*
 * Describes a project detail design: its data states and the enableDataState string.
 */
package com.drarenor.athena.domain.pageview;

import java.util.List;

import lombok.Data;

@Data
public class ProjectDetailDesign {
    private List<ProjectDetailDataStateDesign> dataStates;
    private String enableDataState;
}
