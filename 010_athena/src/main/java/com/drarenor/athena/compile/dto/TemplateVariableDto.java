/*
 * Lombok builder and data holder for a template variable, with code and name plus appCode and
 * groupCode fields.
 */
package com.drarenor.athena.compile.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class TemplateVariableDto {
    private String code;
    private String name;
    private String appCode;
    private String groupCode;
}

