/*
 * Carries the application of a model copy example; Lombok generates the accessors.
 */
package com.drarenor.athena.mongodb.domain.modelExample;

import lombok.Data;

@Data
public class ModelCopyExample {
    private String application;
}
