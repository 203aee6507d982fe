/*
 * Has no fields, so Lombok @Data gives it only equals, hashCode and toString.
 */
package com.drarenor.athena.domain.approve;

import lombok.Data;

@Data
public class TmInitiator {

}
