/*
 * Holds two lists of UI elements, one for the page and one for the detail view.
 */
package com.drarenor.athena.domain.pagedesign;

import java.util.List;

import lombok.Data;

@Data
public class PageDesignElementVO {

    private List<PageUIElement> pageUIElement;

    private List<PageUIElement> detailUIElement;
}
