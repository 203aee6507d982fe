/*
 * Holds three lists of model persistence objects (assignments, fields and relations) so they
 * travel together as one value.
 */
package com.drarenor.athena.mysql.domain.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ModelConvertByPageDesignModel {
    private List<ModelAssignmentPO> modelAssignmentPOs;
    private List<ModelFieldPO> modelFieldPOs;
    private List<ModelRelationPO> modelRelationPOs;
}
