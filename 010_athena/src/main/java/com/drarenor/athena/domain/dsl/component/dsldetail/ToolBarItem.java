/*
 * One toolbar button: its id, type, icon, title and per-locale titles, its customized flag and
 * copy settings. sequence is a primitive int, so it reads 0 when not set.
 */
package com.drarenor.athena.domain.dsl.component.dsldetail;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ToolBarItem {
    private List<LayoutCopyConfig> copyConfigs;
    private String icon;
    private String id;
    private Boolean isCustomize;
    private Map<String,Map<String,String>> lang;
    private int sequence;
    private String title;
    private String type;
}
