package com.drarenor.athena.mongodb.domain.application;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Counts of the objects of an agile inquiry application.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgileInquiryApplicationOverView {
    private Long dataSetCount;
    private Integer dataSourceCount;
    private Long habitCount;
    private Long nounCount;
}
