package com.drarenor.athena.dto.action;

import lombok.Data;

/**
 * A page of actions to list: whose ("global" platform actions, "appShare" actions of the tenant's common apps, else
 * the app's own), the search text on action id or name, the label, and whether ESP actions are included.
 */
@Data
public class FindActionsReqDto {
    private String type;
    private String appCode;
    private String condition;
    private String label;
    private Boolean needEsp;
    private Integer pageNum;
    private Integer pageSize;
}
