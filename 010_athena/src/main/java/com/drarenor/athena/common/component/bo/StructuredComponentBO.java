/*
 * Tree node of a structured component: a code, a component type and nested child nodes of the same
 * shape.
 */
package com.drarenor.athena.common.component.bo;

import com.drarenor.athena.common.component.ComponentTypeEnum;

import java.util.List;

import lombok.Data;

@Data
public class StructuredComponentBO {
    private String code;
    private List<StructuredComponentBO> subComponents;
    private ComponentTypeEnum type;
}
