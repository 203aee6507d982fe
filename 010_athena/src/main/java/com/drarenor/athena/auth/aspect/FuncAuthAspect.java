/*
 * Runs as before-advice on methods carrying @FuncAuth or @FuncAuth4Assign and turns each
 * annotation into an AuthSingleQuery. The query's type, id and actions are read from the
 * annotation and the call's arguments. All queries go to AuthApiService in one condition; a false
 * answer throws BusinessException, so the advised method never runs. RelatePrimaryKey ids are
 * found by looking up a related document in MongoDB.
 */
package com.drarenor.athena.auth.aspect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.drarenor.athena.auth.annotation.FuncAuth;
import com.drarenor.athena.auth.annotation.FuncAuth4Assign;
import com.drarenor.athena.auth.domain.AuthQueryCondition;
import com.drarenor.athena.auth.domain.AuthSingleQuery;
import com.drarenor.athena.auth.metadata.enums.CombineTypeEnum;
import com.drarenor.athena.auth.service.AuthApiService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * Checks @FuncAuth and @FuncAuth4Assign through AuthApiService before the endpoint runs.
 * resourceType and resourceId are literals or taken from the arguments: "Var:Type#property" (the
 * argument of that class), "Var:n" (argument n), "Var:$tenantId" (the caller's tenant) or
 * "Json:n#path" (JSONPath on argument n). A resource type read from a role ("application:mgr")
 * is the part before ":".
 */
@Aspect
@Component
public class FuncAuthAspect {

    @Autowired
    private AuthApiService authApiService;

    @Autowired
    private TenantService tenantService;

    /**
     * Used only to find the related document of a RelatePrimaryKey resource id.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Before("@annotation(funcAuth)")
    public void check(JoinPoint joinPoint, FuncAuth funcAuth) {
        verify(new AuthQueryCondition().setAuthSingleQueryList(Collections.singletonList(query(joinPoint, funcAuth))));
    }

    @Before("@annotation(funcAuth4Assign)")
    public void check(JoinPoint joinPoint, FuncAuth4Assign funcAuth4Assign) {
        List<AuthSingleQuery> queries = new ArrayList<>();
        for (FuncAuth funcAuth : funcAuth4Assign.funcAuth()) {
            queries.add(query(joinPoint, funcAuth));
        }
        // Only "or" in any letter case selects OR; "and", an empty value or any other text combine
        // with AND.
        verify(new AuthQueryCondition().setAuthSingleQueryList(queries)
                .setCombineType("or".equalsIgnoreCase(funcAuth4Assign.operate()) ? CombineTypeEnum.OR : CombineTypeEnum.AND));
    }

    /**
     * A null answer from the service would fail on unboxing, so the service must return true or
     * false.
     */
    private void verify(AuthQueryCondition condition) {
        if (!authApiService.funcAuthVerifySingle(condition)) {
            throw new BusinessException("无权访问该接口!");
        }
    }

    private AuthSingleQuery query(JoinPoint joinPoint, FuncAuth funcAuth) {
        String resourceType = resolve(joinPoint.getArgs(), funcAuth.resourceType());
        // A role-shaped type such as "application:mgr" becomes "application"; a type without ":"
        // is kept, and null stays null.
        if (resourceType != null && resourceType.contains(":")) {
            resourceType = resourceType.substring(0, resourceType.indexOf(':'));
        }
        // The 17 characters cut off are the prefix "RelatePrimaryKey:". primaryKey must then hold
        // a valid argument index, or Integer.parseInt throws.
        String resourceId = funcAuth.resourceId().startsWith("RelatePrimaryKey:")
                ? relatedKey(joinPoint.getArgs()[Integer.parseInt(funcAuth.primaryKey())], funcAuth.resourceId().substring(17))
                : resolve(joinPoint.getArgs(), funcAuth.resourceId());
        // Actions are split on "," without trimming here, so "read, write" yields "read" and "
        // write"; AuthApiServiceImpl trims each one.
        return new AuthSingleQuery().setResourceType(resourceType).setResourceId(resourceId)
                .setRequiredActions(funcAuth.actions().split(","));
    }

    /**
     * "collection#keyField#resultField" relations separated by "||", tried in turn: resultField of the first
     * document whose keyField is the key.
     */
    private String relatedKey(Object key, String relations) {
        for (String relation : relations.split("\\|\\|")) {
            // Each relation needs three "#" parts: collection, key field, result field. For
            // example, "app#code#application" finds the first app document whose code equals the
            // key.
            String[] parts = relation.split("#");
            JSONObject document = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where(parts[1]).is(key)), parts[0], JSONObject.class);
            // A found document without the result field does not stop the search; the next
            // relation is tried, and null is returned once all have failed.
            if (document != null && document.get(parts[2]) != null) {
                return document.getString(parts[2]);
            }
        }
        return null;
    }

    private String resolve(Object[] args, String expression) {
        if (expression.startsWith("Json:")) {
            // The split limit of 2 keeps any "#" inside the path. For example,
            // "Json:0#$.data.code" evaluates "$.data.code" on argument 0 converted to JSON.
            String[] parts = expression.substring(5).split("#", 2);
            Object value = JSONPath.eval(JSON.toJSON(args[Integer.parseInt(parts[0])]), parts[1]);
            return value == null ? null : value.toString();
        }
        // Anything without a known prefix is used literally, so resourceType = "application"
        // passes through unchanged.
        if (!expression.startsWith("Var:")) {
            return expression;
        }
        String variable = expression.substring(4);
        if ("$tenantId".equals(variable)) {
            IamTenantInfo tenant = CurThreadInfoUtils.getCurTokenTenant();
            // Falls back to the tenant looked up from the IAM token when the thread carries no
            // tenant info.
            return tenant != null ? tenant.getTenantId() : tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        }
        // An all-digit variable is an argument index. "Var:" with nothing after it also passes
        // this test, since allMatch on no characters is true, and then parseInt fails.
        if (variable.chars().allMatch(Character::isDigit)) {
            Object value = args[Integer.parseInt(variable)];
            return value == null ? null : value.toString();
        }
        // For example, "Var:AppDto#code" reads the code property of the first argument whose
        // simple class name is AppDto.
        String[] parts = variable.split("#", 2);
        for (Object arg : args) {
            if (arg != null && arg.getClass().getSimpleName().equals(parts[0])) {
                // The cast requires the matching argument to convert to a JSON object, which a
                // plain string or number does not.
                return ((JSONObject) JSON.toJSON(arg)).getString(parts[1]);
            }
        }
        // No argument of the named class was passed, so the resolved value is null.
        return null;
    }
}
