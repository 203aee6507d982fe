/*
 * Names a collection and the field that holds its application.
 */
package com.drarenor.athena.mongodb.domain.system;

import lombok.Data;

@Data
public class SysTableDefinition {
    private String applicationKey;
    private String collection;
}
