/*
 * Holds only a code.
 */
package com.drarenor.athena.mongodb.domain.activity;

import lombok.Data;

@Data
public class Package {
    private String code;
}
