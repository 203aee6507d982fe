/*
 * A schema name and whether that node is unique.
 */
package com.drarenor.athena.domain.dsl.component.dsldetail;

import lombok.Data;

@Data
public class LayoutNode {
    private Boolean isUnique;
    private String schema;
}
