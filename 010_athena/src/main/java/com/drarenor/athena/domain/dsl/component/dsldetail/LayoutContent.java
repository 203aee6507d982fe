/*
 * Holds the components of a layout's content area as generic maps.
 */
package com.drarenor.athena.domain.dsl.component.dsldetail;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class LayoutContent {
    private List<Map<String,Object>> group;
}
