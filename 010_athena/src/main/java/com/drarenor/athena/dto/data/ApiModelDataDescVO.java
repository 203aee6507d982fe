/*
 * Describes an API model's data as its states, a field structure tree and unique keys. Setters
 * return this, so calls can be chained.
 */
package com.drarenor.athena.dto.data;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ApiModelDataDescVO {
    private List<ApiModelDataStateVO> dataStates;
    private ApiModelDataStructVO dataStruct;
    private List<String> uniKeys;
}
