/*
 * Has no fields; Lombok's equals treats any two instances as equal.
 */
package com.drarenor.athena.mongodb.domain.monitorRule;

import lombok.Data;

@Data
public class DynamicCondition {

}
