/*
 * One form field: its id, name, type, required flag and default. It can be made with the builder
 * or with either constructor.
 */
package com.drarenor.athena.domain.form;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class FormField {
    private String fieldId;
    private String fieldName;
    private String fieldType;
    private Boolean required;
    private String defaultValue;
}

