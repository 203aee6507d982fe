package com.drarenor.athena.domain.ai;

import com.drarenor.athena.domain.pageview.ParamMapping;

import java.util.List;

import lombok.Data;

/**
 * An operation on a field the AI proposed (e.g. an open-window pick): the action called with its params, the fields
 * shown and the fields filled back from the picked row.
 */
@Data
public class GptOperation {
    /** The field it belongs to: field id, or "table.fieldId" for a child table's field. */
    private String schema;
    private String key;
    private String actionId;
    private List<ParamMapping> actionParams;
    private List<String> showFields;
    private List<BackFill> backFills;

    @Data
    public static class BackFill {
        private String backField;
        private String apiField;
    }
}
