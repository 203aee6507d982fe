/*
 * Names one end state by its key, code and display name.
 */
package com.drarenor.athena.dto.data;

import lombok.Data;

@Data
public class EndStateDto {
    private String endKey;
    private String endStateCode;
    private String endStateName;
}
