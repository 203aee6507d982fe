/*
 * Holds only the code of one feature in a feature set.
 */
package com.drarenor.athena.mongodb.domain.data;

import lombok.Data;

@Data
public class Feature {
    private String code;
}
