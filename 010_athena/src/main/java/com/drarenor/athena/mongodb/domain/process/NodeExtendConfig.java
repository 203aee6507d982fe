package com.drarenor.athena.mongodb.domain.process;

import com.drarenor.athena.domain.pageview.work.DataSourceWork;

import lombok.Data;

@Data
public class NodeExtendConfig {
    private DataSourceWork action;
    private Boolean assignAble;
    private String transferAction;
    private String transferExecutor;
}
