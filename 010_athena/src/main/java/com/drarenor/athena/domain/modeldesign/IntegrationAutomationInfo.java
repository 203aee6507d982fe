/*
 * Holds a typed free-form JSON payload for an application and tenant, with who created and last
 * edited it and when.
 */
package com.drarenor.athena.domain.modeldesign;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import lombok.Data;

@Data
public class IntegrationAutomationInfo {
    private String application;
    private String createBy;
    private Date createDate;
    private String editBy;
    private Date editDate;
    private JSONObject jsonObject;
    private String tenantId;
    private String type;
    private Long userId;
}
