/*
 * Field containers of a page design, grouped into four lists by use: browse, design, edit and
 * statement.
 */
package com.drarenor.athena.dto.activity;

import com.drarenor.athena.domain.pageview.design.FieldContainer;

import java.util.List;

import lombok.Data;

@Data
public class PageDesignFieldConfig {
    private List<FieldContainer> browseFieldContainer;
    private List<FieldContainer> designFieldContainer;
    private List<FieldContainer> editFieldContainer;
    private List<FieldContainer> statementFieldContainer;
}
