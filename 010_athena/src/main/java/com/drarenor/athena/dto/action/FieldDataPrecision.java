/*
 * A field's precision, listed once per product type.
 */
package com.drarenor.athena.dto.action;

import java.util.List;

import lombok.Data;

@Data
public class FieldDataPrecision {
    private List<ProdType> prod_type;
}
