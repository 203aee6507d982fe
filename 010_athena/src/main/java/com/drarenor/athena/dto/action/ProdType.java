/*
 * A precision value paired with the product it applies to.
 */
package com.drarenor.athena.dto.action;

import lombok.Data;

@Data
public class ProdType {
    private String precision;
    private String prod_name;
}
