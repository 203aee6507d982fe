package com.drarenor.athena.domain.pageview.work;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TaskDetailDataStateWork {
    private String code;
    private String dataFilterCode;
    private String operations;
}
