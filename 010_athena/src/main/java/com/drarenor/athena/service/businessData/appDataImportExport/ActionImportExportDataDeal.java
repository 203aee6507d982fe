/*
 * Prepares an action's metadata for import, export or copy. The base class rewrites its codes, and
 * params.newActionId can also give the action a new id.
 */
package com.drarenor.athena.service.businessData.appDataImportExport;

import com.drarenor.athena.dto.businessData.ActionMetaDataBusinessDataDto;
import com.drarenor.athena.service.businessData.ActionBusinessDataOperate;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * An action's metadata; params.newActionId renames the action.
 */
@Component
public class ActionImportExportDataDeal extends AbstractImportExportDataDeal<ActionMetaDataBusinessDataDto> {

    /**
     * Handles the data that the action business-data operate reads and writes.
     */
    public ActionImportExportDataDeal(ActionBusinessDataOperate operate) {
        super(operate);
    }

    /**
     * Maps the current actionId to newActionId, for example a1 to a2. The base class then turns
     * every "a1" string in the JSON into "a2". These entries are added after actionIdMap, so they
     * override it. Without newActionId or metadata, the map stays empty.
     */
    @Override
    protected Map<String, String> codeMapping(ActionMetaDataBusinessDataDto businessDataDto, Map<String, Object> params) {
        Map<String, String> codes = new HashMap<>();
        if (params.get("newActionId") != null && businessDataDto.getActionMetaData() != null) {
            codes.put(businessDataDto.getActionMetaData().getActionId(), String.valueOf(params.get("newActionId")));
        }
        return codes;
    }
}
