/*
 * Serves workbench application operations for the current tenant, using MongoDB and a deploy
 * service. It saves and reads per-application custom settings, deletes an application's workbench
 * design data, and lists the applications the current user may see. save replaces an application's
 * settings as a whole and keeps the creation metadata of entries that already carry an id.
 * deleteApp removes the ISV-side portal, menu, component, setting, content, related-app, thumbnail
 * and asset records, then asks the deploy service to remove the tenant-side copy. getApplications
 * limits results by role or policy, pages and sorts the query, then adds publish status and
 * compiled data from other sources, taking tenant and user from the current thread's token
 * context.
 */
package com.drarenor.athena.service.workbench.impl;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.auth.metadata.domain.AuthorityPolicy;
import com.drarenor.athena.auth.metadata.domain.ResourceRole;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.workbench.AppCustomSettingMongoDao;
import com.drarenor.athena.dao.mongodao.workbench.ComponentMongoDao;
import com.drarenor.athena.dao.mongodao.workbench.MenuItemMongoDao;
import com.drarenor.athena.dao.mongodao.workbench.MenuMongoDao;
import com.drarenor.athena.dao.mongodao.workbench.RelatedAppMongoDao;
import com.drarenor.athena.dto.application.QueryApplicationParamReqV2Dto;
import com.drarenor.athena.dto.workbench.CustomSettingDTO;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchAppCustomSetting;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchPortal;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.service.workbench.WorkbenchAppService;
import com.drarenor.athena.service.workbench.WorkbenchPortalService;
import com.drarenor.athena.service.workbench.dao.WorkbenchCustomSettingDao;
import com.drarenor.athena.service.workbench.dao.WorkbenchPortalDao;
import com.drarenor.athena.service.workbench.dao.WorkbenchThumbnailDao;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.SnowFlake;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class WorkbenchAppServiceImpl implements WorkbenchAppService {

    @Autowired
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;
    @Autowired
    private AppCustomSettingMongoDao appCustomSettingMongoDao;
    @Autowired
    private ComponentMongoDao componentMongoDao;
    @Autowired
    private WorkbenchCustomSettingDao workbenchCustomSettingDao;
    @Autowired
    private WorkbenchPortalDao workbenchPortalDao;
    @Autowired
    private WorkbenchThumbnailDao workbenchThumbnailDao;
    @Autowired
    private MenuItemMongoDao menuItemMongoDao;
    @Autowired
    private MenuMongoDao menuMongoDao;
    @Autowired
    private RelatedAppMongoDao relatedAppMongoDao;
    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;
    @Autowired
    private WorkbenchPortalService workbenchPortalService;

    /**
     * Passed as the environment argument when the deploy service is asked which applications allow
     * custom publishing.
     */
    @Value("${singleModelPublishEnv}")
    public String singleModelPublishEnv;

    @Override
    public List<WorkBenchAppCustomSetting> getCustomConfig(String application) {
        return appCustomSettingMongoDao.queryCustomSettingByApplication(application);
    }

    @Override
    public List<String> save(CustomSettingDTO customSettingDTO) {
        // The submitted list is modified in place and then inserted, so the ids returned at the
        // end include any ids generated here.
        List<WorkBenchAppCustomSetting> customSettingList = customSettingDTO.getCustomSettings();
        customSettingList.forEach(e -> {
            // An entry with an id is an update: its stored record is read before the bulk delete
            // below, because after that delete its creation time and creator could no longer be
            // recovered.
            if (StringUtils.isNotBlank(e.getId())) {
                WorkBenchAppCustomSetting componentSetting = appCustomSettingMongoDao.queryCustomSettingById(e.getId());
                e.setCreateTime(componentSetting.getCreateTime())
                        .setCreateUserId(componentSetting.getCreateUserId())
                        .setCreateUserName(componentSetting.getCreateUserName());
            } else {
                // Entries without an id are new and get a fresh snowflake id.
                e.setId(String.valueOf(SnowFlake.getInstance().newId()));
            }
            // Application and tenant are always taken from the DTO and the token, whatever the
            // entries carried.
            e.setApplication(customSettingDTO.getApplication())
                    .setTenantId(CurThreadInfoUtils.getCurTokenTenant().getTenantId());
        });
        // Delete-then-insert means any stored setting missing from the submitted list is dropped,
        // so the list must be the complete set for the application.
        appCustomSettingMongoDao.deleteByApplication(customSettingDTO.getApplication());
        mongoMultiRepositoryDecorator.workBenchInsert(customSettingList, WorkBenchAppCustomSetting.class);
        return customSettingList.stream().map(WorkBenchAppCustomSetting::getId).collect(Collectors.toList());
    }

    @Override
    public void deleteApp(String appCode, String tenantId) {
        // A blank code returns at once, so no delete runs against an empty application code.
        if (StringUtils.isBlank(appCode)) {
            return;
        }
        // 删除isv设计器配置
        deleteISVDesigner(appCode);
        // 删除租户设计器配置
        deleteTenantDesigner(appCode,tenantId);
    }



    /**
     * Tenant-side design data is not stored here; its removal is delegated to the deploy service.
     */
    private void deleteTenantDesigner(String appCode, String tenantId) {
        deployServiceApiHelper.deleteWorkbenchApp(appCode, tenantId);
    }

    private void deleteISVDesigner(String appCode) {
        List<WorkBenchPortal> portalList = workbenchPortalDao.getPortals(appCode);
        // With no portals for the code, none of the ISV records are deleted, including custom
        // settings, components and thumbnails.
        if (CollectionUtil.isNotEmpty(portalList)) {
            // Portal and menu ids are collected before any deletion because contents, related
            // apps, menus and menu items are removed by these ids, not by the application code.
            List<String> portalIdList = portalList.stream().map(e -> e.getId()).collect(Collectors.toList());
            List<String> menuIdList = portalList.stream().map(e -> e.getMenuId()).collect(Collectors.toList());
            workbenchCustomSettingDao.deleteCustomSettings(appCode);
            componentMongoDao.deleteWorkBenchComponent(appCode);
            menuMongoDao.delMenuByIds(menuIdList);
            menuItemMongoDao.delMenuItemsByMenuId(menuIdList);
            workbenchPortalDao.deletePortals(appCode);
            workbenchPortalDao.deletePortalContents(portalIdList);
            relatedAppMongoDao.deleteRelatedApps(portalIdList);
            workbenchThumbnailDao.delPortalThumbnails(appCode);
            // 删除资产
            portalList.stream().forEach(e -> workbenchPortalService.syncDelAssets(e));
        }
    }

    @Override
    public List<Application> getApplications(QueryApplicationParamReqV2Dto queryAppReq) {
        // A tenant super admin of the current tenant sees every application. Other users are
        // limited to the codes of allowed funcAuth application policies whose code starts with
        // the user name and "#".
        Criteria roleQueryCondition = Criteria.where("resourceId").is(CurThreadInfoUtils.getCurTokenTenant().getTenantId())
                .and("resourceType").is("tenant")
                .and("role").is("tenant:super")
                .and("userId").is(UserHelper.getCurrentUser().getName());
        List<ResourceRole> resourceRoleList = mongoMultiRepositoryDecorator.find(new Query(roleQueryCondition), ResourceRole.class, "resourceRole");
        // Stays null for a tenant super admin, which means no restriction by application code.
        List<String> applicationCodeList = null;
        if (CollectionUtils.isEmpty(resourceRoleList)) {
            // Pattern.quote makes the user name match literally, and the leading caret anchors it,
            // so only policy codes that start with the name followed by "#" qualify.
            Criteria queryCondition = Criteria.where("code").regex("^" + Pattern.quote(UserHelper.getCurrentUser().getName() + "#"))
                    .and("resourceType").is(("application"))
                    .and("authType").is("funcAuth")
                    .and("effect").is("allow");
            List<AuthorityPolicy> policyList = mongoMultiRepositoryDecorator.find(new Query(queryCondition), AuthorityPolicy.class, "authorityPolicy");
            if (CollectionUtils.isEmpty(policyList)) {
                // A user with neither the role nor any matching policy gets null rather than an
                // empty list.
                return null;
            }
            applicationCodeList = policyList.stream().map(AuthorityPolicy::getResourceId).collect(Collectors.toList());
        }
        // The token is read here for the later deploy service call.
        String token = CurThreadInfoUtils.getIamToken();
        List<Integer> appTypes = Arrays.asList(AppTypeEnum.TYPE_DTD.getAppType(), AppTypeEnum.TYPE_TTT.getAppType());
        // Only applications that are not abandoned, belong to the current tenant and are of the
        // two listed app types are considered.
        Criteria criteria = Criteria.where("abandon").is(0).and("tenantId").is(CurThreadInfoUtils.getCurTokenTenant().getTenantId()).and("appType").in(appTypes);
        if (!CollectionUtils.isEmpty(applicationCodeList)) {
            criteria.and("code").in(applicationCodeList);
        }
        if (StringUtils.isNotBlank(queryAppReq.getCondition())) {
            // The quoted condition has no anchors, so it matches as a literal substring anywhere
            // in the name.
            criteria.and("name").regex(Pattern.quote(queryAppReq.getCondition()));
        }
        Query query = new Query(criteria);
        Integer pageNum = queryAppReq.getPageNum();
        Integer pageSize = queryAppReq.getPageSize();
        // Paging applies only when both values are present and the size is not -1. For example,
        // pageNum 2 and pageSize 10 become PageRequest.of(1, 10), which skips the first 10
        // records.
        if (ObjectUtils.allNotNull(pageNum, pageSize) && !Integer.valueOf(-1).equals(pageSize)) {
            // 若分页参数非空 给查询加一个分页
            Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
            query.with(pageable);
        }
        // Each with(Sort) call adds to the existing order, so results sort by deleteOrder and then
        // by _id as a tie-breaker.
        query.with(Sort.by(Sort.Direction.ASC, "deleteOrder")).with(Sort.by(Sort.Direction.ASC,"_id"));
        List<Application> applicationList = mongoMultiRepositoryDecorator.find(query, Application.class);
        if (CollectionUtils.isEmpty(applicationList)) {
            return null;
        }
        // For a super admin, the codes come from the fetched page, so the publish and compiled
        // data lookups cover only the applications returned.
        if (CollectionUtils.isEmpty(applicationCodeList)) {
            applicationCodeList = applicationList.stream().map(Application::getCode).collect(Collectors.toList());
        }
        JSONObject allowCustomPublishApplication = deployServiceApiHelper.queryAllowCustomPublishApplication(applicationCodeList, singleModelPublishEnv, token);
        // 获取compileData信息
        Query queryCompile = new Query(Criteria.where("application").in(applicationCodeList));
        // Sorting by version in descending order means each application receives its compiled
        // entries newest first.
        Sort sort = Sort.by(Sort.Order.desc("version"));
        queryCompile.with(sort);
        List<JSONObject> compiledDataList = mongoMultiRepositoryDecorator.find("compiledData", queryCompile, JSONObject.class);
        for (Application application : applicationList) {
            application.setPublished(allowCustomPublishApplication.getBoolean(application.getCode()));
            for (JSONObject jsonObject : compiledDataList) {
                if (jsonObject.getString("application").equals(application.getCode())) {
                    // _id and fileNumList are stripped before the entry is attached.
                    jsonObject.fluentRemove("_id").fluentRemove("fileNumList");
                    application.addCompileData(jsonObject);
                }
            }
            Boolean commonApp = application.getCommonApp();
            // A missing commonApp flag is normalised to false.
            commonApp = commonApp == null ? false : commonApp;
            application.setCommonApp(commonApp);
        }
        // Only applications marked as published in the deploy service response are returned.
        return applicationList.stream().filter(Application::getPublished).collect(Collectors.toList());
    }
}
