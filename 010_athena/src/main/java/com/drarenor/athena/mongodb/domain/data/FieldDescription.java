/*
 * Recursive field tree: each node has a key, a name, a type and optional child fields.
 */
package com.drarenor.athena.mongodb.domain.data;

import java.util.List;

import lombok.Data;

@Data
public class FieldDescription {
    private String dataType;
    private List<FieldDescription> fields;
    private String key;
    private String name;
}
