/*
 * Prepares a task for import, export or copy. On top of the base renames, params.newCode can give
 * the task, and every string equal to its old code, a new code.
 */
package com.drarenor.athena.service.businessData.appDataImportExport;

import com.drarenor.athena.dto.businessData.TaskBusinessDataDto;
import com.drarenor.athena.service.businessData.TaskBusinessDataOperate;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * A task with its page view and process; params.newCode renames the task (and so the page view's
 * taskCode).
 */
@Component
public class TaskImportExportDataDeal extends AbstractImportExportDataDeal<TaskBusinessDataDto> {

    /**
     * Handles the data that the task business-data operate reads and writes.
     */
    public TaskImportExportDataDeal(TaskBusinessDataOperate operate) {
        super(operate);
    }

    /**
     * Maps the task's current code to newCode, for example T1 to T2. The base class then replaces
     * every "T1" string value in the JSON, which includes the page view's taskCode. The map stays
     * empty without newCode or a task.
     */
    @Override
    protected Map<String, String> codeMapping(TaskBusinessDataDto businessDataDto, Map<String, Object> params) {
        Map<String, String> codes = new HashMap<>();
        if (params.get("newCode") != null && businessDataDto.getTask() != null) {
            codes.put(businessDataDto.getTask().getCode(), String.valueOf(params.get("newCode")));
        }
        return codes;
    }
}
