/*
 * Groups the APIs of an action category under one type.
 */
package com.drarenor.athena.domain.modeldesign.model;

import java.util.List;

import lombok.Data;

@Data
public class ActionCategory {
    private List<ActionApi> apiSuffix;
    private String type;
}
