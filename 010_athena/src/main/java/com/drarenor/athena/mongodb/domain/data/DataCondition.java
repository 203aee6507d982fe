/*
 * Wraps a single condition expression held as text.
 */
package com.drarenor.athena.mongodb.domain.data;

import lombok.Data;

@Data
public class DataCondition {
    private String expression;
}
