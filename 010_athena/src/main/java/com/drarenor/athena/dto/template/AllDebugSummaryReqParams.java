/*
 * Asks for a debug summary by rid and wid, with a loopInfo string.
 */
package com.drarenor.athena.dto.template;

import lombok.Data;

@Data
public class AllDebugSummaryReqParams {
    private String loopInfo;
    private String rid;
    private String wid;
}
