/*
 * Request body with no fields; Lombok still supplies equals, hashCode and toString.
 */
package com.drarenor.athena.domain.modeldesign;

import lombok.Data;

@Data
public class GetModelDefaultCustomPropertiesRequest {

}
