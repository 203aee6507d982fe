/*
 * Manages automated publish-and-switch tasks that take an application version through up to four
 * steps: test publish, test switch, production publish and production switch. Creating a task
 * checks the request and compiles the develop branch when no version is given. It then stores the
 * task and puts its id on a Redisson delayed queue. Step progress is read back from the deployer
 * by deploy number and written into the task's per-step execute infos, keyed "0" to "3". A nightly
 * job re-checks unfinished tasks under a per-task Redisson lock, then finalises them, times them
 * out or queues them again; other methods build translated environment lists and decide whether a
 * task may be created or edited.
 */
package com.drarenor.athena.agiledata.service.impl;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.dao.AutoSwitchDao;
import com.drarenor.athena.agiledata.dto.autoSwitch.AgilePipeLine;
import com.drarenor.athena.agiledata.dto.autoSwitch.ApplicationData;
import com.drarenor.athena.agiledata.dto.autoSwitch.AreaExecuteInfo;
import com.drarenor.athena.agiledata.dto.autoSwitch.AutoSwichPageReq;
import com.drarenor.athena.agiledata.dto.autoSwitch.AutoSwitch;
import com.drarenor.athena.agiledata.dto.autoSwitch.AutoSwitchEnvInfo;
import com.drarenor.athena.agiledata.dto.autoSwitch.CreatorEnv;
import com.drarenor.athena.agiledata.dto.autoSwitch.DeployParamV3;
import com.drarenor.athena.agiledata.dto.autoSwitch.EnvGroup;
import com.drarenor.athena.agiledata.dto.autoSwitch.EnvInfo;
import com.drarenor.athena.agiledata.dto.autoSwitch.EnvNode;
import com.drarenor.athena.agiledata.dto.autoSwitch.EnvServiceInfo;
import com.drarenor.athena.agiledata.dto.autoSwitch.QueryAbleResult;
import com.drarenor.athena.agiledata.dto.autoSwitch.QueryLatestPubInfoDto;
import com.drarenor.athena.agiledata.dto.autoSwitch.QueryLatestPubInfoResponse;
import com.drarenor.athena.agiledata.enums.AutoSwitchStepEnum;
import com.drarenor.athena.agiledata.enums.SwitchExecuteStatus;
import com.drarenor.athena.agiledata.service.AutoSwitchService;
import com.drarenor.athena.agiledata.synonym.domain.po.PageVo;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.domain.compile.CompileParam;
import com.drarenor.athena.domain.publish.pipeline.TenantPipeLine;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.AthenaUser;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.user.UserHelper;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RBlockingQueue;
import org.redisson.api.RDelayedQueue;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class AutoSwitchServiceImpl implements AutoSwitchService {
    /**
     * Deployment environment of this service; getProdEnvs uses the part before the first "-" to
     * pick an entry of envMap.
     */
    @Value("${env}")
    public String env;
    /**
     * Environment code used for the test-region publish; the part before its first "-" is taken as
     * the test service id.
     */
    @Value("${singleModelPublishEnv}")
    public String singleModelPublishEnv;
    @Autowired
    private AutoSwitchDao autoSwitchDao;
    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;
    @Autowired
    private AutoSwitchMultiTaskSchedulerService taskSchedulerService;
    @Autowired
    private RedissonClient redissonClient;
    @Autowired
    private ApplicationService applicationService;
    @Autowired
    private DeployerService deployerService;
    /**
     * Blocking queue named by QUEUE_NAME; reInit checks whether a task id is in it and removes
     * finished ids from it.
     */
    private final RBlockingQueue<String> queue;
    /**
     * Delayed queue in front of queue: an id offered here moves into queue once its delay has
     * passed.
     */
    private final RDelayedQueue<String> delayedQueue;
    private static final String QUEUE_NAME = "autoSwitchQueue";

    /**
     * Maps the service part of env to the environment codes that getProdEnvs treats as production;
     * a service with no entry gets an empty list.
     */
    private static final Map<String, List<String>> envMap=new HashMap<>();
    /**
     * Display names for test environment codes, passed to the deploy service by
     * getLastedPublishedVersion; any other code gives a null name.
     */
    private static final Map<String,String> envNameMap = new HashMap<>();


    static {
        envMap.put("AliTest", ListUtil.of("AliProd-TEST","AliProd-PROD"));
        envMap.put("HuaweiProd", ListUtil.of("HuaweiProd-TEST","HuaweiProd-PROD","AzureProd-TEST","AzureProd-PROD"));
        envNameMap.put("HuaweiTest-TEST","大陆测试区");
        envNameMap.put("AliTest-TEST","大陆PAAS区");
    }


    /**
     * The queue fields are final, so they must be built here from the client before any field
     * injection happens.
     */
    public AutoSwitchServiceImpl(RedissonClient redissonClient){
        this.redissonClient = redissonClient;
        this.queue = redissonClient.getBlockingQueue(QUEUE_NAME);
        this.delayedQueue = redissonClient.getDelayedQueue(queue);
    }

    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;
    @Autowired
    private TranslateService translateService;
    @Autowired
    private AutoSwitchMultiTaskSchedulerService autoSwitchMultiTaskSchedulerService;

    @Override
    public JSONObject getLastedPublishedVersion(String application) {
        // With no publish environment configured there is nothing to query, so an empty object is
        // returned without calling the deploy service.
        if (StringUtils.isEmpty(singleModelPublishEnv)) {
            return new JSONObject();
        }
        // For "AliTest-TEST" the service id passed on is "AliTest", the env is the full code and
        // the name comes from envNameMap.
        String[] split = singleModelPublishEnv.split("-");
        return deployServiceApiHelper.getLastedPublishedVersion(application,split[0],singleModelPublishEnv,envNameMap.get(singleModelPublishEnv));
    }

    /**
     * Builds the environment groups shown for a task. The first entry has region "test" and covers
     * the service of singleModelPublishEnv; then comes one entry with region "prod" for each
     * service id whose env codes appear in envMap for this deployment. Service and environment
     * names are translated in two batch calls and attached as lang maps.
     */
    @Override
    public List<EnvServiceInfo> getProdEnvs() {
        // An empty env means there is no deployment mapping, so an empty list is returned with no
        // remote calls.
        if (StringUtils.isEmpty(env)) {
            return new ArrayList<>();
        }
        String serviceId = env.split("-")[0];
        String[] split = singleModelPublishEnv.split("-");
        // Example: when the part of env before the first "-" is "HuaweiProd", envs holds the four
        // codes listed for it in envMap.
        List<String> envs = envMap.get(serviceId);
        if (CollectionUtils.isEmpty(envs)) {
            return new ArrayList<>();
        }
        JSONArray publishEnv = deployServiceApiHelper.queryEnvsByOperate("publish");
        JSONArray switchEnv = deployServiceApiHelper.queryEnvsByOperate("switch");
        // Publish and switch environments are merged into one array, so an environment returned
        // for both operations is seen twice and gives two entries with different operate values.
        publishEnv.addAll(switchEnv);
        List<JSONObject> envList = new ArrayList<>();
        List<JSONObject> test = new ArrayList<>();
        for (Object jsonObject : publishEnv) {
            JSONObject envObject = (JSONObject) jsonObject;
            String env = envObject.getString("env");
            String serId = envObject.getString("serviceId");
            // One entry can go into both lists: into envList when its env code is a production
            // code, and into test when its service id matches the test service.
            if (envs.contains(env)) {
                envList.add(envObject);
            }
            if (split[0].equals(serId)) {
                test.add(envObject);
            }
        }
        // An empty result is returned only when both lists are empty; if only the test list is
        // empty, the test entry is still built with no environments.
        if (CollectionUtils.isEmpty(test) && CollectionUtils.isEmpty(envList)) {
            return new ArrayList<>();
        }

        Map<String, List<AutoSwitchEnvInfo>> envInfoMap = new HashMap<>();
        Map<String,String> envServiceMap = new HashMap<>();
        // This local map hides the static envNameMap; it collects env code to name only for the
        // translation call.
        Map<String,String> envNameMap = new HashMap<>();
        for (JSONObject envObject : envList) {
            String service = envObject.getString("serviceId");
            String description = envObject.getString("description");
            envServiceMap.put(service,description);
            List<AutoSwitchEnvInfo> envInfos = envInfoMap.computeIfAbsent(service, k -> new ArrayList<>());
            AutoSwitchEnvInfo envInfo = new AutoSwitchEnvInfo();
            envInfo.setOperate(envObject.getString("operate"));
            envInfo.setEnv(envObject.getString("env"));
            envInfo.setEnvName(envObject.getString("envName"));
            envInfos.add(envInfo);
            envNameMap.put(envObject.getString("env"),envObject.getString("envName"));
        }

        EnvServiceInfo testEnv = new EnvServiceInfo();
        testEnv.setEnvServiceId(split[0]);
        testEnv.setRegion("test");
        List<AutoSwitchEnvInfo> envInfoList = new ArrayList<>();
        for (JSONObject tstEnv : test) {
            // Every test entry writes the same service key, so the description and service name
            // kept are those of the last test entry.
            envServiceMap.put(split[0],tstEnv.getString("description"));
            envNameMap.put(tstEnv.getString("env"),tstEnv.getString("envName"));
            testEnv.setEnvServiceName(tstEnv.getString("description"));
            AutoSwitchEnvInfo envInfo = new AutoSwitchEnvInfo();
            envInfo.setOperate(tstEnv.getString("operate"));
            envInfo.setEnv(tstEnv.getString("env"));
            envInfo.setEnvName(tstEnv.getString("envName"));
            envInfoList.add(envInfo);
        }
        Map<String, Map<String, MultiLanguageDTO>> langMap = translateService.translateBatch(envServiceMap, "envServiceName");
        Map<String, Map<String, MultiLanguageDTO>> envNameLangMap = translateService.translateBatch(envNameMap, "envName");
        // Translation results use the same keys as the input maps: service ids for langMap and env
        // codes for envNameLangMap.
        testEnv.setLang(langMap.get(split[0]));
        for (AutoSwitchEnvInfo envInfo : envInfoList) {
            envInfo.setLang(envNameLangMap.get(envInfo.getEnv()));
        }

        testEnv.setEnvList(envInfoList);

        // The test entry always comes first; prod entries follow in HashMap iteration order, which
        // is not stable.
        List<EnvServiceInfo> result=new ArrayList<>();
        result.add(testEnv);
        for (Map.Entry<String, List<AutoSwitchEnvInfo>> entry : envInfoMap.entrySet()) {
            String key = entry.getKey();
            List<AutoSwitchEnvInfo> envInfos = entry.getValue();
            EnvServiceInfo serviceInfo = new EnvServiceInfo();
            serviceInfo.setEnvServiceId(key);
            serviceInfo.setEnvServiceName(envServiceMap.get(key));
            serviceInfo.setLang(langMap.get(key));
            serviceInfo.setRegion("prod");
            for (AutoSwitchEnvInfo info : envInfos) {
                info.setLang(envNameLangMap.get(info.getEnv()));
            }
            serviceInfo.setEnvList(envInfos);
            result.add(serviceInfo);
        }
        return result;
    }

    /**
     * Passes the paging request to the DAO unchanged.
     */
    @Override
    public PageVo<AutoSwitch> getPage(AutoSwichPageReq autoSwichPageReq) {
        return autoSwitchDao.page(autoSwichPageReq);
    }

    /**
     * Creates a task for the current user. The test publish config is required, the version is
     * filled in (compiling if needed), status and execute time are set from executeType, and the
     * id is queued after the insert.
     */
    @Override
    public void insertAutoSwitch(AutoSwitch autoSwitch) {
        Date now = new Date();
        UserPO user = UserHelper.getCurrentUser();
        String currentIamToken = UserHelper.getCurrentIamToken();
        // The caller's IAM token is stored on the user so that getAthenaUser can copy it into the
        // task's user record.
        user.setAccessToken(currentIamToken);
        AthenaUser athenaUser = getAthenaUser(user, autoSwitch.getTenantId());

        DeployParamV3 testWitch = autoSwitch.getTestPublish();
        if (testWitch == null) {
            throw new BusinessException("测试区发版配置不能为空！");
        }
        // Runs before the id is assigned and before the insert, so a failed compile or a missing
        // application stops creation with nothing stored.
        processDeployParam(autoSwitch);
        autoSwitch.setId(UUID.randomUUID().toString());

        autoSwitch.initUser(athenaUser);
        // Only "immediately" and "scheduled" set a status; any other executeType leaves the status
        // unset but is still checked like a scheduled task below.
        if ("immediately".equals(autoSwitch.getExecuteType())){
            autoSwitch.setStatus(SwitchExecuteStatus.EXECUTE.getCode());
        }else if ("scheduled".equals(autoSwitch.getExecuteType())){
            autoSwitch.setStatus(SwitchExecuteStatus.ON_EXECUTE.getCode());
        }
        autoSwitch.setExecuteStep(AutoSwitchStepEnum.S.getCode());
        // Stored as nick(login); queryLatestPubInfo parses the login back out of this form.
        autoSwitch.setCreateBy(user.getNickName()+"("+user.getName()+")");
        autoSwitch.setCreateDate(now);
        if ("immediately".equals(autoSwitch.getExecuteType())){
            // An immediate task gets an execute time 20 seconds after creation.
            DateTime dateTime = DateUtil.offsetSecond(now, 20);
            autoSwitch.setExecuteTime(dateTime);
        }else {
            if (autoSwitch.getExecuteTime() == null) {
                throw new BusinessException("计划执行的执行时间不能为空！");
            }
            // A scheduled time equal to now passes; only a time strictly earlier is refused.
            if (autoSwitch.getExecuteTime().getTime() < now.getTime()) {
                throw new BusinessException("计划执行时间不能小于当前时间！");
            }
        }

        autoSwitchDao.insert(autoSwitch);

        // The id is offered only after the insert, so the record exists by the time the id reaches
        // the blocking queue 2 seconds later.
        delayedQueue.offer(autoSwitch.getId(), 2, TimeUnit.SECONDS);
    }

    /**
     * Takes the first application entry of the test publish as the task's application and makes
     * sure a version exists. It then copies the application record and that version into the first
     * application entry of every configured step.
     */
    private void processDeployParam(AutoSwitch autoSwitch) {
        DeployParamV3 testPublish = autoSwitch.getTestPublish();
        List<ApplicationData> applicationDataList = testPublish.getApplicationDataList();
        if (CollectionUtils.isEmpty(applicationDataList)){
            throw new BusinessException("切版发版信息中缺少应用信息！");
        }
        ApplicationData applicationData = applicationDataList.get(0);
        String application = applicationData.getApplication();
        if (StringUtils.isEmpty(application)){
            throw new BusinessException("切版发版信息中缺少应用信息!");
        }
        String appVersion = autoSwitch.getAppVersion();
        //判断应用版本是否为空，如果为空，则触发即时编译
        if (StringUtils.isEmpty(appVersion)) {
            //构建应用编译参数
            CompileParam compileParam = new CompileParam();
            compileParam.setApplication(application);
            // The develop branch is compiled with an alpha version built from the current time.
            // yyMMddHHmm gives ten digits, so the version reads 0.0.0.<ten digits>_alpha and the
            // version number list is 0, 0, 0 followed by those digits.
            compileParam.setBranch("develop");
            LocalDateTime now = LocalDateTime.now();
            DateTimeFormatter formatter1 = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
            String timestamp = now.format(formatter1);
            compileParam.setDescription(timestamp + "-开发分支编译");
            DateTimeFormatter formatter2 = DateTimeFormatter.ofPattern("yyMMddHHmm");
            String timeFormat = now.format(formatter2);
            compileParam.setVersion("0.0.0." + timeFormat + "_alpha");
            compileParam.setVersionLetter("alpha");
            compileParam.setVersionNum(ListUtil.toList("0", "0", "0", timeFormat));
            // The code returned by the compile call becomes the task's version; an empty code
            // counts as a failed compile.
            String compileDataCode = applicationService.compile(compileParam);
            if (StringUtils.isEmpty(compileDataCode)){
                throw new BusinessException("即时编译失败");
            }
            autoSwitch.setAppVersion(compileDataCode);
            appVersion = compileDataCode;
        }

        // The same application record and version are set on each step below; steps that are
        // absent or have no application entries are left alone.
        Application applicationDto = autoSwitchDao.getApplication(application);
        applicationData.setApplicationInfoDto(applicationDto);

        // Reads the same list as applicationDataList, so publishApplicationData is the entry that
        // was given the application record just above.
        List<ApplicationData> publishApplicationDataList = testPublish.getApplicationDataList();
        ApplicationData publishApplicationData = publishApplicationDataList.get(0);
        publishApplicationData.setCompileDataCode(appVersion);

        DeployParamV3 testSwitch = autoSwitch.getTestSwitch();
        if (testSwitch != null) {
            List<ApplicationData> testSwitchDataList = testSwitch.getApplicationDataList();
            if (!CollectionUtils.isEmpty(testSwitchDataList)) {
                ApplicationData testSwitchData = testSwitchDataList.get(0);
                testSwitchData.setApplicationInfoDto(applicationDto);
                testSwitchData.setCompileDataCode(appVersion);
            }
        }

        DeployParamV3 prdPublish = autoSwitch.getPrdPublish();
        if (prdPublish != null) {
            List<ApplicationData> prdPublishDataList = prdPublish.getApplicationDataList();
            if (!CollectionUtils.isEmpty(prdPublishDataList)) {
                ApplicationData prdPublishData = prdPublishDataList.get(0);
                prdPublishData.setApplicationInfoDto(applicationDto);
                prdPublishData.setCompileDataCode(appVersion);
            }
        }

        DeployParamV3 prdSwitch = autoSwitch.getPrdSwitch();
        if (prdSwitch != null) {
            List<ApplicationData> prdSwitchDataList = prdSwitch.getApplicationDataList();
            if (!CollectionUtils.isEmpty(prdSwitchDataList)) {
                ApplicationData prdSwitchData = prdSwitchDataList.get(0);
                prdSwitchData.setApplicationInfoDto(applicationDto);
                prdSwitchData.setCompileDataCode(appVersion);
            }
        }


    }


    /**
     * Copies the id, name and access token of the user into a new AthenaUser for the given tenant;
     * the id is set both as the string user id and as the sid.
     */
    public AthenaUser getAthenaUser(UserPO user, String tenantId) {
        AthenaUser athenaUser = new AthenaUser();
        athenaUser.setUserId(String.valueOf(user.getId()));
        athenaUser.setUserName(user.getName());
        athenaUser.setSid(user.getId());
        iamServiceApiHelper.getIntegrationToken();
        athenaUser.setToken(user.getAccessToken());
        athenaUser.setTenantId(tenantId);
        return athenaUser;
    }

    /**
     * A missing task is ignored. Only a task still waiting to run (ON_EXECUTE) is deleted; any
     * other status throws.
     */
    @Override
    public void deleteAutoSwitch(String id) {
        AutoSwitch autoSwitch = autoSwitchDao.get(id);
        if (autoSwitch == null) {
            return;
        }
        String status = autoSwitch.getStatus();
        if (SwitchExecuteStatus.ON_EXECUTE.getCode().equals(status)){
            autoSwitchDao.delete(autoSwitch);
            return;
        }
        throw new BusinessException("只有待执行的任务才能被删除");
    }

    /**
     * Returns one entry per configured step in the order test publish, test switch, production
     * publish, production switch, keyed "0" to "3" in executeInfos. A step not yet stored is shown
     * as waiting; a stored step first has its status refreshed from the deployer.
     */
    @Override
    public List<AreaExecuteInfo> getAreaExecuteInfo(String id) {
        AutoSwitch autoSwitch = autoSwitchDao.get(id);
        if (autoSwitch == null) {
            return Collections.emptyList();
        }
        Map<String, AreaExecuteInfo> executeInfos = autoSwitch.getExecuteInfos();
        // Tasks that have not started have no execute infos; an empty map sends every step into
        // its waiting branch.
        if (executeInfos == null) {
            executeInfos = new HashMap<>();
        }
        List<AreaExecuteInfo> result = new ArrayList<>();
        String finalStatus;
        //统一会有测试区发版数据
        AreaExecuteInfo testP = executeInfos.get("0");
        //若未入库，说明是定时任务，状态是待执行，时间是预计执行时间
        if (testP == null) {
            // Test publish is required at creation, so its config is read here without a null
            // check.
            DeployParamV3 testWitch = autoSwitch.getTestPublish();
            AreaExecuteInfo areaExecuteInfo = new AreaExecuteInfo();
            // Only the placeholder for the first step carries the planned execute time.
            areaExecuteInfo.setExecuteTime(autoSwitch.getExecuteTime());
            areaExecuteInfo.setEnv(testWitch.getEnv());
            areaExecuteInfo.setEnvServiceId(testWitch.getEnvServiceId());
            areaExecuteInfo.setType("publish");
            areaExecuteInfo.setExecuteStatus(SwitchExecuteStatus.ON_EXECUTE.getCode());
            finalStatus = areaExecuteInfo.getExecuteStatus();
            result.add(areaExecuteInfo);
        } else {
            //若入库了，则需要从发版接口去查询状态信息
            updateExecuteStatus(testP,autoSwitch.getApplication());
            finalStatus = testP.getExecuteStatus();
            result.add(testP);
        }


        // Each later configured step overwrites finalStatus, so after the four blocks it holds the
        // status of the last configured step.
        AreaExecuteInfo testS = executeInfos.get("1");
        if (autoSwitch.getTestSwitch() != null) {
            if (testS == null) {
                DeployParamV3 testWitch = autoSwitch.getTestSwitch();
                AreaExecuteInfo areaExecuteInfo = new AreaExecuteInfo();
                areaExecuteInfo.setEnv(testWitch.getEnv());
                areaExecuteInfo.setEnvServiceId(testWitch.getEnvServiceId());
                areaExecuteInfo.setType("switch");
                areaExecuteInfo.setExecuteStatus(SwitchExecuteStatus.ON_EXECUTE.getCode());
                finalStatus = areaExecuteInfo.getExecuteStatus();
                result.add(areaExecuteInfo);
            } else {
                updateExecuteStatus(testS,autoSwitch.getApplication());
                finalStatus = testS.getExecuteStatus();
                result.add(testS);
            }
        }

        AreaExecuteInfo prdD = executeInfos.get("2");
        if (autoSwitch.getPrdPublish() != null) {
            if (prdD == null) {
                DeployParamV3 testWitch = autoSwitch.getPrdPublish();
                AreaExecuteInfo areaExecuteInfo = new AreaExecuteInfo();
                areaExecuteInfo.setEnv(testWitch.getEnv());
                areaExecuteInfo.setEnvServiceId(testWitch.getEnvServiceId());
                areaExecuteInfo.setType("publish");
                areaExecuteInfo.setExecuteStatus(SwitchExecuteStatus.ON_EXECUTE.getCode());
                finalStatus = areaExecuteInfo.getExecuteStatus();
                result.add(areaExecuteInfo);
            } else {
                updateExecuteStatus(prdD,autoSwitch.getApplication());
                finalStatus = prdD.getExecuteStatus();
                result.add(prdD);
            }
        }

        AreaExecuteInfo prdS = executeInfos.get("3");
        if (autoSwitch.getPrdSwitch() != null) {
            if (prdS == null) {
                DeployParamV3 testWitch = autoSwitch.getPrdSwitch();
                AreaExecuteInfo areaExecuteInfo = new AreaExecuteInfo();
                areaExecuteInfo.setEnv(testWitch.getEnv());
                areaExecuteInfo.setEnvServiceId(testWitch.getEnvServiceId());
                areaExecuteInfo.setType("switch");
                areaExecuteInfo.setExecuteStatus(SwitchExecuteStatus.ON_EXECUTE.getCode());
                finalStatus = areaExecuteInfo.getExecuteStatus();
                result.add(areaExecuteInfo);
            } else {
                updateExecuteStatus(prdS,autoSwitch.getApplication());
                finalStatus = prdS.getExecuteStatus();
                result.add(prdS);
            }
        }


        //如果执行完毕，更新一键发版主表任务状态为最终的发版状态。
        if (StringUtils.equals(finalStatus,SwitchExecuteStatus.SUCCESS.getCode())
        || StringUtils.equals(finalStatus,SwitchExecuteStatus.FAILED.getCode())) {
            // Example: with test publish at SUCCESS and production publish still waiting,
            // finalStatus is the waiting status and the task status stays as it was.
            autoSwitch.setStatus(finalStatus);
        }
        // The task is written back in every case, which saves any step statuses refreshed above.
        autoSwitchDao.update(autoSwitch);
        return result;
    }

    /**
     * Asks the deployer for the step's status by its execute number: 1 marks SUCCESS and -1 marks
     * FAILED; a null or any other value leaves the status unchanged.
     */
    private void updateExecuteStatus(AreaExecuteInfo executeInfo,String application){
        //已经是结束状态，不应再被更新
        if (StringUtils.equals(executeInfo.getExecuteStatus(),SwitchExecuteStatus.SUCCESS.getCode())
                || StringUtils.equals(executeInfo.getExecuteStatus(),SwitchExecuteStatus.FAILED.getCode())) {
            return;
        }
        BigDecimal deployStatus = deployerService.getDeployStatus(executeInfo.getExecuteNo(),application);
        if (deployStatus == null) {
            return;
        }
        // intValue drops any fraction, so a status of 1.5 also counts as SUCCESS.
        int statusValue = deployStatus.intValue();
        if (statusValue  == 1) {
            executeInfo.setExecuteStatus(SwitchExecuteStatus.SUCCESS.getCode());
        } else if (statusValue == -1) {
            executeInfo.setExecuteStatus(SwitchExecuteStatus.FAILED.getCode());
        }

    }


    /**
     * Runs daily at 02:00 according to the cron expression (seconds, minutes, hours). For each
     * task the DAO reports as unfinished, it tries a per-task lock without waiting and skips the
     * task if another node holds that lock.
     */
    @Override
    @Scheduled(cron = "0 0 2 * * ?")
    public void reInit() {
        // A null or empty list only logs and returns.
        List<AutoSwitch> unEndList = autoSwitchDao.findUnEndList();
        if (unEndList == null || unEndList.isEmpty()) {
            log.info("没有待执行或执行中的任务");
            return;
        }
        for (AutoSwitch autoSwitch : unEndList) {
            String lockKey = "AUTO_SWITCH_LOCK:" + autoSwitch.getId();
            RLock lock = redissonClient.getLock(lockKey);
            if (lock.tryLock()) {
                try {
                    log.info("队列初始大小: {}", queue.size());
                    // An id still in the blocking queue is treated as being handled elsewhere and
                    // is left alone.
                    if (!queue.contains(autoSwitch.getId())) {
                        //不在队列证明不在执行中
                        log.info("开始更新一键发版状态，id:{}",autoSwitch.getId());
                        // Refreshes every step that has a deploy number. The statuses are written
                        // into the task's execute infos in memory and saved only in the branches
                        // below that call update.
                        Map<String, String> finalStatus = updateAllStepsStatus(autoSwitch);
                        // The task's outcome is the outcome of its last configured step, so
                        // earlier steps finishing is not enough.
                        String finalStep = getFinalStep(autoSwitch);
                        Instant now = Instant.now();
                        if (StringUtils.equals(finalStatus.get(finalStep),SwitchExecuteStatus.SUCCESS.getCode())
                                || StringUtils.equals(finalStatus.get(finalStep),SwitchExecuteStatus.FAILED.getCode())) {
                            autoSwitch.setStatus(finalStatus.get(finalStep));
                            autoSwitchDao.update(autoSwitch);
                            log.info("更新状态成功");
                            queue.remove(autoSwitch.getId());
                        }else {
                            //若当前时间-执行时间超过 30分钟
                            if (Duration.between(autoSwitch.getExecuteTime().toInstant(), now).toMinutes() > 30) {
                                //更新状态为失败
                                autoSwitch.setStatus(SwitchExecuteStatus.FAILED.getCode());
                                // Duration.toMinutes truncates, so a task 30 minutes 59 seconds
                                // past its execute time is queued again, while one 31 minutes past
                                // is marked FAILED.
                                autoSwitchDao.update(autoSwitch);
                                log.info("因超时更新状态为失败");
                                queue.remove(autoSwitch.getId());
                            }else {
                                // Unfinished tasks still inside the window go back on the delayed
                                // queue and reach the blocking queue after 5 seconds.
                                delayedQueue.offer(autoSwitch.getId(), 5, TimeUnit.SECONDS);
                                log.info("继续添加到队列执行");
                            }
                        }
                    }

                } finally {
                    // Released in finally so that an exception during the update does not leave
                    // the task locked.
                    lock.unlock();
                }
            } else {
                // 无法获取分布式锁，跳过
                log.info("AUTO_SWITCH_LOCK failed, skipping update.");
            }
        }
    }

    /**
     * Returns the step code of the last configured step, checking from production switch
     * backwards; a task with only test publish and production publish gives "2". With no step
     * configured it returns "", for which the status map has no entry.
     */
    private String getFinalStep(AutoSwitch autoSwitch){
        if (autoSwitch.getPrdSwitch() != null) {
            return "3";
        } else if (autoSwitch.getPrdPublish() != null) {
            return "2";
        } else if (autoSwitch.getTestSwitch() != null) {
            return "1";
        } else if (autoSwitch.getTestPublish() != null) {
            return "0";
        } else {
            return "";
        }
    }

    /**
     * Step keys are the fixed step codes of the steps that have a non-empty deploy number. With
     * numbers only for test publish and production publish, the keys are "0" and "2".
     */
    private Map<String,String> updateAllStepsStatus(AutoSwitch autoSwitch){
        // stepNos and stepCodes are filled together, so index i in one list always matches index i
        // in the other.
        List<String> stepNos = new LinkedList<>();
        List<String> stepCodes = new LinkedList<>();
        String testDeployNo = autoSwitch.getTestDeployNo();
        String testSwitchNo = autoSwitch.getTestSwitchNo();
        String prdDeployNo = autoSwitch.getPrdDeployNo();
        String prdSwitchNo = autoSwitch.getPrdSwitchNo();
        if (StringUtils.isNotEmpty(testDeployNo)) {
            stepNos.add(testDeployNo);
            stepCodes.add("0");
        }
        if (StringUtils.isNotEmpty(testSwitchNo)) {
            stepNos.add(testSwitchNo);
            stepCodes.add("1");
        }
        if (StringUtils.isNotEmpty(prdDeployNo)) {
            stepNos.add(prdDeployNo);
            stepCodes.add("2");
        }
        if (StringUtils.isNotEmpty(prdSwitchNo)) {
            stepNos.add(prdSwitchNo);
            stepCodes.add("3");
        }
        Map<String,String> statusMap=new HashMap<>();
        // Steps that are still running or have no status map to "", so callers see neither SUCCESS
        // nor FAILED for them.
        for (int i = 0; i < stepNos.size(); i++) {
            String finalStatus = updateStatus(autoSwitch,stepNos.get(i),stepCodes.get(i));
            statusMap.put(stepCodes.get(i),finalStatus);
        }
        return statusMap;
    }

    /**
     * Maps the deployer status for one deploy number: 1 gives SUCCESS and -1 gives FAILED, and
     * both are also written into the execute info for the step code. A null or any other value
     * returns "" and changes nothing.
     */
    private String updateStatus(AutoSwitch autoSwitch,String deployNo,String step){
        BigDecimal deployStatus = deployerService.getDeployStatus(deployNo,autoSwitch.getApplication());
        if (deployStatus == null) {
            return "";
        }
        int statusValue = deployStatus.intValue();
        if (statusValue == 1) {
            String finalStatus = SwitchExecuteStatus.SUCCESS.getCode();
            autoSwitch.getExecuteInfos().get(step).setExecuteStatus(finalStatus);
            return finalStatus;
        } else if (statusValue == -1) {
            String finalStatus = SwitchExecuteStatus.FAILED.getCode();
            autoSwitch.getExecuteInfos().get(step).setExecuteStatus(finalStatus);
            return finalStatus;
        }
        return "";

    }


    /**
     * With no id, this answers whether a new task may be created. With an id, it answers whether
     * an existing task may be edited, which also requires every environment of that task to be
     * among those returned by getProdEnvs.
     */
    @Override
    public QueryAbleResult queryAble(String application, String id) {
        QueryAbleResult result = new QueryAbleResult();
        // True when the DAO finds no blocking task for the application; the same check refuses
        // both create and edit.
        boolean able = autoSwitchDao.countUnableList(application);
        if (StringUtils.isEmpty(id)) {
            result.setAble(able);
            if (!able){
                result.setMessage("当前应用已存在等待执行或执行中的自动化任务，不可重复创建");
            }
            return result;
        }
        //修改
        if (!able) {
            result.setMessage("当前应用已存在等待执行或执行中的自动化任务，不可重复创建");
            result.setAble(false);
            return result;
        }

        AutoSwitch autoSwitch = autoSwitchDao.get(id);
        // Creator environments are flattened into a map from env code to name, used only to show
        // readable names in the refusal message.
        List<List<CreatorEnv>> creatorEnvs = autoSwitch.getCreatorEnvs();
        List<CreatorEnv> creatorEnvListList = new ArrayList<>();
        if (Objects.nonNull(creatorEnvs)) {
            creatorEnvs.forEach(creatorEnvListList::addAll);
        }
        Map<String,String> envMap = new HashMap<>();
        creatorEnvListList.forEach(creatorEnv -> envMap.put(creatorEnv.getEnv(),creatorEnv.getEnvName()));

        List<String> envList = new ArrayList<>();
        DeployParamV3 testPublish = autoSwitch.getTestPublish();
        // Test publish is always present on a stored task, so its env is added without a check.
        envList.add(testPublish.getEnv());
        DeployParamV3 testSwitch = autoSwitch.getTestSwitch();
        if (Objects.nonNull(testSwitch)) {
            envList.add(testSwitch.getEnv());
        }
        DeployParamV3 prdPublish = autoSwitch.getPrdPublish();
        if (Objects.nonNull(prdPublish)){
            envList.add(prdPublish.getEnv());
        }
        DeployParamV3 prdSwitch = autoSwitch.getPrdSwitch();
        if (Objects.nonNull(prdSwitch)){
            envList.add(prdSwitch.getEnv());
        }
        List<String> envs = new ArrayList<>();
        // Environment codes from every group getProdEnvs returns, test and prod, form the allowed
        // list.
        List<EnvServiceInfo> prodEnvs = getProdEnvs();
        prodEnvs.forEach(envServiceInfo -> envs.addAll(envServiceInfo.getEnvList().stream().map(AutoSwitchEnvInfo::getEnv).collect(Collectors.toList())));
        // Duplicates in envList do not matter here, because containsAll only tests membership.
        boolean b = new HashSet<>(envs).containsAll(envList);
        result.setAble(b);
        if (!b) {
            // Leaves only the task environments missing from the allowed list. Example: envList
            // [A, B] with allowed [A] leaves [B], and the message lists [B], with B replaced by
            // its creator name when one is known.
            envList.removeAll(envs);

            StringBuilder sb = new StringBuilder("[");
            for (String env : envList) {
                String name = envMap.get(env);
                if (StringUtils.isEmpty(name)){
                    sb.append(env);
                }else {
                    sb.append(name);
                }
                sb.append("，");
            }
            // Drops the separator added after the last name; the list is not empty here because
            // containsAll failed.
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]");
            result.setMessage("当前用户没有该应用"+sb+"环境的发布权限，不可创建相同配置任务");
        }

        return result;
    }

    /**
     * Returns the tenant pipeline as an AgilePipeLine with env names and translations filled in,
     * and with child nodes pruned to the environments known from the publish and switch lists.
     */
    @Override
    public AgilePipeLine getProdEnvsV2() {
        TenantPipeLine tenantPipeLine = deployServiceApiHelper.queryTenantPipeline(null);
        // The pipeline is converted through a JSON round trip, so fields are matched by name
        // between the two types.
        AgilePipeLine agilePipeLine = JSONObject.parseObject(JSON.toJSONString(tenantPipeLine), AgilePipeLine.class);
        log.info("agilePipeLine:{}",agilePipeLine);
        JSONArray publishEnv = deployServiceApiHelper.queryEnvsByOperate("publish");
        JSONArray switchEnv = deployServiceApiHelper.queryEnvsByOperate("switch");
        publishEnv.addAll(switchEnv);
        log.info("publishEnv:{}",publishEnv);
        Map<String,String> envMap=new HashMap<>();
        Map<String,String> descMap=new HashMap<>();
        for (Object jsonObject : publishEnv) {
            JSONObject envObject=(JSONObject) jsonObject;
            String env = envObject.getString("env");
            String envName = envObject.getString("envName");
            // For a duplicate env code or service id, the value seen last is kept.
            envMap.put(env,envName);
            String serviceId = envObject.getString("serviceId");
            String desc = envObject.getString("description");
            descMap.put(serviceId,desc);
        }

        Map<String, Map<String, MultiLanguageDTO>> envNameLangMap = translateService.translateBatch(envMap, "envName");
        Map<String, Map<String, MultiLanguageDTO>> serviceNameLangMap = translateService.translateBatch(descMap, "serviceName");
        List<EnvGroup> groups = agilePipeLine.getGroups();
        // Each group's root node is filled recursively by fillEnvInfo.
        for (EnvGroup group : groups) {
            EnvNode node = group.getNode();
            fillEnvInfo(node,envMap,envNameLangMap,serviceNameLangMap);
        }
        return agilePipeLine;
    }

    /**
     * For each requested env code, finds the current user's newest task step of each type that
     * deploys to that code, and returns that env code with tenant users taken from those steps.
     */
    @Override
    public List<QueryLatestPubInfoResponse> queryLatestPubInfo(QueryLatestPubInfoDto dto) {
        String application = dto.getApplication();
        String name = UserHelper.getCurrentUser().getName();
        // A blank router key is refused before any lookup.
        String tenantId = CurThreadInfoUtils.getRouterKey();
        if (StringUtils.isBlank(tenantId)){
            throw new BusinessException("routerkey 不能为空");
        }
        List<String> envCodes = dto.getEnvCodes();

        if (CollectionUtils.isEmpty(envCodes)){
            throw new BusinessException("至少选一个环境");
        }
        // All tasks of the application are read as one page of at most 9999; tasks beyond that are
        // not considered.
        AutoSwichPageReq autoSwichPageReq = AutoSwichPageReq.builder()
                .pageNo(1).pageSize(9999).application(application).build();
        PageVo<AutoSwitch> page = autoSwitchDao.page(autoSwichPageReq);
        List<AutoSwitch> autoSwitchs = page.getList();
        if (CollectionUtils.isEmpty(autoSwitchs)){
            return new ArrayList<>();
        }
        List<Map<String,Object>> tpList = new ArrayList<>();
        List<Map<String,Object>> tsList = new ArrayList<>();
        List<Map<String,Object>> ppList = new ArrayList<>();
        List<Map<String,Object>> psList = new ArrayList<>();
        for (AutoSwitch autoSwitch : autoSwitchs) {
            Map<String,Object> tpMap = new HashMap<>();
            Map<String,Object> tsMap = new HashMap<>();
            Map<String,Object> ppMap = new HashMap<>();
            Map<String,Object> psMap = new HashMap<>();
            // createBy is built as "nick(name)" in insertAutoSwitch. The login name is the text
            // between the last "(" and the last ")".
            int start = autoSwitch.getCreateBy().lastIndexOf("(");
            // Example: for createBy "x(y)(z)" the last "(" and ")" enclose z, so z is the value
            // compared with the current login name.
            int end = autoSwitch.getCreateBy().lastIndexOf(")");
            String user = autoSwitch.getCreateBy().substring(start + 1, end);
            if (!name.equals(user)){
                continue;
            }
            // Each kept step becomes a map holding the task's create date under "date" and the
            // step config under a short key, so the filters below can find the config by its type.
            if (autoSwitch.getTestPublish()!=null){
                tpMap.put("date", autoSwitch.getCreateDate());
                tpMap.put("tp",autoSwitch.getTestPublish());
                tpList.add(tpMap);
            }
            if (autoSwitch.getTestSwitch() != null){
                tsMap.put("date", autoSwitch.getCreateDate());
                tsMap.put("ts",autoSwitch.getTestSwitch());
                tsList.add(tsMap);
            }
            if (autoSwitch.getPrdPublish() != null){
                ppMap.put("date", autoSwitch.getCreateDate());
                ppMap.put("pp",autoSwitch.getPrdPublish());
                ppList.add(ppMap);
            }
            if (autoSwitch.getPrdSwitch() != null){
                psMap.put("date", autoSwitch.getCreateDate());
                psMap.put("ps",autoSwitch.getPrdSwitch());
                psList.add(psMap);
            }
        }

        List<QueryLatestPubInfoResponse> result =new ArrayList<>();
        for (String env : envCodes) {
            // The filter returns on the first DeployParamV3 value, and each map holds exactly one;
            // it keeps the map when that config's env equals the requested code. max by create
            // date picks the newest, or null when none match.
            Map<String, Object> latestTpMap = tpList.stream().filter(e -> {
                for (Object o : e.values()) {
                    if (o instanceof DeployParamV3){
                        DeployParamV3 deployParamV3  = (DeployParamV3) o;
                        String deployEnv = deployParamV3.getEnv();
                        return env.equals(deployEnv);
                    }
                }
                return false;
            }).max(Comparator.comparing(map -> (Date)map.get("date"))).orElse(null);

            Map<String, Object> latestTsMap = tsList.stream().filter(e -> {
                for (Object o : e.values()) {
                    if (o instanceof DeployParamV3){
                        DeployParamV3 deployParamV3  = (DeployParamV3) o;
                        String deployEnv = deployParamV3.getEnv();
                        return env.equals(deployEnv);
                    }
                }
                return false;
            }).max(Comparator.comparing(map -> (Date)map.get("date"))).orElse(null);

            Map<String, Object> latestPpMap = ppList.stream().filter(e -> {
                for (Object o : e.values()) {
                    if (o instanceof DeployParamV3){
                        DeployParamV3 deployParamV3  = (DeployParamV3) o;
                        String deployEnv = deployParamV3.getEnv();
                        return env.equals(deployEnv);
                    }
                }
                return false;
            }).max(Comparator.comparing(map -> (Date)map.get("date"))).orElse(null);

            Map<String, Object> latestPsMap = psList.stream().filter(e -> {
                for (Object o : e.values()) {
                    if (o instanceof DeployParamV3){
                        DeployParamV3 deployParamV3  = (DeployParamV3) o;
                        String deployEnv = deployParamV3.getEnv();
                        return env.equals(deployEnv);
                    }
                }
                return false;
            }).max(Comparator.comparing(map -> (Date)map.get("date"))).orElse(null);


            // The four latest maps, any of which may be null, are passed in step order.
            List<Map<String,Object>> all = ListUtil.of(latestTpMap, latestTsMap, latestPpMap, latestPsMap);
            buildResponse(all, env,result);
        }

        return result;
    }

    /**
     * Fills one response for env from the non-null maps in order. Each match overwrites
     * tenantUsers, so the last matching step type wins. The identity check adds the response to
     * result at most once, and only when some map matched.
     */
    private QueryLatestPubInfoResponse buildResponse(List<Map<String,Object>> all,String env,List<QueryLatestPubInfoResponse> result){
        if (CollectionUtils.isEmpty(all)){
            return null;
        }
        QueryLatestPubInfoResponse response = new QueryLatestPubInfoResponse();
        for (Map<String, Object> map : all) {
            if (map == null){
                continue;
            }
            for (Object o : map.values()) {
                // Pattern matching for instanceof binds paramV3 only when the value is a
                // DeployParamV3.
                if (o instanceof DeployParamV3 paramV3 && paramV3.getEnv().equals(env)) {
                    response.setEnv(env);
                    response.setTenantUsers(paramV3.getTenantUsers());
                    if (result.isEmpty() || result.get(result.size() - 1) != response) {
                        result.add(response);
                    }
                }
            }
        }
        return response;
    }


    /**
     * Sets the node's service translation and the names and translations of its own envs; the
     * node's own envs are not filtered, so a code unknown to envMap gets a null name. For each
     * child it removes envs whose code is not in envMap, drops children left with none and
     * recurses into each child.
     */
    private void fillEnvInfo(EnvNode node,Map<String,String> envMap,Map<String, Map<String, MultiLanguageDTO>> envNameLangMap
    ,Map<String, Map<String, MultiLanguageDTO>> serviceNameLangMap){
        node.setLang(serviceNameLangMap.get(node.getServiceId()));
        List<EnvInfo> envs = node.getEnvs();
        for (EnvInfo envInfo : envs) {
            envInfo.setEnvName(envMap.get(envInfo.getEnv()));
            envInfo.setLang(envNameLangMap.get(envInfo.getEnv()));

        }
        if (!CollectionUtils.isEmpty(node.getChildren())) {
            List<EnvNode> children = node.getChildren();
            // An explicit iterator lets children be removed during the loop without a
            // ConcurrentModificationException.
            Iterator<EnvNode> iterator = children.iterator();
            while (iterator.hasNext()) {
                EnvNode next = iterator.next();
                List<EnvInfo> childEnvs = next.getEnvs();
                childEnvs.removeIf(e -> !envMap.containsKey(e.getEnv()));
                if (childEnvs.isEmpty()) {
                    iterator.remove();
                }
                fillEnvInfo(next,envMap,envNameLangMap,serviceNameLangMap);
            }
        }
    }



}
