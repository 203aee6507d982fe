/*
 * Describes a field by key, name, data type and component type; fields nests child descriptions
 * recursively.
 */
package com.drarenor.athena.datamap.common;

import java.util.List;

import lombok.Data;

@Data
public class FieldDescription {
    private String componentType;
    private String dataType;
    private List<FieldDescription> fields;
    private String key;
    private String name;
    private String required;
}
