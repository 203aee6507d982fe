package com.drarenor.athena.mlops.domain.model;

import lombok.Data;

/**
 * A column of a model's training data: columnType "0" = time, "1" = feature, "2" = target; only
 * selected columns are used.
 */
@Data
public class ModelDataConfig {
    private String name;
    private String nickName;
    private String type;
    private String format;
    private String columnType;
    private Boolean selected;
}
