/*
 * Wraps one mechanism definition together with a type string.
 */
package com.drarenor.athena.dto.mechanism;

import com.drarenor.athena.mongodb.domain.mechanism.MechanismDefinition;

import lombok.Data;

@Data
public class MechanismDefinitionDto {
    private MechanismDefinition mechanismDefinition;
    private String type;
}
