/*
 * Describes an associated table by its name, join field and selected fields; chained setters
 * return this, so all three can be set in one expression.
 */
package com.drarenor.athena.domain.pagedesign;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AssociatedInfo {
    private String tableName;
    private ModelField joinField;
    private List<ModelField> associatedFields = new ArrayList<>();
}
