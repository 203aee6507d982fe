/*
 * Manages which users hold which roles on tenants, applications and assignments, and answers
 * permission and role-list queries from the stored grants. A grant is spread over four MongoDB
 * collections that are written and deleted together, all keyed by user, role and resource id:
 * resourceAuthorization, authorityPolicy, authority and resourceRole. Granting turns a JSON role
 * template into policy and authority records whose codes start with "userId#role#", and removal
 * and policy queries find them again by that prefix. A user can also apply for a role, which
 * stores pending TO_AUDIT records that auditAuth later turns into a full grant or deletes. Tenant
 * and user context come from the IAM token held by the current thread.
 */
package com.drarenor.athena.service.auth.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.auth.domain.AuthBatchQuery;
import com.drarenor.athena.auth.domain.AuthQueryCondition;
import com.drarenor.athena.auth.domain.AuthSingleQuery;
import com.drarenor.athena.auth.domain.GrantAuthParam;
import com.drarenor.athena.auth.domain.QueryAuthParam;
import com.drarenor.athena.auth.metadata.domain.AuthLog;
import com.drarenor.athena.auth.metadata.domain.Authority;
import com.drarenor.athena.auth.metadata.domain.AuthorityPolicy;
import com.drarenor.athena.auth.metadata.domain.ResourceAuthorization;
import com.drarenor.athena.auth.metadata.domain.ResourceRole;
import com.drarenor.athena.auth.metadata.domain.RolePolicy;
import com.drarenor.athena.auth.metadata.domain.TenantUserResult;
import com.drarenor.athena.auth.metadata.domain.UserPermission;
import com.drarenor.athena.auth.metadata.enums.AuthStatusEnum;
import com.drarenor.athena.auth.metadata.enums.PermissionPolicyEnum;
import com.drarenor.athena.auth.metadata.enums.SubjectTypeEnum;
import com.drarenor.athena.auth.service.AuthApiService;
import com.drarenor.athena.auth.service.AuthService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultCode;
import com.drarenor.athena.config.mqtt.MessageTypeEnum;
import com.drarenor.athena.config.mqtt.MqttTopicTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.domain.mqtt.UserMessageNotification;
import com.drarenor.athena.domain.user.SysTenantCreatorInfo;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.mysql.repository.UserMapper;
import com.drarenor.athena.service.system.MessageNotificationService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Spring singleton with no mutable fields of its own; all state lives in MongoDB and in the
 * injected collaborators. Most methods resolve the tenant or the current user through
 * CurThreadInfoUtils and UserHelper, so they must run on a thread that carries a request token.
 */
@Service
@Slf4j
public class AuthServiceImpl implements AuthService {

    /**
     * Single gateway for every MongoDB read and write here; each call names its collection as a
     * string, so a collection name that is misspelled silently queries an empty collection.
     */
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    /**
     * Resolves the current tenant id, and tenant details such as its name, from the IAM token of
     * the current thread.
     */
    @Autowired
    private TenantService tenantService;

    /**
     * MySQL user table, looked up by the "name" column, which holds the same value that serves as
     * userId in the Mongo records.
     */
    @Autowired
    private UserMapper userMapper;

    /**
     * Remote helper that lists the users of a tenant; queryNormalUsers is its only caller here.
     */
    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;

    /**
     * Reads Application documents by tenant query or by application code.
     */
    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    @Autowired
    private ApplicationMapper applicationMapper;


    @Autowired
    private MessageNotificationService messageNotificationService;
    /**
     * Supplies the zh_TW text for permission-request notifications.
     */
    @Autowired
    private TranslateService translateService;

    /**
     * Performs the actual function-permission checks for the two authVerification methods.
     */
    @Autowired
    private AuthApiService authApiService;

    /**
     * Grants one role to one user on one resource and writes every record the grant needs. Steps:
     * remove the user's other roles of the same type on that resource, delete stale pending
     * applications, then, unless an authority for this exact role already exists, insert the
     * authorization, one policy and one authority per template entry, the resourceRole row and a
     * log entry. Calling it twice with the same input makes no new records the second time,
     * because the authority count check is non-zero.
     */
    @Override
    // 添加应用角色的同时添加记录
    public void grantAuth(GrantAuthParam grantAuthParam) {
        String role = grantAuthParam.getRole();
        String application = grantAuthParam.getApplication();

        String resourceId = getResourceId(role, application);
        // The role must contain a colon; the part before the first one is the role type, e.g.
        // "application:mgr" gives "application". If there is no colon, indexOf returns -1 and
        // substring throws.
        String roleType = role.substring(0, role.indexOf(":"));
        // Auth应有逻辑：同一种角色只能应用一个角色，新角色需要除去对旧角色的权限。所以要先查同一角色名下的角色删除
        Criteria c = Criteria.where("accreditRole").regex(Pattern.quote(roleType)).and("subjectCode").is(grantAuthParam.getUserId())
                .and("resourceId").is(resourceId);
        // Pattern.quote makes the type a literal, but the regex is unanchored, so it matches any
        // accreditRole that contains the type anywhere. Every matching authority whose role
        // differs from the new one is removed through removeAuth with logging off, so only the
        // grant itself gets logged.
        List<Authority> roleAuthorityList = mongoPrimaryRepositoryDecorator.find(new Query(c), Authority.class, "authority");
        roleAuthorityList.stream().filter(item -> !item.getAccreditRole().equals(role)).forEach(item -> {
            removeAuth(new GrantAuthParam().setRole(item.getAccreditRole()).setApplication(grantAuthParam.getApplication())
                    .setUserId(grantAuthParam.getUserId()),false);
        });
        // A tenant super-admin grant clears the user's pending applications on the tenant and on
        // every application of that tenant, since the new role covers all of them.
        if(PermissionPolicyEnum.TENANT_SA.getRole().equals(role)){
            String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
            Query query = new Query(Criteria.where("tenantId").in(tenantId));
            List<Application> applicationPOS = applicationMongoDao.getApplications(query);
            //查询这个租户下面的所有应用删除未激活的资源权限
            List<String> appCodes = applicationPOS.stream().map(item -> item.getCode()).collect(Collectors.toList());
            Criteria toAuditCondition = Criteria.where("accreditObject").is(grantAuthParam.getUserId())
                    .and("status").is(AuthStatusEnum.TO_AUDIT.name());
            // Matches records whose resourceId is either one of the tenant's application codes or
            // the tenant id itself; it is reused for both collections below.
            Criteria resourceIdCondition = new Criteria().orOperator(Criteria.where("resourceId").in(appCodes), Criteria.where("resourceId").is(tenantId));
            mongoPrimaryRepositoryDecorator.remove(new Query(new Criteria().andOperator(toAuditCondition, resourceIdCondition)), "resourceAuthorization");
            toAuditCondition = Criteria.where("userId").is(grantAuthParam.getUserId())
                    .and("status").is(AuthStatusEnum.TO_AUDIT.name());
            // resourceRole stores the user under "userId" instead of "accreditObject", so the
            // status condition is rebuilt with that field name before the second delete.
            mongoPrimaryRepositoryDecorator.remove(new Query(new Criteria().andOperator(toAuditCondition, resourceIdCondition)), "resourceRole");
        }
        else {
            // For any other role, only pending applications of the same role type on this same
            // resource are deleted. resourceAuthorization is matched by accreditRole substring,
            // while resourceRole is matched by the exact resourceType field.
            Criteria toAuditSameRoleCondition = Criteria.where("accreditObject").is(grantAuthParam.getUserId())
                    .and("accreditRole").regex(Pattern.quote(roleType))
                    .and("resourceId").is(resourceId)
                    .and("status").is(AuthStatusEnum.TO_AUDIT.name());
            // 如果当前角色是激活状态就删除t未激活的同类型的角色
            mongoPrimaryRepositoryDecorator.remove(new Query(toAuditSameRoleCondition), "resourceAuthorization");
            toAuditSameRoleCondition = Criteria.where("userId").is(grantAuthParam.getUserId())
                    .and("resourceType").is(roleType)
                    .and("resourceId").is(resourceId)
                    .and("status").is(AuthStatusEnum.TO_AUDIT.name());
            mongoPrimaryRepositoryDecorator.remove(new Query(toAuditSameRoleCondition), "resourceRole");
        }

        // The template is read and parsed before the existence check, so a missing or malformed
        // template fails the call even when nothing would be inserted.
        UserPermission userPermission = getUserPermission(grantAuthParam);
        Criteria criteria = Criteria.where("subjectCode").is(grantAuthParam.getUserId())
                .and("accreditRole").is(grantAuthParam.getRole()).and("resourceId").is(resourceId);
        // Existence is decided by the authority collection only. If authorities exist but other
        // records are missing, no repair happens here.
        long count = mongoPrimaryRepositoryDecorator.count(new Query(criteria), Authority.class, "authority");
        if(count == 0){
            ResourceAuthorization resourceAuthorization = new ResourceAuthorization();
            // The authorization code joins user and role with a colon, e.g. user "u1" and role
            // "application:mgr" give "u1:application:mgr". Its status is taken from the caller,
            // while the resourceRole row below is always written as PASSED.
            resourceAuthorization.setAccreditRole(grantAuthParam.getRole()).setCode(grantAuthParam.getUserId() + ":" + grantAuthParam.getRole())
                    .setAccreditRole(grantAuthParam.getRole()).setAccreditObject(grantAuthParam.getUserId())
                    .setResourceType(PermissionPolicyEnum.getResourceTypeByRole(grantAuthParam.getRole()))
                    .setStatus(grantAuthParam.getStatus()).setResourceId(resourceId);

            mongoPrimaryRepositoryDecorator.insert(resourceAuthorization, "resourceAuthorization");

            List<AuthorityPolicy> permission = userPermission.getPermission();
            int index = 1;
            // Numbering starts at 1 and follows template order. With two template entries, user
            // "u1" and role "application:mgr" give policies "u1#application:mgr#policy1" and
            // "...#policy2", linked to authorities "u1#application:mgr#authority1" and
            // "...#authority2". removeAuth deletes policies by the "u1#application:mgr#policy"
            // prefix, so this format must stay in step with it.
            for(AuthorityPolicy authorityPolicy : permission){
                // code中_policy的编号要保持在Auth查询中的政策保持相同
                String policyCode = grantAuthParam.getUserId() + "#" + grantAuthParam.getRole() + "#policy" + index;
                authorityPolicy.setCode(policyCode).setAccreditRole(grantAuthParam.getRole());
                mongoPrimaryRepositoryDecorator.insert(authorityPolicy, "authorityPolicy");

                Authority authority = new Authority().setAccreditRole(grantAuthParam.getRole())
                        .setRelatePolicy(authorityPolicy.getCode()).setCode(grantAuthParam.getUserId() + "#" + grantAuthParam.getRole() + "#authority" + index)
                        .setSubjectCode(grantAuthParam.getUserId()).setSubjectType(SubjectTypeEnum.USER.toString()).setResourceId(resourceId);
                mongoPrimaryRepositoryDecorator.insert(authority, "authority");
                ++index;
            }

            // saveResourceRole inserts only when no row exists for the user, role and type, so an
            // existing row keeps its old status.
            saveResourceRole(grantAuthParam, AuthStatusEnum.PASSED.name());
            saveAuthLog(grantAuthParam, "grantAuth");
        }
    }

    /**
     * Writes an audit record holding the full parameter object as fastjson text, the current
     * user's name, the token's tenant and the operation label. It needs both a current user and a
     * token, so background calls without request context fail here.
     */
    private void saveAuthLog(GrantAuthParam grantAuthParam, String operate) {
        // 存操作记录
        AuthLog authLog = new AuthLog().setTime(new Date()).setParam(JSON.toJSONString(grantAuthParam))
                .setOperate_user(UserHelper.getCurrentUser().getName())
                .setOperate_tenant(tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken())).setOperate(operate);
        mongoPrimaryRepositoryDecorator.insert("authLog", authLog);
    }

    /**
     * Picks the resource a role applies to. Roles whose name starts with "application" use the
     * given application code, or the token's tenant when it is blank. Every other role uses the
     * tenant bound to the current token, e.g. role "application:mgr" with application "" resolves
     * to the tenant id.
     */
    public String getResourceId(String role, String application) {
        String resourceId;
        if(role.startsWith("application")){
            resourceId = StrUtil.isBlank(application)
                    ? tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken()) : application;
        } else{
            // 一个用户可以属于多个租户，但是同时只能绑定/操作一个租户
            resourceId = CurThreadInfoUtils.getCurTokenTenant().getTenantId();
            // A blank tenant on the current token falls back to asking the tenant service with the
            // raw IAM token.
            if(StringUtils.isBlank(resourceId)){
                resourceId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
            }
        }
        return resourceId;
    }

    /**
     * Returns the user's data-permission policies of one resource type. resourceId is a
     * semicolon-separated list, e.g. "a;b" matches policies on a or b; it must not be null.
     * Policies are tied to a user only through the "userId#" prefix of their code, which grantAuth
     * and accreditAuth write.
     */
    @Override
    public List<AuthorityPolicy> queryDataAuthPolicy(String userId, String resourceType, String resourceId) {
        String[] split = resourceId.split(";");
        List<AuthorityPolicy> authorityPolicyList = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("resourceType").is(resourceType)
                .and("code").regex("^" + Pattern.quote(userId + "#")).and("resourceId").in(split).and("authType").is("dataAuth")), AuthorityPolicy.class, "authorityPolicy");
        return authorityPolicyList;
    }

    /**
     * Unlike queryDataAuthPolicy, the id list here is split on commas; a value without commas is a
     * single id.
     */
    @Override
    public List<Authority> queryAuthority(String userId, String resourceId) {
        String[] split = resourceId.split(",");
        List<Authority> authorityList = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("subjectCode").is(userId)
                .and("resourceId").in(split)), Authority.class, "authority");
        return authorityList;
    }

    /**
     * Lists tenant members who hold no role on the given resource. The tenant user list is fetched
     * as page 1 with size 1000, so members beyond the first 1000 are never returned. A null reply
     * from the remote helper gives an empty list.
     */
    @Override
    public List<Map<String, Object>> queryNormalUsers(String resourceType, String resourceId) {
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        TenantUserResult tenantUserResult = deployServiceApiHelper.allUserInTenant(tenantId, CurThreadInfoUtils.getIamToken(), 1000, 1);
        if(tenantUserResult == null){
            return new ArrayList<>();
        }

        // queryResourceRoleUser returns null for resource types outside its switch, and the stream
        // below needs a non-null list, so resourceType must be one of those types.
        List<ResourceRole> resourceRoles = queryResourceRoleUser(resourceType, resourceId);
        List<String> userWithRole = resourceRoles.stream().map(item -> item.getUserId()).collect(Collectors.toList());

        List<Map<String, Object>> userList = tenantUserResult.getUserList();
        // Each user map's "id" entry is compared with ResourceRole userIds; the helper's own list
        // is changed in place and returned.
        userList.removeIf(item -> userWithRole.contains(item.get("id")));
        return userList;
    }

    /**
     * Records the given userId in the tenantCreatorEmail field of the tenant's creator record,
     * which queryResourceRoleUser compares against to flag the creator. updateFirst does not
     * insert, so a tenant without that record is left unchanged.
     */
    @Override
    public void updateTenantCreator(String userId) {
        Update update = new Update();
        update.set("tenantCreatorEmail", userId);
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        mongoPrimaryRepositoryDecorator.updateFirst(new Query(Criteria.where("tenantId").is(tenantId)), update, "sys_tenantCreatorInfo");
    }

    /**
     * One-off backfill over every application document: gives the creator, or the last editor when
     * no creator is set, the application:mgr role as PASSED. The user must exist in MySQL, and no
     * application:mgr resourceRole may already exist for that user on the application code. Each
     * grant goes through grantAuth, so it also writes log entries and needs a request token.
     */
    @Override
    // 把存量的应用管理员角色初始化
    public void initAppMgr() {
        List<JSONObject> applications = mongoPrimaryRepositoryDecorator.find(new Query(), JSONObject.class, "application");
        for(JSONObject application : applications){
            // 如果应用创建者就不管理了，这个创建者要新增resourceRole
            String createBy = application.getString("createBy");
            String editBy = application.getString("editBy");
            // A blank createBy falls back to editBy; when both are blank the application is
            // skipped.
            if(StrUtil.isBlank(createBy)){
                createBy = editBy;
            }
            if(StrUtil.isNotBlank(createBy)){
                UserPO user = userMapper.selectOne(new QueryWrapper<UserPO>().eq("name", createBy));
                if(user != null){
                    ResourceRole resourceRole = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("userId").is(createBy)
                            .and("resourceId").is(application.getString("code")).and("role").is("application:mgr")), ResourceRole.class, "resourceRole");
                    if(resourceRole == null){
                        GrantAuthParam grantAuthParam = new GrantAuthParam().setUserId(createBy).setStatus("PASSED")
                                .setRole("application:mgr").setApplication(application.getString("code"));
                        // grantAuth resolves the resource id from this code; a blank code would
                        // make it resolve to the token's tenant instead.
                        grantAuth(grantAuthParam);
                    }
                }
            }
        }
    }

    /**
     * Deletes one role of one user on one resource from all four collections, matching the same
     * keys grantAuth writes. Deletes that match nothing are harmless, so it can be called for a
     * role that is only partly stored.
     */
    @Override
    public void removeAuth(GrantAuthParam grantAuthParam, boolean log) {
        String userId = grantAuthParam.getUserId();
        String role = grantAuthParam.getRole();
        String application = grantAuthParam.getApplication();
        String resourceId = getResourceId(role, application);

        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("accreditRole").is(role)
                .and("resourceId").is(resourceId).and("accreditObject").is(userId)), "resourceAuthorization");

        // Policies carry no accreditObject field here, so they are found by code prefix, e.g.
        // "u1#application:mgr#policy" removes policy1, policy2 and so on; the quoted prefix keeps
        // regex characters in ids literal.
        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("code").regex("^" + Pattern.quote(userId + "#" + role + "#policy"))
                .and("resourceId").is(resourceId)), "authorityPolicy");

        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("accreditRole").is(role)
                .and("subjectCode").is(userId).and("resourceId").is(resourceId)), "authority");

        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("resourceId").is(resourceId)
                .and("userId").is(userId).and("role").is(role)), "resourceRole");

        // Internal cleanups pass false so that only the caller's own operation is logged.
        if(log){
            saveAuthLog(grantAuthParam,"removeAuth");
        }
    }

    /**
     * Records a user's request for a role as a pending application, then notifies the approvers.
     * It inserts the authorization with the caller's status and description, a TO_AUDIT
     * resourceRole row and a log entry. No authority or policy is created here; that happens in
     * auditAuth on approval.
     */
    @Override
    public void applyForAuth(GrantAuthParam grantAuthParam) {
        String resourceId = getResourceId(grantAuthParam.getRole(), grantAuthParam.getApplication());
        Criteria criteria = Criteria.where("accreditRole").is(grantAuthParam.getRole())
                .and("accreditObject").is(grantAuthParam.getUserId()).and("resourceId").is(resourceId);
        // Any existing authorization for this role, user and resource blocks the request, whatever
        // its status, so a user who already holds the role cannot apply again either.
        long count = mongoPrimaryRepositoryDecorator.count(new Query(criteria), ResourceAuthorization.class, "resourceAuthorization");
        if(count > 0){
            throw new BusinessException("您已申请过该角色！");
        }

        ResourceAuthorization resourceAuthorization = new ResourceAuthorization();
        resourceAuthorization.setAccreditRole(grantAuthParam.getRole()).setCode(grantAuthParam.getUserId() + ":" + grantAuthParam.getRole())
                .setAccreditRole(grantAuthParam.getRole()).setAccreditObject(grantAuthParam.getUserId())
                .setResourceType(PermissionPolicyEnum.getResourceTypeByRole(grantAuthParam.getRole()))
                .setStatus(grantAuthParam.getStatus()).setResourceId(resourceId)
                .setDescription(grantAuthParam.getDescription());

        mongoPrimaryRepositoryDecorator.insert(resourceAuthorization, "resourceAuthorization");

            // If a resourceRole row for the same user, role and type already exists,
            // saveResourceRole leaves it as is and no TO_AUDIT row is added.
            saveResourceRole(grantAuthParam, AuthStatusEnum.TO_AUDIT.name());
        saveAuthLog(grantAuthParam,"applyAuth");

        // 给有权限的人推送通知
        try {
            // Recipients are users with a PASSED application:mgr role on this resourceId; for a
            // role that resolves to the tenant id the query looks for that id as an application
            // code.
            List<String> roles = getApplicationRoleUser(resourceId);
            JSONObject jsonObject = tenantService.getTenantInfoByToken(CurThreadInfoUtils.getIamToken());
            if (CollUtil.isNotEmpty(roles)) {
                UserMessageNotification messageNotification = new UserMessageNotification();
                messageNotification.setUserId(grantAuthParam.getUserId());
                messageNotification.setApplication(grantAuthParam.getApplication());
                messageNotification.setRole(grantAuthParam.getRole());
                messageNotification.setUserIds(roles);
                // The notice becomes valid now and expires one calendar day later via Calendar.add
                // on DATE.
                Date date = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.add(Calendar.DATE, +1);
                Date nextDay = calendar.getTime();
                messageNotification.setType(MessageTypeEnum.AUTH_NOTICE.getCode());
                messageNotification.setValidTime(date);
                messageNotification.setInvalidTime(nextDay);
                messageNotification.setTopicType(MqttTopicTypeEnum.USER.getType());
                Map<String, MultiLanguageDTO<String>> lang = new HashMap<>();
                String value = "用户" + jsonObject.get("name") + "申请" + jsonObject.get("tenantName") + "租户下" + resourceId + "应用操作权限，需前往应用进行授权处理。";
                messageNotification.setWriting(value);
                MultiLanguageDTO<String> valueLang = new MultiLanguageDTO<>();
                valueLang.setZh_CN(value);
                // en_US receives the same text as zh_CN; only zh_TW goes through the translation
                // service.
                valueLang.setEn_US(value);
                valueLang.setZh_TW(translateService.getTranslateLocale(value, "zh_TW"));
                lang.put("writing", valueLang);
                messageNotification.setTitle("权限申请");
                MultiLanguageDTO<String> title = new MultiLanguageDTO<>();
                title.setZh_CN(messageNotification.getTitle());
                title.setEn_US(messageNotification.getTitle());
                title.setZh_TW(translateService.getTranslateLocale(messageNotification.getTitle(), "zh_TW"));
                lang.put("title", title);
                messageNotification.setContent(value);
                lang.put("content", valueLang);
                messageNotification.setLang(lang);
                // A random UUID suffix makes each notification code distinct.
                messageNotification.setCode("AUTH_MN_" + UUID.randomUUID());
                messageNotification.setStatus(1);
                messageNotification = mongoPrimaryRepositoryDecorator.insert(messageNotification);
                messageNotification.setStatus(2);
            }
        } catch (Exception e) {
            // Any failure while building or storing the notice is logged and swallowed, so the
            // already stored application and log entry stay in place.
            log.error("发送权限申请通知失败" + e.getMessage());
        }
    }

    /**
     * Returns the user ids of approved application managers of the given application code, or null
     * when there are none; callers must treat null as empty.
     */
    private List<String> getApplicationRoleUser(String application) {
        // 只取出应用管理员
        Criteria criteria = Criteria.where("resourceId").is(application)
                .and("role").is("application:mgr").and("resourceType").is("application").and("status").is("PASSED");
        Query query = new Query(criteria);
        // Only userId is fetched, so the other fields of the returned ResourceRole objects are
        // unset.
        query.fields().include("userId");
        List<ResourceRole> resourceRoles = mongoPrimaryRepositoryDecorator.find(query, ResourceRole.class, "resourceRole");
        if(CollUtil.isNotEmpty(resourceRoles)){
            return  resourceRoles.stream().map(ResourceRole::getUserId).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Inserts the resourceRole row that the role-list pages read, unless one already exists for
     * the same user, role, type and resource. The resource id depends on the type derived from the
     * role, and a null type makes the String switch throw.
     */
    private void saveResourceRole(GrantAuthParam grantAuthParam, String status) {
        String userId = grantAuthParam.getUserId();
        String role = grantAuthParam.getRole();
        String resourceType = PermissionPolicyEnum.getResourceTypeByRole(grantAuthParam.getRole());
        // 申请同种角色不记录
        Criteria criteria = Criteria.where("userId").is(userId).and("role").is(role).and("resourceType").is(resourceType);
        String resourceId = null;
        // Types outside these cases leave resourceId null and add no resourceId condition, so any
        // row of the user with that role and type counts as existing.
        switch (resourceType){
            case "tenant":
            case "publish":
            case "dataStandard":
            case "result":
            case "integration":
                // Unlike getResourceId, there is no fallback to the tenant service here; a blank
                // token tenant is stored as given.
                String tenantId = CurThreadInfoUtils.getCurTokenTenant().getTenantId();
                resourceId = tenantId;
                criteria.and("resourceId").is(tenantId);
                break;
            case "application":
                resourceId = grantAuthParam.getApplication();
                criteria.and("resourceId").is(grantAuthParam.getApplication());
                break;
            case "assignment":
                resourceId = grantAuthParam.getAssignment();
                criteria.and("resourceId").is(resourceId);
                break;
        }

        // An existing row is returned untouched, so its status and description are not updated.
        ResourceRole resourceRole = mongoPrimaryRepositoryDecorator.findOne(new Query(criteria), ResourceRole.class, "resourceRole");
        if(resourceRole == null){
            // Display name and photo come from MySQL; an unknown user still gets a row with both
            // left null.
            UserPO userPO = userMapper.selectOne(new QueryWrapper<UserPO>().eq("name", grantAuthParam.getUserId()));
            resourceRole = new ResourceRole().setStatus(status).setRole(role)
                    .setUserId(userId).setUserName(userPO == null ? null : userPO.getNickName())
                    .setResourceId(resourceId).setResourceType(resourceType)
                    .setUserPhoto(userPO == null ? null : userPO.getPhoto())
                    .setDescription(grantAuthParam.getDescription());
            mongoPrimaryRepositoryDecorator.insert(resourceRole, "resourceRole");
        }
    }

    /**
     * Resolves a pending application. PASSED promotes the stored records and grants the template
     * permissions when no authority exists yet. Any other status, including null, deletes the
     * pending authorization and the user's resourceRole rows of that type. A log entry is written
     * in both cases.
     */
    @Override
    public void auditAuth(GrantAuthParam grantAuthParam) {
        String resourceId = getResourceId(grantAuthParam.getRole(), grantAuthParam.getApplication());
        String resourceType = PermissionPolicyEnum.getResourceTypeByRole(grantAuthParam.getRole());

        // 没有待审核的角色需要提示
        long count = mongoPrimaryRepositoryDecorator.count(new Query(Criteria.where("accreditObject")
                .is(grantAuthParam.getUserId()).and("resourceId").is(resourceId).and("status").is(AuthStatusEnum.TO_AUDIT.name())), ResourceAuthorization.class, "resourceAuthorization");
        // The pending check matches user, resource and TO_AUDIT status but not the role, so a
        // pending request for another role on the same resource also lets the audit proceed.
        if(count <= 0){
            throw new BusinessException(ResultCode.NO_AUDIT.code(), ResultCode.NO_AUDIT.message());
        }

        String status = grantAuthParam.getStatus();
        if(AuthStatusEnum.PASSED.toString().equals(status)){
            Update update = new Update();
            update.set("status", AuthStatusEnum.PASSED.toString());
            update.set("accreditRole", grantAuthParam.getRole());
            update.set("code", grantAuthParam.getUserId() + ":" + grantAuthParam.getRole());

            // updateFirst changes at most one document and has no status condition, so with
            // several authorizations of that type it is not specified which one is promoted. Role
            // and code are rewritten to the audited role.
            mongoPrimaryRepositoryDecorator.updateFirst(new Query(Criteria.where("accreditObject").is(grantAuthParam.getUserId())
                    .and("resourceId").is(resourceId).and("resourceType").is(resourceType)), update, "resourceAuthorization");

            update = new Update();
            update.set("status", AuthStatusEnum.PASSED.toString());
            update.set("role", grantAuthParam.getRole());

            mongoPrimaryRepositoryDecorator.updateFirst(new Query(Criteria.where("userId").is(grantAuthParam.getUserId())
                    .and("resourceId").is(resourceId).and("resourceType").is(resourceType)), update, "resourceRole");

            // 授予角色
            UserPermission userPermission = getUserPermission(grantAuthParam);
            // Authorities are checked separately so that approving an already granted role does
            // not insert duplicate policies.
            Authority authority = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("subjectCode").is(grantAuthParam.getUserId())
                    .and("accreditRole").is(grantAuthParam.getRole()).and("resourceId").is(resourceId)),Authority.class,"authority");
            if (authority == null){
                accreditAuth(grantAuthParam, userPermission);
            }
        } else {
            // 如果是拒绝就直接删除
            Criteria criteria = Criteria.where("accreditObject").is(grantAuthParam.getUserId()).and("resourceId").is(resourceId)
                    .and("resourceType").is(resourceType).and("status").is(AuthStatusEnum.TO_AUDIT.name());
            // Only TO_AUDIT authorizations are removed, so a role already granted of the same type
            // keeps its authorization.
            mongoPrimaryRepositoryDecorator.remove(new Query(criteria), "resourceAuthorization");
            criteria = Criteria.where("userId").is(grantAuthParam.getUserId()).and("resourceId").is(resourceId)
                    .and("resourceType").is(resourceType);
            // This delete has no status condition, so every resourceRole of that type for the user
            // on this resource goes, including approved ones.
            mongoPrimaryRepositoryDecorator.remove(new Query(criteria), "resourceRole");
        }

        // The log entry is written after either outcome; an exception thrown earlier skips it.
        saveAuthLog(grantAuthParam, "auditAuth");
    }

    /**
     * Builds the permission set for a role from a classpath JSON template chosen by the role.
     * ${tenantId} becomes the token tenant or the tenant service result, ${appId} the application
     * code and ${code} the assignment id, all as plain text replacement before parsing.
     */
    private UserPermission getUserPermission(GrantAuthParam grantAuthParam) {
        String tenantId = CurThreadInfoUtils.getCurTokenTenant().getTenantId();
        if(StringUtils.isBlank(tenantId)){
            tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        }

        String templateFile = PermissionPolicyEnum.getTemplateByRole(grantAuthParam.getRole());
        // The file is read from "permission/template/" on the classpath; a role whose template
        // cannot be found fails here.
        String json = ResourceUtil.readUtf8Str("permission/template/" + templateFile);
        json = StrUtil.replace(json, "${tenantId}", tenantId);
        json = StrUtil.replace(json, "${appId}", grantAuthParam.getApplication());

        json = StrUtil.replace(json, "${code}", grantAuthParam.getAssignment());

        // Each call parses new objects, so callers may set codes and roles on the returned
        // policies without affecting later calls.
        UserPermission userPermission = JSON.parseObject(json, UserPermission.class);
        return userPermission;
    }

    /**
     * Inserts one policy and one linked authority per template entry, using the same numbered code
     * scheme as grantAuth so removeAuth and the policy queries find them. It writes neither an
     * authorization nor a resourceRole; the caller must already have them in place.
     */
    private void accreditAuth(GrantAuthParam grantAuthParam, UserPermission userPermission){
        String application = grantAuthParam.getApplication();
        String role = grantAuthParam.getRole();
        String resourceId = getResourceId(role, application);

        List<AuthorityPolicy> permission = userPermission.getPermission();
        int index = 1;
        for(AuthorityPolicy authorityPolicy : permission){
            // code中_policy的编号要保持在Auth查询中的政策保持相同
            String policyCode = grantAuthParam.getUserId() + "#" + grantAuthParam.getRole() + "#policy" + index;

            authorityPolicy.setCode(policyCode).setAccreditRole(grantAuthParam.getRole());
            mongoPrimaryRepositoryDecorator.insert(authorityPolicy, "authorityPolicy");
            Authority authority = new Authority().setAccreditRole(grantAuthParam.getRole())
                    .setRelatePolicy(authorityPolicy.getCode()).setCode(grantAuthParam.getUserId() + "#" + grantAuthParam.getRole() + "#authority" + index)
                    .setSubjectCode(grantAuthParam.getUserId()).setSubjectType(SubjectTypeEnum.USER.toString()).setResourceId(resourceId);
            mongoPrimaryRepositoryDecorator.insert(authority, "authority");
            ++index;
        }
    }

    /**
     * Returns the user's effective function permissions for one resource type as deny and allow
     * policies. It gathers matching policies, drops per-resource groups covered by a wildcard
     * group, merges each remaining group across roles and labels the results with the group's
     * resource id.
     */
    @Override
    public List<AuthorityPolicy> queryFuncAuthPolicy(QueryAuthParam queryAuthParam) {
        String resourceType = queryAuthParam.getResourceType();
        String userId = queryAuthParam.getUserId();
        // The user is matched only by the "userId#" code prefix, so two users where one id plus
        // "#" is the start of another id can't be told apart.
        Criteria queryCondition = Criteria.where("code").regex("^" + Pattern.quote(userId + "#"))
                .and("resourceType").is(resourceType).and("authType").is(queryAuthParam.getAuthType());

        String resourceId = queryAuthParam.getResourceId();
        // With a semicolon list such as "app1;app2", policies on those ids or on the token's
        // tenant are returned; without one, only tenant-level policies are.
        if(StrUtil.isNotBlank(resourceId)) {
            String[] split = resourceId.split(";");
            Criteria criteria = new Criteria().orOperator(Criteria.where("resourceId").in(split),
                    Criteria.where("resourceId").is(tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken())));
            queryCondition.andOperator(criteria);
        }else {
            resourceId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
            queryCondition.andOperator(Criteria.where("resourceId").is(resourceId));
        }

        List<AuthorityPolicy> policyList = mongoPrimaryRepositoryDecorator.find(new Query(queryCondition), AuthorityPolicy.class, "authorityPolicy");
        // Groups are keyed "resourceType:resourceId" after wildcard pruning.
        Map<String, List<AuthorityPolicy>> collect = removeDuplicatePolicy(policyList);
        List<AuthorityPolicy> result = new ArrayList<>();
        // With nothing found the caller still gets the two-element deny then allow shape, both
        // with empty action lists.
        if(CollUtil.isEmpty(collect)){
            AuthorityPolicy allowPolicy = new AuthorityPolicy();
            allowPolicy.setEffect("allow");
            allowPolicy.setAction(new ArrayList<>());
            AuthorityPolicy denyPolicy = new AuthorityPolicy();
            denyPolicy.setEffect("deny");
            denyPolicy.setAction(new ArrayList<>());

            // deny需要在最前面，才能按顺序取值，最后面的allow可以不管
            result.add(denyPolicy);
            result.add(allowPolicy);
            return result;
        }
        // groupingBy gives no defined key order, so the order of groups in the result is not
        // fixed.
        collect.forEach((k,v) -> {
            List<AuthorityPolicy> mergedPolicy = mergePolicy(v, resourceType);
            for(AuthorityPolicy authorityPolicy : mergedPolicy){
                // The id is whatever follows the first colon of the key, e.g. "application:app1"
                // gives "app1" and "application:*" gives "*".
                authorityPolicy.setResourceId(k.substring(k.indexOf(":") + 1));
            }
            result.addAll(mergedPolicy);
        });
        return result;
    }

    /**
     * Groups policies by "resourceType:resourceId" and drops specific-resource groups when the
     * same type also has a wildcard group, e.g. with keys "application:*" and "application:app1"
     * only the first is kept. The returned map is the grouping result itself, changed in place.
     */
    private Map<String, List<AuthorityPolicy>> removeDuplicatePolicy(List<AuthorityPolicy> policyList) {
        // app:* task:* 去除重复
        Map<String, List<AuthorityPolicy>> collect = policyList.stream().collect(Collectors.groupingBy(item -> item.getResourceType() + ":" + item.getResourceId()));
        Set<String> keySet = collect.keySet();
        // Types that have a wildcard group, e.g. "application:*" gives "application".
        List<String> allResources = keySet.stream().filter(item -> item.endsWith(":*")).map(item -> item.substring(0, item.indexOf(":"))).collect(Collectors.toList());
        Set<Map.Entry<String, List<AuthorityPolicy>>> entries = collect.entrySet();
        Iterator<Map.Entry<String, List<AuthorityPolicy>>> iterator = entries.iterator();
        for(String resType : allResources){
            while(iterator.hasNext()){
                Map.Entry<String, List<AuthorityPolicy>> entry = iterator.next();
                // The match is by string prefix, so a type name that begins another type name also
                // matches keys of that longer type.
                if(entry.getKey().startsWith(resType) && !entry.getKey().endsWith(":*")){
                    iterator.remove();
                }
            }
        }
        return collect;
    }

    /**
     * Lists role holders of one resource for the role-management pages, in display order. It works
     * out whether the current user is tenant super-admin or the manager of that type and resource:
     * only such users also see pending rows, others see PASSED rows only. Application and
     * tenant-level types are ordered by sortRoles; the tenant type has its own ordering; other
     * types return null.
     */
    @Override
    public List<ResourceRole> queryResourceRoleUser(String resourceType, String resourceId) {
        Criteria criteria = Criteria.where("resourceType").is(resourceType);

        // 这里的查询全是用在功能授权页面的，所以租户租户用该租户下面的租户
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());

        // The current user's authorities on the tenant; isTenantSuper is true when any of them is
        // the tenant super-admin role.
        List<Authority> authorityList = queryAuthority(UserHelper.getCurrentUser().getName(), tenantId);
        boolean isTenantSuper = authorityList.stream().filter(item->item.getAccreditRole().equals(PermissionPolicyEnum.TENANT_SA.getRole())).findAny().isPresent();
        // 租户超级管理员直接相应用 超级管理员不操作角色列表
        List<ResourceRole> tenantRoles = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("resourceId").in(tenantId)
                .and("resourceType").is("tenant").and("role").is(PermissionPolicyEnum.TENANT_SA.getRole())), ResourceRole.class, "resourceRole");

        // tenantRoles, the tenant super-admins, feed sortRoles for every type except tenant. The
        // cases do not fall through: each returns.
        switch (resourceType){
            // Tenant roles are ordered creator first, then the current user if they are a
            // super-admin but not the creator, then the rest in query order.
            case "tenant":
                criteria.and("resourceId").is(tenantId);
                if(!isTenantSuper){
                    criteria.and("status").is(AuthStatusEnum.PASSED.name());
                }
                List<ResourceRole> resourceRoles = mongoPrimaryRepositoryDecorator.find(new Query(criteria), ResourceRole.class, "resourceRole");

                // 标记租户首次创建者
                SysTenantCreatorInfo sysTenantCreatorInfo = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("tenantId").is(tenantId)), SysTenantCreatorInfo.class, "sys_tenantCreatorInfo");
                // At most one creator is expected, but every row whose userId equals the stored
                // creator id is flagged.
                for(ResourceRole resourceRole : resourceRoles){
                    if(sysTenantCreatorInfo != null && resourceRole.getUserId().equals(sysTenantCreatorInfo.getTenantCreatorEmail())){
                        resourceRole.setCreator(true);
                    }
                }
                //已经小哥是创建者，需要排在其他超级管理员的上方
                    sortByCreator(resourceRoles);
                    // 自己是租户超级管理员但不是创建者的放在租户创建者之后
                    //找到当前的租户超级管理员角色信息
                    Iterator<ResourceRole> iterator = resourceRoles.iterator();
                    // Collections.sort is stable, so after sortByCreator creators lead and the
                    // other rows keep their query order. The current user's non-creator
                    // super-admin row is then taken out and put back below.
                    ResourceRole currentUserRole = null;
                    while(iterator.hasNext()){
                        ResourceRole resourceRole = iterator.next();
                        if(resourceRole.getUserId().equals(UserHelper.getCurrentUser().getName())
                                && PermissionPolicyEnum.TENANT_SA.getRole().equals(resourceRole.getRole()) && !resourceRole.isCreator()){
                            currentUserRole = resourceRole;
                            iterator.remove();
                        }
                    }
                    // Example: [creator, a, b, me] becomes [creator, a, b]; size 3, so me goes in
                    // at index 1, giving [creator, me, a, b]. If only [creator] or nothing is
                    // left, me is appended.
                    if(currentUserRole != null){
                        if(resourceRoles.size() >= 2){
                            resourceRoles.add(1, currentUserRole);
                        }
                        else{
                            resourceRoles.add(currentUserRole);
                        }
                    }
                return resourceRoles;
            // Here authorityList is replaced by the user's authorities on this application, so
            // application-manager status is checked on the application itself.
            case "application":
                Application application = applicationMongoDao.selectByCode(resourceId);
                criteria.and("resourceId").is(resourceId);
                authorityList = queryAuthority(UserHelper.getCurrentUser().getName(), resourceId);
                boolean isAppMgr = authorityList.stream().filter(item->item.getAccreditRole().equals(PermissionPolicyEnum.APP_MGR.getRole())).findAny().isPresent();
                if(!isAppMgr && !isTenantSuper){
                    criteria.and("status").is(AuthStatusEnum.PASSED.name());
                }
                resourceRoles = mongoPrimaryRepositoryDecorator.find(new Query(criteria), ResourceRole.class, "resourceRole");

                // 标记应用首次创建者
                for(ResourceRole resourceRole : resourceRoles){
                    // Only the first row whose user created the application is flagged; the
                    // application must be found by its code for this comparison.
                    if(resourceRole.getUserId().equals(application.getCreateBy())){
                        resourceRole.setCreator(true);
                        break;
                    }
                }

                return sortRoles(tenantRoles, resourceRoles);
            // This case and the later ones check the manager role against the tenant-level
            // authorityList from the start of the method, since only the application case replaces
            // it.
            case "dataStandard":
                boolean dataStandardMgr = authorityList.stream().filter(item->item.getAccreditRole().equals(PermissionPolicyEnum.DATA_STD_MGR.getRole())).findAny().isPresent();
                if(!dataStandardMgr && !isTenantSuper){
                    criteria.and("status").is(AuthStatusEnum.PASSED.name());
                }
                criteria.and("resourceId").is(tenantId);
                resourceRoles = mongoPrimaryRepositoryDecorator.find(new Query(criteria), ResourceRole.class, "resourceRole");
                return sortRoles(tenantRoles, resourceRoles);

            case "publish":
                boolean publishMgr = authorityList.stream().filter(item->item.getAccreditRole().equals(PermissionPolicyEnum.PUBLISH_MGR.getRole())).findAny().isPresent();
                if(!publishMgr && !isTenantSuper){
                    criteria.and("status").is(AuthStatusEnum.PASSED.name());
                }
                criteria.and("resourceId").is(tenantId);
                resourceRoles = mongoPrimaryRepositoryDecorator.find(new Query(criteria), ResourceRole.class, "resourceRole");
                return sortRoles(tenantRoles, resourceRoles);

            case "result":
                boolean resultMgr = authorityList.stream().filter(item->item.getAccreditRole().equals(PermissionPolicyEnum.RESULT_MGR.getRole())).findAny().isPresent();
                if(!resultMgr && !isTenantSuper){
                    criteria.and("status").is(AuthStatusEnum.PASSED.name());
                }
                criteria.and("resourceId").is(tenantId);
                resourceRoles = mongoPrimaryRepositoryDecorator.find(new Query(criteria), ResourceRole.class, "resourceRole");

                return sortRoles(tenantRoles, resourceRoles);

            case "integration":
                boolean integrationMgr = authorityList.stream().filter(item->item.getAccreditRole().equals(PermissionPolicyEnum.INTEGRATION_MGR.getRole())).findAny().isPresent();
                if(!integrationMgr && !isTenantSuper){
                    criteria.and("status").is(AuthStatusEnum.PASSED.name());
                }
                criteria.and("resourceId").is(tenantId);
                resourceRoles = mongoPrimaryRepositoryDecorator.find(new Query(criteria), ResourceRole.class, "resourceRole");

                return sortRoles(tenantRoles, resourceRoles);
        }
        // Types not listed above return null, not an empty list.
        return null;
    }

    /**
     * Puts creators before non-creators; Collections.sort is stable, so order within each group is
     * kept.
     */
    private void sortByCreator(List<ResourceRole> resourceRoles) {
        Collections.sort(resourceRoles, (o1, o2) -> {
            if (o1.isCreator() && !o2.isCreator()) {
                return -1;
            } else if (!o1.isCreator() && o2.isCreator()) {
                return 1;
            }
            return 0;
        });
    }

    /**
     * Orders role rows as: pending, creators, tenant super-admins who hold no manager role here,
     * managers not pending and not creators, then actors not pending and not held by a tenant
     * super-admin. A row whose role ends in neither "mgr" nor "actor" appears only if it is
     * pending or a creator.
     */
    @Override
    // 后面角色三种角色类型和状态，且按待激活->创建者->超级管理员->生效的管理员->生效的授权者排列
    public List<ResourceRole> sortRoles(List<ResourceRole> tenantRoles, List<ResourceRole> resourceRoles) {
        // Every passed tenant role is flagged as tenant super-admin; the caller's list objects are
        // changed in place.
        tenantRoles.stream().forEach(item->item.setIsTenantSuper(true));
        // A null resource list returns a new list holding just the tenant super-admins.
        if(resourceRoles == null){
            resourceRoles = new ArrayList<>();
            resourceRoles.addAll(tenantRoles);
            return resourceRoles;
        }

        List<String> tenantSuperUserIds = tenantRoles.stream().map(item->item.getUserId()).collect(Collectors.toList());
        List<ResourceRole> result = new ArrayList<>();
        List<ResourceRole> toAuditRoles = resourceRoles.stream().filter(r -> AuthStatusEnum.TO_AUDIT.name().equals(r.getStatus())).collect(Collectors.toList());
        List<ResourceRole> creators = resourceRoles.stream().filter(item->item.isCreator()).collect(Collectors.toList());
        List<ResourceRole> managers = resourceRoles.stream().filter(item->item.getRole().endsWith("mgr") && !item.isCreator()
                && !AuthStatusEnum.TO_AUDIT.name().equals(item.getStatus())).collect(Collectors.toList());
        List<ResourceRole> actors = resourceRoles.stream().filter(item->item.getRole().endsWith("actor")
                && !tenantSuperUserIds.contains(item.getUserId()) && !AuthStatusEnum.TO_AUDIT.name().equals(item.getStatus())).collect(Collectors.toList());

        if(CollUtil.isNotEmpty(toAuditRoles)){
            result.addAll(toAuditRoles);
        }

        if(CollUtil.isNotEmpty(creators)){
            result.addAll(creators);
        }

        // The super-admin list is copied through a JSON round trip, so removing entries below does
        // not touch the caller's tenantRoles.
        List<ResourceRole> tenantRoleArr = JSON.parseArray(JSON.toJSONString(tenantRoles)).toJavaList(ResourceRole.class);
        Iterator<ResourceRole> iterator = tenantRoleArr.iterator();
        while(iterator.hasNext()){
            ResourceRole next = iterator.next();
            // 租户成员和应用成员中的经理去重，但是还是得标识一下是租户管理员
            ResourceRole resourceRole = resourceRoles.stream().filter(item->item.getUserId().equals(next.getUserId()) && item.getRole().endsWith("mgr")).findAny().orElse(null);
            // The matching manager row is flagged as tenant super-admin. The managers list holds
            // the same objects, so this loop must run before the sort below, which reads the flag.
            if(resourceRole != null){
                resourceRole.setIsTenantSuper(true);
                iterator.remove();
            }
        }
        result.addAll(tenantRoleArr);

        // Boolean ordering puts false before true and nullsLast puts unset last, e.g. flags [true,
        // null, false] sort to [false, true, null]: plain managers first, super-admin managers
        // next, rows never flagged last.
        if(CollUtil.isNotEmpty(managers)){
            // 租户管理员排在后面
            managers.sort(Comparator.comparing(manager->manager.getIsTenantSuper(), Comparator.nullsLast(Boolean::compareTo)));
            result.addAll(managers);
        }

        // Actors held by a tenant super-admin are left out, since that user already appears among
        // the super-admins.
        if(CollUtil.isNotEmpty(actors)){
            result.addAll(actors);
        }
        return result;
    }

    /**
     * Checks one resource against the required actions through authApiService and throws a
     * BusinessException when access is refused; it returns normally only on success.
     */
    @Override
    public void authVerificationSingleWithoutComb(String resourceType, String resourceId, String[] requiredActions) {
        AuthQueryCondition authQueryCondition = new AuthQueryCondition().setAuthSingleQueryList(Arrays.asList(
                new AuthSingleQuery().setResourceType(resourceType).setResourceId(resourceId).setRequiredActions(requiredActions)
        ));
        boolean b = authApiService.funcAuthVerifySingle(authQueryCondition);
        if(!b){
            throw new BusinessException("无权访问该接口!");
        }
    }

    /**
     * Checks several resources of one type in a single call and returns authApiService's result
     * map unchanged.
     */
    public Map<String, Boolean> authVerificationBatch(String resourceType, List<String> resourceIds, String[] requiredActions) {
        AuthBatchQuery authBatchQuery = new AuthBatchQuery().setResourceType(resourceType).setResourceIds(resourceIds)
                .setRequiredActions(requiredActions);
        Map<String, Boolean> authVerifyResultMap = authApiService.funcAuthVerifyBatch(authBatchQuery);
        return authVerifyResultMap;
    }

    /**
     * Same flow as grantAuth, but the resource is the assignment id from the parameter, not one
     * resolved from the role. Other roles of the same type on the assignment are removed through
     * removeAuth4Assign without logging. No pending applications are cleaned up, and nothing is
     * written when an authority for this role already exists.
     */
    @Override
    public void grantAuthToAssignment(GrantAuthParam grantAuthParam) {
        String role = grantAuthParam.getRole();
        String resourceId = grantAuthParam.getAssignment();
        String roleType = role.substring(0, role.indexOf(":"));
        // Auth应有逻辑：同一种角色只能应用一个角色，新角色需要除去对旧角色的权限。所以要先查同一角色名下的角色删除
        Criteria c = Criteria.where("accreditRole").regex(Pattern.quote(roleType)).and("subjectCode").is(grantAuthParam.getUserId())
                .and("resourceId").is(resourceId);
        List<Authority> roleAuthorityList = mongoPrimaryRepositoryDecorator.find(new Query(c), Authority.class, "authority");
        roleAuthorityList.stream().filter(item -> !item.getAccreditRole().equals(role)).forEach(item -> {
            removeAuth4Assign(new GrantAuthParam().setRole(item.getAccreditRole()).setAssignment(grantAuthParam.getAssignment())
                    .setUserId(grantAuthParam.getUserId()),false);
        });

        // The template's ${code} placeholder is filled with the assignment id here, and ${appId}
        // with the application, which may be null for assignment grants.
        UserPermission userPermission = getUserPermission(grantAuthParam);
        Criteria criteria = Criteria.where("subjectCode").is(grantAuthParam.getUserId())
                .and("accreditRole").is(grantAuthParam.getRole()).and("resourceId").is(resourceId);
        long count = mongoPrimaryRepositoryDecorator.count(new Query(criteria), Authority.class, "authority");
        if(count == 0){
            ResourceAuthorization resourceAuthorization = new ResourceAuthorization();
            resourceAuthorization.setAccreditRole(grantAuthParam.getRole()).setCode(grantAuthParam.getUserId() + ":" + grantAuthParam.getRole())
                    .setAccreditRole(grantAuthParam.getRole()).setAccreditObject(grantAuthParam.getUserId())
                    .setResourceType(PermissionPolicyEnum.getResourceTypeByRole(grantAuthParam.getRole()))
                    .setStatus(grantAuthParam.getStatus()).setResourceId(resourceId);

            mongoPrimaryRepositoryDecorator.insert(resourceAuthorization, "resourceAuthorization");

            List<AuthorityPolicy> permission = userPermission.getPermission();
            int index = 1;
            for(AuthorityPolicy authorityPolicy : permission){
                // code中_policy的编号要保持在Auth查询中的政策保持相同
                String policyCode = grantAuthParam.getUserId() + "#" + grantAuthParam.getRole() + "#policy" + index;
                authorityPolicy.setCode(policyCode).setAccreditRole(grantAuthParam.getRole());
                mongoPrimaryRepositoryDecorator.insert(authorityPolicy, "authorityPolicy");

                Authority authority = new Authority().setAccreditRole(grantAuthParam.getRole())
                        .setRelatePolicy(authorityPolicy.getCode()).setCode(grantAuthParam.getUserId() + "#" + grantAuthParam.getRole() + "#authority" + index)
                        .setSubjectCode(grantAuthParam.getUserId()).setSubjectType(SubjectTypeEnum.USER.toString()).setResourceId(resourceId);
                mongoPrimaryRepositoryDecorator.insert(authority, "authority");
                ++index;
            }

            // For an assignment role, saveResourceRole stores the row under the assignment id.
            saveResourceRole(grantAuthParam, AuthStatusEnum.PASSED.name());
            saveAuthLog(grantAuthParam,"grantAuth");
        }
    }

    /**
     * Lists PASSED role holders of a resource, ordered by sortRoles together with the tenant
     * super-admins, and flags the first row whose user created the assignment. The assignment is
     * looked up by its code in the collection the caller names.
     */
    @Override
    public List<ResourceRole> queryAssignResourceRoleUser(String resourceType, String resourceId, String assignId, String collection) {
        // 租户超级管理员直接相应用 超级管理员不操作角色列表
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        List<ResourceRole> tenantRoles = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("resourceId").in(tenantId)
                .and("resourceType").is("tenant").and("role").is(PermissionPolicyEnum.TENANT_SA.getRole())), ResourceRole.class, "resourceRole");


        // Pending rows are never included here, whoever asks.
        Criteria cri = Criteria.where("resourceType").is(resourceType);
        cri.and("resourceId").is(resourceId);
        cri.and("status").is(AuthStatusEnum.PASSED.name());

        List<ResourceRole> appResourceRoles = mongoPrimaryRepositoryDecorator.find(new Query(cri), ResourceRole.class, "resourceRole");
        //查找创建者：
        JSONObject assign = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is(assignId)) , JSONObject.class, collection);
        // The creator flag is set after sorting, so it does not move the creator into sortRoles'
        // creator group; only the first matching row in sorted order is flagged.
        List<ResourceRole> sortRoles = sortRoles(tenantRoles, appResourceRoles);
        for (ResourceRole role : sortRoles){
            if (assign.getString("createBy").equals(role.getUserId())){
                role.setCreator(true);
                break;
            }
        }

        return sortRoles;
    }

    /**
     * Assignment version of removeAuth: the resource id is the assignment id taken directly from
     * the parameter, and the same four collections are cleared for this user and role.
     */
    public void removeAuth4Assign(GrantAuthParam grantAuthParam, boolean log){
        String userId = grantAuthParam.getUserId();
        String role = grantAuthParam.getRole();
        String resourceId = grantAuthParam.getAssignment();


        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("accreditRole").is(role)
                .and("resourceId").is(resourceId).and("accreditObject").is(userId)), "resourceAuthorization");

        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("code").regex("^" + Pattern.quote(userId + "#" + role + "#policy"))
                .and("resourceId").is(resourceId)), "authorityPolicy");

        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("accreditRole").is(role)
                .and("subjectCode").is(userId).and("resourceId").is(resourceId)), "authority");

        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("resourceId").is(resourceId)
                .and("userId").is(userId).and("role").is(role)), "resourceRole");

        if(log){
            saveAuthLog(grantAuthParam,"removeAuth");
        }
    }

    /**
     * Deletes every authorization, policy, authority and resourceRole record whose resourceId is
     * the assignment id, for all users and roles at once.
     */
    @Override
    public void removeAllAuth4Assign(GrantAuthParam grantAuthParam, boolean log) {
        String resourceId = grantAuthParam.getAssignment();


        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("resourceId").is(resourceId))
                , "resourceAuthorization");

        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("resourceId").is(resourceId)), "authorityPolicy");

        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("resourceId").is(resourceId)), "authority");

        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("resourceId").is(resourceId)), "resourceRole");

        if(log){
            saveAuthLog(grantAuthParam,"removeAuth");
        }
    }

    /**
     * Orders assignment roles: creators, then application roles not duplicated by an assignment
     * manager role, then managers sorted by the super-admin flag as in sortRoles, then actors who
     * hold no application role. A null assignment list returns a copy of the application roles.
     */
    private List<ResourceRole> sortRoles4Assign(List<ResourceRole> appResRoles, List<ResourceRole> assignResourceRoles) {
        if(assignResourceRoles == null){
            assignResourceRoles = new ArrayList<>();
            assignResourceRoles.addAll(appResRoles);
            return assignResourceRoles;
        }
        List<ResourceRole> result = new ArrayList<>();
        //normal role
        List<String> userIds = appResRoles.stream().map(ResourceRole::getUserId).collect(Collectors.toList());
        List<ResourceRole> creators = assignResourceRoles.stream().filter(item -> item.isCreator()).collect(Collectors.toList());
        List<ResourceRole> managers = assignResourceRoles.stream().filter(item -> item.getRole().endsWith("mgr") && !item.isCreator()).collect(Collectors.toList());
        List<ResourceRole> actors = assignResourceRoles.stream().filter(item -> item.getRole().endsWith("actor")
                && !userIds.contains(item.getUserId())).collect(Collectors.toList());

        if (CollUtil.isNotEmpty(creators)) {
            result.addAll(creators);
        }

        // Entries are removed from the caller's appResRoles list itself; userIds was taken before
        // this loop, so actor filtering still sees the removed users.
        Iterator<ResourceRole> iterator = appResRoles.iterator();
        while (iterator.hasNext()) {
            ResourceRole next = iterator.next();
            ResourceRole resourceRole = assignResourceRoles.stream().filter(item -> item.getUserId().equals(next.getUserId()) && item.getRole().endsWith("mgr")).findAny().orElse(null);
            if (resourceRole != null) {
                iterator.remove();
            }
        }

        result.addAll(appResRoles);
        if (CollUtil.isNotEmpty(managers)) {
            // 租户管理员排在后面
            managers.sort(Comparator.comparing(manager -> manager.getIsTenantSuper(), Comparator.nullsLast(Boolean::compareTo)));
            result.addAll(managers);
        }

        if (CollUtil.isNotEmpty(actors)) {
            result.addAll(actors);
        }

        return result;
    }

    // 配置1：对所有同类型资源授权，deny有值，有deny就要拆allow；配置2：对所有同类型资源授权，deny没有值；配置3：对多个elm授权
    private List<AuthorityPolicy> mergePolicy(List<AuthorityPolicy> policyList, String resourceType) {

        // Collects allow and deny actions per accreditRole, so several policies of one role merge
        // into one RolePolicy.
        List<RolePolicy> rolePolicyList = new ArrayList<>();
        for(AuthorityPolicy authorityPolicy : policyList){
            RolePolicy rolePolicy = rolePolicyList.stream().filter(item->item.getRole().equals(authorityPolicy.getAccreditRole())).findAny().orElse(null);
            if( rolePolicy == null){
                rolePolicy = new RolePolicy().setRole(authorityPolicy.getAccreditRole());
                rolePolicyList.add(rolePolicy);
            }
            String effect = authorityPolicy.getEffect();
            // Any effect other than exactly "allow", including null, counts as deny.
            if("allow".equals(effect)){
                rolePolicy.addAllowAction(authorityPolicy.getAction());
            }
            else{
                rolePolicy.addDenyAction(authorityPolicy.getAction());
            }
        }

        List<AuthorityPolicy> result = new ArrayList<>();
        // Three flags pick the branch: some role allows "type:*" with no deny, some role allows
        // "type:*" at all, some role has deny actions. In every branch the result is deny first,
        // then allow, and allow holds either just "type:*" or nothing.
        boolean existsAllowAllAndNoDeny = rolePolicyList.stream().filter(item -> item.getAllowActions().contains(resourceType + ":*") && CollUtil.isEmpty(item.getDenyActions())).findAny().isPresent();
        boolean existsAllAllow = rolePolicyList.stream().filter(item -> item.getAllowActions().contains(resourceType + ":*")).findAny().isPresent();
        boolean existsDeny = rolePolicyList.stream().filter(item -> CollUtil.isNotEmpty(item.getDenyActions())).findAny().isPresent();
        // One unrestricted wildcard role is enough to grant everything of the type, whatever other
        // roles deny.
        if(existsAllowAllAndNoDeny){
            AuthorityPolicy allowPolicy = new AuthorityPolicy();
            allowPolicy.setEffect("allow");
            allowPolicy.setAction(ListUtil.toList(resourceType + ":*"));

            AuthorityPolicy denyPolicy = new AuthorityPolicy();
            denyPolicy.setEffect("deny");
            denyPolicy.setAction(new ArrayList<>());

            result.add(denyPolicy);
            result.add(allowPolicy);
        }
        else if(existsAllAllow && existsDeny){
            // 只保留全部角色都禁用的配置
            for(RolePolicy rolePolicy : rolePolicyList){
                // Example for type "application": role A allows "application:*" and denies
                // [delete, edit]; role B allows a single action and denies [delete]. For A, delete
                // stays because B denies it too, and edit goes. For B, delete stays because A's
                // already pruned list still holds it. The result is deny [delete, delete] with
                // allow ["application:*"].
                List<String> denyActions = rolePolicy.getDenyActions();
                if(CollUtil.isNotEmpty(denyActions)){
                    List<RolePolicy> otherRolePolicyList = exceptRole(rolePolicy.getRole(), rolePolicyList);
                    //循环显示判读是否存在非当前角色包含deny,如果不包含删除denyAction
                    Iterator<String> iterator = denyActions.iterator();
                    while(iterator.hasNext()){
                        String denyAction = iterator.next();
                        Boolean allHasDeny = true;
                        for(RolePolicy policy : otherRolePolicyList){
                            // Another role vetoes an action only when its deny list is non-null
                            // and lacks it; a role whose deny list is null never vetoes.
                            if(policy.getDenyActions() != null && !policy.getDenyActions().contains(denyAction)){
                                allHasDeny = false;
                            }
                        }
                        if(!allHasDeny){
                            iterator.remove();
                        }
                    }
                }
            }

            // Surviving denies of all roles are joined without removing duplicates, so an action
            // kept by two roles appears twice.
            List<String> denyActions = new ArrayList<>();
            for(RolePolicy rolePolicy : rolePolicyList){
                if(CollUtil.isNotEmpty(rolePolicy.getDenyActions())){
                    denyActions.addAll(rolePolicy.getDenyActions());
                }
            }

            AuthorityPolicy allowPolicy = new AuthorityPolicy();
            allowPolicy.setEffect("allow");
            allowPolicy.setAction(ListUtil.toList(resourceType + ":*"));

            AuthorityPolicy denyPolicy = new AuthorityPolicy();
            denyPolicy.setEffect("deny");
            denyPolicy.setAction(denyActions);

            result.add(denyPolicy);
            result.add(allowPolicy);
        }
        else{
            // Without any wildcard allow, both lists are empty, whatever specific actions the
            // roles name.
            AuthorityPolicy allowPolicy = new AuthorityPolicy();
            allowPolicy.setEffect("allow");
            allowPolicy.setAction(new ArrayList<>());

            AuthorityPolicy denyPolicy = new AuthorityPolicy();
            denyPolicy.setEffect("deny");
            denyPolicy.setAction(new ArrayList<>());

            result.add(denyPolicy);
            result.add(allowPolicy);
        }

        return result;
    }

    /**
     * Returns the role policies whose role name differs from the given one; comparison is exact
     * string equality.
     */
    private List<RolePolicy> exceptRole(String role, List<RolePolicy> rolePolicyList) {
        return rolePolicyList.stream().filter(item->!item.getRole().equals(role)).collect(Collectors.toList());
    }

}
