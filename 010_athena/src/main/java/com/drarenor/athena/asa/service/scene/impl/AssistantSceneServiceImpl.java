/*
 * Manages assistant scenes kept in the asa_assistantScene Mongo collection: creating, updating,
 * deleting, listing, reordering and copying them between applications, plus two text-generation
 * helpers backed by RHInvoker. Create and update both run checkAssistant first, which enforces
 * per-application uniqueness of names, descriptions, inspiration phrases and private or default
 * knowledge bases. For knowledge applications, and for composite applications whose knowledge
 * scene starts with a public knowledge base, the service also calls IAM and GMC over HTTP. On
 * create it registers an IAM app per environment and then a product per registered app; on update
 * it renames the product; on delete it cascade-deletes the IAM app. Several lookups temporarily
 * switch the thread-local branch key and restore it afterwards. Create, update and delete each
 * queue an operation record through RecordCommitLocal.
 */
package com.drarenor.athena.asa.service.scene.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.dao.SceneTriggerDao;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.agiledata.synonym.dao.SynonymDao;
import com.drarenor.athena.agiledata.synonym.domain.Synonym;
import com.drarenor.athena.ai.assist.api.util.rh.RHInvoker;
import com.drarenor.athena.asa.constant.SceneType;
import com.drarenor.athena.asa.controller.scene.dto.AssistantSceneApplicationVO;
import com.drarenor.athena.asa.controller.scene.dto.AssistantSceneModelVO;
import com.drarenor.athena.asa.controller.scene.dto.SystemPromptDto;
import com.drarenor.athena.asa.domain.scene.AssistantScene;
import com.drarenor.athena.asa.domain.scene.DataMetric;
import com.drarenor.athena.asa.domain.scene.ItemStep;
import com.drarenor.athena.asa.domain.scene.KnowledgeBase;
import com.drarenor.athena.asa.service.model.AssistantModelService;
import com.drarenor.athena.asa.service.model.AssistantProjectService;
import com.drarenor.athena.asa.service.scene.AssistantSceneService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.constant.ApplicationConstant;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.AppBranchPO;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import com.drarenor.athena.service.multiBranch.MultiBranchService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.IamUtil;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class AssistantSceneServiceImpl implements AssistantSceneService {

    @Autowired
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;
    @Autowired
    private ApplicationMongoDao applicationMongoDao;
    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private ModuleConfig moduleConfig;
    @Autowired
    private AssistantProjectService assistantProjectService;
    /**
     * Injected lazily, so the real bean is resolved on its first call rather than when this
     * service is built.
     */
    @Lazy
    @Autowired
    private AssistantModelService assistantModelService;
    /**
     * Environment name passed to the deploy service when asking whether an application may be
     * custom-published.
     */
    @Value("${singleModelPublishEnv}")
    private String singleModelPublishEnv;
    /**
     * Sent as the app auth header on every IAM and GMC call, used together with the tenant id to
     * log into extended IAM environments, and passed to RHInvoker.
     */
    @Value("${rest-url.appToken}")
    private String appToken;
    /**
     * Endpoint handed to RHInvoker for both element-rule and system-prompt generation.
     */
    @Value("${rest-url.airh}")
    private String airhUrl;
    @Resource
    private SceneTriggerDao sceneTriggerDao;
    @Resource
    private SynonymDao synonymDao;

    /**
     * Supplies the branches of an application so a new scene code can be checked against every
     * branch, not only the current one.
     */
    @Autowired
    private MultiBranchService multiBranchService;

    /**
     * Validates the scene, assigns its sort and type from the application, inserts it and then
     * runs side effects that depend on the application sub type. Those side effects are a
     * deployment refresh, or IAM app and GMC product creation.
     */
    @Override
    public void addAssistantScene(AssistantScene assistantScene) {
        String code = assistantScene.getCode();
        // Hutool's Assert.notEmpty throws IllegalArgumentException with this message for a null or
        // empty code; the next two checks work the same way for the name and application.
        Assert.notEmpty(code,"The scene code cannot be empty");
        Assert.notEmpty(assistantScene.getName(),"The scene name cannot be empty");
        Assert.notEmpty(assistantScene.getApplication(),"The application cannot be empty");
        //校验助理参数
        this.checkAssistant(assistantScene);
        //按应用的各分支校验场景code，如果已存在则提示
        List<AppBranchPO> branchInfoList = multiBranchService.getBranchInfo(assistantScene.getApplication());
        // The loop below overwrites the thread-local branch key, so the caller's key is saved here
        // and put back once every branch has been searched.
        String branchKey = CurThreadInfoUtils.getBranchKey();
        for (AppBranchPO appBranchPO : branchInfoList) {
            // Each branch is queried for the same code, so a code already used on any branch of
            // the application is rejected even if the current branch lacks it.
            CurThreadInfoUtils.setBranchKey(appBranchPO.getName());
            AssistantScene scene = mongoMultiRepositoryDecorator.findOne(QueryUtils.findByCode(code), AssistantScene.class);
            if (scene != null) {
                throw new BusinessException("场景代号已存在，请重新输入！");
            }
        }
        // Restored before the insert so the new scene and the later queries go to the caller's
        // branch.
        CurThreadInfoUtils.setBranchKey(branchKey);
        Application app = applicationMongoDao.selectByCode(assistantScene.getApplication());
        Assert.notNull(app,() -> new BusinessException("The app not exist, please modify the application-code and try again!"));
        // The scene returned by the findMaxSort query decides the new position: none found gives
        // sort 1, otherwise its sort plus one, e.g. an existing sort of 4 gives the new scene 5.
        AssistantScene one = mongoMultiRepositoryDecorator.findOne(QueryUtils.findMaxSort(assistantScene.getApplication()), AssistantScene.class);
        if(Objects.isNull(one)){
            assistantScene.setSort(1);
        }else{
            assistantScene.setSort(one.getSort()+1);
        }
        // The type is forced from the application sub type for knowledge and business
        // applications; for any other sub type the type sent by the caller is kept and drives the
        // checks below.
        if (ApplicationConstant.APP_SUB_TYPE_KNOWLEDGE.equals(app.getAppSubType())){
            assistantScene.setType(SceneType.KNOWLEDGE.getType());
        }else if(ApplicationConstant.APP_SUB_TYPE_BUSINESS.equals(app.getAppSubType())){
            assistantScene.setType(SceneType.BUSINESS.getType());
        }
        mongoMultiRepositoryDecorator.insert(assistantScene);
        // Knowledge applications skip the deployment refresh; every other sub type re-syncs its
        // deployment info now that the scene list has changed.
        if (!ApplicationConstant.APP_SUB_TYPE_KNOWLEDGE.equals(app.getAppSubType())) {
            //智能体或复合型应用绑场景需要更新部署信息
            assistantModelService.sceneModifyUpdate(assistantScene.getApplication());
        }
        //如果为智能知识库应用，需要在IAM、GMC创建助理智能体、商品信息
        //复合型应用新增公共知识库类型的场景时同样创建
        if (ApplicationConstant.APP_SUB_TYPE_KNOWLEDGE.equals(app.getAppSubType()) || (ApplicationConstant.APP_SUB_TYPE_COMPOSITE.equals(app.getAppSubType()) && SceneType.KNOWLEDGE.getType().equals(assistantScene.getType()) && CollUtil.isNotEmpty(assistantScene.getKnowledgeBases()) && "public".equals(assistantScene.getKnowledgeBases().get(0).getType()))) {
            // Reached for knowledge applications, or for composite ones whose knowledge scene
            // lists a public knowledge base first. IAM apps must be created first because the
            // product step iterates the list they return, with one entry per environment whose IAM
            // accepted the app.
            String iamToken = UserHelper.getCurrentIamToken();
            // Returns one map per environment holding appSid, that environment's ModuleConfig and
            // the token used there.
            List<Map<String, Object>> createAppResult =  createIamAppForAsaKnowledge(app, assistantScene, iamToken);
            //查询商品信息
            JSONObject assistantCommodityInfo = queryAsaKnowledgeAppCommodity(app.getCode(),iamToken);
            //createAppResult中包含需要创建商品的所有环境
            createAsaKnolwegeCommodity(createAppResult,assistantCommodityInfo.getString("productCode"),assistantScene);
        }
        //操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(code, "asa_assistantScene", JSON.parseObject(JSON.toJSONString(assistantScene)), "create"));
    }

    /**
     * Runs Mongo uniqueness queries scoped to the scene's application, each excluding documents
     * with the scene's own code so an update does not collide with its stored copy. Any hit throws
     * BusinessException via the supplier form of Assert.isFalse.
     */
    public void checkAssistant(AssistantScene assistantScene) {
        //校验是否存在重复的场景名称
        Query assistantNameQuery = new Query();
        //根据场景名称查询
        assistantNameQuery.addCriteria(Criteria.where("application").is(assistantScene.getApplication()));
        // Name must be unique among the application's other scenes.
        assistantNameQuery.addCriteria(Criteria.where("name").is(assistantScene.getName()));
        assistantNameQuery.addCriteria(Criteria.where("code").ne(assistantScene.getCode()));
        List<AssistantScene> nameSceneList = mongoMultiRepositoryDecorator.find(assistantNameQuery, AssistantScene.class);
        Assert.isFalse(CollUtil.isNotEmpty(nameSceneList),() -> new BusinessException("助理下存在相同的场景名称"));

        //校验是否存在重复的场景描述
        Query assistantDescQuery = new Query();
        //根据场景描述查询
        assistantDescQuery.addCriteria(Criteria.where("application").is(assistantScene.getApplication()));
        // Description must also be unique; with a null description the criterion matches other
        // scenes whose description is null or missing, as Mongo equality on null does.
        assistantDescQuery.addCriteria(Criteria.where("description").is(assistantScene.getDescription()));
        assistantDescQuery.addCriteria(Criteria.where("code").ne(assistantScene.getCode()));
        List<AssistantScene> descSceneList = mongoMultiRepositoryDecorator.find(assistantDescQuery, AssistantScene.class);
        Assert.isFalse(CollUtil.isNotEmpty(descSceneList),() -> new BusinessException("助理下存在相同的场景描述"));

        // Phrase checks are skipped only for a knowledge scene whose single knowledgeBase is
        // private; every other scene has its phrases checked.
        if (!SceneType.KNOWLEDGE.getType().equals(assistantScene.getType()) || null == assistantScene.getKnowledgeBase() || !"private".equals(assistantScene.getKnowledgeBase().getType())) {
            //校验场景发起话术重复问题
            List<String> inspirationsList = assistantScene.getInspirationPhrase();
            // A set smaller than the list means the request repeats a phrase itself, e.g.
            // ["a","b","a"] gives 3 against 2 and fails.
            Set<String> inspirationsSet = new HashSet<>(inspirationsList);
            Assert.isFalse(inspirationsList.size() != inspirationsSet.size(),() -> new BusinessException("助理下存在相同的发起话术"));
            Query inspirationQuery = new Query();
            //根据发起话术查询
            inspirationQuery.addCriteria(Criteria.where("code").ne(assistantScene.getCode()));
            inspirationQuery.addCriteria(Criteria.where("application").is(assistantScene.getApplication()));
            // The in criterion matches any other scene of the application sharing at least one
            // phrase with this one.
            inspirationQuery.addCriteria(Criteria.where("inspirationPhrase").in(assistantScene.getInspirationPhrase()));
            List<AssistantScene> inspirationSceneList = mongoMultiRepositoryDecorator.find(inspirationQuery, AssistantScene.class);
            Assert.isFalse(CollUtil.isNotEmpty(inspirationSceneList),() -> new BusinessException("助理下存在相同的发起话术"));
        }

        //若存在需要在助理下绑定唯一私有知识库
        if(null != assistantScene.getKnowledgeBase() && "private".equals(assistantScene.getKnowledgeBase().getType())){
            // At most one scene per application may hold a private knowledgeBase; this finds any
            // other scene that already does.
            Query privteKbsQuery = new Query(Criteria.where("application").is(assistantScene.getApplication()).and("code").ne(assistantScene.getCode()).and("knowledgeBase.type").is("private"));
            List<AssistantScene> privteKbsSceneList = mongoMultiRepositoryDecorator.find(privteKbsQuery, AssistantScene.class);
            Assert.isFalse(CollUtil.isNotEmpty(privteKbsSceneList),() -> new BusinessException("助理下已经存在私有知识库"));
        }
        //若存在需要在助理下绑定唯一默认知识库
        if(CollectionUtils.isNotEmpty(assistantScene.getKnowledgeBases()) && "public".equals(assistantScene.getKnowledgeBases().get(0).getType()) && assistantScene.getKnowledgeBases().get(0).getDefaultKBS()){
            // Reached only when the first entry of knowledgeBases is public and flagged default;
            // any other scene of the application already stored as a public default blocks this
            // one.
            Query defaultKbsQuery = new Query(Criteria.where("application").is(assistantScene.getApplication()).and("code").ne(assistantScene.getCode()).and("knowledgeBase.type").is("public").and("knowledgeBase.defaultKBS").is(true));
            List<AssistantScene> defaultKbsSceneList = mongoMultiRepositoryDecorator.find(defaultKbsQuery, AssistantScene.class);
            Assert.isFalse(CollUtil.isNotEmpty(defaultKbsSceneList),() -> new BusinessException("助理下已经存在默认知识库"));
        }
        // 如果是数据型的场景
        if(SceneType.DATA.getType().equals(assistantScene.getType())){
            // A data scene must carry a dataMetric whose code resolves to a scene trigger.
            DataMetric dataMetric = assistantScene.getDataMetric();
            String dataCode = dataMetric.getCode();
            //切换到develop分支获取指标
            String branchKey = CurThreadInfoUtils.getBranchKey();
            // Metrics are read from the develop branch whatever branch is current; the key is
            // restored before the assertion so a failed check does not leave the thread on
            // develop.
            CurThreadInfoUtils.setBranchKey("develop");
            SceneTrigger dataScene = sceneTriggerDao.getSceneTrigger(dataCode);
            CurThreadInfoUtils.setBranchKey(branchKey);
            Assert.notNull(dataScene,() -> new BusinessException("敏捷对应指标不存在，请重新选择。"));
        }
    }

    /**
     * 查询商品信息
     */
    private JSONObject queryAsaKnowledgeAppCommodity(String appId, String iamToken) {
        // The application code replaces the {} placeholder, so code X yields the GMC domain
        // followed by /api/cloudgoods/X.
        String url = moduleConfig.getGmc().getDomain() + "/api/cloudgoods/{}";
        url = StrUtil.format(url,appId);
        // Sent with the current user's IAM token and the app token as headers; the body is
        // returned unparsed.
        String response = HttpUtil.createGet(url)
                .header("digi-middleware-auth-user",iamToken)
                .header("digi-middleware-auth-app",appToken)
                .execute()
                .body();
        // A body that is not JSON is logged in full and turned into BusinessException; the caller
        // reads productCode from the parsed object.
        try {
            JSONObject commodityInfo = JSON.parseObject(response);
            return commodityInfo;
        }catch (Exception e){
            log.error("查询商品失败:"+response);
            throw new BusinessException("查询商品失败!");
        }
    }

    /**
     * 为智能知识库应用在IAM创建对应的助理智能体应用
     */
    private List<Map<String, Object>> createIamAppForAsaKnowledge(Application application, AssistantScene assistantScene,String iamToken) {
        // Filled in environment order, current environment first, and consumed by
        // createAsaKnolwegeCommodity to create one product per entry.
        List<Map<String, Object>> mapList = new ArrayList<>();
        String url = moduleConfig.getIam().getDomain() + "/api/iam/v2/dev/app";
        Map<String, MultiLanguageDTO> lang = assistantScene.getLang();
        // The scene's lang map must contain a "name" entry; its three language texts become the
        // IAM app names.
        MultiLanguageDTO name = lang.get("name");
        JSONObject param = new JSONObject();
        // The IAM app id is the scene code; the same value is later used as the GMC sysId and as
        // the appId for cascade deletion.
        param.put("id", assistantScene.getCode());
        param.put("nameCN", name.getZh_CN());
        param.put("nameTW", name.getZh_TW());
        param.put("nameUS", name.getEn_US());
        param.put("logoImageUrl", application.getIconUrl());
        param.put("sysType",1);
        param.put("remarks", assistantScene.getDescription());
        param.put("nonDev", false);
        param.put("common", 0);
        param.put("devPlatform", 0);
        param.put("landingApp", false);
        param.put("sysCategory", 1);
        String response = HttpUtil.createPost(url)
                .body(JSON.toJSONString(param))
                .header("digi-middleware-auth-user",iamToken)
                .header("digi-middleware-auth-app",appToken)
                .execute()
                .body();
        JSONObject responseObj = JSON.parseObject(response);
        Boolean success = responseObj.getBoolean("success");
        // On failure the IAM error message is thrown before any extended environment is tried.
        if(success){
            log.info("IAM{}创建知识库应用:{}成功",url,application.getCode());
            Map<String, Object> appMap = new HashMap<>();
            appMap.put("appSid", responseObj.getLong("data"));
            appMap.put("moduleConfig",moduleConfig);
            appMap.put("token",iamToken);
            mapList.add(appMap);
        }else{
            log.error("创建知识库应用失败，iamUrl:{}，参数:{}，返回:{}", url,JSON.toJSONString(param),response);
            throw new BusinessException("IAM failed to create the knowledge base assistant app, error message:" + responseObj.getString("errorMessage"));
        }
        // Extra environments configured under app_env_extend; each may receive its own copy of the
        // IAM app.
        List<ModuleConfig> iamGcmExtend = moduleConfig.getApp_env_extend();

        // Resolved once from the user's token and reused to log into every extended IAM.
        String tenantId = tenantService.getTenantByToken(iamToken);
        if (!org.springframework.util.CollectionUtils.isEmpty(iamGcmExtend)){
            for (ModuleConfig iamGcmExtendMoudle : iamGcmExtend) {
                // An environment is used only when both its IAM and GMC domains are set, because
                // the GMC domain of the same config is where its product is created.
                if (StringUtils.isNoneEmpty(iamGcmExtendMoudle.getIam().getDomain(), iamGcmExtendMoudle.getGmc().getDomain())) {
                    String otherDomain = iamGcmExtendMoudle.getIam().getDomain();
                    String otherUrl = otherDomain + "/api/iam/v2/dev/app";
                    // 使用租户ID和appToken登录对应环境的IAM获取token
                    String token = IamUtil.login(otherDomain, tenantId, appToken);
                    if (StringUtils.isEmpty(token)) {
                        continue;
                    }
                    String otherResponse = HttpUtil.createPost(otherUrl)
                            .body(JSON.toJSONString(param))
                            .header("digi-middleware-auth-user", token)
                            .header("digi-middleware-auth-app", appToken)
                            .execute()
                            .body();
                    JSONObject otherResponseObj = JSON.parseObject(otherResponse);
                    Boolean otherSuccess = otherResponseObj.getBoolean("success");
                    if (otherSuccess) {
                        log.info("IAM{}创建知识库应用:{}成功", otherUrl, application.getCode());
                        Map<String, Object> appMap1 = new HashMap<>();
                        appMap1.put("appSid", otherResponseObj.getLong("data"));
                        // Storing the extended config, not the main one, makes the product call go
                        // to that environment's GMC.
                        appMap1.put("moduleConfig", iamGcmExtendMoudle);
                        appMap1.put("token", token);
                        mapList.add(appMap1);
                    } else {
                        log.error("创建知识库应用失败，iamUrl:{}，参数:{}，返回:{}", otherUrl, JSON.toJSONString(param), otherResponse);
                        // A rejection in an extended environment aborts the whole creation with
                        // IAM's error message.
                        throw new BusinessException("IAM failed to create the knowledge base assistant app, error message:" + otherResponseObj.getString("errorMessage"));
                    }
                }
            }
        }
        return mapList;
    }

    /**
     * 为智能知识库应用在GMC创建对应的助理智能体商品信息
     */
    private void createAsaKnolwegeCommodity(List<Map<String, Object>> createAppResult,String productCode, AssistantScene assistantScene) {
        // One GMC call per created IAM app, each to that entry's GMC domain and authorised with
        // that entry's token.
        for (Map<String, Object> appMap : createAppResult) {
            ModuleConfig singleModuleConfig = (ModuleConfig)appMap.get("moduleConfig");
            String token = (String)appMap.get("token");
            String createCommodityUrl = singleModuleConfig.getGmc().getDomain()+"/api/cloudgoods/auto/deploy";
            JSONObject param = new JSONObject();
            // sysId ties the product to the IAM app created with the scene code as its id.
            param.put("sysId", assistantScene.getCode());
            param.put("platformCode", "athena-lcdp");
            // The subscription fields here and below are fixed literals sent unchanged for every
            // scene.
            param.put("paymentType ", "人/月");
            param.put("tenancyPeriod", "12");
            param.put("productCode", productCode);
            param.put("usersNumber", "50");
            param.put("userNumberCode", "0");
            param.put("showConsole", false);
            String response = HttpUtil.createPost(createCommodityUrl)
                    .body(JSON.toJSONString(param))
                    .header("digi-middleware-auth-user",token)
                    .header("digi-middleware-auth-app",appToken)
                    .execute()
                    .body();
            JSONObject responseObj = JSON.parseObject(response);
            Boolean success = responseObj.getBoolean("success");
            // The first rejected call throws, so environments later in the list get no product.
            if(!success){
                log.error("GMC创建知识库商品失败，url:{}，参数:{}，返回:{}",createCommodityUrl,JSON.toJSONString(param),response);
                throw new BusinessException("GMC failed to create the knowledge base assistant product, error message:" + responseObj.getString("errorMessage"));
            }
        }

    }

    /**
     * Validates, overwrites a fixed set of fields on the stored scene, then renames the GMC
     * product or the matching synonym depending on the application sub type.
     */
    @Override
    public void updateAssistantScene(AssistantScene assistantScene) {
        String code = assistantScene.getCode();
        // Unlike the other checks, an empty code here raises IllegalArgumentException rather than
        // BusinessException.
        if(StringUtils.isEmpty(code)){
            throw new IllegalArgumentException("The assistantScene code cannot be empty");
        }
        //校验助理
        this.checkAssistant(assistantScene);
        //初始查询场景是否存在
        AssistantScene scene = mongoMultiRepositoryDecorator.findOne(QueryUtils.findByCode(code), AssistantScene.class);
        if (null == scene) {
            throw new BusinessException("The AssistantScene does not exist！");
        }

        //待执行动作code重复验证
        if(CollectionUtil.isNotEmpty(assistantScene.getItemSteps())){
            // Distinct step codes must equal the step count, e.g. codes [a_1, a_1] give 1 against
            // 2 and fail.
            int codeSize = assistantScene.getItemSteps().stream().map(r -> r.getCode()).collect(Collectors.toSet()).size();
            Assert.isTrue(codeSize == assistantScene.getItemSteps().size(),"The itemSteps.code cannot be duplicated");
            //修改场景时其他场景中待执行动作code不能重复
            List<String> codeList = assistantScene.getItemSteps().stream().map(r -> r.getCode()).collect(Collectors.toList());
            // No other scene in the collection may already use any of these step codes; the query
            // is not limited to the application.
            Query query = Query.query(new Criteria("itemSteps.code").in(codeList));
            query.addCriteria(Criteria.where("code").ne(assistantScene.getCode()));
            long countExist = mongoMultiRepositoryDecorator.count(query, AssistantScene.class);
            Assert.isTrue(countExist == 0,"The itemSteps.code already exists！");
        }

        // Only these fields are replaced; code, application, type and sort keep their stored
        // values.
        Update update = new Update();
        update.set("name", assistantScene.getName());
        update.set("description", assistantScene.getDescription());
        update.set("inspirationPhrase", assistantScene.getInspirationPhrase());
        update.set("itemSteps", assistantScene.getItemSteps());
        update.set("dataFlowGraph", assistantScene.getDataFlowGraph());
        update.set("lang", assistantScene.getLang());
        update.set("knowledgeBases", assistantScene.getKnowledgeBases());
        update.set("knowledgeBase", assistantScene.getKnowledgeBase());
        update.set("publicIdentity", assistantScene.getPublicIdentity());
        update.set("dataMetric", assistantScene.getDataMetric());
        // Upsert keyed by code; the existence check above means it always updates an existing
        // document here.
        mongoMultiRepositoryDecorator.upsert(new Query(Criteria.where("code").is(assistantScene.getCode()) ), update, "asa_assistantScene");
        // The application is taken from the request, not from the stored scene.
        Application app = applicationMongoDao.getApplication(assistantScene.getApplication());
        //修改知识库应用的场景需要修改商品信息
        if (ApplicationConstant.APP_SUB_TYPE_KNOWLEDGE.equals(app.getAppSubType()) || (ApplicationConstant.APP_SUB_TYPE_COMPOSITE.equals(app.getAppSubType()) && SceneType.KNOWLEDGE.getType().equals(assistantScene.getType()) && Objects.equals("public",org.apache.commons.collections.CollectionUtils.isNotEmpty(assistantScene.getKnowledgeBases()) ? assistantScene.getKnowledgeBases().get(0).getType() : "private"))) {
            // Reached for knowledge applications, or for composite ones whose knowledge scene
            // lists a public knowledge base first; an empty knowledgeBases list counts as private.
            // A failed rename is only logged.
            updateAsaKnolwegeCommodity(assistantScene);
        }
        //如果为智能知识库应用类型不需要同步场景名称到同义词中
        //如果场景名称有修改，需要将同义词中同名的同义词的专有名词进行修改
        if (!ApplicationConstant.APP_SUB_TYPE_KNOWLEDGE.equals(app.getAppSubType()) && !assistantScene.getName().equals(scene.getName())){
            List<Synonym> synonymList = synonymDao.getSynonymList(app.getCode(), Arrays.asList(scene.getName()));
            if (null != synonymList && !synonymList.isEmpty()){
                Synonym synonym = synonymList.get(0);
                synonym.setProperNoun(assistantScene.getName());
                synonymDao.insertOrUpdate(synonym);
            }
        }
        //操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(code, "asa_assistantScene", JSON.parseObject(JSON.toJSONString(assistantScene)), "update"));

    }

    /**
     * PUT keyed by the scene code with the new display name; both a false success flag and any
     * exception are only logged, so the Mongo update already made is kept.
     */
    private void updateAsaKnolwegeCommodity(AssistantScene assistantScene) {
        String url = moduleConfig.getGmc().getDomain()+"/api/cloudgoods/code";
        JSONObject param = new JSONObject();
        param.put("code", assistantScene.getCode());
        param.put("displayName", assistantScene.getName());
        try {
            String response = HttpRequest.put(url)
                    .header("digi-middleware-auth-user", UserHelper.getCurrentIamToken())
                    .header("digi-middleware-auth-app",appToken)
                    .body(JSON.toJSONString(param))
                    .execute()
                    .body();
            JSONObject responseObj = JSON.parseObject(response);
            Boolean success = responseObj.getBoolean("success");
            if(!success){
                log.error("GMC修改知识库商品名称失败，url:{}，参数:{}，返回:{}",url,JSON.toJSONString(param),response);
            }
        }catch (Exception e){
            log.error("修改知识库商品名称失败:"+e.getMessage(),e);
        }

    }

    /**
     * Removes the scene, then either refreshes deployment and drops its synonym, or deletes the
     * related IAM apps, depending on the application sub type.
     */
    @Transactional
    @Override
    public void deleteByCode(AssistantScene assistantScene) {
        // Hutool Assert.notNull rejects only null, so an empty code or application passes this
        // check.
        Assert.notNull(assistantScene.getCode(),"The assistantScene code cannot be empty");
        Assert.notNull(assistantScene.getApplication(),"The application code cannot be empty");
        AssistantScene scene = mongoMultiRepositoryDecorator.findOne(QueryUtils.findByCode(assistantScene.getCode()), AssistantScene.class);
        if (null == scene) {
            throw new BusinessException("The AssistantScene does not exist！");
        }
        // A scene belonging to another application is reported as not existing, so it cannot be
        // deleted through the wrong application code.
        Assert.isTrue(scene.getApplication().equals(assistantScene.getApplication()),"The AssistantScene does not exist！");
        mongoMultiRepositoryDecorator.remove(QueryUtils.findByCode(assistantScene.getCode()), "asa_assistantScene");
        // The application comes from the stored scene, while the branch choice below reads type
        // and knowledgeBases from the request.
        Application app = applicationMongoDao.getApplication(scene.getApplication());
        if (!ApplicationConstant.APP_SUB_TYPE_KNOWLEDGE.equals(app.getAppSubType()) && !(ApplicationConstant.APP_SUB_TYPE_COMPOSITE.equals(app.getAppSubType())&& SceneType.KNOWLEDGE.getType().equals(assistantScene.getType()) && Objects.equals("public",org.apache.commons.collections.CollectionUtils.isNotEmpty(assistantScene.getKnowledgeBases()) ? assistantScene.getKnowledgeBases().get(0).getType() : "private"))) {
            // Non-knowledge path: the deployment info is re-synced and the first synonym named
            // after the scene is removed.
            assistantModelService.sceneModifyUpdate(scene.getApplication());

            List<Synonym> synonymList = synonymDao.getSynonymList(app.getCode(), Arrays.asList(scene.getName()));
            if (null != synonymList && !synonymList.isEmpty()){
                String synonymId = synonymList.get(0).getObjectId();
                synonymDao.delete(Arrays.asList(synonymId));
            }
        }else{
            // Knowledge path: the IAM app that shares the scene's code is cascade-deleted in every
            // reachable environment.
            this.deleteAppRelaIamInfo(assistantScene.getCode());
        }
        //操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(assistantScene.getCode(), "asa_assistantScene", JSON.parseObject(JSON.toJSONString(scene)), "delete"));
    }

    /**
     * 删除助理相关IAM中的应用数据
     */
    private void deleteAppRelaIamInfo(String assistantSceneCode) {
        //遍历当前及扩展环境的IAM域名
        String userToken = UserHelper.getCurrentIamToken();
        // The current IAM domain comes first, followed by every extended one; blank entries are
        // skipped in the loop.
        List<String> domains = new ArrayList<>();
        String currentDomain = moduleConfig.getIam().getDomain();
        domains.add(currentDomain);
        List<ModuleConfig> moduleConfigs = moduleConfig.getApp_env_extend();
        if (!org.springframework.util.CollectionUtils.isEmpty(moduleConfigs)) {
            moduleConfigs.forEach(t -> {
                domains.add(t.getIam().getDomain());
            });
        }
        // Tenant is resolved from the user's token and used to log into non-current domains.
        String tenantId = tenantService.getTenantByToken(userToken);
        for (String domain : domains) {
            if (StringUtils.isEmpty(domain)) {
                continue;
            }
            String url = domain + "/api/iam/v2/dev/app/cascade/del";
            String token;
            // The current domain reuses the user's token; other domains need a login, and a failed
            // login skips that domain.
            if (!currentDomain.equals(domain)) {
                token = IamUtil.login(domain, tenantId, appToken);
                if (StringUtils.isEmpty(token)) {
                    continue;
                }
            } else {
                token = userToken;
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("digi-middleware-auth-app", appToken);
            headers.put("digi-middleware-auth-user", token);
            Map param = new HashMap<>(1);
            param.put("appId", assistantSceneCode);
            String response = HttpUtil.createPost(url).addHeaders(headers)
                    .body(JSON.toJSONString(param))
                    .execute()
                    .body();
            log.info("response:"+response);
            JSONObject responseObj = JSON.parseObject(response);
            // The call counts as done only if success is true and code is 200; otherwise it
            // throws, and domains later in the list are not attempted.
            if (!responseObj.getBoolean("success") || responseObj.getInteger("code")!=200) {
                throw new BusinessException("IAM failed to delete knowledge base application related data! Error reporting information:"+responseObj.getString("response"));
            }
        }
    }

    /**
     * Combines the application document, its published flag and its sorted scene list into one
     * view object.
     */
    @Override
    public AssistantSceneApplicationVO getAssistantSceneApplicationByAppCode(String code) {
        Application app = applicationMongoDao.selectByCode(code);
        Assert.notNull(app,() -> new BusinessException("The app not exist, please modify the application-code and try again!"));
        JSONObject allowCustomPublishApplication = deployServiceApiHelper.queryAllowCustomPublishApplication(ListUtil.toList(code), singleModelPublishEnv, UserHelper.getCurrentIamToken());
        // The published flag is read from the deploy service's reply keyed by application code; a
        // missing key yields null.
        app.setPublished(allowCustomPublishApplication.getBoolean(app.getCode()));
        List<AssistantScene> sceneList = listByAppCode(code);
        AssistantSceneApplicationVO assistantSceneApplicationVO = new AssistantSceneApplicationVO();
        assistantSceneApplicationVO.setApplicationOverView(app);
        assistantSceneApplicationVO.setAssistantSceneList(sceneList);
        return assistantSceneApplicationVO;
    }

    /**
     * Returns only code and name for each scene of the application, via a field projection mapped
     * onto AssistantSceneModelVO.
     */
    @Override
    public List<AssistantSceneModelVO> getAssistantSceneModelByAppCode(String code) {
        Application app = applicationMongoDao.selectByCode(code);
        Assert.notNull(app,() -> new BusinessException("The app not exist, please modify the application-code and try again!"));
        Query query = QueryUtils.findByApplication(code);
        query.fields().include("code").include("name");
        return mongoMultiRepositoryDecorator.find(query, AssistantSceneModelVO.class, "asa_assistantScene");
    }

    /**
     * Returns the application's scenes with sorted ones first in ascending sort order, followed by
     * those without a sort in their stored order. Data scenes get their metric enriched with
     * display names along the way.
     */
    @Override
    public List<AssistantScene> listByAppCode(String appCode) {
        List<AssistantScene> sceneList = mongoMultiRepositoryDecorator.find(QueryUtils.findByApplication(appCode), AssistantScene.class);

        if(org.springframework.util.CollectionUtils.isEmpty(sceneList)){
            // An application with no scenes gets the shared immutable empty list.
            return Collections.EMPTY_LIST;
        }

        List<AssistantScene> sortedAssistantScenes = new ArrayList<>();
        List<AssistantScene> noSortAssistantScenes = new ArrayList<>();
        for (AssistantScene assistantScene : sceneList) {
            if(Objects.isNull(assistantScene.getSort())){
                noSortAssistantScenes.add(assistantScene);
            }
            if(SceneType.DATA.getType().equals(assistantScene.getType())){
                DataMetric dataMetric = assistantScene.getDataMetric();
                // Every data scene needs a dataMetric whose application exists, since that
                // application's name is copied onto the metric.
                String dataAppCode = dataMetric.getApplication();
                String dataCode = dataMetric.getCode();
                Application dataApp = applicationMongoDao.getApplication(dataAppCode);

                //切换到develop分支获取已启用的指标
                String branchKey = CurThreadInfoUtils.getBranchKey();
                CurThreadInfoUtils.setBranchKey("develop");
                // Only enabled metrics are looked up, again on the develop branch, with the
                // caller's branch key restored right after.
                SceneTrigger dataScene = sceneTriggerDao.getOpenSceneTrigger(dataCode);
                CurThreadInfoUtils.setBranchKey(branchKey);

                Map<String, MultiLanguageDTO> lang = new HashMap<>();
                // When no enabled trigger is found the metric keeps its stored name and its lang
                // map holds only applicationName.
                if(Objects.nonNull(dataScene)){
                    dataMetric.setName(dataScene.getName());
                    lang.put("name",dataScene.getLang().get("name"));
                }
                dataMetric.setApplicationName(dataApp.getName());
                lang.put("applicationName",dataApp.getLang().get("name"));
                dataMetric.setLang(lang);
            }
        }
        List<AssistantScene> hasSortAssistantScenes = new ArrayList<>();
        for (AssistantScene assistantScene : sceneList) {
            if(Objects.nonNull(assistantScene.getSort())){
                hasSortAssistantScenes.add(assistantScene);
            }
        }
        if(org.apache.commons.collections.CollectionUtils.isNotEmpty(hasSortAssistantScenes)){
            // Ascending by sort, e.g. sorts 3, 1, none, 2 come out as 1, 2, 3 and then the scene
            // without a sort.
            sortedAssistantScenes.addAll(hasSortAssistantScenes.stream().filter(item -> Objects.nonNull(item.getSort())).sorted(Comparator.comparing(AssistantScene::getSort).thenComparing(AssistantScene::getSort)).collect(Collectors.toList()));
        }
        if(org.apache.commons.collections.CollectionUtils.isNotEmpty(noSortAssistantScenes)){
            sortedAssistantScenes.addAll(noSortAssistantScenes);
        }
        return sortedAssistantScenes;
    }

    /**
     * Acts only when the application type equals 7: it deletes all of the application's scenes,
     * the assistant project and the application's synonyms.
     */
    @Override
    public void deleteAgg(ApplicationPO applicationPO,String token) {
        if(applicationPO.getAppType() == 7){
            mongoMultiRepositoryDecorator.delete(new Query(Criteria.where("application").is(applicationPO.getCode())), AssistantScene.class);
            assistantProjectService.deleteApplication(applicationPO.getCode(),token);
            synonymDao.deleteByAppCode(applicationPO.getCode());
        }
    }

    /**
     * Each entry has the form code_sort, e.g. "S1_4" sets scene S1 to sort 4; scenes are updated
     * one by one in list order.
     */
    @Override
    public void updateSort(List<String> assistantSceneCodes) {
        if(org.springframework.util.CollectionUtils.isEmpty(assistantSceneCodes)){
            return;
        }
        // The code is the text before the first underscore, so scene codes containing an
        // underscore would be cut short here.
        List<String> codes = assistantSceneCodes.stream().map(item -> item.split("_")[0]).collect(Collectors.toList());
        for (String code : codes) {
            AssistantScene scene = mongoMultiRepositoryDecorator.findOne(QueryUtils.findByCode(code), AssistantScene.class);
            // An unknown code stops the loop with BusinessException; scenes earlier in the list
            // keep the sort already written.
            if (null == scene) {
                throw new BusinessException("The AssistantScene does not exist！");
            }
            Update update = new Update();
            // The first entry containing code_ supplies the number after the first underscore;
            // text that is not an integer raises NumberFormatException.
            List<String> collect = assistantSceneCodes.stream().filter(item -> item.contains(code + "_")).collect(Collectors.toList());
            update.set("sort", Integer.valueOf(collect.get(0).split("_")[1]));
            mongoMultiRepositoryDecorator.upsert(new Query(Criteria.where("code").is(code)), update, "asa_assistantScene");
        }
    }

    @Override
    public String elementExtractAi(JSONObject map) {
        // The scene must exist; the stored scene, the previous rule and the element description
        // are what RHInvoker receives.
        String code = map.getString("code");
        AssistantScene scene = mongoMultiRepositoryDecorator.findOne(QueryUtils.findByCode(code), AssistantScene.class);
        if (null == scene) {
            throw new BusinessException("The AssistantScene does not exist！");
        }
        String lastAiExtractRule = map.getString("lastAiExtractRule");
        JSONObject elementmate = map.getJSONObject("elementmate");
        String description = elementmate.getString("description");
        elementmate.getString("data_name");
        elementmate.getBoolean("is_array");
        elementmate.getString("data_type");
        // The generated rule text is returned as is, with no blank check.
        String aiExtractRule = RHInvoker.generateElementRule(scene,lastAiExtractRule,description,appToken,airhUrl);
        return aiExtractRule;
    }

    /**
     * Clones every scene of the source application into the target application under new random
     * scene and step codes, inserting them all in one call.
     */
    @Override
    public void copyScenesByApplication(ApplicationCopyMappingDto applicationCopyMappingDto) {
        Query query = QueryUtils.findByApplication(applicationCopyMappingDto.getSourceAppCode());
        List<AssistantScene> scenes = mongoMultiRepositoryDecorator.find(query, AssistantScene.class);
        if(CollUtil.isNotEmpty(scenes)){
            List<AssistantScene> newScenes = new ArrayList<>();
            for (AssistantScene scene : scenes) {
                //生成随机场景code
                String newCode = "ASASC" + getRandomId(14);
                // Clearing the id and audit fields makes the insert create new documents instead
                // of reusing the source ones.
                scene.setObjectId(null);
                scene.setCreateBy(null);
                scene.setCreateDate(null);
                scene.setEditBy(null);
                scene.setEditDate(null);
                scene.setCode(newCode);
                scene.setApplication(applicationCopyMappingDto.getTargetAppCode());

                //需要重新生成待执行动作code
                List<ItemStep> itemSteps = scene.getItemSteps();
                for (ItemStep itemStep : CollUtil.emptyIfNull(itemSteps)) {
                    String code = itemStep.getCode();
                    // The step code keeps everything up to and including its first underscore and
                    // replaces the rest, e.g. "abc_XYZ" becomes "abc_" plus 20 random characters;
                    // a code without an underscore becomes just 20 random characters.
                    String newStepCode = code.substring(0, code.indexOf("_")+1) + getRandomId(20);
                    itemStep.setCode(newStepCode);
                }
                newScenes.add(scene);
            }
            // The loaded source objects were changed in place and are inserted as the new scenes.
            mongoMultiRepositoryDecorator.insertAll(AssistantScene.class, newScenes);
        }
    }

    @Override
    public String llmAi(SystemPromptDto systemPromptDto) {
        // The current user's nickname is passed along with the DTO; a blank result is turned into
        // BusinessException.
        String systemPrompt = RHInvoker.generateSystemPrompt(systemPromptDto,appToken,airhUrl,UserHelper.getCurrentUser().getNickName());
        if(StringUtils.isBlank(systemPrompt)){
            throw new BusinessException("生成系统提示词失败，请稍后重试");
        }
        return systemPrompt;
    }

    /**
     * 根据长度生成随机ID
     */
    private String getRandomId(int length){
        // Builds a string of the requested length from 62 symbols: digits, upper-case letters and
        // lower-case letters.
        String randomId = "";
        try {
            // A new strong SecureRandom instance is obtained on every call.
            SecureRandom secureRandom = SecureRandom.getInstanceStrong();
            StringBuilder sb = new StringBuilder(length);
            for(int i = 0; i < length; i++) {
                // Values 0-9 are appended as decimal digits, 10-35 map to A-Z and 36-61 to a-z,
                // e.g. 12 gives 'C' and 40 gives 'e'.
                int randomChar = secureRandom.nextInt(62); // 0-9, A-Z, a-z
                if (randomChar <= 9) {
                    sb.append(randomChar); // 0-9
                } else if (randomChar <= 35) {
                    sb.append ((char) (randomChar - 10 + 'A')); // A-Z
                } else {
                    sb.append ((char) (randomChar - 36 + 'a')); // a-z
                }
            }
            randomId = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return randomId;
    }
}
