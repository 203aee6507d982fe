/*
 * Registers AbstractApplicationReplace for task business data. The TaskBusinessDataOperate
 * injected by Spring is passed to the superclass, and nothing is overridden.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.TaskBusinessDataDto;
import com.drarenor.athena.service.businessData.TaskBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class TaskApplicationReplace extends AbstractApplicationReplace<TaskBusinessDataDto> {

    public TaskApplicationReplace(TaskBusinessDataOperate operate) {
        super(operate);
    }
}
