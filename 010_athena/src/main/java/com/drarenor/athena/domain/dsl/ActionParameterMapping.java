/*
 * One parameter of an action: its name, whether it is required, where its value comes from, its
 * type and converter, and a value.
 */
package com.drarenor.athena.domain.dsl;

import lombok.Data;

@Data
public class ActionParameterMapping {
    private String name;
    private Boolean required;
    private String source;
    private String type;
    private String typeConverter;
    private String value;
}
