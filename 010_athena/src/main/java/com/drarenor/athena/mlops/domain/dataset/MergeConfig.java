package com.drarenor.athena.mlops.domain.dataset;

import lombok.Data;

/**
 * How a model's data sets are merged: the main data set's id.
 */
@Data
public class MergeConfig {
    private String main;
}
