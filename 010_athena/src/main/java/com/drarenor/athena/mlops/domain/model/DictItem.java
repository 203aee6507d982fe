package com.drarenor.athena.mlops.domain.model;

import lombok.Data;

/**
 * A named setting of a model (a preprocessing step, a feature step, a hyper-parameter or a
 * feature's importance) with its value.
 */
@Data
public class DictItem {
    private String name;
    private Object value;
}
