/*
 * Holds a debug back request by reqId, rid and wid, with a type string.
 */
package com.drarenor.athena.dto.template;

import lombok.Data;

@Data
public class DebugBackReqParams {
    private String reqId;
    private String rid;
    private String type;
    private String wid;
}
