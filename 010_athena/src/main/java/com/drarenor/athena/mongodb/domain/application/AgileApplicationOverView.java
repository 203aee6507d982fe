/*
 * Builder plus both constructors; the all-arguments one takes the counts in field order, and unset
 * counts stay null rather than zero.
 */
package com.drarenor.athena.mongodb.domain.application;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Counts of the objects of an agile data application.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgileApplicationOverView {
    private Long datasetCount;
    private Long metricCount;
    private Long screenCount;
    private Long screenFlowCount;
    private Long sceneFlowCount;
    private Long sceneTriggeredCount;
}
