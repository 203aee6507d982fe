/*
 * Adds table-only settings to the base component: switches for the checkbox operation, automatic
 * row adding, saving column widths and user-defined changes, a table title, the field list, and
 * free-form setting and slots.
 */
package com.drarenor.athena.domain.dsl.component;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.dsl.AllFields;
import java.util.List;
import java.util.Map;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A table of a page layout.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GridComponent extends AbstractComponent {
    private Boolean checkboxOperation;
    private Boolean suppressAutoAddRow;
    private String tableTitle;
    private Boolean saveColumnsWidth;
    private Boolean disabledUserDefined;
    private List<AllFields> allFields;
    private JSONObject setting;
    private List<Map<String, Object>> slots;
}
