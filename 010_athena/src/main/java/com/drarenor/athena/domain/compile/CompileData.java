/*
 * Carries a single code value, with Lombok accessors, equals and hashCode.
 */
package com.drarenor.athena.domain.compile;

import lombok.Data;

@Data
public class CompileData {
    private String code;
}
