/*
 * Wraps an open-window definition as business data; equality compares only the definition.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.mongodb.domain.application.OpenWindowDefinition;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class OpenWindowDefinitionBusinessDataDto extends BusinessDataDto {
    private OpenWindowDefinition openWindowDefinition;
}
