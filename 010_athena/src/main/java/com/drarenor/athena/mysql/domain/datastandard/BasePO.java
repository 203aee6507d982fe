package com.drarenor.athena.mysql.domain.datastandard;

/**
 * Common base of the data-standard tables.
 */
public class BasePO {
}
