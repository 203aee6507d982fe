/*
 * Asks for a debug detail identified by id, rid and wid, with a type and a loopInfo string.
 */
package com.drarenor.athena.dto.template;

import lombok.Data;

@Data
public class AllDebugDetailReqParams {
    private String id;
    private String loopInfo;
    private String rid;
    private String type;
    private String wid;
}
