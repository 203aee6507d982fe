/*
 * Wraps a list of rules that are handled together as a batch.
 */
package com.drarenor.athena.mongodb.domain.rules;

import java.util.List;

import lombok.Data;

@Data
public class BatchRule {
    private List<Rule> rules;
}
