/*
 * Base model for page-layout components; the form, grid, button group and index group components
 * extend it. It holds the common display switches, the nested layout parts (content, header,
 * sider, tabs, columns, column defs, groups) and an open properties map. Settings without a named
 * field go into that map through get and put, and fastjson writes them inline next to the named
 * fields.
 */
package com.drarenor.athena.domain.dsl.component;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutContent;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutHeader;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutSider;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import lombok.Data;

@Data
public class AbstractComponent {
    private String id;
    private String type;
    private String title;
    private String dataType;
    private String schema;
    private String path;
    private String headerName;
    private String placeholder;
    private Boolean disabled;
    private Boolean filterable;
    private Boolean sortable;
    private Boolean rowGroupable;
    private JSONObject attribute;
    private List<String> schemas;
    private Map<String, MultiLanguageDTO> lang;
    private Boolean editable;
    private Boolean important;
    private Boolean checkbox;
    private LayoutContent content;
    private LayoutHeader header;
    private LayoutSider sider;
    private Collection<?> tabs;
    /**
     * Components nest here recursively, and each GirdColumnDef in columnDefs holds components of
     * its own, so a layout can be a deep tree.
     */
    private List<AbstractComponent> columns;
    private List<GirdColumnDef> columnDefs;
    private List<Map<String, Object>> group;
    private Object operations;
    private Object enumKey;
    private Object options;
    private Set<String> hideFields;
    /**
     * Component settings without a field of their own (e.g. mode, format), written inline with the others.
     */
    @JSONField(unwrapped = true)
    private Map<String, Object> properties = new LinkedHashMap<>();

    /**
     * Reads only the properties map, never a named field, and gives null for a key that was never
     * put.
     */
    public Object get(String key) {
        return properties.get(key);
    }

    /**
     * A LinkedHashMap keeps keys in insertion order; putting an existing key replaces its value
     * but keeps its first position.
     */
    public void put(String key, Object value) {
        properties.put(key, value);
    }
}
