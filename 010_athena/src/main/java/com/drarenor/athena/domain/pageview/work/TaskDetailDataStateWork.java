/*
 * Gives the runtime task detail state: its code, filter code, submit actions and operations.
 */
package com.drarenor.athena.domain.pageview.work;

import com.drarenor.athena.domain.pageview.work.operation.TaskOperationWork;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TaskDetailDataStateWork {
    private String code;
    private String dataFilterCode;
    /**
     * The wildcard lets a list of a subclass such as OpenWindowWork be set, but no element can be
     * added through the getter.
     */
    private List<? extends TaskOperationWork> operations;
    private List<DataSourceWork> submitActions;
}
