/*
 * Declares no fields; Lombok generates only equals, hashCode and toString.
 */
package com.drarenor.athena.mongodb.domain.rules;

import lombok.Data;

@Data
public class RuleSnapshot {

}
