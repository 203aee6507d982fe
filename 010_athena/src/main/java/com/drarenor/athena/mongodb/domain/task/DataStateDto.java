/*
 * A data state: its code, name, data code and group code.
 */
package com.drarenor.athena.mongodb.domain.task;

import lombok.Data;

@Data
public class DataStateDto {
    private String code;
    private String dataCode;
    private String groupCode;
    private String name;
}
