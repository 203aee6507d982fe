/*
 * Names a table, or a collection of tables, within an application, service and code; setters
 * return this for chaining.
 */
package com.drarenor.athena.domain.pagedesign;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CheckTableRelatedReq {
    private String application;
    private String code;
    private String serviceCode;
    private String tableId;
    private Collection<String> tableIdList;
}
