/*
 * One sort entry of a data view: the order, its type and schema.
 */
package com.drarenor.athena.domain.modeldesign.dateview;

import lombok.Data;

@Data
public class DataViewOrder {
    private String order;
    private String orderType;
    private String schema;
}
