/*
 * Summary of a Wait node within a process: its process, node id and type, tenant, version and
 * status, plus the script and unique keys of its wakeup; objectId maps to the MongoDB _id.
 */
package com.drarenor.athena.mongodb.domain.process;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import lombok.Data;

import org.springframework.data.annotation.Id;

@Data
public class WaitNodeSimpleInfo {
    private String adpStatus;
    private String adpVersion;
    private String application;
    private MultiLanguageDTO lang;
    private String name;
    private String nodeId;
    private String nodeType;
    @Id
    private String objectId;
    private String processId;
    private String processName;
    private String script;
    private String tenantId;
    private String type;
    private String uniKeys;
}
