/*
 * Lombok @Data class declaring no fields, so it holds no state.
 */
package com.drarenor.athena.agiledata.dto.dataFlow;

import lombok.Data;

@Data
public class FilterConditionDto {

}
