/*
 * Result of adding a business object: its code and model path.
 */
package com.drarenor.athena.dto.individualApp;

import lombok.Data;

@Data
public class AddBusinessResDto {
    private String businessCode;
    private String modelPath;
}
