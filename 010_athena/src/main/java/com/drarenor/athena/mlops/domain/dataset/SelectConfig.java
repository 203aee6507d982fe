package com.drarenor.athena.mlops.domain.dataset;

import lombok.Data;

/**
 * The choice of data made on a data set (stored with the data set's config).
 */
@Data
public class SelectConfig {
}
