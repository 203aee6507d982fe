/*
 * Declares role management on resources: applying for, auditing, granting and removing roles on
 * applications, the tenant and assignments. It also covers queries of authorities, policies and
 * the users holding roles on a resource, plus a check by type, id and actions, app-manager
 * initialisation and tenant-creator updates.
 */
package com.drarenor.athena.auth.service;

import com.drarenor.athena.auth.domain.GrantAuthParam;
import com.drarenor.athena.auth.domain.QueryAuthParam;
import com.drarenor.athena.auth.metadata.domain.Authority;
import com.drarenor.athena.auth.metadata.domain.AuthorityPolicy;
import com.drarenor.athena.auth.metadata.domain.ResourceRole;

import java.util.List;
import java.util.Map;

public interface AuthService {
    void applyForAuth(GrantAuthParam grantAuthParam);

    void auditAuth(GrantAuthParam grantAuthParam);

    void authVerificationSingleWithoutComb(String resourceType, String resourceId, String[] requiredActions);

    void grantAuth(GrantAuthParam grantAuthParam);

    void grantAuthToAssignment(GrantAuthParam grantAuthParam);

    void initAppMgr();

    List<ResourceRole> queryAssignResourceRoleUser(String resourceType, String resourceId, String assignId, String collection);

    List<Authority> queryAuthority(String userId, String resourceId);

    List<AuthorityPolicy> queryDataAuthPolicy(String userId, String resourceType, String resourceId);

    List<AuthorityPolicy> queryFuncAuthPolicy(QueryAuthParam queryAuthParam);

    List<Map<String, Object>> queryNormalUsers(String resourceType, String resourceId);

    List<ResourceRole> queryResourceRoleUser(String resourceType, String resourceId);

    /**
     * The boolean argument is passed alongside the grant parameters for both removal methods.
     */
    void removeAllAuth4Assign(GrantAuthParam grantAuthParam, boolean log);

    void removeAuth(GrantAuthParam grantAuthParam, boolean log);

    /**
     * Takes tenant-level and resource-level roles and returns them as one list.
     */
    List<ResourceRole> sortRoles(List<ResourceRole> tenantRoles, List<ResourceRole> resourceRoles);

    void updateTenantCreator(String userId);
}

