/*
 * Plain data holder whose accessors, field-by-field equals and hashCode, and toString are all
 * generated by Lombok; it has no logic of its own. Instances nest through the group list to form a
 * tree.
 */
package com.drarenor.athena.domain.dsl.component.dsldetail;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class LayoutTabsGroup {

    private String type;
    private String path;
    private String dataType;
    /**
     * Boxed Boolean fields like this one stay null when never set, unlike the primitive booleans
     * further down, which default to false.
     */
    private Boolean checkbox;
    private Boolean rowDelete;
    private Boolean rowIndex;
    private Boolean editable;
    private Boolean rowSpanTree;
    private String schema;
    private List<Map<String, Object>> columnDefs;
    private List<LayoutTabsField> allFields;
    private JSONObject setting;
    private List<String> hideDefaultToolbar;
    private Boolean saveColumnsWidth;
    private Boolean suppressAutoAddRow;
    private Boolean disabledUserDefined;
    private List<LayoutTabsGroupOperation> operations;
    private Map<String, MultiLanguageDTO> lang;


    private Map<String, Object> columns;
    private Map<String, Object> beforeSubmit;
    private Map<String, Object> afterSubmit;
    private String direction;
    private Boolean collapse;
    private String id;
    private String target;

    private String cId;
    /**
     * As primitives, level and width read as 0 when never set.
     */
    private int level;
    private int width;
    private boolean rowGroupable;
    private boolean filterable;
    private boolean sortable;
    private boolean disabled;

    private String label;

    /**
     * Child groups of the same type; the generated equals, hashCode and toString recurse into
     * them.
     */
    private List<LayoutTabsGroup> group;

}
