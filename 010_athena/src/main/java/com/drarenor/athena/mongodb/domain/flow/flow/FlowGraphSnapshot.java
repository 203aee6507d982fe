/*
 * Empty holder; @Data adds only equals, hashCode and toString.
 */
package com.drarenor.athena.mongodb.domain.flow.flow;

import lombok.Data;

@Data
public class FlowGraphSnapshot {

}
