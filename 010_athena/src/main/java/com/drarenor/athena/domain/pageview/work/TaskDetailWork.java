package com.drarenor.athena.domain.pageview.work;

import java.util.List;

import lombok.Data;

@Data
public class TaskDetailWork {
    private String operations;
    private List<DataSourceWork> submitActions;
}
