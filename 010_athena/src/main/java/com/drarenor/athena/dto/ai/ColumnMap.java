package com.drarenor.athena.dto.ai;

import java.util.LinkedHashMap;

/**
 * The columns of an Excel sheet by title; setValue records where the header row has a title.
 */
public class ColumnMap extends LinkedHashMap<String, ExcelModelMap> {

    public ColumnMap build(ExcelModelMap... maps) {
        for (ExcelModelMap map : maps) {
            put(map.getTitle(), map);
        }
        return this;
    }

    public void setValue(String title, int index) {
        get(title).setIndex(index);
    }
}
