/*
 * Holds the string settings of an open-window operation: the action and its parameter text, the
 * field it applies to, the back-fill text, the fields, the service name and the target.
 */
package com.drarenor.athena.domain.pagedesign;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OpenWindowAttr {
    private String actionId;
    private String actionParamStr;
    private String applyToField;
    private String backFillStr;
    private String fields;
    private String roleAttention;
    private String serviceName;
    private String target;
}
