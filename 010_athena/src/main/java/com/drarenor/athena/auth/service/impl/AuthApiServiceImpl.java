/*
 * Every question ends in verify, which loads the current user's matching funcAuth policies in one
 * query. It splits their actions into allow and deny sets and then tests each required action. A
 * single condition combines its answers by AND or OR; a batch answers each resource id on its own.
 * Each answer starts its own database query.
 */
package com.drarenor.athena.auth.service.impl;

import com.drarenor.athena.auth.domain.AuthBatchQuery;
import com.drarenor.athena.auth.domain.AuthQueryCondition;
import com.drarenor.athena.auth.domain.AuthSingleQuery;
import com.drarenor.athena.auth.metadata.domain.AuthorityPolicy;
import com.drarenor.athena.auth.metadata.enums.CombineTypeEnum;
import com.drarenor.athena.auth.service.AuthApiService;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Answers function-permission questions from the current user's policies (collection
 * authorityPolicy, authType funcAuth) on the resource itself or tenant-wide (resourceId = the
 * tenant). An action is granted when an allow policy names it or "type:*" and no deny policy
 * names it; "*" and "type:*" ask for any granted action on the resource.
 */
@Service
public class AuthApiServiceImpl implements AuthApiService {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    private TenantService tenantService;

    @Override
    public Boolean funcAuthVerifySingle(AuthQueryCondition authQueryCondition) {
        List<AuthSingleQuery> queries = authQueryCondition.getAuthSingleQueryList();
        // A null or empty question list is granted, so a @FuncAuth4Assign with no entries passes.
        if (queries == null || queries.isEmpty()) {
            return true;
        }
        Predicate<AuthSingleQuery> granted = q -> verify(q.getResourceType(), q.getResourceId(), q.getRequiredActions());
        // An unset combineType behaves like AND; with OR, evaluation stops at the first granted
        // question.
        return authQueryCondition.getCombineType() == CombineTypeEnum.OR ? queries.stream().anyMatch(granted) : queries.stream().allMatch(granted);
    }

    @Override
    public Map<String, Boolean> funcAuthVerifyBatch(AuthBatchQuery authBatchQuery) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        // LinkedHashMap keeps the input order, and a repeated resource id collapses into a single
        // entry.
        for (String resourceId : authBatchQuery.getResourceIds()) {
            result.put(resourceId, verify(authBatchQuery.getResourceType(), resourceId, authBatchQuery.getRequiredActions()));
        }
        return result;
    }

    private boolean verify(String resourceType, String resourceId, String[] requiredActions) {
        // Without a current user, every question is denied.
        UserPO user = UserHelper.getCurrentUser();
        if (user == null) {
            return false;
        }
        IamTenantInfo tenant = CurThreadInfoUtils.getCurTokenTenant();
        String tenantId = tenant != null ? tenant.getTenantId() : tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        // Policy codes start with the user name and "#", e.g. "alice#application:mgr#policy1";
        // Pattern.quote stops regex characters in the name from acting as a pattern. Matching
        // either the resource id or the tenant id lets tenant-wide policies apply.
        Criteria criteria = Criteria.where("code").regex("^" + Pattern.quote(user.getName() + "#"))
                .and("resourceType").is(resourceType).and("resourceId").in(resourceId, tenantId).and("authType").is("funcAuth");
        Set<String> allow = new HashSet<>();
        Set<String> deny = new HashSet<>();
        for (AuthorityPolicy policy : mongoPrimaryRepositoryDecorator.find(new Query(criteria), AuthorityPolicy.class, "authorityPolicy")) {
            // Policies with no action list are skipped; any effect other than "deny", null
            // included, counts as allow.
            if (policy.getAction() != null) {
                ("deny".equals(policy.getEffect()) ? deny : allow).addAll(policy.getAction());
            }
        }
        String all = resourceType + ":*";
        // Null required actions are checked as "*".
        for (String action : requiredActions == null ? new String[]{"*"} : requiredActions) {
            // With type "application", " :mgr" becomes "application:mgr".
            String full = action.trim().startsWith(":") ? resourceType + action.trim() : action.trim();
            // With allow {"application:*"} and deny {"application:delete"}, "application:read" is
            // granted and "application:delete" is refused. "*" is granted here only because the
            // allow set is non-empty, whatever the deny set holds.
            boolean granted = "*".equals(full) || all.equals(full) ? !allow.isEmpty()
                    : !deny.contains(full) && (allow.contains(full) || allow.contains(all));
            // One refused action denies the whole question; an empty actions array is granted.
            if (!granted) {
                return false;
            }
        }
        return true;
    }
}
