/*
 * Mobile field list of a data view, plus a data_name string.
 */
package com.drarenor.athena.domain.modeldesign.dateview;

import java.util.List;

import lombok.Data;

@Data
public class DataViewShowFieldMobile {
    private String data_name;
    private List<FieldInfoMobile> field;
}
