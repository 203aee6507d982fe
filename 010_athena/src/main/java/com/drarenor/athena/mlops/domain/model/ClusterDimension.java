package com.drarenor.athena.mlops.domain.model;

import lombok.Data;

/**
 * The period time-series data is grouped by: a unit ("0" = none) and how many units.
 */
@Data
public class ClusterDimension {
    private String unit;
    private Integer value;
}
