/*
 * Describes a designer-side data filter: its type, its title and description in each locale, the
 * data source it applies to, the API and default filter strings, and the row size type.
 */
package com.drarenor.athena.domain.pageview;

import lombok.Data;

@Data
public class DataFilterDesign {
    private String apiCondition;
    private String apiFilter;
    private String applyTo;
    private String dataSourceName;
    private String defaultFilter;
    private Multilingual description;
    private String rowSizeType;
    private Multilingual title;
    private String type;
}
