/*
 * Maps one action parameter by name and type to a value, with a type converter.
 */
package com.drarenor.athena.domain.pageview;

import lombok.Data;

@Data
public class ParamMapping {
    private String name;
    private String type;
    private String typeConverter;
    private String value;
}
