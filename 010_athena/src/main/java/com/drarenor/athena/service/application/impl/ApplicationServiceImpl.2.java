package com.drarenor.athena.service.application.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.asa.service.scene.AssistantSceneService;
import com.drarenor.athena.auth.metadata.domain.Authority;
import com.drarenor.athena.auth.metadata.domain.ResourceRole;
import com.drarenor.athena.auth.metadata.enums.AuthStatusEnum;
import com.drarenor.athena.auth.metadata.enums.PermissionPolicyEnum;
import com.drarenor.athena.auth.service.AuthService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationServiceCodeMongoDao;
import com.drarenor.athena.dao.mongodao.appCustomConfig.CustomControlRelationMongoDao;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.http.CacServiceApiHelper;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.StatementServiceApiHelper;
import com.drarenor.athena.http.deploymentDevPlatform.DeploymentDevPlatformApiHelper;
import com.drarenor.athena.http.iam.dto.IamAppInfo;
import com.drarenor.athena.http.iam.dto.IamAppInfosReq;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.serverSource.BackendServiceMongoDao;
import com.drarenor.athena.mysql.domain.archive.AppBranchPO;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.mysql.repository.AppBranchMapper;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.mysql.repository.CollectionPKMapper;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.newbieTask.NewbieTaskService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;
import com.github.benmanes.caffeine.cache.Cache;

import jakarta.annotation.Resource;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Application listing and deletion across MongoDB, MySQL and remote services. The class is
 * abstract, so subclasses supply the rest of ApplicationService.
 */
@Slf4j
public abstract class ApplicationServiceImpl implements ApplicationService {
    @Autowired
    private AppBranchMapper appBranchMapper;
    @Autowired
    public ApplicationMapper applicationMapper;
    @Autowired
    public MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;
    @Autowired
    public MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;
    @Autowired
    private DmcService dmcService;
    @Autowired
    protected TenantService tenantService;
    @Autowired
    public DeployServiceApiHelper deployServiceApiHelper;
    @Autowired
    private CacServiceApiHelper cacServiceApiHelper;
    @Autowired
    private Neo4jActivityService neo4jActivityService;
    @Autowired
    private StatementServiceApiHelper  statementServiceApiHelper;
    @Autowired
    private CollectionPKMapper collectionPKMapper;
    @Autowired
    private Cache appBranchCaffeineCache;
    @Autowired
    public IamServiceApiHelper iamServiceApiHelper;

    @Value("${rest-url.appToken}")
    protected String appToken;

    @Autowired
    private ApplicationServiceCodeMongoDao applicationServiceCodeMongoDao;
    @Autowired
    private BackendServiceMongoDao backendServiceMongoDao;
    @Autowired
    protected ApplicationMongoDao applicationMongoDao;
    @Autowired
    private CustomControlRelationMongoDao customControlRelationMongoDao;
    @Autowired
    private AuthService authService;
    @Autowired
    private AssistantSceneService assistantSceneService;
    @Resource
    private DeploymentDevPlatformApiHelper devPlatformApiHelper;
    /**
     * Defaults to "cloud" when deploy-cloud is unset. deleteByCode picks its release check from
     * this value.
     */
    @Value("${deploy-cloud:cloud}")
    private String deployCloud;

    @Autowired
    private NewbieTaskService newbieTaskService;


    @Override
    public Pagination getAuthsApplications(String condition, String token, Integer appType, Integer pageNum, Integer pageSize, String auths) {
        String currentTenantId = tenantService.getTenantByToken(token);

        Query queryApp = new Query();
        Criteria criteriaApp = Criteria.where("tenantId").in(currentTenantId)
                .and("abandon").is(0);
        queryApp.addCriteria(criteriaApp);
        // The Criteria object stays mutable after addCriteria, so appType added here still reaches
        // the query.
        if (appType != null) {
            criteriaApp.and("appType").is(appType);
        }

        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(queryApp, Application.class);
        // When the tenant has no applications, this returns page 1 with a zero total and skips the
        // role lookups below.
        if (CollectionUtils.isEmpty(applicationPOS)) {
            Pagination pagination = Pagination.builder().curPageNum(1).totalPageNum(0).limit(0).total(0L).data(Collections.EMPTY_LIST).build();
            return pagination;
        }
        List<String> currentApps = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());
        // auths is a comma list, so "a,b" gives ["a","b"]. Parts are not trimmed, and a blank
        // value gives an empty list.
        List<String> authList = StringUtils.isNotBlank(auths) ? Arrays.asList(auths.split(",")) : new ArrayList<>();
        //用于判断是否tenant:super权限
        long tenantSuperCount = mongoPrimaryRepositoryDecorator.count(new Query(Criteria.where("userId").is(UserHelper.getCurrentUser().getName()).and("role").is("tenant:super").and("resourceId").is(currentTenantId)), ResourceRole.class, "resourceRole");
        Query query1;
        if (StringUtils.isEmpty(condition)){
            query1 = new Query();
            // A user who is not tenant super admin and passes auths sees only apps where they hold
            // one of those roles with status PASSED. With no such role the code list is empty and
            // nothing matches.
            if (StrUtil.isNotBlank(auths) && tenantSuperCount < 1){
                Criteria c = Criteria.where("userId").is(UserHelper.getCurrentUser().getName()).and("role").in(authList).and("resourceType").is("application"). and("status").is(AuthStatusEnum.PASSED.name()).and("resourceId").in(currentApps);
                List<ResourceRole> resourceRoles = mongoPrimaryRepositoryDecorator.find(new Query(c), ResourceRole.class, "resourceRole");
                List<String> appCodeList = resourceRoles.stream().map(item -> item.getResourceId()).collect(Collectors.toList());

                Criteria criteria = Criteria.where("code").in(appCodeList);
                query1.addCriteria(criteria);
            } else if (tenantSuperCount >= 1 && authList.contains("application:actor") && authList.size() == 1) {
                Criteria criteria = Criteria.where("qwer").is("qwer");
                query1.addCriteria(criteria);
            }else {
                // Otherwise the filter is the tenant's own codes from the first query. query1 has
                // no tenantId or abandon filter of its own, so this list is what limits it.
                Criteria criteria = Criteria.where("code").in(currentApps);
                query1.addCriteria(criteria);
            }

        } else {
            query1 = new Query();
            // 搜索词按字面匹配
            String quotedCondition = Pattern.quote(condition);
            // Pattern.quote wraps the term in \Q...\E, which MongoDB regexes honour, so "a.b"
            // matches only that literal text. The "i" option ignores case.
            Criteria c1 = Criteria.where("code").regex(".*" + quotedCondition + ".*", "i");
            Criteria c2 = Criteria.where("name").regex(".*" + quotedCondition + ".*", "i");
            Criteria c3 = Criteria.where("description").regex(".*" + quotedCondition + ".*", "i");
            if (StrUtil.isNotBlank(auths) && tenantSuperCount < 1){
                Criteria c = Criteria.where("userId").is(UserHelper.getCurrentUser().getName()).and("role").in(authList).and("resourceType").is("application"). and("status").is(AuthStatusEnum.PASSED.name()).and("resourceId").in(currentApps);
                List<ResourceRole> resourceRoles = mongoPrimaryRepositoryDecorator.find(new Query(c), ResourceRole.class, "resourceRole");
                List<String> appCodeList = resourceRoles.stream().map(item -> item.getResourceId()).collect(Collectors.toList());
                // The search OR and the code restriction are joined, so both must hold.
                Criteria criteria = new Criteria().orOperator(c1, c2, c3). and("code").in(appCodeList);
                query1.addCriteria(criteria);
            }else if (tenantSuperCount >= 1 && authList.contains("application:actor") && authList.size() == 1) {
                Criteria criteria = Criteria.where("qwer").is("qwer");
                query1.addCriteria(criteria);
            }else {
                Criteria criteria = new Criteria().orOperator(c1, c2, c3). and("code").in(currentApps);
                query1.addCriteria(criteria);
            }

        }

        // The total is counted before skip and limit are attached, so it covers all matches.
        Long count = mongoPrimaryRepositoryDecorator.count(query1, Application.class);
        Pageable pageable;
        // pageNum must be at least 1 and pageSize at least 1 (other than -1), or PageRequest.of
        // throws IllegalArgumentException. Paged example: pageNum 2 with pageSize 10 skips 10 and
        // reads 10, and 25 matches give 3 pages.
        if (pageNum == null || pageSize == null || Integer.valueOf(-1).equals(pageSize)) {
            // Unpaged requests use a one-item PageRequest only to compute totals. 25 matches then
            // give totalPageNum 25, and curPageNum and limit are returned as passed.
            pageable = PageRequest.of(0, 1);
        } else {
            pageable = PageRequest.of(pageNum-1, pageSize);
            query1.with(pageable);
        }

        // Each with(Sort) adds to the existing order, giving deleteOrder first and then _id to
        // keep ties stable.
        query1.with(Sort.by(Sort.Direction.ASC, "deleteOrder"))
                .with(Sort.by(Sort.Direction.ASC, "_id"));
        List<Application> applications = mongoPrimaryRepositoryDecorator.find(query1, Application.class);

        // The content is empty. This PageImpl only derives totalPages from count and page size.
        Page<Application> page = new PageImpl<>(new ArrayList<>(), pageable, count);
        Pagination pagination = Pagination.builder().curPageNum(pageNum).totalPageNum(page.getTotalPages()).
                limit(pageSize).total(page.getTotalElements()).data(applications).build();
        return pagination;
    }

    /**
     * Attaches resource roles to each application by code. Roles still awaiting audit are hidden
     * from users who are neither tenant super admin nor manager of that app.
     */
    private void setApplicationRole(List<String> applicationCodeList, List<Application> applications, String tenantId) {
        List<Authority> authorityList = authService.queryAuthority(UserHelper.getCurrentUser().getName(), tenantId);
        boolean isTenantSuper = authorityList.stream().filter(item -> item.getAccreditRole().equals(PermissionPolicyEnum.TENANT_SA.getRole())).findAny().isPresent();

        Criteria criteria = Criteria.where("resourceId").in(applicationCodeList)
                .and("resourceType").is("application");
        List<ResourceRole> resourceRoles = mongoPrimaryRepositoryDecorator.find(new Query(criteria), ResourceRole.class, "resourceRole");

        // Authorities for all listed apps come back in one call, with codes joined by commas, e.g.
        // "app1,app2".
        List<Authority> appAuthorityList = authService.queryAuthority(UserHelper.getCurrentUser().getName(), String.join(",", applicationCodeList));
        // Removal goes through the iterator so roles can be dropped while the list is walked.
        Iterator<ResourceRole> iterator = resourceRoles.iterator();
        while (iterator.hasNext()) {
            ResourceRole next = iterator.next();
            boolean isAppMgr = appAuthorityList.stream().filter(item -> item.getAccreditRole().equals(PermissionPolicyEnum.APP_MGR.getRole()) && item.getResourceId().equals(next.getResourceId())).findAny().isPresent();
            // resource_role 未审核
            if (!isAppMgr && !isTenantSuper) {
                boolean equals = AuthStatusEnum.TO_AUDIT.name().equals(next.getStatus());
                if (equals) {
                    iterator.remove();
                }
            }

        }

        // Roles are grouped by app code. Codes with no matching application are only logged.
        Map<String, List<ResourceRole>> collect = resourceRoles.stream().collect(Collectors.groupingBy(item -> item.getResourceId()));
        collect.forEach((appCode, roles) -> {
            Optional<Application> optionalApplication = applications.stream()
                .filter(item -> item.getCode().equals(appCode))
                .findFirst();

            // 如果存在应用，则处理逻辑
            if (optionalApplication.isPresent()) {
                Application application = optionalApplication.get();

                // 标记创建者的角色
                for (ResourceRole resourceRole : roles) {
                    // Only the creator's first role in each app is flagged.
                    if (resourceRole.getUserId().equals(application.getCreateBy())) {
                        resourceRole.setCreator(true);
                        break; // 找到后跳出循环
                    }
                }

                // 添加角色到应用中
                applications.stream().filter(item -> item.getCode().equals(appCode)).findAny().ifPresent(item -> item.addRoles(roles));
            } else {
                // 应用不存在时记录日志
                log.info("No application found for appCode: " + appCode);
            }
        });


        // 结合租户超管角色对应用角色排序
        List<ResourceRole> tenantRoles = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("resourceId").in(tenantId).and("resourceType").is("tenant").and("role").is(PermissionPolicyEnum.TENANT_SA.getRole())), ResourceRole.class, "resourceRole");
        // Roles are reordered only when the tenant has a super admin role record. Otherwise they
        // keep the order in which they were added.
        if (CollUtil.isNotEmpty(tenantRoles)) {
            applications.forEach(item -> {
                List<ResourceRole> resourceRoleList = authService.sortRoles(tenantRoles, item.getRoles());
                item.setRoles(resourceRoleList);
            });
        }


    }

    @Override
    public Application getApplication(String code) {
        // A null or empty code is rejected. An unknown code returns whatever selectByCode gives,
        // and deleteByCode treats null as nothing to delete.
        if (StringUtils.isEmpty(code)) {
            throw new IllegalArgumentException("Code cannot be empty");
        } else {
            return applicationMongoDao.selectByCode(code);
        }
    }

    @Override
    public List<Application> getApplicationByCategory(String category) {
        if (StringUtils.isEmpty(category)) {
            throw new IllegalArgumentException("Category cannot be empty");
        } else {
            return applicationMongoDao.selectByCategory(category);
        }
    }

    @Override
    @Transactional
    @OperationRecordCommit
    public void deleteByCode(String code) {

        // 如果应用已发布，则阻止删除
        if (StringUtils.equals("cloud",deployCloud)){
            // In cloud mode, a released app cannot be deleted.
            Boolean appPublishStatus = deployServiceApiHelper.getAppPublishStatus(code);
            if (appPublishStatus) {
                throw new BusinessException("The app has been released, deletion failed!");
            }
        } else {
            // Outside cloud mode, any deploy environment for the app blocks deletion.
            List<String> envs = deployServiceApiHelper.queryDeployEnvByApp(code);
            if (!CollectionUtils.isEmpty(envs)){
                throw new BusinessException("该应用已经发布，不允许删除");
            }
        }
        // 调用CAC服务验证应用的权限
        UserPO currentUser = UserHelper.getCurrentUser();
        String token = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(token);
        // Permission is checked before the application is loaded, so an unknown code still goes
        // through the release and CAC checks.
        Boolean auth = cacServiceApiHelper.hasGoodAuth(code, currentUser.getName(), token, tenantId, appToken);

        if (!auth) {
            throw new BusinessException("CAC verification: current user does not have current application permission, unable to delete!");
        }

        // 获取应用实例
        Application application = getApplication(code);

        // A missing application ends the call quietly after those checks, with no error.
        if (null == application) {
            return;
        }

        // Any failure below is rethrown as BusinessException carrying the code and the cause.
        try {
            // 查找应用下的报表活动数据
            List<Neo4jActivity> tbbReportsByNamespaceAllBranch= neo4jActivityService.findByApplicationAndPattern(code, ListUtil.toList("STATEMENT", "MOBI-STATEMENT"));
            // Statement reports are deleted for the whole app in one call. ABI reports are deleted
            // with one call per activity.
            if (!CollectionUtils.isEmpty(tbbReportsByNamespaceAllBranch)) {
                statementServiceApiHelper.deleteAppStatementTbb(code, token);
            }
            List<Neo4jActivity> abiReportList = neo4jActivityService.findAbiStatementByApplication(code);
            if (!CollectionUtils.isEmpty(abiReportList)) {
                abiReportList.forEach(abi -> {
                    deleteAppAbiStatement(code, abi.getCode(), token, tenantId);
                });
            }

            // MYSQL 查询资料
            List<AppBranchPO> appBranchPOList = appBranchMapper.selectList((Wrapper<AppBranchPO>) new QueryWrapper<AppBranchPO>().eq("application", code));
            // The branch list is read here, before the MySQL branch rows are deleted, because
            // businessDir removal below needs it again.
            List<CollectionPKPO> collectionPKPOS = collectionPKMapper.selectList((Wrapper<CollectionPKPO>) new QueryWrapper<CollectionPKPO>().eq("abandon", 0));

            // 删除各集合中该应用的数据
            if (!CollectionUtils.isEmpty(collectionPKPOS)) {
                // Each active CollectionPKPO names a collection and the field holding the app
                // code. Matching documents are removed for every branch in the list.
                collectionPKPOS.forEach(collectionPKPO -> {
                    Query query = new Query(Criteria.where(collectionPKPO.getApplicationKey()).is(code));
                    mongoMultiRepositoryDecorator.removeByCollection(appBranchPOList, collectionPKPO.getCollection(), query);
                });
            }

            // Snapshot of the application as a JSON object, taken before its data is removed.
            RecordCommitLocal.add(new OperationRecordWrapper(code, "application",
                    JSON.parseObject(JSON.toJSONString(application)), "delete"));

            deleteAppModels(code);

            // 转换为ApplicationPO
            ApplicationPO app = new ApplicationPO();
            // Copied here for the asynchronous agg deletion below.
            BeanUtils.copyProperties(application,app);

            // 调用IamServiceApiHelper方法删除应用相关IAM信息
            iamServiceApiHelper.deleteAppRelaIamInfo(code, token);

            // Mongo删除application管理 编译与运行数据;
            List<JSONObject> compiledData = mongoPrimaryRepositoryDecorator.find(QueryUtils.findByApplication(code), JSONObject.class, "compiledData");

            // 删除数据库中的编译数据引用的DMC资源ID
            compiledData.forEach(cd -> {
                // DMC files are deleted before the compiledData documents, since their ids are
                // read from those documents.
                Object designDataFileId = cd.get("designDataFileId");
                if (!ObjectUtils.isEmpty(designDataFileId)) {
                    dmcService.deleteCompiledData(String.valueOf(designDataFileId));
                }
                Object compiledDataFileId = cd.get("compiledDataFileId");
                if (!ObjectUtils.isEmpty(compiledDataFileId)) {
                    dmcService.deleteCompiledData(String.valueOf(compiledDataFileId));
                }
            });

            // compiledData, compileLog and accessRecord are removed only after the DMC files.
            mongoPrimaryRepositoryDecorator.remove(QueryUtils.findByApplication(code), "compiledData");
            mongoPrimaryRepositoryDecorator.remove(QueryUtils.findByApplication(code), "compileLog");
            mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("application").is(code)), "accessRecord");


            // MYSQL 删除 application和分支的数据
            applicationMapper.delete((Wrapper<ApplicationPO>) new QueryWrapper<ApplicationPO>().eq("code", code));
            appBranchMapper.delete((Wrapper<AppBranchPO>) new QueryWrapper<AppBranchPO>().eq("application", code));

            //caffeine失效所有缓存
            appBranchCaffeineCache.invalidateAll();
            customControlRelationMongoDao.deleteByAdpApplication(code);

            // 异步删除助手agg数据
            final String branchKey = CurThreadInfoUtils.getBranchKey();
            // The branch key belongs to the request thread, so it is copied into the pool thread.
            // Failures there do not reach this try block.
            ThreadUtil.execute(() ->{
                CurThreadInfoUtils.setBranchKey(branchKey);
                assistantSceneService.deleteAgg(app,token);
            });
            //删除应用下业务目录信息
            Query queryBusinessDir = new Query(Criteria.where("application").is(code));
            // Uses the branch list read before the MySQL deletion.
            mongoMultiRepositoryDecorator.removeByCollection(appBranchPOList,"businessDir",queryBusinessDir);

            // 删除应用的服务 codes
            applicationServiceCodeMongoDao.deleteByApplication(code);

            newbieTaskService.updateTaskStatusByUserId(code,application.getCreateBy().toString(),0,AppTypeEnum.getCodeByType(application.getAppType()));

        } catch (Exception e) {
            throw new BusinessException(code + "Delete application failed! Error message:" + e.toString(), e);
        }

    }

    @Override
    public void deleteHighAppByCode(Application application) {
        String code = application.getCode();
        String token = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(token);
        //查询被删除的高代应用是否有上架的正式区商品或者授权，如果有不允许删除
        IamAppInfosReq req = new IamAppInfosReq();
        // One code is queried, so page 1 of size 10 covers it. Only the first returned entry is
        // checked.
        req.setPageNum(1);
        req.setPageSize(10);

        // 设置查询参数
        JSONObject param = new JSONObject();
        // 构建包含单个应用code的列表
        List<String> appCodes = Arrays.asList(code);
        param.put("ids", appCodes);

        // 设置请求的查询参数

        req.setParams(param);
        List<IamAppInfo> devOmApplications;
        try{
            devOmApplications = iamServiceApiHelper.getDevOmApplications(req,token);
        }catch (UnsupportedEncodingException e){
            // The encoding failure is replaced by a retry message, and the cause is not attached.
            throw new BusinessException("iam 查询应用异常，请稍后重试");
        }
        if (CollectionUtil.isNotEmpty(devOmApplications)){
            IamAppInfo appInfo = devOmApplications.get(0);
            // A null entry is skipped. onSale true blocks deletion.
            if (Objects.nonNull(appInfo) && appInfo.getOnSale()){
                throw new BusinessException("该应用在正式区商品上架或授权，不允许删除");
            }
        }
        // Remote project and ops data are removed before any local deletion.
        devPlatformApiHelper.deleteProjectAndOpsInfo(code,tenantId);
        // MYSQL 查询资料
        List<AppBranchPO> appBranchPOList = appBranchMapper.selectList((Wrapper<AppBranchPO>) new QueryWrapper<AppBranchPO>().eq("application", code));
        List<CollectionPKPO> collectionPKPOS = collectionPKMapper.selectList((Wrapper<CollectionPKPO>) new QueryWrapper<CollectionPKPO>().eq("abandon", 0));

        // 删除各集合中该应用的数据
        if (!CollectionUtils.isEmpty(collectionPKPOS)) {
            collectionPKPOS.forEach(collectionPKPO -> {
                Query query = new Query(Criteria.where(collectionPKPO.getApplicationKey()).is(code));
                mongoMultiRepositoryDecorator.removeByCollection(appBranchPOList, collectionPKPO.getCollection(), query);
            });
        }
        //删除高代服务数据
        backendServiceMongoDao.deleteByServiceCodeAndServiceCode(code, AppTypeEnum.TYPE_HIGH.getServiceType());

        // The snapshot comes from the Application passed in, so it is unaffected by the removals
        // above.
        RecordCommitLocal.add(new OperationRecordWrapper(code, "application",
                JSON.parseObject(JSON.toJSONString(application)), "delete"));
        // 调用IamServiceApiHelper方法删除应用相关IAM信息
        iamServiceApiHelper.deleteAppRelaIamInfo(code, token);
    }

    private void deleteAppModels(String code) {
    }
}
