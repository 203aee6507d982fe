/*
 * Data state value object that declares no fields of its own.
 */
package com.drarenor.athena.dto.data;

import lombok.Data;

@Data
public class ApiModelDataStateVO {

}
