package com.drarenor.athena.service.application.impl;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.dao.BusinessTypeDao;
import com.drarenor.athena.agiledata.dao.BusinessVariablesDao;
import com.drarenor.athena.agiledata.dao.StandardParamsDao;
import com.drarenor.athena.agiledata.domain.businessVariables.BusinessVariables;
import com.drarenor.athena.agiledata.domain.metric.BusinessType;
import com.drarenor.athena.agiledata.domain.standardParams.StandardParams;
import com.drarenor.athena.agiledata.http.OperatePlatformApiServiceHelper;
import com.drarenor.athena.auth.domain.GrantAuthParam;
import com.drarenor.athena.auth.metadata.enums.PermissionPolicyEnum;
import com.drarenor.athena.auth.service.AuthService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.StatementServiceApiHelper;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.AssetDefinition;
import com.drarenor.athena.mongodb.domain.modelExample.ModelCopyExample;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.service.activity.ActivityConfigsService;
import com.drarenor.athena.service.application.ApplicationRelationService;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.archive.ArchiveService;
import com.drarenor.athena.service.data.DataService;
import com.drarenor.athena.service.modelDesign.ModelDriverExampleService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpMethod;
import org.springframework.util.CollectionUtils;

/**
 * Abstract base for application maintenance. It keeps the Mongo application record in step with
 * the goods name in GMC, the IAM app entry, and the per-app preset data created at setup.
 */
@Slf4j
public abstract class ApplicationServiceImpl implements ApplicationService {

    @Autowired
    private ActivityConfigsService activityConfigsService;

    @Autowired
    public MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    private ArchiveService archiveService;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    protected ModuleConfig moduleConfig;

    @Autowired
    private DataService dataService;

    @Autowired
    private StatementServiceApiHelper statementServiceApiHelper;

    @Autowired
    public IamServiceApiHelper iamServiceApiHelper;

    @Autowired
    private ApplicationRelationService applicationRelationService;

    @Value("${rest-url.appToken}")
    protected String appToken;

    @Value("${module.iam.app-logo}")
    private String appLogoUrl;

    @Autowired
    private ModelDriverExampleService modelDriverExampleService;

    @Autowired
    private AuthService authService;

    @Autowired
    private StandardParamsDao standardParamsDao;

    @Autowired
    private OperatePlatformApiServiceHelper operatePlatformApiServiceHelper;

    @Resource
    private BusinessVariablesDao businessVariablesDao;

    @Resource
    private BusinessTypeDao businessTypeDao;

    @Value("${forbidCreateAppType}")
    private String forbidCreateAppType;

    /**
     * Collects the statement resource ids for the three locales. Only keys present in the map are
     * added, so the list can hold zero to three ids. isvCode is passed as null when the map lacks
     * it.
     */
    private void deleteAppAbiStatement(String appCode, String code, String token, String tenantId) {
        Map<String,String> residByCode = activityConfigsService.getResidByCode(code,appCode,token);
        List<String> resids = new ArrayList<>();
        if (residByCode.containsKey("STATEMENT__resid_en_US")) {
            resids.add(residByCode.get("STATEMENT__resid_en_US"));
        }
        if (residByCode.containsKey("STATEMENT__resid_zh_CN")) {
            resids.add(residByCode.get("STATEMENT__resid_zh_CN"));
        }
        if (residByCode.containsKey("STATEMENT__resid_zh_TW")) {
            resids.add(residByCode.get("STATEMENT__resid_zh_TW"));
        }

        statementServiceApiHelper.deleteStatementAbi(code,token,residByCode.get("isvCode"),resids,appCode,tenantId);
    }

    @GitLabCommit
    @OperationRecordCommit
    @Override
    public void updateApplication(Application application, String token) {
        String code = application.getCode();
        if (StringUtils.isEmpty(code)) {
            throw new IllegalArgumentException("The app code cannot be empty");
        }

        Application app = this.mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(code),Application.class);
        if (null == app) {
            throw new BusinessException("App does not exist！");
        }
        app.setDescription(application.getDescription());
        app.setLang(application.getLang());
        app.setName(application.getName());

        // A null externalApp counts as a normal app. External apps only get description, lang and
        // name changed.
        if(application.getExternalApp() == null || !application.getExternalApp()) {
            // 以下是普通应用才允许修改的字段
            app.setCommonApp(application.getCommonApp());
            app.setBriefDescription(application.getBriefDescription());
            app.setIconName(application.getIconName());
            app.setIconBgcolor(application.getIconBgcolor());
            app.setIconUrl(application.getIconUrl());
            app.setIconType(application.getIconType());
            app.setCategory(application.getCategory());
            app.setAppChannel(application.getAppChannel());
            app.setClientType(application.getClientType());
            app.setPayType(application.getPayType());
            app.setBillingGoodsId(application.getBillingGoodsId());
            app.setPrologue(application.getPrologue());
            app.setIntroduction(application.getIntroduction());
            app.setPrompt(application.getPrompt());
            app.setFunctionModules(application.getFunctionModules());
            app.setModuleInfo(application.getModuleInfo());
            app.setAppSystem(application.getAppSystem());

            //追加应用类型（合并当前应用包含类型）
            List<Integer> appTypes = CollectionUtil.isEmpty(app.getAppTypes()) ? new ArrayList<>() : app.getAppTypes();
            // Types are only ever added, never removed, and existing order is kept. For example,
            // stored [1,5] and request [5,6] give [1,5,6]. Repeats inside the request itself are
            // not filtered, so [6,6] against [1] gives [1,6,6].
            List<Integer> appTypesParams = application.getAppTypes();

            // A null or empty type list in the request leaves the stored types untouched.
            if (CollectionUtil.isNotEmpty(appTypesParams)){
                List<Integer> toAdds = new ArrayList<>();
                for(Integer type : appTypesParams){
                    if(!appTypes.contains(type)){
                        toAdds.add(type);
                    }
                }
                appTypes.addAll(toAdds);
                app.setAppTypes(appTypes);
            }
        }

        // 更新应用名称，开始 ----------------------
        mongoPrimaryRepositoryDecorator.save(app);

        // The Mongo save above is already done and stays done whatever GMC answers. Any failure
        // here is only logged and the update goes on, including a null body or a missing success
        // flag, since unboxing null throws inside the try.
        String gmcDomain = moduleConfig.getGmc().getDomain();
        JSONObject param = new JSONObject();
        // Sends the request's code and name, not the merged record, so a null name in the request
        // is sent as is.
        param.put("code",application.getCode());
        param.put("displayName",application.getName());
        try {
            String response = HttpRequest.put(gmcDomain + "/api/cloudgoods/code")
                    .header("digi-middleware-auth-user", token)
                    .header("digi-middleware-auth-app", appToken)
                    .body(JSON.toJSONString(param)).execute().body();

            JSONObject responseObj = JSON.parseObject(response);
            Boolean success = responseObj.getBoolean("success");
            if (!success) {
                log.error("GMC修改商品名称失败，url:{}，参数:{}，返回:{}",gmcDomain + "/api/cloudgoods/code", JSON.toJSONString(param), response);
            }
        } catch (Exception e){
            log.error("修改商品名称失败:"+e.getMessage(),e);
        }

        updateExtendApplicationName(application, token);
        // 更新应用名称，结束 ----------------------

        //提交git及操作记录
        CommitLocal.add(new CommitWrapper(application, application.getCode(),  "application", DBType.MONGO, ActionType.UPDATE));
        // The git commit carries the request object, while the operation record carries a JSON
        // snapshot of the merged record as saved.
        RecordCommitLocal.add(new OperationRecordWrapper(application.getCode(),  "application", JSON.parseObject(JSON.toJSONString(app)), "update"));

        // The relation name is updated only after GMC and the extended name update have run.
        applicationRelationService.updateAppName(application.getCode(),  application.getName());
    }

    @Override
    public void updateAppWithIam(Application application, String token) {
        String code = application.getCode();
        if (StringUtils.isEmpty(code)) {
            throw new IllegalArgumentException("The app code cannot be empty");
        }

        Application app = this.mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(code),Application.class);
        if (null == app) {
            throw new BusinessException("App does not exist！");
        }
        app.setDescription(application.getDescription());
        app.setCommonApp(application.getCommonApp());
        app.setLang(application.getLang());
        app.setName(application.getName());
        app.setBriefDescription(application.getBriefDescription());
        app.setIconName(application.getIconName());
        app.setIconBgcolor(application.getIconBgcolor());
        app.setIconUrl(application.getIconUrl());
        app.setIconType(application.getIconType());
        app.setCategory(application.getCategory());
        app.setAppChannel(application.getAppChannel());
        app.setClientType(application.getClientType());
        app.setPayType(application.getPayType());
        app.setBillingGoodsId(application.getBillingGoodsId());
        app.setPrologue(application.getPrologue());

        mongoPrimaryRepositoryDecorator.save(app);

        ModuleConfig.Module iamModule = moduleConfig.getIam();
        String domain = iamModule.getDomain();

        String url = domain + "/api/iam/v2/dev/app";

        Map<String, MultiLanguageDTO> lang = application.getLang();
        // The request's lang must be non-null and hold a "name" entry, or this throws after the
        // Mongo save has already happened.
        MultiLanguageDTO name = lang.get("name");
        JSONObject param = new JSONObject();
        param.put("id", code);
        param.put("nameCN", name.getZh_CN());
        param.put("nameTW", name.getZh_TW());
        param.put("nameUS", name.getEn_US());
        param.put("logoImageUrl", appLogoUrl);
        param.put("sysType", 1);
        param.put("remarks", application.getDescription());
        param.put("nonDev", false);
        param.put("common", 0);
        param.put("devPlatform", 0);
        param.put("landingApp", false);
        param.put("sysCategory", 1);

        // High type apps are registered with sysCategory 0 and auth disabled. Every other type
        // keeps sysCategory 1.
        if (AppTypeEnum.TYPE_HIGH.getAppType().equals(application.getAppType())){
            param.put("sysCategory", 0);
            param.put("enableAuth",false);
        }

        // There is no try here, so HTTP or parse errors reach the caller with the Mongo change
        // already saved.
        String response = HttpRequest.put(url)
                .body(JSON.toJSONString(param))
                .header("digi-middleware-auth-user", token)
                .header("digi-middleware-auth-app", appToken)
                .execute()
                .body();
        JSONObject responseObj = JSON.parseObject(response);

        // A missing success flag makes this unboxing throw. A false flag passes silently.
        Boolean success = responseObj.getBoolean("success");
        if (success) {
            log.info("IAM{}修改应用:{}成功", url, application.getCode());
        }
    }

    /**
     * Returns 1 when the app already exists in IAM and no appToken was supplied; in that case
     * nothing is written. Returns 0 after a full create.
     */
    @GitLabCommit
    @OperationRecordCommit
    @Override
    public Integer addApplication(Application application) {

        // The setting is a comma list of integers. Blanks or other text around an entry, as in "5,
        // 6", make parseInt throw.
        if (StrUtil.isNotEmpty(forbidCreateAppType)){
            String[] forbidTypes = forbidCreateAppType.split(",");
            List<Integer> forbidTypeList = Arrays.stream(forbidTypes).map(Integer::parseInt).collect(Collectors.toList());
            if (forbidTypeList.contains(application.getAppType())){
                throw new BusinessException("当前应用类型暂不支持创建，如有需要，请联系开发平台！");
            }
        }

        String code = application.getCode();
        if (StringUtils.isEmpty(code)) {
            throw new IllegalArgumentException("The app code cannot be empty");
        }

        Application app = this.mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(code),Application.class);
        if (null != app) {
            throw new BusinessException("代号已存在，请重新输入");
        }


        String iamToken = UserHelper.getCurrentIamToken();
        // tenantId must be non-null, because it is compared with equals below.
        String tenantId = tenantService.getTenantByToken(iamToken);

        // teamId stays an empty string when the current tenant is not among the user's tenants.
        String teamId = "";
        List<JSONObject> jsonObjects = tenantService.queryUserTenants(iamToken);
        for (JSONObject tenantInfo : jsonObjects) {
            if (tenantId.equals(tenantInfo.getString("id"))) {
                teamId = tenantInfo.getString("teamId");
                break;
            }
        }

        // A null result from IAM would throw on unboxing.
        Boolean isExist = iamServiceApiHelper.checkAppExist(code, iamToken);

        if (isExist) {
            if (StringUtils.isEmpty(application.getAppToken())) {
                return 1;
            }
            String appTokenInIam = iamServiceApiHelper.getAppToken(code, iamToken);
            // An app already in IAM can only be taken over when the supplied token matches IAM's
            // token exactly.
            if (!application.getAppToken().equals(appTokenInIam)) {
                throw new BusinessException("IAM verification: The appToken is inconsistent. Please modify it and try again!");
            }
            //边界情况：若应用在IAM已存在，在应用库不存在，则初始化一遍应用库相关配置
            archiveService.initAppConfigure(application.getCode(),application.getAppType());

            saveAppTokenToDB(code, appTokenInIam, tenantId);

            application.setAppToken(appTokenInIam);
            application.setTenantId(tenantId);
            application.setAbandon(0);
        } else {
            authAppToUser(application, iamToken, tenantId, application.getAppType(), teamId);
        }

        //应用类型为6时初始化功能集及预设数据
        if (application.getAppType() == 6) {
            //增加默认应用功能集
            JSONObject feature = new JSONObject();
            // Type 6 apps start with the user integrity check off. A null app type throws on the
            // comparison above.
            feature.put("userIntegrityCheck", false);
            application.setFeature(feature);

            //创建目标数据
            if (!StringUtils.equals(application.getAppSystem(),"dataset")) {
                // Dataset apps get no target data. Parameters, variables and business types are
                // still seeded.
                initTargetData(code);
            }

            //保存标准参数数据
            this.initStandardParams(code);

            //保存业务变量
            this.initSysBusinessVariable(code);

            //保存数据类型
            this.initSysBusinessType(code);
        }

        // 初始化资产标记
        if (application.getAppType().equals(5)) {
            // The asset flag map must already exist on the request, as it is written to, not
            // created.
            application.getAssetInitFlag().put(AssetDefinition.AssetTypeEnum.DTD.getCode(), true);
            application.getAssetInitFlag().put("all", true);
        }

        //保存
        this.mongoPrimaryRepositoryDecorator.insert(application);
        // 如果是模型驱动创建的应用，则复制样板库内容
        if (application.getAppType() == 5) {
            // Runs after the insert so the new app exists before copying. Only the first
            // non-abandoned example is used. With none, nothing is copied.
            Query query = new Query(Criteria.where("abandon").is(0));
            ModelCopyExample modelCopyExample = this.mongoPrimaryRepositoryDecorator.findOne(query, ModelCopyExample.class);
            if (modelCopyExample != null) {
                String sourceAppCode = modelCopyExample.getApplication();
                modelDriverExampleService.copyExample(sourceAppCode, code);
            }
        }

        // Preset actions are added only for DTD and TTT type apps.
        if (application.getAppType().equals(AppTypeEnum.TYPE_DTD.getAppType()) || application.getAppType().equals(AppTypeEnum.TYPE_TTT.getAppType())) {
            this.addPresetAction(application.getCode());
        }

        //提交git及操作记录
        CommitLocal.add(new CommitWrapper(application, application.getCode(),  "application", DBType.MONGO, ActionType.CREATE));
        RecordCommitLocal.add(new OperationRecordWrapper(application.getCode(),  "application", JSON.parseObject(JSON.toJSONString(application)), "create"));

        dataService.addDataGroupByApplication(application);

        /**
         * 做应用创建到授权
         */
        GrantAuthParam grantAuthParam = new GrantAuthParam()
                .setUserId(UserHelper.getCurrentUser().getName()).setApplication(application.getCode()).setRole(PermissionPolicyEnum.APP_MGR.getRole());

        // 应用创建时即授予当前用户应用管理员角色
        authService.grantAuth(grantAuthParam);
        return 0;
    }

    //产品预设业务类型
    private void initSysBusinessType(String code) {
        // Copies the platform's business types into the app. A null response or empty rows inserts
        // nothing. Each copy is marked source "system" and authored by "admin".
        String currentIamToken = UserHelper.getCurrentIamToken();
        JSONObject invoke = operatePlatformApiServiceHelper.apiInvoke(HttpMethod.GET, "{}", "/system/businessType/all", currentIamToken);
        List<BusinessType> businessTypes = new ArrayList<>();
        if (Objects.nonNull(invoke)) {
            JSONArray data = invoke.getJSONArray("rows");
            if (!CollectionUtils.isEmpty(data)) {
                for (int i = 0; i < data.size(); i++) {
                    JSONObject param = (JSONObject) data.get(i);
                    BusinessType businessType = new BusinessType();
                    businessType.setAppCode(code);
                    businessType.setCode(param.getString("code"));
                    businessType.setName(param.getString("name"));
                    businessType.setShowType(param.getString("showType"));
                    businessType.setDecimal(param.getInteger("decimal"));
                    businessType.setDecimalRule(param.getString("decimalRule"));
                    businessType.setDataUnit(param.getString("dataUnit"));
                    businessType.setDescription(param.getString("description"));
                    businessType.setSource("system");
                    Date date = new Date();
                    businessType.setCreateBy("admin");
                    businessType.setEditBy("admin");
                    businessType.setCreateDate(date);
                    businessType.setEditDate(date);

                    // With no lang block the copy gets an empty map. A missing name or description
                    // inside lang leaves a null entry under that key.
                    JSONObject lang1 = param.getJSONObject("lang");
                    Map<String, MultiLanguageDTO> newLang = new HashMap<>();
                    if (Objects.nonNull(lang1)) {
                        JSONObject nameLang = lang1.getJSONObject("name");
                        MultiLanguageDTO name = JSONObject.parseObject(JSON.toJSONString(nameLang), MultiLanguageDTO.class);

                        JSONObject descLang = lang1.getJSONObject("description");
                        MultiLanguageDTO description = JSONObject.parseObject(JSON.toJSONString(descLang), MultiLanguageDTO.class);
                        newLang.put("name", name);
                        newLang.put("description", description);
                    }
                    businessType.setLang(newLang);

                    businessTypes.add(businessType);
                }
                businessTypeDao.insertBatch(businessTypes);
            }
        }

    }

    private void initSysBusinessVariable(String code) {
        // Templates live under the fixed appCode "SYSTEM-VARIABLE". With none, the app gets no
        // variables.
        List<BusinessVariables> systemVars = businessVariablesDao.find(new Query(Criteria.where("appCode").is("SYSTEM-VARIABLE")));

        if (CollectionUtils.isEmpty(systemVars)) {
            return;
        }

        for (BusinessVariables variable : systemVars) {
            BusinessVariables var = new BusinessVariables();
            BeanUtils.copyProperties(variable, var);
            // Clearing the id makes each insert create a new document instead of writing over the
            // template.
            var.setId(null);
            var.setAppCode(code);
            // The code joins app code and data name, e.g. "app1" and "qty" give "app1_qty".
            var.setCode(code + "_" + var.getData_name());
            var.setEditBy("admin");
            var.setCreateBy("admin");
            var.setEditDate(new Date());
            var.setCreateDate(new Date());
            var.setSource("system");

            businessVariablesDao.insertBusinessVariables(var);
        }
    }

    private void initStandardParams(String code) {
        String currentIamToken = UserHelper.getCurrentIamToken();

        // Only the first page of at most 1000 standard parameters is fetched. Rows beyond that are
        // not copied.
        JSONObject invoke = operatePlatformApiServiceHelper.apiInvoke(HttpMethod.GET, "{}", "/system/standard/list?pageNum=1&pageSize=1000", currentIamToken);
        List<StandardParams> standardParams = new ArrayList<>();
        if (Objects.nonNull(invoke)) {
            JSONArray data = invoke.getJSONArray("rows");
            if (!CollectionUtils.isEmpty(data)) {
                for (int i = 0; i < data.size(); i++) {
                    JSONObject param = (JSONObject) data.get(i);
                    StandardParams standardParam = new StandardParams();
                    standardParam.setApplication(code);
                    standardParam.setData_name(param.getString("data_name"));
                    standardParam.setData_type(param.getString("data_type"));
                    standardParam.setName(param.getString("name"));
                    // Needs a current user on every row. Unlike business types, these copies are
                    // authored by that user rather than "admin".
                    String name = UserHelper.getCurrentUser().getName();
                    Date date = new Date();
                    standardParam.setCreateBy(name);
                    standardParam.setEditBy(name);
                    standardParam.setCreateDate(date);
                    standardParam.setEditDate(date);

                    JSONObject lang1 = param.getJSONObject("lang");
                    Map<String, MultiLanguageDTO> newLang = new HashMap<>();
                    if (Objects.nonNull(lang1)) {
                        JSONObject nameLang = lang1.getJSONObject("name");
                        MultiLanguageDTO dto = JSONObject.parseObject(JSON.toJSONString(nameLang), MultiLanguageDTO.class);
                        newLang.put("name", dto);
                    }
                    standardParam.setLang(newLang);
                    standardParams.add(standardParam);
                }

                standardParamsDao.insertBatch(standardParams);
            }
        }
    }

}
