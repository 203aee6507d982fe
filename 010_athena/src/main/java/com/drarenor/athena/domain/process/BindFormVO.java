/*
 * Binds a form by code, type, model code and service code.
 */
package com.drarenor.athena.domain.process;

import lombok.Data;

@Data
public class BindFormVO {
    private String formCode;
    private String modelCode;
    private String serviceCode;
    private String type;
}
