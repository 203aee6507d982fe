/*
 * Mutable join description for one table; its join list holds further TableJoin objects, forming a
 * recursive join tree.
 */
package com.drarenor.athena.domain.modeldesign.dateview;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TableJoin {
    private String table;
    private String path;
    private List<AssociatedField> associatedFields;
    private List<TableJoin> join;
    private List<DataViewCondition> conditions;
}
