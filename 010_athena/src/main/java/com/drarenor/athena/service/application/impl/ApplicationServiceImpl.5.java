package com.drarenor.athena.service.application.impl;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.domain.compile.CompileDetail;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.domain.compile.CompileLogParam;
import com.drarenor.athena.domain.compile.CompileParam;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.application.QueryApplicationParamReqDto;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.IamUtil;
import com.drarenor.athena.utils.user.UserHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

@Slf4j
public abstract class ApplicationServiceImpl implements ApplicationService {

    @Autowired
    public ApplicationMapper applicationMapper;

    @Autowired
    public MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    @Autowired
    public MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Value("${git-clone-path}")
    private String gitClonePathPrefix;

    @Autowired
    private DmcService dmcService;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    protected ModuleConfig moduleConfig;


    @Value("${rest-url.appToken}")
    protected String appToken;

    @Value("${module.iam.app-logo}")
    private String appLogoUrl;

    @Autowired
    protected ApplicationMongoDao applicationMongoDao;

    /**
     * Publishes the app's module list as commodity modules to every environment in appInfo. Each
     * entry must carry "moduleConfig" and "token", as built by iamCreateApplication. The first
     * environment that fails stops the loop, so later environments are not updated.
     */
    private void updateCommodityModules(Application application, String appId, String curAppToken, List<Map<String,Object>> appInfo) {
        JSONObject param = new JSONObject();
        param.put("code", appId);
        JSONObject m1 = new JSONObject();
        m1.put("id", "report");
        m1.put("name", "报表");
        JSONObject m2 = new JSONObject();
        m2.put("id", "basicDataEntry");
        m2.put("name", "基础资料录入");
        JSONObject m3 = new JSONObject();
        m3.put("id", "datasource");
        m3.put("name", "TBB图表");
        JSONObject m4 = new JSONObject();
        m4.put("id", "mobilePageDesign");
        m4.put("name", "移动端设计器");
        JSONObject m5 = new JSONObject();
        m5.put("id", "startProject");
        m5.put("name", "发起项目");
        JSONObject m6 = new JSONObject();
        m6.put("id", "bigScreen");
        m6.put("name", "大屏");
        JSONObject m7 = new JSONObject();
        m7.put("id", "scene");
        m7.put("name", "场景");
        JSONObject m8 = new JSONObject();
        m8.put("id", "metric");
        m8.put("name", "指标");
        JSONObject m9 = new JSONObject();
        m9.put("id", "appData");
        m9.put("name", "应用数据");
        JSONObject m10 = new JSONObject();
        m10.put("id", "board");
        m10.put("name", "收藏夹");
        JSONObject m11 = new JSONObject();
        m11.put("id", "dataset");
        m11.put("name", "数据集");
        JSONObject m12 = new JSONObject();
        m12.put("id", "classification");
        m12.put("name", "分类");
        JSONObject m13 = new JSONObject();
        m13.put("id", "data-ask");
        m13.put("name", "数据问答");
        List<JSONObject> moduleList = new ArrayList<>();
        // Type 6 gets the "dataset" pair when its appSystem is "dataset", otherwise the
        // seven-module set. Type 12 always gets the "dataset" pair, and every other type gets the
        // five classic modules.
        if(application.getAppType() == 6){
            if(StringUtils.equals("dataset",application.getAppSystem())){
                moduleList = ListUtil.toList(m11,m13);
            }else{
                moduleList = ListUtil.toList(m6,m7,m8,m9,m10,m12,m13);
            }
        }else if(application.getAppType() == 12){
            moduleList = ListUtil.toList(m11,m13);
        }else{
            moduleList = ListUtil.toList(m1,m2,m3,m4,m5);
        }

        // This same modules object is sent twice: once as a nested object under "modules", and
        // once as a JSON string in the zh-CN resource. It must be complete before it is serialized
        // for the resource entry.
        JSONObject app = new JSONObject();
        app.put("categoryId", appId);
        app.put("id", appId);
        app.put("name", application.getName());
        app.put("isMultiLogin", 0);
        JSONObject modules = new JSONObject();
        modules.put("appToken", curAppToken);
        modules.put("app", app);
        modules.put("modules", moduleList);
        modules.put("actions", new ArrayList<>());
        param.put("modules", modules);
        JSONObject c1 = new JSONObject();
        c1.put("language", "zh-CN");
        JSONObject j1 = new JSONObject();
        j1.put("fieldName", "customunit");
        j1.put("content", "次");
        JSONObject j2 = new JSONObject();
        j2.put("fieldName", "goodsName");
        j2.put("content", application.getName());
        JSONObject j3 = new JSONObject();
        j3.put("fieldName", "modules");
        j3.put("content", JSON.toJSONString(modules));
        c1.put("data", ListUtil.toList(j1,j2,j3));
        param.put("multiLanguageResource", ListUtil.toList(c1));

        // The same param body goes to each environment; only the GMC domain and the user token
        // change per entry. The app token header is always this service's own appToken.
        appInfo.forEach(appMap -> {
            ModuleConfig singleModuleConfig = (ModuleConfig) appMap.get("moduleConfig");
            String token = (String) appMap.get("token");
            String gmcUrl = singleModuleConfig.getGmc().getDomain() + "/api/cloudgoods/modules";
            try {
                String response = HttpUtil.createPost(gmcUrl)
                        .header("digi-middleware-auth-user", token)
                        .header("digi-middleware-auth-app", appToken)
                        .body(JSON.toJSONString(param))
                        .execute().body();
                JSONObject responseObj = JSON.parseObject(response);
                Integer code = responseObj.getInteger("code");
                // A missing code counts as failure, and checking for null first avoids unboxing
                // it.
                if (code == null || code != 200) {
                    log.error(gmcUrl + "更新商品模组失败,返回数据：" + response);
                    throw new BusinessException("更新商品模组失败!");
                } else {
                    log.info(gmcUrl + "更新商品模组成功,返回数据：" + response);
                }
            }catch (Exception e){
                log.error("更新商品模组失败:"+e.getMessage(),e);
                throw new BusinessException("更新商品模组失败!");
            }
        });
    }

    /**
     * Looks up the GMC commodity by appId on the primary environment only. A response that is not
     * JSON and a response without "id" both fail, with different messages.
     */
    private Long queryCommoditySid(String iamToken,String appId){
        ModuleConfig.Module gcmModule = moduleConfig.getGmc();
        String gcmDomain = gcmModule.getDomain();
        String queryCommodityUrl = "/api/cloudgoods/{}";
        queryCommodityUrl = StrUtil.format(queryCommodityUrl, appId);
        String response = HttpUtil.createGet(gcmDomain  + queryCommodityUrl)
                .header("digi-middleware-auth-user", iamToken)
                .header("digi-middleware-auth-app", this.appToken)
                .execute().body();
        Long commoditySid;
        try {
            JSONObject jsonObject = JSON.parseObject(response);
            commoditySid = jsonObject.getLong("id");
        }catch (Exception e){
            log.error("查询商品sid失败:"+response);
            throw new BusinessException("查询商品sid失败!");
        }
        if(commoditySid == null){
            log.error("查询商品sid失败:"+response);
            throw new BusinessException("查询商品sid为空!");
        }
        return commoditySid;
    }

    @Override
    public List<Application> getApplicationByGitlab() {
        // The Mongo query is limited to the app codes returned by getGitPermissionApplication.
        List<String> applicationCodes = getGitPermissionApplication();
        Query query = new Query();
        Criteria criteria = Criteria.where("code").in(applicationCodes);
        query.addCriteria(criteria);
        return mongoPrimaryRepositoryDecorator.find(query,Application.class);
    }

    @Override
    public void appAuthUser(String appCode) {
    }

    @Override
    public String compile(CompileParam compileParam) {
        // 1. git同步应用到本地
        log.info("开始编译...");
        String appCode = compileParam.getApplication();
        String branch = compileParam.getBranch();
        // A fresh UUID directory per call keeps concurrent compiles from sharing a clone. The
        // finally block removes it whether or not the compile succeeds.
        String gitClonePath = gitClonePathPrefix + File.separator + IdUtil.fastSimpleUUID();
        Application app = applicationMongoDao.selectByCode(appCode);
        CompileDto compileDto = CompileDto.builder().application(appCode).branch(branch)
                .gitClonePath(gitClonePath).token(compileParam.getToken()).appType(app.getAppType()).build();
        try {
            // The order matters. The compile log is written only after the compiled data is saved,
            // so a failed compile leaves no log entry.
            syncData2Local(compileDto);
            // 2. 将编译好的文件保存数据库
            String compileDataCode = saveCompileData(compileDto,compileParam);
            // 3. 把编译记录保存到数据库
            saveCompileLog(compileParam);
            return compileDataCode;
        }catch (Exception e){
            log.error("ApplicationServiceImpl.compile方法报错，报错信息:"+e.getMessage(),e);
            throw new BusinessException("编译失败! "+e.getMessage(),e);
        }finally {
            FileUtil.del(gitClonePath);
        }
    }

    @Override
    public String moduleCompile(CompileParam compileParam) {
        String application = compileParam.getApplication();
        String branch = compileParam.getBranch();
        String gitClonePath = gitClonePathPrefix + File.separator + IdUtil.fastSimpleUUID();
        log.info(application+" moduleCompile begin to syncData2Local "+ DateUtil.now());
        try {
            // Unlike compile, this passes the version and no appType, and nothing is written to
            // Mongo. The result is only the DMC file id.
            CompileDto compileDto = CompileDto.builder().application(application).branch(branch)
                    .gitClonePath(gitClonePath)
                    .version(compileParam.getVersion()).token(compileParam.getToken())
                    .build();
            syncData2Local(compileDto);
            log.info(application+" moduleCompile begin to getCompiledDataDirector "+ DateUtil.now());
            File compiledDataDirector = this.getCompiledDataDirector(compileDto);
            log.info(application+" moduleCompile getCompiledDataDirector end "+ DateUtil.now());
            // The compiled directory is uploaded with DMC's expiry date, and the returned id is
            // handed back to the caller.
            String compiledDataFileId = dmcService.uploadFile2Dmc(compiledDataDirector,dmcService.getExpireDate());
            return compiledDataFileId;
        }catch (Exception e){
            log.error("上传编译包至dmc失败",e);
            throw new BusinessException("上传编译包至dmc失败");
        }finally {
            FileUtil.del(gitClonePath);
        }

    }


    private void saveCompileLog(CompileParam compileParam) {
        String application = compileParam.getApplication();
        String branch = compileParam.getBranch();
        String description = compileParam.getDescription();
        String version = compileParam.getVersion();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("application",application);
        jsonObject.put("branch",branch);
        jsonObject.put("time",new Date());
        jsonObject.put("description",description);
        jsonObject.put("version",version);
        jsonObject.put("user", UserHelper.getCurrentUser().getName());
        jsonObject.put("branch",compileParam.getBranch());
        jsonObject.put("publishMode","new");
        jsonObject.put("userName",UserHelper.getCurrentUser().getNickName());
        // queryCompileLogByPage uses the "individual" flag to keep individual-case logs apart from
        // normal ones.
        jsonObject.put("individual",CurThreadInfoUtils.getIndividualCase());
        mongoPrimaryRepositoryDecorator.save(jsonObject,"compileLog");
    }

    @Override
    public List<JSONObject> queryCompileLog(String application,String token){
        Sort sort = Sort.by(
                Sort.Order.desc("time"));
        // Given an application code, only that application's logs are returned. Otherwise the logs
        // cover every app from getApplications with default parameters. Either way, the newest
        // entries come first.
        if(StrUtil.isNotBlank(application)){
            Query query = Query.query(Criteria.where("application").is(application));
            query.with(sort);
            List<JSONObject> result = mongoPrimaryRepositoryDecorator.find(query,JSONObject.class,"compileLog");
            return result;
        }
        List<Application> applications = this.getApplications(new QueryApplicationParamReqDto()).getData();
        List<String> collect = applications.stream().map(item -> item.getCode()).collect(Collectors.toList());
        Query query = Query.query(Criteria.where("application").in(collect));
        query.with(sort);
        List<JSONObject> result = mongoPrimaryRepositoryDecorator.find(query,JSONObject.class,"compileLog");
        return result;
    }

    @Override
    public Pagination queryCompileLogByPage(CompileLogParam compileLogParam) {
        // 分页查询
        String application = compileLogParam.getApplication();
        Date startTime = compileLogParam.getStartTime();
        Date endTime = compileLogParam.getEndTime();
        int pageNum = compileLogParam.getPageNum();
        int pageSize = compileLogParam.getPageSize();
        Criteria criteria;
        // 创建查询条件
        if (StrUtil.isNotBlank(application)) {
            criteria = Criteria.where("application").is(application);
        }else{
            // With no application given, the search is limited to apps in the caller's tenant,
            // resolved from the current IAM token.
            List<Application> applications = this.getAllAppInTenant(CurThreadInfoUtils.getIamToken());
            List<String> currentTenantApps = applications.stream().map(Application::getCode).collect(Collectors.toList());
            criteria = Criteria.where("application").in(currentTenantApps);
        }
        // 按时间范围过滤
        if (startTime != null && endTime != null) {
            criteria.and("time").gte(startTime).lte(endTime);
        }
        //如果是个人案例
        if(CurThreadInfoUtils.getIndividualCase()){
            criteria.and("individual").is(true);
        }else {
            // $ne also matches logs that have no "individual" field, so logs written without the
            // flag still show up in the non-individual view.
            criteria.and("individual").ne(true);
        }
        Query query = new Query(criteria);
        query.fields().exclude("_id");
        // The count is taken before paging is added to the query, so it is the total across all
        // pages rather than the size of one page.
        Long count = mongoPrimaryRepositoryDecorator.count(query, JSONObject.class, "compileLog");
        // 设置分页条件, 按时间倒序
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize,Sort.by(Sort.Direction.DESC,"time"));
        query.with(pageable);
        List<JSONObject> logList = mongoPrimaryRepositoryDecorator.find(query,JSONObject.class,"compileLog");
        List<String> appCodes = logList.stream().map(item -> item.getString("application")).collect(Collectors.toList());
        List<Application> applications = this.queryByCodes(appCodes);
        // The application name and lang are attached from the first app with a matching code. Logs
        // whose app is not found are returned without these fields.
        for(JSONObject jsonObject : logList){
            for(Application app : applications){
                if(jsonObject.getString("application").equals(app.getCode())){
                    jsonObject.put("applicationName",app.getName());
                    jsonObject.put("applicationNameLang",app.getLang());
                    break;
                }
            }
        }
        // total drives totalPageNum. For example, a count of 45 with pageSize 20 gives 3 pages.
        Page<JSONObject> page  = new PageImpl<>(logList,pageable,count);
        Pagination pagination = Pagination.builder()
                .curPageNum(pageNum)
                .totalPageNum(page.getTotalPages())
                .limit(pageSize)
                .total(page.getTotalElements())
                .data(logList).build();
        return pagination;
    }

    @Override
    public List<CompileDetail> queryCompileDetail(String compileCode){
        return mongoMultiRepositoryDecorator.find("compileDetail",new Query(Criteria.where("compileCode").is(compileCode)), CompileDetail.class);
    }

    @Override
    public List<Map<String,Object>> iamCreateApplication(Application application, String iamToken, String appId){
        List<Map<String,Object>> mapList = new ArrayList();
        ModuleConfig.Module iamModule = moduleConfig.getIam();
        String domain = iamModule.getDomain();
        String url = domain + "/api/iam/v2/dev/app";
        Map<String, MultiLanguageDTO> lang = application.getLang();
        MultiLanguageDTO name = lang.get("name");
        JSONObject param = new JSONObject();
        param.put("id", appId);
        param.put("nameCN", name.getZh_CN());
        param.put("nameTW", name.getZh_TW());
        param.put("nameUS", name.getEn_US());
        param.put("logoImageUrl", appLogoUrl);//应用logo
        param.put("sysType", 1);
        param.put("remarks", application.getDescription());
        param.put("nonDev", false);//是否无代码应用
        param.put("common", 0);//公共
        param.put("devPlatform",0);
        param.put("landingApp",false);//落地应用
        param.put("sysCategory",1);
        // For the high-code type, sysCategory is overwritten from 1 to 0 and enableAuth is added.
        if (AppTypeEnum.TYPE_HIGH.getAppType().equals(application.getAppType())) {
            param.put("sysCategory", 0);
            param.put("enableAuth", false);//这个参数在sysCategory=0,启用
        }
        String response = HttpUtil.createPost(url).body(JSON.toJSONString(param))
                .header("digi-middleware-auth-user", iamToken)
                .header("digi-middleware-auth-app", this.appToken)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        Boolean success = responseObj.getBoolean("success");
        if (success) {
            //创建成功,返回iam_app_sid
            log.info("IAM{}创建应用:{}成功", url, application.getCode());
            Map<String,Object> appMap = new HashMap<>();
            // The sid from the primary IAM is reused for every extra environment; those
            // environments get no create call here.
            Long appSid = responseObj.getLong("data");
            appMap.put("appSid",appSid);
            appMap.put("moduleConfig",moduleConfig);
            appMap.put("token",iamToken);
            mapList.add(appMap);
            // 推送到其他高代码环境
            List<ModuleConfig> iamGcmExtend = moduleConfig.getApp_env_extend();
            String tenantId = tenantService.getTenantByToken(iamToken);
            if (!CollectionUtils.isEmpty(iamGcmExtend)) {
                for (ModuleConfig iamGcmExtendMoudle : iamGcmExtend) {
                    // An extra environment is used only if both its IAM and GMC domains are
                    // non-empty.
                    if (StringUtils.isNoneEmpty(iamGcmExtendMoudle.getIam().getDomain(), iamGcmExtendMoudle.getGmc().getDomain())) {
                        String otherDomain = iamGcmExtendMoudle.getIam().getDomain();
                        String token = IamUtil.login(otherDomain, tenantId, appToken);
                        // An environment where login returns no token is skipped without an error,
                        // so the returned list can be shorter than the configured list.
                        if (StringUtils.isEmpty(token)) {
                            continue;
                        }
                        Map<String,Object> appMap1 = new HashMap<>();
                        appMap1.put("appSid",appSid);
                        appMap1.put("moduleConfig",iamGcmExtendMoudle);
                        appMap1.put("token",token);
                        mapList.add(appMap1);

                    }
                }
            }

            return mapList;
        }
        log.error("创建应用失败，iamUrl:{}，参数:{}，返回:{}", url, JSON.toJSONString(param), response);
        throw new BusinessException("IAM failed to create the app, error message:" + responseObj.getString("errorMessage"));

    }

    /**
     * Updates only the non-abandoned row for appCode. MyBatis-Plus selectOne throws if more than
     * one such row exists.
     */
    private void saveAppTokenToDB(String appCode, String appTokenInIam,String tenantId) {
        ApplicationPO applicationPO = applicationMapper.selectOne(new QueryWrapper<ApplicationPO>()
                .eq("code", appCode).eq("abandon", 0));
        applicationPO.setAppToken(appTokenInIam);
        applicationPO.setTenantId(tenantId);
        applicationMapper.updateById(applicationPO);
    }
}
