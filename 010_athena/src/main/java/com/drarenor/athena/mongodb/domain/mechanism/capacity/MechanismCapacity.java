/*
 * Holds a mechanism capacity document with only its code; Jackson skips any other stored fields
 * when it reads one.
 */
package com.drarenor.athena.mongodb.domain.mechanism.capacity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@Document("mechanismCapacity")
public class MechanismCapacity {
    private String code;
}
