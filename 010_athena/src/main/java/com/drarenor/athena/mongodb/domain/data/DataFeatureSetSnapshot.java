/*
 * Empty holder; @Data adds only equals, hashCode and toString.
 */
package com.drarenor.athena.mongodb.domain.data;

import lombok.Data;

@Data
public class DataFeatureSetSnapshot {

}
