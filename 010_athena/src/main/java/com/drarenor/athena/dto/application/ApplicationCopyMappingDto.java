/*
 * Carries the source and target codes, prefixes, tenants, user identity, token and a string
 * mapping for one copy operation, with chained Lombok setters. Fields not set stay null.
 */
package com.drarenor.athena.dto.application;

import com.drarenor.athena.mongodb.domain.application.Application;
import com.google.gson.Gson;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ApplicationCopyMappingDto {
    private String sourceAppCode;
    private String targetAppCode;
    private Application application;
    private String prefix;
    private String sourcePrefix;
    private String sourceTenantId;
    private String tenantId;
    private String userName;
    private String userId;
    private String empId;
    /**
     * Starts null; callers must assign a map before reading entries.
     */
    private Map<String, String> mapping;
    private String modelCode;
    private String serviceCode;
    private String businessCode;
    private String teamId;
    private String token;
    /**
     * Each instance creates its own Gson when constructed, so callers need not supply one.
     */
    private Gson gson = new Gson();
}
