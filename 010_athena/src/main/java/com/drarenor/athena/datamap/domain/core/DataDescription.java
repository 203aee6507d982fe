/*
 * Names a piece of data and gives its structure as a root field description.
 */
package com.drarenor.athena.datamap.domain.core;

import com.drarenor.athena.datamap.common.FieldDescription;

import lombok.Data;

@Data
public class DataDescription {
    private FieldDescription dataStruct;
    private String name;
}
