/*
 * Lists the fields a data view shows, as FieldInfo entries.
 */
package com.drarenor.athena.domain.modeldesign.dateview;

import java.util.List;

import lombok.Data;

@Data
public class DataViewShowField {
    private List<FieldInfo> field;
}
