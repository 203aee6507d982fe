/*
 * Holds the submitChanged flag of a save or submit strategy; null when unset.
 */
package com.drarenor.athena.mongodb.domain.process;

import lombok.Data;

@Data
public class Savestrategy {
    private Boolean submitChanged;
}
