package com.drarenor.athena.mlops.domain.dataset;

import lombok.Data;

/**
 * The object-store file holding a data set's data for one environment.
 */
@Data
public class EnvObsFileInfo {
    private String obsKey;
    private String obsShareUrl;
}
