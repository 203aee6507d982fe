package com.drarenor.athena.service.application.impl;

import cn.hutool.core.collection.CollectionUtil;
import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.AccessRecordMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationServiceCodeMongoDao;
import com.drarenor.athena.domain.event.Event;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCode;
import com.drarenor.athena.domain.modeldesign.BackendServicePO;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.dto.application.DeleteAppInfo;
import com.drarenor.athena.dto.serverSource.ServiceCodeSaveVo;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.AccessRecord;
import com.drarenor.athena.mongodb.domain.application.AgileApplicationOverView;
import com.drarenor.athena.mongodb.domain.application.AgileInquiryApplicationOverView;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationHomePageData;
import com.drarenor.athena.mongodb.domain.application.ModelApplicationOverView;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.serverSource.BackendServiceMongoDao;
import com.drarenor.athena.mysql.domain.archive.AppBranchPO;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.repository.AppBranchMapper;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.mysql.repository.CollectionPKMapper;
import com.drarenor.athena.service.activity.ActivityConfigsService;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.archive.ArchiveService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;
import com.github.benmanes.caffeine.cache.Cache;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.aggregation.SortOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

/**
 * Application service: home-page overviews, batch deletion and backup of application data,
 * service code binding, and access recording.
 */
@Slf4j
public abstract class ApplicationServiceImpl implements ApplicationService {

    @Autowired
    private ActivityConfigsService activityConfigsService;

    @Autowired
    private AppBranchMapper appBranchMapper;
    @Autowired
    public ApplicationMapper applicationMapper;
    @Autowired
    public MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;
    @Autowired
    public MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;
    @Autowired
    private ArchiveService archiveService;
    @Autowired
    protected TenantService tenantService;
    @Autowired
    private CollectionPKMapper collectionPKMapper;
    @Autowired
    private Cache appBranchCaffeineCache;
    @Autowired
    private ApplicationServiceCodeMongoDao applicationServiceCodeMongoDao;
    @Autowired
    private BackendServiceMongoDao backendServiceMongoDao;

    @Autowired
    protected ApplicationMongoDao applicationMongoDao;
    @Autowired
    private MongoTemplate mongoTemplate;

    private AccessRecordMongoDao accessRecordMongoDao;

    @Override
    public void addBackendServiceCode(List<String> serviceCode) {
        if (serviceCode.isEmpty()) {
            throw new BusinessException("后端服务不能为空");
        }
        try {
            Set<String> serviceCodeSet = new HashSet<>(serviceCode);
            String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());

            List<String> activeCode = backendServiceMongoDao.checkServiceCodeIsActive(serviceCodeSet, tenantId);
            // Comparing the distinct active codes with the raw input size makes duplicate inputs
            // always take this branch, where they are filtered again below.
            if (activeCode.size() < serviceCode.size()) {
                // Removes from the caller's list in place, so the caller must pass a mutable list
                // and will see only the inactive codes afterwards.
                serviceCode.removeAll(activeCode);
                for (String code : serviceCode) {
                    ServiceCodeSaveVo serviceCodeSaveVo= new ServiceCodeSaveVo();
                    serviceCodeSaveVo.setServiceCode(code);
                    BackendServicePO backendServicePO=serviceCodeSaveVo.convertBackendServicePO();
                    backendServicePO.setAdpTenantId(tenantId);
                    // A code is inserted only when no record exists for this tenant and code; an
                    // existing record is left unchanged even if it is not active.
                    BackendServicePO oldBackendServicePO=backendServiceMongoDao.selectByAdpTenantIdAndServiceCode(backendServicePO);
                    if(Objects.isNull(oldBackendServicePO)){
                        UserHelper.fillCreateInfo(backendServicePO);
                        UserHelper.fillEditInfo(backendServicePO);
                        backendServiceMongoDao.insert(backendServicePO);
                    }
                }
            }
        }catch (Exception e){
            log.error("addBackendServiceCode exception:"+e.getMessage(),e);
            throw new BusinessException("添加后端服务绑定异常:"+e.getMessage());
        }

    }

    @Override
    public void editApplicationServiceCode(Collection<String> serviceCode, Application application) {
        // Bindings are replaced, not merged: all old rows for the application go first, so an
        // empty collection leaves it with no bindings, and a failure after this line leaves it
        // with none.
        applicationServiceCodeMongoDao.deleteByApplication(application.getCode());
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());

        List<ApplicationServiceCode> applicationServiceCodeList = serviceCode.stream().map(s -> {
            // A null id lets the store assign one on insert.
            ApplicationServiceCode applicationServiceCode = new ApplicationServiceCode(null, application.getCode(), s, tenantId);
            UserHelper.fillCreateInfo(applicationServiceCode);
            UserHelper.fillEditInfo(applicationServiceCode);
            return applicationServiceCode;
        }).collect(Collectors.toList());
        if (CollectionUtil.isNotEmpty(applicationServiceCodeList)) {
            applicationServiceCodeMongoDao.insertAll(applicationServiceCodeList);
        }
    }

    @Override
    public Set<String> validServiceCodesActive(List<String> serviceCode) {

        if (serviceCode.isEmpty()) {
            throw new BusinessException("应用后端不能为空");
        }
        Set<String> serviceCodeSet = new HashSet<>(serviceCode);

        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        List<String> activeCode = backendServiceMongoDao.checkServiceCodeIsActive(serviceCodeSet, tenantId);
        {
            // Fails with the codes that are not active, joined by commas; nothing is written here.
            if (activeCode.size() < serviceCode.size()) {
                serviceCode.removeAll(activeCode);
                throw new BusinessException(String.join(",", serviceCode) + " 无效");
            }
        }
        // Returns the de-duplicated input, not the list trimmed above.
        return serviceCodeSet;
    }

    @Override
    public ApplicationHomePageData<ModelApplicationOverView> modelAppHomePage(String appCode) {

        ApplicationHomePageData<ModelApplicationOverView> applicationHomePageData = new ApplicationHomePageData<>(getModelApplicationOverView(appCode));

        List<ActivityDto> dataEntryList = activityConfigsService.getActivityListByPatternAndApplication("DATA_ENTRY", appCode,false);
        applicationHomePageData.setDataEntryList(dataEntryList);

        return applicationHomePageData;
    }

    private ModelApplicationOverView getModelApplicationOverView(String appCode) {

        Query query = QueryUtils.findByApplication(appCode);
        // Only model-driven page designs count as data entries.
        Query queryDataEntry = new Query(Criteria.where("application").is(appCode).and("sourceType").is("MODEL_DRIVEN"));

        Long dataEnterCount = mongoMultiRepositoryDecorator.count(queryDataEntry, PageDesign.class);
        Long viewCount = mongoMultiRepositoryDecorator.count(query, DataView.class);
        Long modelCount = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode)), PageDesignModel.class);
        Long serviceCount = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("applicationCode").is(appCode)), AdTemplate.class);
        // Dashboards match the application through nameSpace, not the application field.
        Query queryDashboard = new Query(Criteria.where("pattern").is("STATEMENT").and("nameSpace").is(appCode));
        Long dashboardCount = mongoMultiRepositoryDecorator.count(queryDashboard, Neo4jActivity.class);
        Long processCount = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode)), com.drarenor.athena.mongodb.domain.process.Process.class);
        // The three trigger counts are subsets of processCount; a process with any other trigger
        // type is counted only in processCount.
        Long interfaceTriggeredCount = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("triggerType").is("page")), com.drarenor.athena.mongodb.domain.process.Process.class); // 请求接口触发
        Long timeTriggeredCount = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("triggerType").is("monitorRule")), com.drarenor.athena.mongodb.domain.process.Process.class); // 时间触发
        Long eventTriggerCount = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("triggerType").is("event")), com.drarenor.athena.mongodb.domain.process.Process.class); // 事件触发
        Long event = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode)), Event.class);
        ModelApplicationOverView modelApplicationOverView = ModelApplicationOverView.builder().dataEnterCount(dataEnterCount).viewCount(viewCount).modelCount(modelCount)
                .dashboardCount(dashboardCount)
                .serviceCount(serviceCount)
                .processCount(processCount)
                .interfaceTriggeredCount(interfaceTriggeredCount)
                .timeTriggeredCount(timeTriggeredCount)
                .eventTriggerCount(eventTriggerCount)
                .event(event)
                .build();
        return modelApplicationOverView;
    }

    private void setCompileInfo(List<Application> applications) {

        List<String> collect = applications.stream().map(item -> item.getCode()).collect(Collectors.toList());

        MatchOperation matchOperation = Aggregation.match(Criteria.where("application").in(collect));
        // Sorting newest first before grouping makes $first pick the latest compiled record per
        // application; without the sort the pick is arbitrary.
        SortOperation sortOperation = Aggregation.sort(Sort.by(Sort.Order.desc("time")));
        GroupOperation groupOperation = Aggregation.group("application")
                .first("$$ROOT").as("latestDocument");
        Aggregation aggregation = Aggregation.newAggregation(new AggregationOperation[]{matchOperation, sortOperation, groupOperation});

        AggregationResults<Document> results = mongoTemplate.aggregate(aggregation, "compiledData", Document.class);
        List<Document> mappedResults = results.getMappedResults();

        // Applications with no compiled data keep whatever version and description they already
        // had.
        for (Application application : applications) {
            for (Document mappedResult : mappedResults) {
                // The group key is the application code, so _id holds it.
                if (application.getCode().equals(mappedResult.getString("_id"))) {
                    Document document = mappedResult.get("latestDocument", Document.class);
                    if (document != null) {
                        application.setLatestCompileVersion(document.getString("version"));
                        application.setLatestCompileDescription(document.getString("description"));
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void deleteAllAppInfoExcludeSpecify(DeleteAppInfo deleteAppInfo) {
        List<String> excludeAppCode = deleteAppInfo.getExcludeAppCode();
        String tenantId = deleteAppInfo.getTenantId();
        // Only applications with abandon 0 in this tenant are touched; excludeAppCode must be
        // non-null.
        Query query = new Query(Criteria.where("abandon").is(0).and("tenantId").is(tenantId));
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        try {
            // The first failing application stops the loop; applications deleted before it stay
            // deleted.
            applicationPOS.forEach(app -> {
                if (!excludeAppCode.contains(app.getCode())) {
                    tempDeleteAppData(app.getCode());
                    log.info("成功删除租户:{}下的应用:{}", tenantId, app.getCode());
                } else {
                    log.info("跳过删除租户:{}下的应用:{}", tenantId, app.getCode());
                }
            });
            log.info("除指定应用外其他应用数据删除成功！");
        } catch (Exception e) {
            throw new BusinessException("除指定应用外其他应用数据删除失败：" + "错误信息" + e.getMessage(), e);
        }
    }

    private void tempDeleteAppData(String code) {
        try {
            // The develop branches of the application are passed to each collection removal.
            List<AppBranchPO> appBranchPOList = appBranchMapper.selectList(
                    (Wrapper) new QueryWrapper().eq("application", code).eq("name", "develop"));

            // The same table of collections is read again for every application deleted.
            List<CollectionPKPO> collectionPKPOS = collectionPKMapper.selectList((Wrapper) new QueryWrapper().eq("abandon", 0));

            if (!CollectionUtils.isEmpty(collectionPKPOS)) {
                //按集合进行删除mongo数据
                collectionPKPOS.forEach(collectionPKPO -> {

                    //查询需要删除的数据，保存到快照中
                    Query query = new Query(Criteria.where(collectionPKPO.getApplicationKey()).is(code));
                    // A failed snapshot query only logs; the removal below still runs, so that
                    // collection's data goes without operation records.
                    try {
                        if (StringUtils.isNotEmpty(collectionPKPO.getClassPackage())) {

                            List find = mongoMultiRepositoryDecorator.find(query, Class.forName(collectionPKPO.getClassPackage()));
                            if (!CollectionUtils.isEmpty(find)) {
                                find.forEach(t -> {
                                            // Each document is recorded as a delete before
                                            // removal, because it cannot be read back afterwards;
                                            // the JSON round trip turns the entity into a plain
                                            // map.
                                            RecordCommitLocal.add(new OperationRecordWrapper(code, collectionPKPO.getCollection(),
                                                    JSON.parseObject(JSON.toJSONString(t)), "delete"));
                                        }
                                );
                            }
                        }
                    } catch (Exception e) {
                        log.error("删除记录查询" + collectionPKPO.getCollection() + "失败" + e.getMessage(), e);
                    }
                    // Removal is by collection name, so it runs even when no class name is
                    // configured.
                    mongoMultiRepositoryDecorator.removeByCollection(appBranchPOList, collectionPKPO.getCollection(), query);

                });
            }

            // Mongo data is removed before the MySQL application and branch rows, so a failure
            // midway leaves the rows in place.
            deleteAppModels(code);
            mongoPrimaryRepositoryDecorator.remove(QueryUtils.findByApplication(code), "compiledData");
            mongoPrimaryRepositoryDecorator.remove(QueryUtils.findByApplication(code), "compileLog");
            applicationMapper.delete((Wrapper) new QueryWrapper().eq("code", code));
            appBranchMapper.delete((Wrapper) new QueryWrapper().eq("application", code));
            //删除后，清除缓存，以免再次调用getlis中的数据还是缓存中的数据
            appBranchCaffeineCache.invalidateAll();
        } catch (Exception e) {
            // Wraps any failure with the application code; the caller's loop then stops.
            throw new BusinessException(code + "应用删除失败，报错信息:" + e.toString(), e);
        }
    }

    @Override
    public void backupAllAppInfoExcludeSpecify(DeleteAppInfo deleteAppInfo) {
        List<String> excludeAppCode = deleteAppInfo.getExcludeAppCode();
        String tenantId = deleteAppInfo.getTenantId();
        Query query = new Query(Criteria.where("abandon").is(0).and("tenantId").is(tenantId));
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        try {
            applicationPOS.forEach(app -> {
                String code = app.getCode();
                if (!excludeAppCode.contains(code)) {
                    // Each application gets its own folder under the tenant's folder, e.g.
                    // tenantId_T1/APP1 under the fixed logs directory.
                    String localPath = "/usr/local/athenadesigner/.logs" + File.separator + "tenantId_" + tenantId + File.separator + code;
                    try {
                        // Only the develop branch is backed up.
                        archiveService.syncDBToFolder(code, localPath, "develop");
                    } catch (Exception e) {
                        // Thrown inside forEach, so it stops the remaining backups and is wrapped
                        // again by the outer catch.
                        throw new BusinessException(code + "应用备份失败，报错信息:" + e.toString(), e);
                    }
                    log.info("成功备份租户:{}下的应用:{}", tenantId, code);
                } else {
                    log.info("跳过备份租户:{}下的应用:{}", tenantId, code);
                }
            });
            log.info("除指定应用外其他应用数据备份成功！");
        } catch (Exception e) {
            throw new BusinessException("除指定应用外其他应用数据备份失败：" + "错误信息" + e.getMessage(), e);
        }
    }

    @Override
    public ApplicationHomePageData<AgileApplicationOverView> agileAppHomePage(String appCode) {
        ApplicationHomePageData<AgileApplicationOverView> applicationHomePageData = new ApplicationHomePageData<>(getAgileApplicationOverView(appCode));
        return applicationHomePageData;
    }




    @Override
    public ApplicationHomePageData<AgileInquiryApplicationOverView> agileInquiryAppHomePage(String appCode) {
        ApplicationHomePageData<AgileInquiryApplicationOverView> applicationHomePageData = new ApplicationHomePageData<>(getAgileInquiryApplicationOverView(appCode));
        return applicationHomePageData;
    }


    @Override
    public List<Application> getApplications(Collection<String> applicationCode) {
        // Skips the query for an empty input.
        if (applicationCode.isEmpty()) return Collections.emptyList();

        return applicationMongoDao.selectByCodes(applicationCode);
    }

    @Override
    public void findApplicationCreator() {

    }

    @Override
    public void accessRecord(String applicationCode) {
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        Application application=applicationMongoDao.selectByCodeAndTenantId(applicationCode,tenantId);
        // An application not found in the current tenant records nothing.
        if(application==null) return ;
        // One record is kept per user name, tenant and application; a repeat visit updates it
        // instead of adding another.
        AccessRecord accessRecord = accessRecordMongoDao.selectOneByUserIdAndTenantIdAndApplication(UserHelper.getCurrentUser().getName(),tenantId,application.getCode());
        if(accessRecord==null) {
            accessRecord=new AccessRecord()
                    .setApplication(application.getCode())
                    .setIndividual(application.getIndividual())
                    .setTime(new Date())
                    .setTenantId(tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken()))
                    .setUserId(UserHelper.getCurrentUser().getName());
             accessRecordMongoDao.insert(accessRecord);
        }else {
            accessRecord.setIndividual(application.getIndividual());
            accessRecord.setTime(new Date());
            // Only individual and time change on a repeat visit.
            accessRecordMongoDao.save(accessRecord);
        }
    }

}
