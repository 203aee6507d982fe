package com.drarenor.athena.mongodb.domain.process;

import lombok.Data;

/**
 * How a node's save and submit buttons behave.
 */
@Data
public class StrategyConfig {
    private Savestrategy saveStrategy;
    private Savestrategy submitStrategy;
}
