/*
 * One grid column or column group: its header text and locales, bound path, pin side, level, width
 * and the components it holds.
 */
package com.drarenor.athena.domain.dsl.component;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
public class GirdColumnDef {
    private List<AbstractComponent> columns;
    private String headerName;
    private Map<String, MultiLanguageDTO> lang;
    private String path;
    private String pinned;
    private Integer level;
    private String width;
}

