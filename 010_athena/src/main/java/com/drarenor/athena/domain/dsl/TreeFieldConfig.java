/*
 * One node field of a tree, with its required and shown flags.
 */
package com.drarenor.athena.domain.dsl;

import lombok.Data;

@Data
public class TreeFieldConfig {
    private Boolean isRequired;
    private Boolean isShow;
    private String name;
}
