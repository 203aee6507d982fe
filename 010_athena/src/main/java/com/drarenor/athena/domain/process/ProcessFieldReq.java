/*
 * Requests the process fields for a node, with a form binding and a refresh flag.
 */
package com.drarenor.athena.domain.process;

import lombok.Data;

@Data
public class ProcessFieldReq {
    private BindFormVO bindForm;
    private String nodeId;
    private String processId;
    private Boolean refreshFlag;
}
