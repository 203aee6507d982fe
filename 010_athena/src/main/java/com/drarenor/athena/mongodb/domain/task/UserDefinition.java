/*
 * Lombok holder pairing a choosePolicy string with a list of Identity objects.
 */
package com.drarenor.athena.mongodb.domain.task;

import java.util.List;

import lombok.Data;

@Data
public class UserDefinition {
    private String choosePolicy;
    private List<Identity> identities;
}
