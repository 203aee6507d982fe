package com.drarenor.athena.domain.ai;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The component a field is shown with on a page (showOnPage, e.g. "edit"): its type, options, pinning and group.
 */
@Data
public class GptComponent {
    /** The field it belongs to: field id, or "table.fieldId" for a child table's field. */
    private String schema;
    private String showOnPage;
    private String type;
    private List<Map<String, Object>> option;
    private String pinned;
    private List<String> group;
}
