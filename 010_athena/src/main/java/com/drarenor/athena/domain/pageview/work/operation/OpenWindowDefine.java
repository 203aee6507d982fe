/*
 * Describes what an open window shows: the action loading all its data, its buttons, its title
 * with translations, and string flags for multiple select, first-row selection and the array it
 * applies to.
 */
package com.drarenor.athena.domain.pageview.work.operation;

import com.drarenor.athena.domain.pageview.Multilingual;
import com.drarenor.athena.domain.pageview.work.ButtonWork;
import com.drarenor.athena.domain.pageview.work.DataSourceWork;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OpenWindowDefine {
    private DataSourceWork allAction;
    private String applyToArray;
    private List<ButtonWork> buttons;
    private Map<String,Multilingual> language;
    private String multipleSelect;
    private String selectedFirstRow;
    private String title;
}
