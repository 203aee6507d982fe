/*
 * Carries the inputs of a compile: Git clone path, application, token, branch, version, operating
 * unit, tenants, app type and whether the app is common. It is built with the Lombok builder or
 * either constructor.
 */
package com.drarenor.athena.domain.compile;

import com.drarenor.athena.domain.publish.PublishTenantInfo;
import com.drarenor.athena.domain.user.OperationUnit;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class CompileDto {
    private String gitClonePath;
    private String application;
    private String token;
    private String branch;
    private OperationUnit eocInfo;
    private List<PublishTenantInfo> adpTenantList;
    private Integer appType;
    private String version;
    private Boolean commonApp;
}

