/*
 * Holds no data; @Data leaves it with object-style methods only.
 */
package com.drarenor.athena.dto.pageDesigner.fromKg;

import lombok.Data;

@Data
public class ApproveInformKg {

}
