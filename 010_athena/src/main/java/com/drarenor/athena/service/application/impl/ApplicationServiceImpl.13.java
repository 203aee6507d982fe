package com.drarenor.athena.service.application.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.auth.domain.GrantAuthParam;
import com.drarenor.athena.auth.metadata.enums.PermissionPolicyEnum;
import com.drarenor.athena.auth.service.AuthService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationRelationMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationServiceCodeMongoDao;
import com.drarenor.athena.dao.mongodao.presetData.PresetDataMongoDao;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCode;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.dto.individualApp.AppAllJobsResDto;
import com.drarenor.athena.dto.individualApp.AppJobInfo;
import com.drarenor.athena.dto.individualApp.SearchStandardAppInfoReqDto;
import com.drarenor.athena.dto.individualApp.SearchStandardAppInfoResDto;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationConfig;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.mechanism.MechanismGroup;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.AppBranchPO;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import com.drarenor.athena.mysql.repository.AppBranchMapper;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.application.SolutionPermissionVerificationService;
import com.drarenor.athena.service.archive.ArchiveService;
import com.drarenor.athena.service.data.DataService;
import com.drarenor.athena.service.mechanism.MechanismGroupService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.user.UserHelper;
import com.google.common.collect.Lists;

import jakarta.annotation.Resource;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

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
    private ArchiveService archiveService;

    @Value("${git-clone-path}")
    private String gitClonePathPrefix;

    @Value("${singleModelPublishEnv}")
    public String singleModelPublishEnv;

    @Autowired
    protected ModuleConfig moduleConfig;

    @Autowired
    protected ApplicationMongoDao applicationMongoDao;

    @Autowired
    private DataService dataService;

    @Autowired
    public DeployServiceApiHelper deployServiceApiHelper;

    @Autowired
    private Neo4jActivityService neo4jActivityService;

    @Autowired
    public IamServiceApiHelper iamServiceApiHelper;

    @Value("${rest-url.appToken}")
    protected String appToken;

    @Autowired
    private ApplicationServiceCodeMongoDao applicationServiceCodeMongoDao;

    @Autowired
    private AuthService authService;

    @Autowired
    private MechanismGroupService mechanismGroupService;

    @Resource
    private PresetDataService presetDataService;

    private ApplicationRelationMongoDao applicationRelationMongoDao;

    @Autowired
    private SolutionPermissionVerificationService solutionPermissionVerificationService;

    @Autowired
    private PresetDataMongoDao presetDataMongoDao;

    @Override
    public Pagination<SearchStandardAppInfoResDto> searchStandardAppInfo(SearchStandardAppInfoReqDto searchStandardAppInfoReqDto) {
        // The request page number is 1-based, while PageRequest is 0-based, so page 1 maps to
        // index 0. pageNumber and pageSize must both be at least 1, or PageRequest.of throws.
        Pageable pageable = PageRequest.of(searchStandardAppInfoReqDto.getPageNumber().intValue() - 1, searchStandardAppInfoReqDto.getPageSize().intValue());
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        List<String> allCodes = applicationMongoDao.selectAppCodeByTenantId(iamTenantInfo.getTenantId());
        if (!allCodes.isEmpty()) {
            JSONObject jo = deployServiceApiHelper.queryAllowCustomPublishApplication(allCodes, singleModelPublishEnv, CurThreadInfoUtils.getIamToken());
            // Keeps only the codes that the deploy service flags true for singleModelPublishEnv.
            allCodes = allCodes.stream().filter(c -> jo.getBoolean(c))
                    .collect(Collectors.toList());
        }
        Page<SearchStandardAppInfoResDto> page;
        if (allCodes.isEmpty()) {
            // With no candidate codes, the store is not queried and an empty page with total 0 is
            // returned.
            page = new PageImpl(new ArrayList<>(), pageable, 0);
        } else {
            Integer type = searchStandardAppInfoReqDto.getType();
            // types stays null when no type is requested and the request is not an individual
            // case.
            List<Integer> types = null;
            if (null != type) {
                types = Lists.newArrayList(type);
            } else {
                if (Boolean.TRUE.equals(CurThreadInfoUtils.getIndividualCase())) {
                    // 独立环境只支持查询type 为 1、5的标品
                    types = Lists.newArrayList(1, 5);
                }
            }

            // The count and the page query use the same filters, so the total and the page content
            // agree.
            Long count = applicationMongoDao.countStandardByTypeAndNameAndTenantIdAndCodes(searchStandardAppInfoReqDto.getName(), types, iamTenantInfo.getTenantId(), allCodes);
            List<Application> applications = applicationMongoDao.selectStandardByTypeAndNameAndTenantIdAndCodePageable(searchStandardAppInfoReqDto.getName(), types, iamTenantInfo.getTenantId(), allCodes, pageable);
            List<SearchStandardAppInfoResDto> appInfoList = applications.stream().map(SearchStandardAppInfoResDto::create).collect(Collectors.toList());
            page = new PageImpl(appInfoList, pageable, count);
        }
        // The total page count comes from PageImpl. For example, 45 matches with size 20 give 3
        // pages.
        Pagination pagination = Pagination.builder()
                .curPageNum(searchStandardAppInfoReqDto.getPageNumber())
                .totalPageNum(page.getTotalPages())
                .total(page.getTotalElements())
                .limit(page.getSize())
                .data(page.getContent())
                .build();
        return pagination;
    }

    @Override
    public AppAllJobsResDto getAllJobs(String applicationCode) {
        AppAllJobsResDto appAllJobsResDto = new AppAllJobsResDto();
        List<Neo4jActivity> neo4jActivityList = neo4jActivityService.getByApplication(applicationCode);
        if (neo4jActivityList.isEmpty()) {
            return appAllJobsResDto;
        }
        List<String> codes = neo4jActivityList.stream().map(Neo4jActivity::getCode).collect(Collectors.toList());
        // Only activities that also have a relation of type "activity" to this application are
        // listed.
        List<ApplicationRelation> applicationRelations = applicationRelationMongoDao.selectByCodeAndTypeAndApplication(
                codes, applicationCode, "activity");
        Set<String> arCodeSet = applicationRelations.stream().map(ApplicationRelation::getCode).collect(Collectors.toSet());
        //按照时间排序
        Collections.sort(neo4jActivityList, Comparator.comparing(n -> (null==n.getCreateDate() ? Date.from(Instant.EPOCH) : n.getCreateDate())));
        for (Neo4jActivity neo4jActivity : neo4jActivityList) {
            if (!arCodeSet.contains(neo4jActivity.getCode())) {
                continue;
            }
            String tenantId = neo4jActivity.getTenantId();
            // Only activities with no tenant or the "SYSTEM" tenant are returned. STATEMENT goes
            // to reports, DATA_ENTRY goes to data entries, and other patterns are left out.
            if (StringUtils.isEmpty(tenantId) || "SYSTEM".equals(tenantId)) {
                AppJobInfo jobInfo = AppJobInfo.create(neo4jActivity);
                if ("STATEMENT".equals(neo4jActivity.getPattern())) {
                    appAllJobsResDto.getReports().add(jobInfo);
                }
                if ("DATA_ENTRY".equals(neo4jActivity.getPattern())) {
                    appAllJobsResDto.getDataEntries().add(jobInfo);
                }
            }
        }
        return appAllJobsResDto;
    }

    /**
     * Each precondition overwrites auth, so the result is that of the last precondition. An empty
     * or null precondition list grants access. Any reflective or invocation failure becomes a
     * BusinessException.
     */
    private boolean querySolutionCardAuth(ApplicationConfig applicationConfig) {
        boolean auth = false;
        if (!CollectionUtils.isEmpty(applicationConfig.getPrecondition())) {
            for (ApplicationConfig.Precondition precondition : applicationConfig.getPrecondition()) {
                String beanName = precondition.getBeanName();
                String methodName = precondition.getMethod();
                List<String> params = precondition.getParams();
                try {
                    Map<String, String> map = new HashMap<>();
                    map.put("userId", null != UserHelper.getCurrentUser() ? UserHelper.getCurrentUser().getName() : null);
                    map.put("iamToken", CurThreadInfoUtils.getIamToken());
                    map.put("cacUrl", moduleConfig.getCac().getDomain());
                    // The params are joined with commas, so ["A","B"] is sent as goodsCode "A,B".
                    map.put("goodsCode", String.join(",", params));
                    map.put("appToken", appToken);
                    Class<?> clazz = Class.forName(beanName);
                    Method method = clazz.getMethod(methodName, Map.class);
                    // The named class needs a public no-argument constructor and a public method
                    // taking a single Map. A fresh instance is created on every call.
                    Object instance = clazz.getDeclaredConstructor().newInstance();
                    Object response = method.invoke(instance, map);
                    // Only a response whose string form is "true" (ignoring case) grants access.
                    auth = Boolean.parseBoolean(response.toString());
                } catch (Exception e) {
                    log.error("卡片鉴权失败" + e.getMessage(), e);
                    throw new BusinessException("卡片鉴权失败失败");
                }
            }
        } else {
            auth = true;
        }
        return auth;
    }

    @Override
    public void copyApplication(ApplicationCopyMappingDto applicationCopyMappingDto) {
        // application
        Application sourceApp = applicationCopyMappingDto.getApplication();
        // The source Application from the DTO is changed in place. authAppToUser below therefore
        // receives the object that already carries the target code.
        sourceApp.setCode(applicationCopyMappingDto.getTargetAppCode());
        // Clearing objectId makes the insert create a new document instead of reusing the source's
        // id. Clearing the audit and publish fields leaves the copy unpublished.
        sourceApp.setObjectId(null);
        sourceApp.setCreateBy(null);
        sourceApp.setCreateDate(null);
        sourceApp.setEditBy(null);
        sourceApp.setEditDate(null);
        sourceApp.setPublishStatus(null);
        sourceApp.setPublishTime(null);
        mongoPrimaryRepositoryDecorator.insert(sourceApp);

        // appBranch (mysql)
        AppBranchPO appBranchPO = appBranchMapper.selectOne(new QueryWrapper<AppBranchPO>().eq("application", applicationCopyMappingDto.getSourceAppCode()));
        if (null != appBranchPO) {
            appBranchPO.setId(null);
            appBranchPO.setCreateTime(LocalDateTime.now());
            appBranchPO.setModifyTime(LocalDateTime.now());
            appBranchPO.setApplication(applicationCopyMappingDto.getTargetAppCode());
            appBranchMapper.insert(appBranchPO);
        }
        //数据表
        ApplicationPO applicationPO = applicationMapper.selectByCode(applicationCopyMappingDto.getSourceAppCode());
        if (null != applicationPO) {
            applicationPO.setId(null);
            applicationPO.setCode(applicationCopyMappingDto.getTargetAppCode());
            applicationPO.setTenantId(applicationCopyMappingDto.getTenantId());
            applicationMapper.insert(applicationPO);
        }
        // applicationServiceCode
        List<ApplicationServiceCode> applicationServiceCodes = applicationServiceCodeMongoDao.find(applicationCopyMappingDto.getSourceAppCode());
        if (CollUtil.isNotEmpty(applicationServiceCodes)) {
            applicationServiceCodes.forEach(x -> {
                // sourceTenantId is overwritten on each iteration, so it ends up holding the last
                // service code's tenant.
                applicationCopyMappingDto.setSourceTenantId(x.getAdpTenantId());
                x.setObjectId(null);
                x.setCreateBy(null);
                x.setCreateDate(null);
                x.setEditBy(null);
                x.setEditDate(null);
                x.setApplication(applicationCopyMappingDto.getTargetAppCode());
                x.setAdpTenantId(applicationCopyMappingDto.getTenantId());
                applicationServiceCodeMongoDao.insert(x);
            });
        }

        //数据组
        List<DataGroup> dataGroups = dataService.findAllDataGroupByApplication(applicationCopyMappingDto.getSourceAppCode());
        if (CollUtil.isNotEmpty(dataGroups)) {
            dataGroups.forEach(x -> {
                x.setObjectId(null);
                x.setCreateBy(null);
                x.setCreateDate(null);
                x.setEditBy(null);
                x.setEditDate(null);
                // The data group code is set to the target application code, and mechanism groups
                // below point their dataGroupCode at that same code.
                x.setCode(applicationCopyMappingDto.getTargetAppCode());
                x.setApplication(applicationCopyMappingDto.getTargetAppCode());
                mongoMultiRepositoryDecorator.save(x);
            });
        }

        //机制组
        List<MechanismGroup> mechanismGroups = mechanismGroupService.findMechanismGroupByApplication(applicationCopyMappingDto.getSourceAppCode());
        if (CollUtil.isNotEmpty(mechanismGroups)) {
            mechanismGroups.forEach(x -> {
                x.setObjectId(null);
                x.setCreateBy(null);
                x.setCreateDate(null);
                x.setEditBy(null);
                x.setEditDate(null);
                x.setCode(applicationCopyMappingDto.getTargetAppCode());
                x.setApplication(applicationCopyMappingDto.getTargetAppCode());
                x.setDataGroupCode(applicationCopyMappingDto.getTargetAppCode());
                mechanismGroupService.insertMechanismGroup(x);
            });
        }

        //赋权
        GrantAuthParam grantAuthParam = new GrantAuthParam()
                .setUserId(UserHelper.getCurrentUser().getName())
                .setApplication(applicationCopyMappingDto.getTargetAppCode())
                .setRole(PermissionPolicyEnum.APP_MGR.getRole());
        authService.grantAuth(grantAuthParam);
        //解决方案赋权
        authAppToUser(applicationCopyMappingDto.getApplication(), applicationCopyMappingDto.getToken(), applicationCopyMappingDto.getTenantId(), applicationCopyMappingDto.getApplication().getAppType(), applicationCopyMappingDto.getTeamId());
    }

    @Override
    public void publishDataSync(String collectDataFieldId, String application) {
        // A UUID per call gives each sync its own folder under the clone path, so concurrent calls
        // do not share files.
        String collectDataZipPath = gitClonePathPrefix + File.separator + IdUtil.fastSimpleUUID() ;
        try{
            File[] collectDataFiles = getCollectDataFiles(collectDataFieldId, collectDataZipPath);
            archiveService.syncFolderToDB(collectDataFiles, application);
        } catch (Exception e){
            // Failures are only logged. The caller is not told that the sync failed.
            log.error(String.format("同步开发平台应用%s数据异常", application) + e.getMessage());
        } finally {
            // The temporary folder is deleted whether or not the sync succeeded.
            FileUtil.del(collectDataZipPath);
        }
    }

    @Override
    public List<JSONObject> getApplicationBaseInfo() {
        try{
            List<JSONObject> jsonObjects = Collections.synchronizedList(new ArrayList());
            List<Application> applications = applicationMongoDao.selectByAppType(Arrays.asList(AppTypeEnum.TYPE_DTD.getAppType(), AppTypeEnum.TYPE_TTT.getAppType()));
            //去掉名称包含"测试"和test的应用
            applications = applications.stream().filter(x->!x.getName().contains("测试") && !x.getName().contains("test")).collect(Collectors.toList());
            if(CollUtil.isNotEmpty(applications)){
                PresetData presetData = presetDataService.getPresetDataObject("applicationBaseInfo");
                if(null != presetData){
                    JSONObject verifyObject = JSONObject.parseObject(presetData.getValue());
                    JSONArray jsonArray = verifyObject.getJSONArray("applicationBaseData");
                    int tSize = applications.size();
                    // Splits the applications into batches of 200. For example, 450 applications
                    // give sum = ceil(450/200) = 3, with sublists [0,200), [200,400) and
                    // [400,450). The latch count equals the number of threads started.
                    int sum = (int)Math.ceil((1.0*tSize)/200);
                    CountDownLatch latch = new CountDownLatch(sum);
                    log.info("开始" + latch.getCount());
                    for(int i=0; i<sum; i++){
                        log.info("应用基础查询" + i);
                        List<Application> data = applications.subList(i*200, Math.min(i*200+200, tSize));
                        // Each batch runs on its own thread and adds to the shared synchronized
                        // list, so the order of the returned objects does not follow the order of
                        // the applications.
                        new Thread(()-> setData(data, jsonArray, jsonObjects, latch)).start();
                    }
                    // Blocks until every batch thread has called countDown. The list is returned
                    // only after all counts are filled in.
                    latch.await();
                    log.info("等待" + latch.getCount());
                    return jsonObjects;
                }
            }
            // Returns an empty list when no application passes the filter or the
            // applicationBaseInfo preset is missing.
            return jsonObjects;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("线程中断异常" + e.getMessage());
        } catch (Exception e){
            log.error("异常" + e.getMessage());
        }
        // Any exception, including an interrupt, makes the method return null instead of a list.
        return null;
    }

    private void setData(List<Application> data, JSONArray jsonArray, List<JSONObject> jsonObjects, CountDownLatch latch){
        for(Application application : data){
            JSONObject jsonObject = new JSONObject();
            // A blank tenant, code or name is written as the placeholder "zzzz".
            jsonObject.put("tenantId",StringUtils.isNotBlank(application.getTenantId()) ? application.getTenantId() : "zzzz");
            jsonObject.put("applicationCode", StringUtils.isNotBlank(application.getCode()) ? application.getCode() : "zzzz");
            jsonObject.put("applicationName", StringUtils.isNotBlank(application.getName()) ? application.getName() : "zzzz");
            for(Object baseInfo : jsonArray){
                JSONObject jsonBaseInfo = (JSONObject)baseInfo;
                String table = jsonBaseInfo.getString("table");
                String key = jsonBaseInfo.getString("key");
                String name = jsonBaseInfo.getString("name");
                // Every preset entry counts documents in its own table whose key field equals the
                // application code. The count is stored under the entry's name.
                Criteria criteria = Criteria.where(key).is(application.getCode());
                JSONArray conditions = jsonBaseInfo.getJSONArray("condition");
                if(null != conditions && conditions.size()>0){
                    boolean isOrder = true;
                    List<Criteria> criteriaList = new ArrayList<>();
                    for(Object condition : conditions){
                        JSONObject jsonObject1 = (JSONObject)condition;
                        String conditionKey = jsonObject1.getString("key");
                        String operation = jsonObject1.getString("operation");
                        String conditionValue = jsonObject1.getString("value");
                        String order = jsonObject1.getString("order");
                        Criteria criteria2 = new Criteria();
                        // Only "!=", "==" and "noExist" add a constraint. Any other operation adds
                        // an empty Criteria to the list.
                        if("!=".equals(operation)){
                            criteria2.and(conditionKey).ne(conditionValue);
                        } else if("==".equals(operation)){
                            criteria2.and(conditionKey).is(conditionValue);
                        } else if("noExist".equals(operation)){
                            criteria2.and(conditionKey).exists(false);
                        }
                        // A single condition with order "or" switches the whole list to OR.
                        // Otherwise the conditions are combined with AND.
                        if("or".equals(order)){
                            isOrder = false;
                        }
                        criteriaList.add(criteria2);
                    }
                    if(isOrder){
                        criteria.andOperator(criteriaList);
                    } else {
                        criteria.orOperator(criteriaList);
                    }
                }
                Query query = new Query(criteria);
                long count = mongoPrimaryRepositoryDecorator.count(query, JSONObject.class, table);
                jsonObject.put(name, count);
            }
            jsonObjects.add(jsonObject);
        }
        // countDown runs once per batch, after the whole sublist is processed, matching the one
        // count per thread set in getApplicationBaseInfo.
        latch.countDown();
        log.info("latch"+latch.getCount());
    }

    @Override
    public String addDeployPlan(JSONObject jsonObject, String token) {
        return deployServiceApiHelper.deployApplication(jsonObject, token);
    }

    @Override
    public JSONObject addSwitchPlan(JSONObject jsonObject, String token) {
        return deployServiceApiHelper.switchApplication(jsonObject, token);
    }

    @Override
    public void getSolutionPermissionVerification(Integer appType, String token) {
        PresetData presetData = presetDataMongoDao.selectOneByKey("SolutionPermissionVerification");
        // A missing preset or value means there is nothing to verify.
        if(null == presetData || null == presetData.getValue()){
            return;
        }
        JSONObject verifyObject = JSONObject.parseObject(presetData.getValue());
        JSONArray solutionArray = verifyObject.getJSONArray("solution");
        if(solutionArray.size()<=0){
            return;
        }
        List<JSONObject> solutionCodes = new ArrayList<>();
        for(Object card : solutionArray){
            JSONObject jsonObject = (JSONObject)card;
            // Integer.equals is used, so a null appType never matches an entry. The list passed on
            // may be empty.
            if(jsonObject.getInteger("solutionType").equals(appType)){
                solutionCodes.add(jsonObject);
            }
        }
        solutionPermissionVerificationService.getSolutionPermissionVerification(solutionCodes, token);
    }
}
