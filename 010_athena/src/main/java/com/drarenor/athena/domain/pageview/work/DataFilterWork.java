package com.drarenor.athena.domain.pageview.work;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DataFilterWork {
    private String apiCondition;
    private String apiFilter;
    private String code;
    private String defaultFilter;
    private String applyTo;
}
