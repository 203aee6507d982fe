/*
 * Describes a designer-side data source: the action id, its parameter mappings and its attached
 * actions.
 */
package com.drarenor.athena.domain.pageview;

import java.util.List;

import lombok.Data;

@Data
public class DataSourceDesign {
    private String actionId;
    private List<ParamMapping> actionParams;
    private String attachActions;
}
