/*
 * Basic identity of an action: id, code, data source name and source type.
 */
package com.drarenor.athena.domain.modeldesign.model.action;

import lombok.Data;

@Data
public class ActionBasicVo {
    private String actionId;
    private String code;
    private String dataSourceName;
    private String sourceType;
}
