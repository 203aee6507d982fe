/*
 * Logs one branch operation on an application: operation type, source and target branches, who
 * started it, create and completion dates, result and message.
 */
package com.drarenor.athena.mongodb.domain.system;

import java.util.Date;

import lombok.Data;

import org.springframework.data.annotation.Id;

@Data
public class SysAppBranchLog {
    private String application;
    private Date completeDate;
    private String createBy;
    private Date createDate;
    private String message;
    @Id
    private String objectId;
    private String opRes;
    private String opType;
    private String sourceBranch;
    private String targetBranch;
}
