/*
 * Pairs an athenaKey with a proVarKey.
 */
package com.drarenor.athena.mongodb.domain.task;

import lombok.Data;

@Data
public class AtmcData {
    private String athenaKey;
    private String proVarKey;
}
