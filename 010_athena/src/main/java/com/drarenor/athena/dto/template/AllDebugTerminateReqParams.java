/*
 * Names a debug run to stop by its rid and wid.
 */
package com.drarenor.athena.dto.template;

import lombok.Data;

@Data
public class AllDebugTerminateReqParams {
    private String rid;
    private String wid;
}
