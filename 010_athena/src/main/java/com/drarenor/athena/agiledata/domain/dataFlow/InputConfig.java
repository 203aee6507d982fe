/*
 * Lombok @Data class without fields; instances carry no values.
 */
package com.drarenor.athena.agiledata.domain.dataFlow;

import lombok.Data;

@Data
public class InputConfig {

}
