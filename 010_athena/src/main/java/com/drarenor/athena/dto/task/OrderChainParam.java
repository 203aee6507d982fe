/*
 * Holds an application, a group code and a start and end state code; each setter returns this, so
 * calls can be chained.
 */
package com.drarenor.athena.dto.task;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OrderChainParam {
    private String application;
    private String endStateCode;
    private String groupCode;
    private String startStateCode;
}
