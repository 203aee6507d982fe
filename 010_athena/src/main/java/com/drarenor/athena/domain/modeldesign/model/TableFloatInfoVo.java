/*
 * Lists tables at one floor; floor defaults to 0 when unset.
 */
package com.drarenor.athena.domain.modeldesign.model;

import java.util.List;

import lombok.Data;

@Data
public class TableFloatInfoVo {
    private int floor;
    private List<TableFloatTableVo> tables;
}
