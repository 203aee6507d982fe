/*
 * One field of a table: its data type, default, header text and path, and whether it is a data key
 * and shown.
 */
package com.drarenor.athena.domain.dsl;

import lombok.Data;

@Data
public class AllFields {
    private String dataType;
    private String defaultValue;
    private String headerName;
    private Boolean isDataKey;
    private Boolean isShow;
    private String name;
    private String path;
}
