/*
 * Describes a designer-side open-window operation: where it applies, the data source feeding the
 * window, its buttons, and its multilingual titles and description.
 */
package com.drarenor.athena.domain.pageview.operation;

import com.drarenor.athena.domain.pageview.ButtonDesign;
import com.drarenor.athena.domain.pageview.DataSourceDesign;
import com.drarenor.athena.domain.pageview.Multilingual;

import java.util.List;

import lombok.Data;

@Data
public class OpenWindowDesign {
    private String applyToArray;
    private String applyToField;
    private List<ButtonDesign> buttons;
    private DataSourceDesign dataSource;
    private Multilingual description;
    private String model;
    /**
     * multipleSelect and selectedFirstRow are strings rather than booleans, so their values arrive
     * as text.
     */
    private String multipleSelect;
    private Multilingual openWindowTitle;
    private String operate;
    private String selectedFirstRow;
    private String target;
    private Multilingual title;
}
