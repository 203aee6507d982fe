package com.drarenor.athena.agiledata.domain.sceneTrigger;

import java.util.List;

import lombok.Data;

/**
 * Default data settings of a shown data set: calculated fields, how many rows to show and the
 * aggregation type.
 */
@Data
public class DefaultConfig {
    private List<CalculateConfig> calculation;
    private Integer showNum;
    private String polymerizationType;
}
