/*
 * A built-in attribute: its code, attr, display name and category.
 */
package com.drarenor.athena.mongodb.domain.tag;

import lombok.Data;

@Data
public class BuiltInData {
    private String attr;
    private String attrName;
    private String category;
    private String code;
}
