/*
 * Holds the product and target product strings of a model-driven SQL export.
 */
package com.drarenor.athena.domain.pagedesign.sqlexport;

import lombok.Data;

@Data
public class AppInfo {
    private String prod;
    private String targetProd;
}
