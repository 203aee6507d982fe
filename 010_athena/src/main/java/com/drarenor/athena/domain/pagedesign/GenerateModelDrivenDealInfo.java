/*
 * Pairs an OperationEnum operation with a table type string.
 */
package com.drarenor.athena.domain.pagedesign;

import com.drarenor.athena.constant.modelDriven.OperationEnum;

import lombok.Data;

@Data
public class GenerateModelDrivenDealInfo {
    private OperationEnum operateType;
    private String tableType;
}
