package com.drarenor.athena.mlops.domain.dataset;

import lombok.Data;

/**
 * Where a data set pulled from an interface comes from: the data environment and the interface
 * name.
 */
@Data
public class Config {
    private String dataEnv;
    private String interfaceName;
}
