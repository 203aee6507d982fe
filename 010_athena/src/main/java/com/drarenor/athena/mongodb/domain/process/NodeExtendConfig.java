package com.drarenor.athena.mongodb.domain.process;

import com.drarenor.athena.domain.pageview.work.DataSourceWork;
import com.drarenor.athena.mongodb.domain.task.Identity;

import java.util.List;

import lombok.Data;

/**
 * The reassignment settings of a task node: whether it can be reassigned, to whom (assignTo) and the action run then.
 */
@Data
public class NodeExtendConfig {
    private DataSourceWork action;
    private Boolean assignAble;
    private AssignTo assignTo;
    private String transferAction;
    private String transferExecutor;

    public void initAssignTo(List<Identity> identities) {
        this.assignTo = new AssignTo().setIdentities(identities);
    }
}
