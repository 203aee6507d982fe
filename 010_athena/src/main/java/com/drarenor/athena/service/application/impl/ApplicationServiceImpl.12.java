package com.drarenor.athena.service.application.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.excel.util.DateUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlow;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.agiledatainquiry.domain.datasource.DataSourceListReq;
import com.drarenor.athena.agiledatainquiry.domain.datatable.DataSet;
import com.drarenor.athena.agiledatainquiry.domain.knowledge.KnowledgeBase;
import com.drarenor.athena.agiledatainquiry.service.DataSourceService;
import com.drarenor.athena.agiledatainquiry.vo.DataSourceListResponse;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.ElementsDsl;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCode;
import com.drarenor.athena.domain.modeldesign.BackendServicePO;
import com.drarenor.athena.domain.modeldesign.ServiceDeployRecord;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.application.ApplicationBackServiceDetailVO;
import com.drarenor.athena.dto.serverSource.ApplicationResourceVo;
import com.drarenor.athena.http.CacServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.iam.dto.IamTenantApplicationInfo;
import com.drarenor.athena.mlops.dao.tenant.SysModelTenantAuthDao;
import com.drarenor.athena.mlops.domain.tenant.ModelTenantAuth;
import com.drarenor.athena.mongodb.domain.application.AgileApplicationOverView;
import com.drarenor.athena.mongodb.domain.application.AgileInquiryApplicationOverView;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.TenantApplication;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.serverSource.BackendServiceMongoDao;
import com.drarenor.athena.mongodb.repository.serverSource.ServiceDeployRecordMongoDao;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.modelDesign.ModelDrivenTargetService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Base implementation of application queries. It reads tenant and user context from the current
 * IAM token, so it must run within a request that carries one.
 */
public abstract class ApplicationServiceImpl implements ApplicationService {

    @Autowired
    public MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    private CacServiceApiHelper cacServiceApiHelper;

    @Autowired
    public IamServiceApiHelper iamServiceApiHelper;

    /**
     * Application token sent alongside the user's IAM token when querying tenant applications from
     * CAC.
     */
    @Value("${rest-url.appToken}")
    protected String appToken;

    @Autowired
    private BackendServiceMongoDao backendServiceMongoDao;

    @Autowired
    protected ApplicationMongoDao applicationMongoDao;

    @Autowired
    private PageDesignDao pageDesignDao;

    @Autowired
    private ModelDrivenTargetService modelDrivenTargetService;

    @Resource
    private PresetDataService presetDataService;

    @Resource
    private ServiceDeployRecordMongoDao serviceDeployRecordMongoDao;

    @Autowired
    private DataSourceService dataSourceService;

    @Autowired
    private TranslateService translateService;

    @Autowired
    private SysModelTenantAuthDao sysModelTenantAuthDao;

    @Override
    public Map<String, MultiLanguageDTO> queryModuleExperienceOverTime() {
        // Only tenants flagged "experience" get expiry notices. A missing tenant or a missing flag
        // counts as false, and an empty map is returned.
        boolean experience = false;
        JSONObject tenantSimple = iamServiceApiHelper.getTenantCreator();
        if (null != tenantSimple && null != tenantSimple.getBoolean("experience")) {
            experience = tenantSimple.getBoolean("experience");
        }
        if (experience) {
            Map<String, IamTenantApplicationInfo> applicationInfoMap = iamServiceApiHelper.getTenantApplication(UserHelper.getCurrentIamToken());
            String content = "感谢您选择体验\"星河平台-%s\"产品，\n您的体验期即将于%s后结束。";
            Map<String, String> stringStringMap = new HashMap<>();
            for (AppTypeEnum appTypeEnum : AppTypeEnum.values()) {
                IamTenantApplicationInfo info = applicationInfoMap.get(appTypeEnum.getAppCode());
                if (null != info && StringUtils.isNotBlank(info.getExpiredTime())) {
                    LocalDateTime startTime = LocalDateTime.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    // The expiry time must match "yyyy-MM-dd HH:mm:ss" exactly. Any other format
                    // makes LocalDateTime.parse throw, which fails the whole call.
                    LocalDateTime endTime = LocalDateTime.parse(info.getExpiredTime(), formatter);
                    long hours = ChronoUnit.HOURS.between(startTime, endTime);
                    // HOURS.between truncates, so the notice appears only when 1 to 72 whole hours
                    // remain. If 30 minutes are left, hours is 0 and no entry is produced. A time
                    // already past gives a negative value and is skipped.
                    if (hours > 0 && hours <= 72) {
                        String value = String.format(content, appTypeEnum.getAppName(), compareDate(startTime, endTime));
                        stringStringMap.put(appTypeEnum.getAppCode(), value);
                    }
                }
            }

            // Translation is only requested when at least one app is about to expire. Otherwise an
            // empty map is returned.
            if (MapUtils.isNotEmpty(stringStringMap)) {
                return translateService.getTranslateMultiLanguageDTO(stringStringMap);
            }
        }
        return new HashMap<>();
    }

    /**
     * Breaks the gap into days, hours, minutes and seconds, leaving out any unit that is zero. For
     * example, 93784 seconds gives "1天2小时3分4秒", and exactly 7200 seconds gives "2小时". A gap of
     * zero or less gives an empty string, but the only caller passes a gap of more than one hour.
     */
    private String compareDate(LocalDateTime startTime, LocalDateTime endTime) {
        StringBuilder stringBuilder = new StringBuilder();
        long between = ChronoUnit.SECONDS.between(startTime, endTime);
        if (between / (60 * 60 * 24) > 0) {
            stringBuilder.append(between / (60 * 60 * 24)).append("天");
            between = between % (60 * 60 * 24);
        }
        if (between / (60 * 60) > 0) {
            stringBuilder.append(between / (60 * 60)).append("小时");
            between = between % (60 * 60);
        }
        if (between / 60 > 0) {
            stringBuilder.append(between / 60).append("分");
            between = between % 60;
        }
        if (between > 0) {
            stringBuilder.append(between).append("秒");
        }
        return stringBuilder.toString();
    }

    private AgileApplicationOverView getAgileApplicationOverView(String appCode) {
        // Applications whose app system is "dataset" report only their dataset count. All others
        // report scene, screen and metric counts plus flow counts per belonging.
        Application application = applicationMongoDao.getApplication(appCode);
        if (StringUtils.equals("dataset", application.getAppSystem())) {
            long datasets = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("viewType").is("dataset")), SceneTrigger.class);
            return AgileApplicationOverView.builder().datasetCount(datasets).build();
        } else {
            long scenes = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("viewType").is("scene")), SceneTrigger.class);
            long screens = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("viewType").is("screen")), SceneTrigger.class);
            long metrics = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("viewType").is("metric")), SceneTrigger.class);
            long sceneFlows = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("belonging").is("scene")), DataFlow.class);
            long screenFlows = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("belonging").is("screen")), DataFlow.class);
            return AgileApplicationOverView.builder().sceneTriggeredCount(scenes).sceneFlowCount(sceneFlows).screenFlowCount(screenFlows).screenCount(screens).metricCount(metrics).build();
        }
    }

    private AgileInquiryApplicationOverView getAgileInquiryApplicationOverView(String appCode) {
        // Datasets are counted by application alone. Knowledge entries are counted separately per
        // type, "habit" and "noun".
        long dataSets = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode)), DataSet.class);
        long habit = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("type").is("habit")), KnowledgeBase.class);
        long noun = mongoMultiRepositoryDecorator.count(new Query(Criteria.where("application").is(appCode).and("type").is("noun")), KnowledgeBase.class);
        DataSourceListReq req = new DataSourceListReq();
        // Only the first page of up to 999 rows is requested. The data source count is read from
        // the response total.
        req.setPageSize(999);
        req.setPageNum(1);
        DataSourceListResponse response = dataSourceService.getList(req);
        int dataSource = response.getTotal();
        return AgileInquiryApplicationOverView.builder().dataSetCount(dataSets).dataSourceCount(dataSource).habitCount(habit).nounCount(noun).build();
    }

    /**
     * Collects every hook defined for the application. They are grouped by where they were found:
     * pageDesign, pageUIElement or pageView.
     */
    @Override
    public JSONObject queryApplicationHooks(String applicationCode) {
        //返回hooks的结果
        JSONObject respones = new JSONObject();
        JSONArray pageDesignArray = new JSONArray();
        JSONArray pageUIElementArray = new JSONArray();
        JSONArray pageViewArray = new JSONArray();
        Query query = new Query();
        query.addCriteria(Criteria.where("application").is(applicationCode));
        List<PageDesign> pageDesigns = pageDesignDao.find(query);
        //统计hooks的数量
        for (PageDesign pageDesign : pageDesigns) {
            //UIElement统计hooks数量
            List<PageUIElement> pageUIElement = pageDesign.getPageUIElement();
            if (CollUtil.isNotEmpty(pageUIElement)) {
                for (PageUIElement pageUIElementTemp : pageUIElement) {
                    ElementsDsl elements = pageUIElementTemp.getElements();
                    List<Map<String, Object>> hooks = elements.getHooks();
                    if (CollUtil.isNotEmpty(hooks)) {
                        // Hooks are converted through a JSON string so they can be merged as plain
                        // JSON objects into the result array.
                        JSONArray objects = JSONArray.parseArray(JSON.toJSONString(hooks));
                        pageUIElementArray.addAll(objects);
                    }
                }
            } else {
                //pageDsl统计hooks数量
                Dsl pageDsl = pageDesign.getPageDsl();
                if (pageDsl != null && CollUtil.isNotEmpty(pageDsl.getHooks())) {
                    JSONArray objects = JSONArray.parseArray(JSON.toJSONString(pageDsl.getHooks()));
                    pageDesignArray.addAll(objects);
                }
                Dsl detailDsl = pageDesign.getDetailDsl();
                if (detailDsl != null && CollUtil.isNotEmpty(detailDsl.getHooks())) {
                    JSONArray objects = JSONArray.parseArray(JSON.toJSONString(detailDsl.getHooks()));
                    pageDesignArray.addAll(objects);
                }
            }
        }
        // The same application filter is reused to load page views.
        List<PageView> pageViews = mongoMultiRepositoryDecorator.find(query, PageView.class);
        //pageView统计hooks数量
        for (PageView pageView : pageViews) {
            // Only the "project-detail" and "task-detail" pages are read. From each, hooks are
            // gathered both at the top level and inside every entry of dataStates.
            Map<String, Object> pages = pageView.getPages();
            if (MapUtils.isNotEmpty(pages)) {
                Object projectDetailObject = pages.get("project-detail");
                if (Objects.nonNull(projectDetailObject)) {
                    JSONObject projectJson = JSONObject.parseObject(JSONObject.toJSONString(projectDetailObject));
                    if (Objects.nonNull(projectJson)) {
                        JSONArray Yahoos = projectJson.getJSONArray("hooks");
                        if (Objects.nonNull(Yahoos) && !Yahoos.isEmpty()) {
                            pageViewArray.addAll(Yahoos);
                        }
                        JSONArray dataStates = projectJson.getJSONArray("dataStates");
                        if (Objects.nonNull(dataStates) && !dataStates.isEmpty()) {
                            for (Object dataState : dataStates) {
                                JSONObject dataStateH = JSONObject.parseObject(JSON.toJSONString(dataState));
                                JSONArray hooks = dataStateH.getJSONArray("hooks");
                                if (Objects.nonNull(hooks) && !hooks.isEmpty()) {
                                    pageViewArray.addAll(hooks);
                                }
                            }
                        }
                    }
                }
                Object taskDetailObject = pages.get("task-detail");
                if (Objects.nonNull(taskDetailObject)) {
                    JSONObject taskJson = JSONObject.parseObject(JSONObject.toJSONString(taskDetailObject));
                    if (Objects.nonNull(taskJson)) {
                        JSONArray hooks = taskJson.getJSONArray("hooks");
                        if (Objects.nonNull(hooks) && !hooks.isEmpty()) {
                            pageViewArray.addAll(hooks);
                        }
                        JSONArray dataStates = taskJson.getJSONArray("dataStates");
                        if (Objects.nonNull(dataStates) && !dataStates.isEmpty()) {
                            for (Object dataState : dataStates) {
                                JSONObject dataStateH = JSONObject.parseObject(JSON.toJSONString(dataState));
                                JSONArray dtaStateHooks = dataStateH.getJSONArray("hooks");
                                if (Objects.nonNull(dtaStateHooks) && !dtaStateHooks.isEmpty()) {
                                    pageViewArray.addAll(dtaStateHooks);
                                }
                            }
                        }
                    }
                }
            }
        }
        respones.put("pageDesign", pageDesignArray);
        respones.put("pageUIElement", pageUIElementArray);
        respones.put("pageView", pageViewArray);
        // hooksCount is the total across all three sources. Hooks are not de-duplicated, so the
        // same hook found in two places counts twice.
        respones.put("hooksCount", pageDesignArray.size() + pageUIElementArray.size() + pageViewArray.size());
        return respones;
    }

    @Override
    public ApplicationBackServiceDetailVO queryApplicationBackServiceDetail(String applicationCode) {
        ApplicationBackServiceDetailVO detailVO = new ApplicationBackServiceDetailVO();
        Application application = getApplication(applicationCode);
        detailVO.setApplication(application);
        List<ApplicationServiceCode> serviceCodeList = modelDrivenTargetService.serviceCodeQueryList(applicationCode);
        Map<String, List<ApplicationResourceVo>> resourceFromBackServiceMap = getResourceFromBackService(applicationCode);
        List<ApplicationResourceVo> serverResources = resourceFromBackServiceMap.get(applicationCode);
        // The create type follows a fixed precedence: 1 when service codes exist, else 2 when
        // server resources exist, else 3. Service codes win even if resources also exist.
        if (CollectionUtil.isNotEmpty(serviceCodeList)) {
            List<String> serviceCodes = serviceCodeList.stream().map(ApplicationServiceCode::getServiceCode).collect(Collectors.toList());
            detailVO.setServiceCode(serviceCodes);
            detailVO.setCreateType(1);
        } else if (CollectionUtil.isNotEmpty(serverResources)) {
            detailVO.setCreateType(2);
        } else {
            detailVO.setCreateType(3);
        }
        detailVO.setServerResources(serverResources);
        return detailVO;
    }

    @Override
    public Map<String, List<ApplicationResourceVo>> getResourceFromBackService(String applicationCode) {
        Map<String, List<ApplicationResourceVo>> respMap = new HashMap<>();
        List<ApplicationResourceVo> serverResources = new ArrayList<>();
        PresetData presetData = presetDataService.getPresetDataObject("ServerSourceCodeMap");
        Map serverSourceCodeMap = JSONObject.parseObject(presetData.getValue(), Map.class);

        String iamToken = UserHelper.getCurrentIamToken();
        // Backend services are scoped per tenant, so the tenant is resolved from the caller's IAM
        // token.
        String tenantId = tenantService.getTenantByToken(iamToken);
        BackendServicePO backendServicePO = backendServiceMongoDao.selectByServiceCodeAndTenantId(applicationCode, tenantId);
        if (Objects.nonNull(backendServicePO)) {
            List<BackendServicePO.Region> regions = backendServicePO.getRegions();
            for (BackendServicePO.Region region : regions) {
                String cloud = region.getCloud();
                // Cloud and area codes are turned into display names through the
                // "ServerSourceCodeMap" preset. A code missing from it becomes the text "null"
                // when concatenated.
                String cloudName = (String) serverSourceCodeMap.get(cloud);

                List<BackendServicePO.Area> areas = region.getAreas();
                for (BackendServicePO.Area area : areas) {
                    String areaCode = area.getArea();
                    String areaName = (String) serverSourceCodeMap.get(areaCode);
                    List<BackendServicePO.Resource> areaResources = area.getResources();
                    // One VO is created per area and added before it is filled in. An area with no
                    // resources still shows up as an entry with empty fields.
                    ApplicationResourceVo applicationResourceVo = new ApplicationResourceVo();
                    serverResources.add(applicationResourceVo);
                    // Every resource in the area writes into the same VO. Env code, name and
                    // status get the same values on each pass. A later ECS or RDS resource
                    // overwrites the host or db fields set by an earlier one.
                    for (BackendServicePO.Resource resource : areaResources) {
                        // Example: cloud "A" and area "B" give env code "A_B". The deploy record
                        // below is looked up by this code.
                        applicationResourceVo.setEnvCode(cloud + "_" + areaCode);
                        applicationResourceVo.setEnvName(cloudName + "_" + areaName);
                        ServiceDeployRecord serviceDeployRecord = serviceDeployRecordMongoDao.selectOneByApplicationAndEnvCode(applicationCode, applicationResourceVo.getEnvCode());
                        if (Objects.nonNull(serviceDeployRecord)) {
                            applicationResourceVo.setStatus(serviceDeployRecord.getTaskStatus());
                        }
                        if ("ECS".equals(resource.getType())) {
                            applicationResourceVo.setHostId(resource.getSid());
                            applicationResourceVo.setHostName(resource.getName());
                            if (Objects.isNull(resource.getName())) {
                                // When the resource has no name, a fallback is built from cloud
                                // name, area name, the label and the sid.
                                applicationResourceVo.setHostName(cloudName + areaName + "服务器" + resource.getSid());
                            }
                        }
                        if ("RDS".equals(resource.getType())) {
                            applicationResourceVo.setDbId(resource.getSid());
                            applicationResourceVo.setDbName(resource.getName());
                            if (Objects.isNull(resource.getName())) {
                                applicationResourceVo.setDbName(cloudName + areaName + "数据库" + resource.getSid());
                            }
                        }
                    }
                }
            }
            // The map is keyed by the backend service's own code and holds at most one entry. It
            // stays empty when the tenant has no backend service for this code.
            respMap.put(backendServicePO.getServiceCode(), serverResources);
        }
        return respMap;
    }

    @Override
    public List<TenantApplication> queryTenantApplications(String condition) {
        List<TenantApplication> tenantApplications = cacServiceApiHelper.queryTenantApplications(UserHelper.getCurrentIamToken(), appToken);
        List<TenantApplication> tenantApplicationOuts = new ArrayList<>();
        if (CollUtil.isNotEmpty(tenantApplications)) {
            //未过期
            tenantApplications = tenantApplications.stream().filter(x ->
            {
                try {
                    return StringUtils.isBlank(x.getExpiredTime()) || DateUtils.parseDate(x.getExpiredTime()).after(new Date());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return false;
            }).collect(Collectors.toList());
            //获取所有平台模型
            List<String> codes = tenantApplications.stream().map(TenantApplication::getId).collect(Collectors.toList());
            List<Application> applications = applicationMongoDao.selectByCodes(codes);
            // toMap throws IllegalStateException if two applications share the same code.
            Map<String, Application> map = applications.stream().collect(Collectors.toMap(Application::getCode, data -> data));
            for (TenantApplication tenantApplication : tenantApplications) {
                Application application = map.get(tenantApplication.getId());
                // From the tenant's subscribed applications, only those with app type 5 are
                // listed.
                if (null != application && 5 == application.getAppType()) {
                    // The condition is a case-sensitive substring match on name, code or
                    // description. A blank condition matches everything.
                    if (StringUtils.isBlank(condition) || application.getName().contains(condition) || application.getCode().contains(condition) || application.getDescription().contains(condition)) {
                        tenantApplication.setAppType(application.getAppType());
                        tenantApplication.setDescription(application.getDescription());
                        tenantApplication.setLang(application.getLang());
                        tenantApplication.setIconBgcolor(application.getIconBgcolor());
                        tenantApplication.setIconName(application.getIconName());
                        tenantApplication.setCode(application.getCode());
                        tenantApplicationOuts.add(tenantApplication);
                    }
                }
            }
        }

        //tenant_model_auth 授权数据的平台模型
        List<ModelTenantAuth> modelTenantAuths = sysModelTenantAuthDao.findByAuthTenantId(tenantService.getTenantByToken(UserHelper.getCurrentIamToken()));
        if (CollUtil.isNotEmpty(modelTenantAuths)) {
            List<String> codes = modelTenantAuths.stream().map(ModelTenantAuth::getApplication).collect(Collectors.toList());
            // Results from both sources are appended to the same list without merging.
            List<Application> aiApplications = applicationMongoDao.selectDistinctByType(8, codes);
            if (CollUtil.isNotEmpty(aiApplications)) {
                for (Application app : aiApplications) {
                    if (null != app && (StringUtils.isBlank(condition) || app.getName().contains(condition) || app.getCode().contains(condition) || app.getDescription().contains(condition))) {
                        TenantApplication tenantApplication = new TenantApplication();
                        tenantApplication.setId(app.getCode());
                        tenantApplication.setCode(app.getCode());
                        tenantApplication.setName(app.getName());
                        tenantApplication.setDescription(app.getDescription());
                        tenantApplication.setIconBgcolor(app.getIconBgcolor());
                        tenantApplication.setIconName(app.getIconName());
                        tenantApplication.setLang(app.getLang());
                        tenantApplication.setAppType(app.getAppType());
                        tenantApplicationOuts.add(tenantApplication);
                    }
                }
            }
        }
        return tenantApplicationOuts;
    }

}
