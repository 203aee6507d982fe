/*
 * Tracks how backend server resources for an application are provisioned on a deployment platform.
 * Deploy records and their step lists are stored in MongoDB. Provisioning starts through a
 * single-area request, a multi-area request with one record per cloud area, or a three-step
 * project flow (image repository, project, opening) whose steps are kept inside one record and
 * skipped on retry once they reach status 200. Later, a polling caller passes pending or
 * multi_pending records back in; the platform's task results are copied onto the records and the
 * backend service. On success the code writes an auxiliary log record once per deploy id and binds
 * the application to the service code under a Redisson lock. The read methods rebuild per-area log
 * views and an overall status from the platform logs, those auxiliary logs and the stored steps.
 */
package com.drarenor.athena.service.ServerSource.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationServiceCodeMongoDao;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCode;
import com.drarenor.athena.domain.modeldesign.BackendServicePO;
import com.drarenor.athena.domain.modeldesign.ServiceDeployRecord;
import com.drarenor.athena.domain.modeldesign.ServiceDeployUselessLog;
import com.drarenor.athena.dto.serverSource.ApplicationInfoReqVo;
import com.drarenor.athena.dto.serverSource.ApplicationResourceVo;
import com.drarenor.athena.dto.serverSource.JsonTemplateParamDto;
import com.drarenor.athena.dto.serverSource.ServiceExecuteLogResVo;
import com.drarenor.athena.dto.serverSource.ServiceExecuteLogV2ResVo;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.deploymentDevPlatform.DeploymentDevPlatformApiHelper;
import com.drarenor.athena.http.deploymentDevPlatform.dto.CreateImageResDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.DeployAppResDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.ExecuteInfoResDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.OpenServerSourceReqDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.OpenServerSourceResDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.OpenServerSourceV2ReqDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.SourceTaskResDto;
import com.drarenor.athena.http.deploymentDevPlatform.req.CreateImageReq;
import com.drarenor.athena.http.deploymentDevPlatform.req.DeployAppAppendCloudReq;
import com.drarenor.athena.http.deploymentDevPlatform.req.DeployAppReq;
import com.drarenor.athena.http.deploymentDevPlatform.vo.DeployProjectVo;
import com.drarenor.athena.http.iam.dto.IamAppInfo;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.repository.serverSource.BackendServiceMongoDao;
import com.drarenor.athena.mongodb.repository.serverSource.ServiceDeployRecordMongoDao;
import com.drarenor.athena.mongodb.repository.serverSource.ServiceDeployUselessLogMongoDao;
import com.drarenor.athena.service.ServerSource.ServiceDeployRecordService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import jodd.util.StringUtil;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Apart from the injected collaborators and two configuration values, the service keeps no
 * instance state, so concurrent calls share only the Mongo collections, the remote platforms and
 * the Redisson locks.
 */
@Slf4j
@Service
public class ServiceDeployRecordServiceImpl implements ServiceDeployRecordService {

    /**
     * Deploy records are read and written here both as single-area records and as one child record
     * per cloud area; the task status on them moves through waiting, pending or multi_pending,
     * then success or fail.
     */
    @Resource
    private ServiceDeployRecordMongoDao serviceDeployRecordMongoDao;
    @Resource
    private DeploymentDevPlatformApiHelper deploymentDevPlatformApiHelper;
    @Resource
    private PresetDataService presetDataService;
    @Resource
    private BackendServiceMongoDao backendServiceMongoDao;
    @Resource
    private ApplicationServiceCodeMongoDao applicationServiceCodeMongoDao;
    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;
    @Autowired
    private ServiceDeployUselessLogMongoDao serviceDeployUselessLogMongoDao;
    @Autowired
    private TenantService tenantService;
  @Autowired
  private IamServiceApiHelper iamServiceApiHelper;
  @Resource
  private RedissonClient redissonClient;
  /**
   * Preset-data key whose value is parsed as a JSON map from cloud and area codes to display
   * names; these names build the env names shown to users.
   */
  private static final String SERVER_SOURCE_CODE_MAP_KEY = "ServerSourceCodeMap";

  /**
   * Compared with one literal environment name in queryChangeStatus; when it matches, the tenant's
   * integration token is replaced by a token from the platform helper.
   */
  @Value("${env}")
  private String env;
  /**
   * Cloud that is set on every image repository check and creation request built in this class.
   */
  @Value("${dev-om.param.currentImageCloud}")
  private String currentImageCloud;

  /**
   * Reads the single deploy record of an application. No record gives an empty log with status
   * success, and a record without a task id gives an empty log with status fail. Otherwise the log
   * comes from the platform. When the record says success and an auxiliary log exists for it, that
   * log's entries are appended and its status is reported instead of the record's.
   */
  @Override
  public ServiceExecuteLogResVo getServiceLog(String application) {
    ServiceExecuteLogResVo serviceExecuteLogResVo = new ServiceExecuteLogResVo();
    ServiceDeployRecord serviceDeployRecord = serviceDeployRecordMongoDao.selectOneByApplication(application);
    if (serviceDeployRecord == null){
      // Collections.EMPTY_LIST is immutable, but this list is only ever returned and never
      // appended to.
      serviceExecuteLogResVo.setLog(Collections.EMPTY_LIST);
      serviceExecuteLogResVo.setStatus("success");
    }else if (StringUtils.isNotBlank(serviceDeployRecord.getTaskId())){
      List<ExecuteInfoResDto.ExecuteInfo> logInfoList = deploymentDevPlatformApiHelper.getTaskInfoList(serviceDeployRecord.getTaskId());
      serviceExecuteLogResVo.setLog(logInfoList);
      if ("success".equals(serviceDeployRecord.getTaskStatus())){
        // The auxiliary log is looked up by the record id, matching the deployId that
        // createServiceDeployUselessLog stores.
        ServiceDeployUselessLog serviceDeployUselessLog = serviceDeployUselessLogMongoDao.selectByDeployId(serviceDeployRecord.getId());
        if (serviceDeployUselessLog == null){
          serviceExecuteLogResVo.setStatus(serviceDeployRecord.getTaskStatus());
        }else {
          List<ExecuteInfoResDto.ExecuteInfo> uselessLog = serviceDeployUselessLog.getLog();
          // The platform list is mutated in place after it was put on the response, so the
          // appended entries appear in the returned log; this requires the helper to return a
          // modifiable list.
          logInfoList.addAll(uselessLog);
          serviceExecuteLogResVo.setStatus(serviceDeployUselessLog.getStatus());
        }
      }else {
        serviceExecuteLogResVo.setStatus(serviceDeployRecord.getTaskStatus());
      }
    }else {
      serviceExecuteLogResVo.setLog(Collections.EMPTY_LIST);
      // A record that exists but never received a task id is reported as failed, because
      // provisioning did not get far enough to be tracked.
      serviceExecuteLogResVo.setStatus("fail");
    }

    return serviceExecuteLogResVo;
  }

  /**
   * Builds the multi-area log view for the current tenant. App token and secret come from IAM when
   * available. Services of the TYPE_HIGH service type are reported from the steps stored on their
   * first deploy record. Other services are reported per cloud area from the platform task logs,
   * and their overall status is derived by getTaskStatus.
   */
  @Override
  public ServiceExecuteLogV2ResVo getServiceLogV2(String application) {
    ServiceExecuteLogV2ResVo resVo = new ServiceExecuteLogV2ResVo();
    IamAppInfo appDetail = iamServiceApiHelper.getAppDetail(application);
    if(Objects.nonNull(appDetail)){
      resVo.setAppToken(appDetail.getAppToken());
      resVo.setAppSecret(appDetail.getAppSecret());
    }
    Map<String, ServiceExecuteLogResVo> executeLogResVoMap = new HashMap<>();
    // 获取当前登录的token
    String iamToken = UserHelper.getCurrentIamToken();
    // The tenant is resolved from the caller's IAM token, so the same application code can map to
    // different backend services per tenant.
    String tenantId = tenantService.getTenantByToken(iamToken);
    // 查询后端服务信息
    BackendServicePO backendServicePO = backendServiceMongoDao.selectByServiceCodeAndTenantId(application,tenantId);
    // getBackendServiceCloudAreaInfo returns an empty set for a null service, so this call may run
    // before the null check on the next line.
    Set<ServiceExecuteLogV2ResVo.EnvInfo> backendCloudAreas = getBackendServiceCloudAreaInfo(backendServicePO);
    // Missing service, a type other than modelDriver, or no configured areas all return status
    // success with no logs rather than an error.
    if (Objects.isNull(backendServicePO) || !"modelDriver".equals(backendServicePO.getType()) || CollectionUtils.isEmpty(backendCloudAreas)){
      log.warn("getServiceLogV2 该应用的开通服务对应的云资源数据不存在，可以点击应用总览-修改应用新建应用后端");
      resVo.setStatus("success");
      return resVo;
    }
    resVo.setCloudAreas(backendCloudAreas);
    if(Objects.equals(AppTypeEnum.TYPE_HIGH.getServiceType(),backendServicePO.getServiceType())){
        // Only the first record returned for application, service code and tenant is used; its
        // createSteps hold every step of every area.
        List<ServiceDeployRecord> serviceDeployRecords = serviceDeployRecordMongoDao.selectListByParams(application,backendServicePO.getServiceCode(),backendServicePO.getAdpTenantId());
        if(CollectionUtil.isEmpty(serviceDeployRecords)){
            throw new BusinessException("无法找到首次的开通记录，系统错误请联系管理员");
        }
        //获取该服务对应的map
        ServiceDeployRecord deployRecord = serviceDeployRecords.get(0);
        handleDapDeployLog(resVo, executeLogResVoMap, backendCloudAreas, deployRecord);
    } else {
        handleBackedServiceLog(application, resVo, executeLogResVoMap, tenantId, backendCloudAreas);
    }
    return resVo;
  }

    /**
     * Returns only an overall status, with no logs. For TYPE_HIGH services it fails when any "new"
     * step has a status other than 200, so "append" steps do not count here. For other services it
     * looks at the auxiliary logs of each area's task.
     */
    @Override
    public ServiceExecuteLogV2ResVo getSaveServiceStatus(String application){
        ServiceExecuteLogV2ResVo resVo = new ServiceExecuteLogV2ResVo();
        // 获取当前登录的token
        String iamToken = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(iamToken);
        // 查询后端服务信息
        BackendServicePO backendServicePO = backendServiceMongoDao.selectByServiceCodeAndTenantId(application,tenantId);
        Set<ServiceExecuteLogV2ResVo.EnvInfo> backendCloudAreas = getBackendServiceCloudAreaInfo(backendServicePO);
        // An empty area set also covers a null backend service, so backendServicePO is non-null
        // past this point.
        if (CollectionUtils.isEmpty(backendCloudAreas)){
            log.warn("getServiceLogV2 该应用的开通服务对应的云资源数据不存在，可以点击应用总览-修改应用新建应用后端");
            resVo.setStatus("success");
            return resVo;
        }
        if (Objects.equals(AppTypeEnum.TYPE_HIGH.getServiceType(),backendServicePO.getServiceType())) {
            List<ServiceDeployRecord> serviceDeployRecords = serviceDeployRecordMongoDao.selectListByParams(application, backendServicePO.getServiceCode(), backendServicePO.getAdpTenantId());
            if (CollectionUtil.isEmpty(serviceDeployRecords)) {
                throw new BusinessException("无法找到首次的开通记录，系统错误请联系管理员");
            }
            //获取该服务对应的map
            ServiceDeployRecord deployRecord = serviceDeployRecords.get(0);
            List<ServiceDeployRecord.ExecuteInfo> createSteps = deployRecord.getCreateSteps();
            // Example: new steps with statuses 200, 200 and 999 give fail; if only an append step
            // failed, the result is still success.
            boolean anyMatch = createSteps.stream().anyMatch(step -> step.getTaskExecStatus() != 200 && "new".equals(step.getType()));
            String status = anyMatch ? "fail" : "success";
            resVo.setStatus(status);
        }else {
            // 遍历各云区的开通记录，根据无效日志判断状态
            String status = "fail";
            for (ServiceExecuteLogV2ResVo.EnvInfo cloudAreaInfo : backendCloudAreas) {
                String cloudArea = cloudAreaInfo.getEnvCode();
                ServiceDeployRecord serviceDeployRecord = serviceDeployRecordMongoDao.selectOneByApplicationAndEnvCode(application,cloudArea);
                if (serviceDeployRecord == null){
                    throw new BusinessException("该应用的新建后端服务云区开通资源发布记录不存在！");
                }
                String taskId = serviceDeployRecord.getTaskId();
                List<ServiceDeployUselessLog> serviceDeployUselessLogs = serviceDeployUselessLogMongoDao.selectByTaskId(taskId);
                // 首次开通后，数据已返回成功，但数据并未绑定小助手application, 但是删除无效应用(单独删除modelDriver)数据由于是失败状态，去erd数据表中查询成功的数据， 查询后若有成功数据，则进行appBindServiceCode绑定小助手应用操作
                if (!Objects.isNull(backendServicePO) && "success".equals(backendServicePO.getStatus()) && CollectionUtils.isNotEmpty(serviceDeployUselessLogs)) {
                    // toMap is keyed by deployId and keeps the first value, so the list has one
                    // entry per distinct deploy id; here only whether it is empty matters.
                    List<String> statusSuccessList = serviceDeployUselessLogs.stream()
                        .filter(e -> "success".equals(e.getStatus()))
                        .collect(Collectors.toMap(ServiceDeployUselessLog::getDeployId,
                            ServiceDeployUselessLog::getStatus,
                            (existing, replacement) -> existing)).values().stream().collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(statusSuccessList)) {
                        status = "success";
                    }
                }
            }
            resVo.setStatus(status);
        }
        return resVo;
    }

    /**
     * Builds one log list per cloud area from the steps of one TYPE_HIGH record and stores it
     * under the area's env code. A step belongs to an area when its env code contains the area
     * written as "cloud|area" or "cloud-area", or when it equals "common". For example, area
     * "c1_a1" picks up a step whose env code is "c1|a1,c2|a2".
     */
    private void handleDapDeployLog(ServiceExecuteLogV2ResVo resVo, Map<String, ServiceExecuteLogResVo> executeLogResVoMap, Set<ServiceExecuteLogV2ResVo.EnvInfo> backendCloudAreas, ServiceDeployRecord deployRecord) {
        for (ServiceExecuteLogV2ResVo.EnvInfo cloudAreaInfo : backendCloudAreas) {
            List<ExecuteInfoResDto.ExecuteInfo> logList = new ArrayList<>();
            ServiceExecuteLogResVo serviceExecuteLogResVo = new ServiceExecuteLogResVo();
            String cloudArea = cloudAreaInfo.getEnvCode();
            // Step env codes are written with "|" by deployApp, while area codes use "_", so both
            // spellings are searched.
            String cloudAreaA = cloudArea.replace("_", "|");
            String cloudAreaB = cloudArea.replace("_", "-");
            List<ServiceDeployRecord.ExecuteInfo> createSteps = deployRecord.getCreateSteps().stream()
                .filter(e -> Objects.nonNull(e.getEnvCode()) &&
                    (e.getEnvCode().contains(cloudAreaA) || e.getEnvCode().contains(cloudAreaB) || "common".equals(e.getEnvCode()))).collect(Collectors.toList());
            for (ServiceDeployRecord.ExecuteInfo step : createSteps) {
                ExecuteInfoResDto.ExecuteInfo log = new ExecuteInfoResDto.ExecuteInfo();
                BeanUtils.copyProperties(step, log);
                // Step ids are integers on the stored record and strings in the response DTO; a
                // missing id becomes an empty string.
                log.setId(Objects.nonNull(step.getId()) ? step.getId().toString() : "");
                // 开通部署专案成功时，document添加部署专案id
                if("3".equals(log.getId()) && StrUtil.isNotEmpty(cloudAreaInfo.getOpsAppId())){
                    String taskStatusDesc = log.getTaskStatusDesc() + "，部署专案id：" + cloudAreaInfo.getOpsAppId();
                    log.setTaskStatusDesc(taskStatusDesc);
                }
                logList.add(log);
            }
            serviceExecuteLogResVo.setLog(logList);
            executeLogResVoMap.put(cloudArea, serviceExecuteLogResVo);
        }
        resVo.setExecuteLogResVoMap(executeLogResVoMap);
        // The overall status is taken over all stored steps of every type and area, so one failed
        // append step also makes the result fail.
        boolean anyMatch = deployRecord.getCreateSteps().stream().anyMatch(step -> step.getTaskExecStatus() != 200);
        String status = anyMatch ? "fail" : "success";
        resVo.setStatus(status);
    }

    /**
     * 根据多个环境处理后端服务的日志和状态
     * @param application 应用标识
     * @param resVo 服务执行日志响应对象
     * @param executeLogResVoMap 服务执行日志响应对象映射
     */
    private void handleBackedServiceLog(String application, ServiceExecuteLogV2ResVo resVo, Map<String, ServiceExecuteLogResVo> executeLogResVoMap, String tenantId, Set<ServiceExecuteLogV2ResVo.EnvInfo> backendCloudAreas) {
        // 初始化任务ID变量
        String taskId = null;
        // 遍历多环境信息
        for (ServiceExecuteLogV2ResVo.EnvInfo cloudAreaInfo : backendCloudAreas) {
            // 创建服务执行日志响应对象
            ServiceExecuteLogResVo serviceExecuteLogResVo = new ServiceExecuteLogResVo();
            // 获取环境名称
            String cloudArea = cloudAreaInfo.getEnvCode();
            // 根据应用和环境名称查询服务部署记录
            ServiceDeployRecord serviceDeployRecord = serviceDeployRecordMongoDao.selectOneByApplicationAndEnvCode(application,cloudArea);
            // 如果服务部署记录不存在，返回成功状态
            if (serviceDeployRecord == null){
                // An area without a record ends the whole call with status success and leaves the
                // execute-log map unset on resVo, even if earlier areas were already processed.
                log.warn("该应用的新建后端服务云区开通资源发布记录不存在！可以点击应用总览-修改应用新建应用后端");
                resVo.setStatus("success");
                return;
            }
            // 获取任务ID
            taskId = serviceDeployRecord.getTaskId();
            // 设置taskId到resVo中，用于创建dr更新json。
            resVo.setTaskId(taskId);
            // 设置服务执行日志响应对象的日志和状态
            serviceExecuteLogResVo.setLog(new ArrayList<>());
            // 设置服务执行日志响应对象的状态为失败
            serviceExecuteLogResVo.setStatus("fail");
            // 如果任务ID不为空
            if (StringUtils.isNotBlank(taskId)) {
                // The env code has the form "cloud_area" built by getBackendServiceCloudAreaInfo;
                // for example, "c1_a1" yields cloud "c1" and area "a1". A code without "_" throws
                // at the second split.
                String cloud = cloudArea.split("_")[0];
                String area = cloudArea.split("_")[1];
                // 根据任务ID获取任务信息
                List<ExecuteInfoResDto.ExecuteInfo> logInfoList = deploymentDevPlatformApiHelper.getTaskInfoListV2(serviceDeployRecord.getTaskId(),cloud,area);
                // 遍历logInfoList
                for (ExecuteInfoResDto.ExecuteInfo log : logInfoList) {
                    // Each entry is expected to carry a non-null exec status, because the range
                    // checks below unbox it.
                    Integer execteStatus = log.getTaskExecStatus();
                    // 如果执行状态在1001000到1001012之间，则修改执行状态为200
                    if (execteStatus >= 1001000 && execteStatus <= 1001012) {
                        log.setTaskExecStatus(200);
                    }
                    // 如果执行状态在1002000到1002012之间，则修改执行状态为999
                    if (execteStatus >= 1002000 && execteStatus <= 1002012) {
                        log.setTaskExecStatus(999);
                    }
                }
                // 设置服务执行日志响应对象的日志
                serviceExecuteLogResVo.setLog(logInfoList);
                // 如果服务部署记录的状态为多任务未完成
                if ("multi_pending".equals(serviceDeployRecord.getTaskStatus())){
                    // 根据任务ID获取云区结果列表
                    List<SourceTaskResDto.CloudAreaResult> taskInfoList = deploymentDevPlatformApiHelper.getCloudAreaResult(serviceDeployRecord.getTaskId(), cloud, area, tenantId,null);
                    // 如果任务信息列表不为空
                    if (CollectionUtils.isNotEmpty(taskInfoList)){
                        log.info("getServiceLogV2 getCloudAreaResult taskInfoList.size={}",taskInfoList.size());
                        // 过滤类型为后端服务的云区结果
                        List<SourceTaskResDto.CloudAreaResult> backendStatusList = taskInfoList.stream().filter(t -> "a".equals(t.getType())).collect(Collectors.toList());
                        // 如果后端服务的云区结果不为空
                        if (CollectionUtil.isNotEmpty(backendStatusList)){
                            // 获取第一个后端服务的云区结果
                            SourceTaskResDto.CloudAreaResult taskInfo = backendStatusList.get(0);
                            // 设置服务部署记录的状态为云区结果的执行状态
                            serviceDeployRecord.setTaskStatus(taskInfo.getExecStatus());
                            // 如果执行状态为成功
                            if ("success".equals(taskInfo.getExecStatus())) {
                                // On success the auxiliary log is written before the record is
                                // saved; createServiceDeployUselessLog inserts at most one log per
                                // deploy id, so repeated reads do not duplicate it.
                                log.info("getServiceLogV2, 插入服务开通部署日志  serviceDeployRecord={}",JSONObject.toJSON(serviceDeployRecord));
                                // 无效日志数据恢复
                                createServiceDeployUselessLog(serviceDeployRecord);
                            }
                            // 如果执行状态为未完成
                            if ("pending".equals(taskInfo.getExecStatus())) {
                                // 设置服务部署记录的状态为多任务未完成
                                serviceDeployRecord.setTaskStatus("multi_pending");
                            }
                            serviceDeployRecordMongoDao.save(serviceDeployRecord);
                        }
                    }
                }
                // 如果服务部署记录的状态为成功
                if ("success".equals(serviceDeployRecord.getTaskStatus())){
                    // 根据部署ID获取无效服务部署日志
                    ServiceDeployUselessLog serviceDeployUselessLog = serviceDeployUselessLogMongoDao.selectByDeployId(serviceDeployRecord.getId());
                    // 如果无效服务部署日志不为空
                    if (Objects.nonNull(serviceDeployUselessLog)){
                        log.info("getServiceLogV2 serviceDeployUselessLog serviceDeployUselessLog = {}", JSONObject.toJSONString(serviceDeployUselessLog));
                        List<ExecuteInfoResDto.ExecuteInfo> uselessLog = serviceDeployUselessLog.getLog();
                        // logInfoList is the same list already set on serviceExecuteLogResVo, so
                        // the appended entries show up in that area's log.
                        logInfoList.addAll(uselessLog);
                        serviceExecuteLogResVo.setStatus(serviceDeployUselessLog.getStatus());
                    }
                }else{
                    serviceExecuteLogResVo.setStatus(serviceDeployRecord.getTaskStatus());
                }

            }
            // Areas without a task id are still added, with an empty log and status fail.
            executeLogResVoMap.put(cloudArea, serviceExecuteLogResVo);
        }
        resVo.setExecuteLogResVoMap(executeLogResVoMap);

        // A blank but non-null task id reaches getTaskStatus, which returns pending for it; fail
        // is used only when taskId is null.
        String status = Objects.nonNull(taskId) ? getTaskStatus(tenantId, taskId, backendCloudAreas.size()) : "fail";
        resVo.setStatus(status);
    }

    /**
     * Decides the overall status of a multi-area task. A backend service already marked success is
     * resolved from auxiliary logs: success needs at least as many distinct successful deploy ids
     * as there are areas, and any failed deploy id gives fail. A service marked fail returns fail
     * at once. Otherwise the latest platform task status is copied onto the service, and the same
     * auxiliary-log counts decide the result. Everything else returns pending.
     */
    private String getTaskStatus(String tenantId, String taskId, Integer backendCloudAreasCounts) {
        // taskId 非空防卫
        if (StringUtil.isNotBlank(taskId)) {
            // 根据客户端 tenantId 和 taskId 获取后端服务
            BackendServicePO backendServicePO = backendServiceMongoDao.selectByAdpTenantIdAndTaskId(tenantId, taskId);
            // Auxiliary logs are loaded once and reused in both the stored-status check and the
            // platform-status check below.
            List<ServiceDeployUselessLog> serviceDeployUselessLogs = serviceDeployUselessLogMongoDao.selectByTaskId(taskId);
            // 首次开通后，数据已返回成功，但数据并未绑定小助手application, 但是删除无效应用(单独删除modelDriver)数据由于是失败状态，去erd数据表中查询成功的数据， 查询后若有成功数据，则进行appBindServiceCode绑定小助手应用操作
            if (!Objects.isNull(backendServicePO) && "success".equals(backendServicePO.getStatus())) {
                if (CollectionUtils.isNotEmpty(serviceDeployUselessLogs)) {
                    List<String> statusSuccessList = serviceDeployUselessLogs.stream()
                        .filter(e -> "success".equals(e.getStatus()))
                        .collect(Collectors.toMap(ServiceDeployUselessLog::getDeployId,
                            ServiceDeployUselessLog::getStatus,
                            (existing, replacement) -> existing)).values().stream().collect(Collectors.toList());

                    List<String> statusFailList = serviceDeployUselessLogs.stream()
                        .filter(e -> "fail".equals(e.getStatus()))
                        .collect(Collectors.toMap(ServiceDeployUselessLog::getDeployId,
                            ServiceDeployUselessLog::getStatus,
                            (existing, replacement) -> existing)).values().stream().collect(Collectors.toList());

                    // Example with two areas: logs for d1 success, d1 success and d2 success give
                    // two distinct deploy ids, so the result is success; with only d1, a fail log
                    // for d3 would make it fail.
                    if (CollectionUtils.isNotEmpty(statusSuccessList) && statusSuccessList.size() >= backendCloudAreasCounts) {
                        return "success";
                    }
                    if(CollectionUtils.isNotEmpty(statusFailList) && statusFailList.size() > 0){
                        return "fail";
                    }
                }
            } else if (!Objects.isNull(backendServicePO) && "fail".equals(backendServicePO.getStatus())) {
                return "fail";
            }

            // Reached when the stored service status is neither success nor fail, or when it is
            // success without enough auxiliary logs to decide; the platform is then asked again.
            List<SourceTaskResDto.TaskInfo> taskInfoList = deploymentDevPlatformApiHelper.getTaskList(taskId, null, tenantId);
            if (CollectionUtils.isNotEmpty(taskInfoList) && backendServicePO != null) {
                // The last entry of the platform task list is taken as the current state.
                SourceTaskResDto.TaskInfo taskInfo = taskInfoList.get(taskInfoList.size() - 1);
                log.info(String.format("getTaskStatus appId:%s ,taskId:%s ,taskStatus:%s ", taskInfo.getAppId(), taskInfo.getTaskId(), taskInfo.getTaskStatus()));
                // The new status is only saved on the branches that return success or fail; on the
                // paths that fall through to pending, the change stays in memory.
                backendServicePO.setStatus(taskInfo.getTaskStatus());
                if ("success".equals(backendServicePO.getStatus())) {
                    ServiceDeployRecord serviceDeployRecord = serviceDeployRecordMongoDao.selectOneByTaskId(taskId, backendServicePO.getServiceCode());
                    if (CollectionUtils.isNotEmpty(serviceDeployUselessLogs)) {
                        List<String> statusList = serviceDeployUselessLogs.stream().filter(e -> "success".equals(e.getStatus())).collect(Collectors.toMap(ServiceDeployUselessLog::getDeployId,
                            ServiceDeployUselessLog::getStatus,
                            (existing, replacement) -> existing)).values().stream().collect(Collectors.toList());

                        List<String> statusFailList = serviceDeployUselessLogs.stream().filter(e -> "fail".equals(e.getStatus())).collect(Collectors.toMap(ServiceDeployUselessLog::getDeployId,
                            ServiceDeployUselessLog::getStatus,
                            (existing, replacement) -> existing)).values().stream().collect(Collectors.toList());
                        log.info("getServiceLogV2 deploymentDevPlatformApiHelper.getTaskStatus={}, serviceDeployUselessLogs.size={}, statusList.size={},statusFailList.size={} ",backendServicePO.getStatus(),serviceDeployUselessLogs.size(),statusList.size(),statusFailList.size());
                        if (CollectionUtils.isNotEmpty(statusList) && statusList.size() >= backendCloudAreasCounts) {
                            log.info("getServiceLogV2 getTaskStatus 绑定应用后端服务 appBindService CodestatusList.size={} ",statusList.size());
                            // Binding happens only here, once enough areas have successful
                            // auxiliary logs, and before the service status is saved.
                            appBindServiceCode(serviceDeployRecord);
                            log.info("getServiceLogV2 getTaskStatus 绑定应用后端服务 appBindService 成功！ ");
                            backendServiceMongoDao.save(backendServicePO);
                            return "success";
                        }
                        if(CollectionUtils.isNotEmpty(statusFailList) && statusFailList.size() > 0){
                            backendServicePO.setStatus("fail");
                            backendServiceMongoDao.save(backendServicePO);
                            return "fail";
                        }
                    }
                } else if ("fail".equals(backendServicePO.getStatus())) {
                    backendServiceMongoDao.save(backendServicePO);
                    return "fail";
                }
            }
        }
        // 收到的 taskid 数据为空或任务等待返回为 pending
        return "pending";
    }

    /**
     * 获取后端服务多环境信息
     * @param backendServicePO 后端服务信息实体对象
     * @return 环境信息集合
     */
    @Override
    public  Set<ServiceExecuteLogV2ResVo.EnvInfo> getBackendServiceCloudAreaInfo(BackendServicePO backendServicePO){
        Set<ServiceExecuteLogV2ResVo.EnvInfo> backendCloudAreas = new HashSet<>();
        if(Objects.nonNull(backendServicePO)){
            //获取map数据
            PresetData presetData = presetDataService.getPresetDataObject(SERVER_SOURCE_CODE_MAP_KEY);
            // Names missing from the map produce the text "null" in the env name, because string
            // concatenation turns a null name into "null".
            Map<String,String> serverSourceCodeMap = JSONObject.parseObject(presetData.getValue(), Map.class);
            //构建后端服务环境信息
            List<BackendServicePO.Region> regions = backendServicePO.getRegions();
            for (BackendServicePO.Region region : regions) {
                String cloud = region.getCloud();
                String cloudName = serverSourceCodeMap.get(cloud);
                List<BackendServicePO.Area> areas = region.getAreas();
                for (BackendServicePO.Area area : areas) {
                    ServiceExecuteLogV2ResVo.EnvInfo envInfo = new ServiceExecuteLogV2ResVo.EnvInfo();
                    String areaCode = area.getArea();
                    String areaName = serverSourceCodeMap.get(areaCode);
                    // The env code "cloud_area" is the key that the log methods use for deploy
                    // records and for the execute-log map.
                    envInfo.setEnvCode(cloud + "_" + areaCode);
                    // The node's domain with an https prefix is the fallback used whenever the
                    // platform lookup below yields nothing.
                    String cloudDomain = "https://" + area.getDomain(); //节点数据有几个环境就返回几个环境的数据dap_domain
                    // Any failure in the platform lookup is only logged, so the area is still
                    // returned with the fallback domain.
                    try {
                        // 如果getProjectAndCloudAreaInfo接口响应返回了url，则使用接口返回的域名，否则使用节点数据的域名
                        List<DeployProjectVo> projectAndCloudArea = deploymentDevPlatformApiHelper.getProjectAndCloudAreaInfo(backendServicePO.getServiceCode(), "", cloud, areaCode);
                        if (CollectionUtil.isNotEmpty(projectAndCloudArea)){
                            // Only deploy projects of type "a" are considered, and the first one
                            // is used.
                            List<String> deployProjectIds = projectAndCloudArea.stream()
                                .filter(e -> "a".equals(e.getType()))
                                .map(DeployProjectVo::getDeployProjectId).collect(Collectors.toList());
                            if (CollectionUtil.isNotEmpty(deployProjectIds)){
                                String deployProjectId = deployProjectIds.get(0);
                                DeployAppResDto deployProjectCloudResults = deploymentDevPlatformApiHelper.deployAppDetail(deployProjectId);
                                List<DeployAppResDto.DeployProjectCloudResult> cloudResults = deployProjectCloudResults.getCloudResults();
                                if(Objects.nonNull(deployProjectCloudResults) && CollectionUtil.isNotEmpty(cloudResults)){
                                    // The ops app id is taken from the project detail whenever the
                                    // project has any cloud results, even if none of them matches
                                    // this area.
                                    envInfo.setOpsAppId(deployProjectCloudResults.getOpsAppId());
                                    List<DeployAppResDto.DeployProjectCloudResult> collect = cloudResults.stream()
                                        .filter(e -> cloud.equals(e.getCloud()) && areaCode.equals(e.getArea()))
                                        .collect(Collectors.toList());
                                    if(CollectionUtil.isNotEmpty(collect)) {
                                        DeployAppResDto.DeployProjectCloudResult cloudResult = collect.get(0);
                                        // The platform URL replaces the fallback as it is
                                        // returned, without the https prefix being added.
                                        cloudDomain = cloudResult.getCloudUrl();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.error("getBackendServiceCloudAreaInfo getProjectAndCloudAreaInfo 获取domain异常，e={}",e);
                    }
                    envInfo.setDomain(cloudDomain);
                    envInfo.setEnvName(cloudName + "_" + areaName);
                    backendCloudAreas.add(envInfo);
                }
            }
        }
        return backendCloudAreas;
    }

    /**
     * 添加部署记录
     */
    @Override
    public void addDeployRecord(ApplicationInfoReqVo applicationInfoReqVo){
        try {
            ServiceDeployRecord serviceDeployRecord = applicationInfoReqVo.convertServiceDeployRecord();
            JsonTemplateParamDto jsonTemplateParamDto = applicationInfoReqVo.convertJsonTemplateParamDto();
            log.info("jsonTemplateParamDto 结果:" + JSONObject.toJSONString(jsonTemplateParamDto));

            //获取preset数据字典。
            PresetData envJson = presetDataService.getPresetDataObject("backendEnvJson");
            PresetData routingJson = presetDataService.getPresetDataObject("backendRoutingJson");
            PresetData backendImageInfoData = presetDataService.getPresetDataObject("backendImageInfo");
            // The image preset is parsed as a string-to-string map; it is passed whole into the
            // platform request.
            Map<String, String> imageInfo = JSONObject.parseObject(backendImageInfoData.getValue(),new TypeReference<Map<String,String>>(){});

            //构造mongoDB数据对象，并存储。
            ServiceDeployRecord.RequestParam req = serviceDeployRecord.getReq();
            req.setBackendEnv(jsonTemplateParamDto.formatJson(envJson.getValue()));
            req.setBackendRouting(jsonTemplateParamDto.formatJson(routingJson.getValue()));
            UserHelper.fillCreateInfo(serviceDeployRecord);
            UserHelper.fillEditInfo(serviceDeployRecord);
            // The insert comes first so the catch below can save the same record with status fail.
            serviceDeployRecordMongoDao.insert(serviceDeployRecord);

            //进行开通资源的请求与返回
            OpenServerSourceReqDto openServerSourceReqDto = OpenServerSourceReqDto.create(serviceDeployRecord,imageInfo);
            OpenServerSourceResDto openServerSourceResDto = null;
            // A platform failure is saved as fail and rethrown, and the outer catch then wraps it
            // in a BusinessException carrying the original message.
            try {
                openServerSourceResDto = deploymentDevPlatformApiHelper.openServerSource(openServerSourceReqDto);
            }catch (Exception e){
                //错误则设置“失败”，并更新回。
                serviceDeployRecord.setTaskStatus("fail");
                serviceDeployRecordMongoDao.save(serviceDeployRecord);
                // 重新抛出异常。
                throw e;
            }
            //日志的打印与使用。
            log.info(String.format("创建后端服务资源，appCode:%s,taskId:%s,taskStatue",applicationInfoReqVo.getApplication().getCode(),openServerSourceResDto.getTaskId()));
            serviceDeployRecord.setTaskStatus(openServerSourceResDto.getTaskStatus());
            serviceDeployRecord.setTaskId(openServerSourceResDto.getTaskId());
            //完成之后，设置id的映射关系表。
            if ("success".equals(openServerSourceResDto.getTaskStatus())){
                //设置完成之后，进行应用与后端服务的映射关系的记录。
                appBindServiceCode(serviceDeployRecord);
                // 无效数据恢复
                createServiceDeployUselessLog(serviceDeployRecord);
            }
            //存储记录。
            serviceDeployRecordMongoDao.save(serviceDeployRecord);

        }catch (Exception e){
            log.error("创建后端服务异常:" + e.getMessage(),e);
            throw new BusinessException("创建后端服务异常:" + e.getMessage());
        }
    }
    /**
     * 应用与后端服务映射关系初始化。
     */
    @Override
    public void appBindServiceCode(ServiceDeployRecord serviceDeployRecord){
        // Redisson 分布式锁 redissonClient
        String lockKey = "lock:appBindServiceCode:" + serviceDeployRecord.getServiceCode() + ":" + serviceDeployRecord.getApplication() + serviceDeployRecord.getAdpTenantId();
        RLock lock = redissonClient.getLock(lockKey);
        if (lock.tryLock()) {
            try {
                log.info("appBindServiceCode applicationServiceCodeMongoDao.insert begin, date={}", new Date());
                ApplicationServiceCode applicationServiceCodePo = serviceDeployRecord.createApplicationServiceCodePo();
                // The binding object built from the record is also the query template for the
                // existence check.
                ApplicationServiceCode old = applicationServiceCodeMongoDao.selectByApplicationCodeAndServiceCode(applicationServiceCodePo);
                if (old == null) {
                    log.info("appBindServiceCode applicationServiceCodeMongoDao.insert ={}", JSONObject.toJSONString(applicationServiceCodePo));
                    applicationServiceCodeMongoDao.insert(applicationServiceCodePo);
                }
            } finally {
                lock.unlock();
            }
        } else {
            log.info("appBindServiceCode lock acquisition failed, skipping insert.");
        }
    }
    @Override
    public void appBindServiceCode4Schedule(ServiceDeployRecord serviceDeployRecord) {
        // Redisson 分布式锁 redissonClient
        String lockKey = "lock:appBindServiceCode4Schedule:" + serviceDeployRecord.getServiceCode() + ":" + serviceDeployRecord.getApplication() + ":" + serviceDeployRecord.getAdpTenantId();
        RLock lock = redissonClient.getLock(lockKey);
        if (lock.tryLock()) {
            try {
                log.info("appBindServiceCode4Schedule applicationServiceCodeMongoDao.insert begin, date={}", new Date());
                ApplicationServiceCode applicationServiceCode = new ApplicationServiceCode();
                applicationServiceCode.setApplication(serviceDeployRecord.getApplication());
                applicationServiceCode.setServiceCode(serviceDeployRecord.getServiceCode());
                applicationServiceCode.setAdpTenantId(serviceDeployRecord.getAdpTenantId());
                ApplicationServiceCode old = applicationServiceCodeMongoDao.selectByApplicationCodeAndServiceCode(applicationServiceCode);
                // Returning inside the try still runs the finally block, so the lock is released
                // on this path.
                if (!Objects.isNull(old)) return;
                log.info("appBindServiceCode4Schedule applicationServiceCodeMongoDao.insert ={}", JSONObject.toJSONString(applicationServiceCode));
                applicationServiceCode.setEditBy("SYSTEM");
                applicationServiceCode.setCreateBy("SYSTEM");
                applicationServiceCodeMongoDao.insert(applicationServiceCode);
            } finally {
                lock.unlock();
            }
        } else {
            log.info("appBindServiceCode4Schedule lock acquisition failed, skipping insert.");
        }
    }

    /**
     * Retrieves a list of pending records from the MongoDB repository.
     * This method queries the MongoDB Dao to fetch records with a specified status of "pending".
     *
     * @return A list of ServiceDeployRecord objects that are in a "pending" status.
     */
    @Override
    public List<ServiceDeployRecord> getPendingRecord() {
        // Query the MongoDB repository for records with a status of "pending"
        return serviceDeployRecordMongoDao.selectTaskIdByStatus("pending");
    }

    /**
     * Returns the records that the multi-area flow marks multi_pending, which
     * queryChangeStatus4MultiCloudArea then refreshes.
     */
    @Override
    public List<ServiceDeployRecord> getPendingRecord4Multi() {
        // Query the MongoDB repository for records with a status of "multi_pending"
        return serviceDeployRecordMongoDao.selectTaskIdByStatus("multi_pending");
    }

    /**
     * 此方法异步查询任务的最新状态，并据此更新数据库中对应的服务部署记录
     * 及相关后端服务状态
     *
     * @return 无返回值，但通过异步操作处理任务状态更新及数据库操作
     */
    @Override
    public void queryChangeStatus(List<ServiceDeployRecord> taskIdList) {
        // 存储 CompletableFuture 列表，便于管理和编排多个并行任务
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        // 遍历包含任务 ID 的列表，为每个任务启动一个异步任务处理流程
        for (ServiceDeployRecord record : taskIdList) {
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                try {
                    // 根据 taskId 准备调用三方服务查询任务状态
                    String adpTenantId = record.getAdpTenantId();
                    // A token is fetched for each record's tenant, because records from several
                    // tenants can be in one batch.
                    ResultBean<String> integrationToken = deployServiceApiHelper.getIntegrationToken(adpTenantId);
                    String iamToken = integrationToken.getData();
                    if ("AliTest-TEST".equals(env)) {
                        iamToken = deploymentDevPlatformApiHelper.chooseHeaderFixPASSToken4Pass();
                    }
                    // A record with no task id cannot be polled, so it is closed as fail instead
                    // of being selected again as pending.
                    if (StringUtils.isBlank(record.getTaskId())) {
                        record.setTaskStatus("fail");
                        record.setMessage("taskId is empty");
                        // 如果没有taskId,则直接更新数据库
                        serviceDeployRecordMongoDao.save(record);
                        return;
                    }
                    // 调用三方服务查询任务状态并根据结果重新插入执行日志
                    List<SourceTaskResDto.TaskInfo> taskInfoList = deploymentDevPlatformApiHelper.getTaskList(record.getTaskId(), iamToken, adpTenantId);
                    // The exception is handled by the catch below, which stores its message on the
                    // record.
                    if (taskInfoList.isEmpty()) {
                        // 任务信息为空时抛出异常
                        throw new BusinessException(record.getTaskId() + " 查询任务信息返回内容为空！");
                    }
                    // The last entry of the platform list is treated as the latest task state.
                    SourceTaskResDto.TaskInfo taskInfo = taskInfoList.get(taskInfoList.size() - 1);
                    log.info(String.format("getTaskList appId:%s ,taskId:%s ,taskStatus:%s ", taskInfo.getAppId(), taskInfo.getTaskId(), taskInfo.getTaskStatus()));
                    // The backend service is looked up by service code, type modelDriver and
                    // tenant. If none is found, the setter below throws and the catch handles it.
                    BackendServicePO backendServicePO = backendServiceMongoDao.selectByServiceCodeAndTypeAndTenantId(record.getServiceCode(), "modelDriver", record.getAdpTenantId());
                    // Both status copies are set before the success handling, so the record and
                    // the service end up with the same platform status.
                    record.setTaskStatus(taskInfo.getTaskStatus());
                    backendServicePO.setStatus(taskInfo.getTaskStatus());
                    UserHelper.fillEditInfo(record);
                    UserHelper.fillEditInfo(backendServicePO);

                    // 如果任务状态为成功，则绑定应用与后端服务并记录无效日志
                    if ("success".equals(taskInfo.getTaskStatus())) {
                        // 设置完成之后，进行应用与后端服务的映射关系的记录。
                        appBindServiceCode(record);
                        // 无效数据恢复
                        createServiceDeployUselessLog(record);
                    }
                    // The record is saved before the backend service; if saving the service
                    // throws, the catch saves the record again with the error message.
                    serviceDeployRecordMongoDao.save(record);
                    backendServiceMongoDao.save(backendServicePO);
                } catch (Exception e) {
                    // 记录错误信息并保存到部署记录
                    log.error("queryChangeStatus exception:" + e.getMessage(), e);
                    record.setMessage(e.getMessage());
                    serviceDeployRecordMongoDao.save(record);
                }
            });
            futures.add(future);
        }
        // The combined future is not waited on, so the method returns while the per-record tasks
        // may still be running on the default async executor.
        CompletableFuture[] arr = new CompletableFuture[futures.size()];
        // 组合所有异步任务
        CompletableFuture.allOf(futures.toArray(arr));
    }

    /**
     * 查询并更新多环境部署状态
     *
     * 此方法遍历提供的部署记录列表，对于每个记录，它会检查任务的当前状态，
     * 并根据任务结果更新部署记录的状态和消息如果任务执行成功，它会记录新的部署日志；
     * 如果任务执行失败，它会立即更新部署记录的状态为失败
     * 此外，它还会根据任务的不同类型（通过标签）更新相应部署记录的状态
     *
     * @param taskIdList 一组部署记录，包含待查询状态的任务ID
     */
    @Override
    public void queryChangeStatus4MultiCloudArea(List<ServiceDeployRecord> taskIdList) {
        // 存储 CompletableFuture 列表，便于管理和编排多个并行任务
        List<CompletableFuture> futures = new ArrayList<>();
        // 遍历包含任务 ID 的列表，为每个任务启动一个异步任务处理流程
        for (ServiceDeployRecord record : taskIdList) {
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                // A record without a task id is left untouched here, so it stays multi_pending and
                // is selected again on the next poll.
                try {
                    String cloud;
                    String area;
                    List<String> status = new ArrayList<>();
                    String adpTenantId = record.getAdpTenantId();
                    // 调用三方服务查询任务状态，获取任务最终状态
                    if (StringUtil.isNotBlank(record.getTaskId())) {
                        ResultBean<String> integrationToken = deployServiceApiHelper.getIntegrationToken(adpTenantId);
                        String iamToken = integrationToken.getData();
                        List<SourceTaskResDto.TaskInfo> taskResultList = deploymentDevPlatformApiHelper.getTaskList(record.getTaskId(), iamToken, adpTenantId);
                        if (CollectionUtils.isNotEmpty(taskResultList)) {
                            SourceTaskResDto.TaskInfo taskResult = taskResultList.get(taskResultList.size() - 1);
                            // A failed overall task closes this area's record as fail at once,
                            // without looking at per-area results.
                            if ("fail".equals(taskResult.getTaskStatus())) {
                                record.setTaskStatus("fail");
                                record.setMessage("任务执行失败！");
                                serviceDeployRecordMongoDao.save(record);
                                return;
                            }
                            // An overall success writes the auxiliary log even before the per-area
                            // result is read; the per-deploy-id check in
                            // createServiceDeployUselessLog keeps the success branch below from
                            // inserting a second one.
                            if ("success".equals(taskResult.getTaskStatus())){
                                log.info("queryChangeStatus4MultiCloudArea 务执行成功，添加无效日志，可能资源还未完全开通={}",JSONObject.toJSONString(record));
                                createServiceDeployUselessLog(record);
                            }
                        }

                        // The record's env code has the form "cloud_area" set in
                        // addServiceDeployRecords.
                        cloud = record.getEnvCode().split("_")[0];
                        area = record.getEnvCode().split("_")[1];
                        // 根据任务结果重新插入执行日志
                        List<SourceTaskResDto.CloudAreaResult> taskInfoList = deploymentDevPlatformApiHelper.getCloudAreaResult(record.getTaskId(), cloud, area, adpTenantId,iamToken);
                        if (taskInfoList.isEmpty()) {
                            // 云区结果为空时抛出异常
                            log.info("queryChangeStatus4MultiCloudArea  getCloudAreaResult taskInfoList.isEmpty!");
                            throw new BusinessException(record.getTaskId() + " 查询任务信息返回内容为空！");
                        }
                        // Only results of type "a" set the status; if there are none, the record
                        // is not saved and keeps its previous status.
                        List<SourceTaskResDto.CloudAreaResult> backendStatusList = taskInfoList.stream().filter(t -> "a".equals(t.getType())).collect(Collectors.toList());
                        if (CollectionUtil.isNotEmpty(backendStatusList)) {
                            SourceTaskResDto.CloudAreaResult taskInfo = backendStatusList.get(0);
                            log.info(String.format("getTaskList appId:%s ,taskId:%s ,taskStatus:%s ", taskInfo.getOpsAppId(), taskInfo.getTaskId(), taskInfo.getExecStatus()));
                            record.setTaskStatus(taskInfo.getExecStatus());
                            status.add(taskInfo.getExecStatus());
                            UserHelper.fillEditInfo(record);
                            if ("success".equals(taskInfo.getExecStatus())) {
                                // 无效数据恢复
                                createServiceDeployUselessLog(record);
                            }
                            // A pending per-area result is stored as multi_pending, so the record
                            // stays in the multi-area poll set.
                            if ("pending".equals(taskInfo.getExecStatus())){
                                record.setTaskStatus("multi_pending");
                            }
                            serviceDeployRecordMongoDao.save(record);
                        }
                    }
                } catch (Exception e) {
                    log.error("queryChangeStatus4MultiCloudArea exception:" + e.getMessage(), e);
                    record.setMessage(e.getMessage());
                    serviceDeployRecordMongoDao.save(record);
                }
            });
            futures.add(future);
        }
        CompletableFuture[] arr = new CompletableFuture[futures.size()];
        // 组合所有异步任务
        CompletableFuture.allOf(futures.toArray(arr));
    }

    /**
     * Merges several statuses with priority fail, then pending, then success. For example,
     * ["success","pending"] gives pending and ["pending","fail"] gives fail. An empty or null list
     * returns the given fallback status.
     */
    public String getTaskResult(List<String> statusList, String status) {
        if (CollectionUtil.isNotEmpty(statusList)){
            if (statusList.contains("fail")) {
                return "fail";
            }
            if (statusList.contains("pending")) {
                return "pending";
            }
            return "success";
        }
        return status;
    }

    /**
     * 创建服务部署无效日志并保存到数据库
     *
     * @param record ServiceDeployRecord对象，用于生成无效日志
     */
    @Override
    public void createServiceDeployUselessLog(ServiceDeployRecord record){
        // 生成ServiceDeployUselessLog对象
        ServiceDeployUselessLog serviceDeployUselessLog = record.createServiceDeployUselessLog();
        // 根据部署ID查询无效日志是否已存在
        ServiceDeployUselessLog old = serviceDeployUselessLogMongoDao.selectByDeployId(serviceDeployUselessLog.getDeployId());
        // 如果无效日志不存在，则插入新的无效日志
        if (old == null) {
            log.info("createServiceDeployUselessLog appId={}, serviceDeployUselessLog={}", record.getServiceCode(), JSONObject.toJSON(serviceDeployUselessLog));
            serviceDeployUselessLogMongoDao.insert(serviceDeployUselessLog);
        }
    }

    /**
     * 重试方法，用于处理失败的服务部署日志
     *
     * @param record ServiceDeployRecord对象，包含部署任务的相关信息
     */
    @Override
    public void createServiceDeployUselessLogeRetry(ServiceDeployRecord record) {
        // 根据任务ID查询过程出现无效日志，当存在无效数据时，进行待执行状态的无效数据再次插入
        List<ServiceDeployUselessLog> uselessLogs = serviceDeployUselessLogMongoDao.selectByTaskId(record.getTaskId());
        if (CollectionUtils.isNotEmpty(uselessLogs)){
            log.info("createServiceDeployUselessLogeRetry appId={}, serviceDeployUselessLog={},uselessLogs.size={}", record.getServiceCode(), JSONObject.toJSON(record), uselessLogs.size());
            // 失败数据再次拉起进行重试
            List<ServiceDeployUselessLog> failUseLessData = uselessLogs.stream().filter(s -> "fail".equals(s.getStatus())).collect(Collectors.toList());
            // 进行数据重生。逻辑为将旧的失败数据然后进行修改，其中要进行id的删除，然后进行相关的新建参数生成。
            for (ServiceDeployUselessLog failUseLessDatum: failUseLessData) {
                // Clearing the id makes the insert create a new document; the original failed
                // entry stays in the collection.
                failUseLessDatum.setId(null);
                failUseLessDatum.setStepTryTimes(new HashMap<>());
                // The copy restarts with empty step try counts and status multi_pending.
                failUseLessDatum.setStatus("multi_pending");
                UserHelper.fillCreateInfo(failUseLessDatum);
                UserHelper.fillEditInfo(failUseLessDatum);
                serviceDeployUselessLogMongoDao.insert(failUseLessDatum);
            }
        }
    }

    /**
     * 启动服务器资源的开发与部署
     *
     * @param applicationInfoReqVo 应用信息请求对象，包含应用的详细信息
     * @return 返回任务ID，用于跟踪部署进度
     */
    @Override
    public String openServerSourceV2(ApplicationInfoReqVo applicationInfoReqVo) {
        try {
            // 创建或检索相关的开发平台记录
            ServiceDeployRecord serviceDeployRecordParam = applicationInfoReqVo.convertServiceDeployRecordV2();
            // 获取后端服务的镜像信息预设数据
            PresetData backendImageInfoData = presetDataService.getPresetDataObject("backendImageInfo");
            Map<String, String> imageInfo = JSONObject.parseObject(backendImageInfoData.getValue(),new TypeReference<Map<String,String>>(){});
            // 获取环境和路由的预设数据
            PresetData envJson = presetDataService.getPresetDataObject("backendEnvJson");
            PresetData routingJson = presetDataService.getPresetDataObject("backendRoutingJson");
            // 为每个服务添加部署记录
            addServiceDeployRecords(applicationInfoReqVo, envJson, routingJson, imageInfo);
            // The records are read back by application, service code and tenant; this list is what
            // gets marked fail or updated below.
            List<ServiceDeployRecord> serviceDeployRecords = serviceDeployRecordMongoDao.selectListByParams(serviceDeployRecordParam.getApplication(),serviceDeployRecordParam.getServiceCode(),serviceDeployRecordParam.getAdpTenantId());
            // 向开发平台发送开通服务请求
            OpenServerSourceV2ReqDto openServerSourceReqDto = OpenServerSourceV2ReqDto.create(serviceDeployRecordParam, applicationInfoReqVo, imageInfo, envJson, routingJson);
            OpenServerSourceResDto openServerSourceResDto = openServerSourceV2(serviceDeployRecords, openServerSourceReqDto);
            log.info(String.format("创建后端服务资源，appCode:%s,taskId:%s,taskStatus:%s", applicationInfoReqVo.getApplication().getCode(), openServerSourceResDto.getTaskId(), openServerSourceResDto.getTaskStatus()));
            // 更新服务部署记录，并将开发平台任务日志信息入库
            updateServiceDeployRecordsAndSaveLog(serviceDeployRecords, openServerSourceResDto);
            return openServerSourceResDto.getTaskId();
        } catch (Exception e) {
            log.error("创建后端服务异常: err={}", e);
            // The original message is only logged; callers get a fixed message that points to the
            // creation log for a retry.
            throw new BusinessException("创建后端服务异常，请前往创建日志查看进行重新创建");
        }
    }

    /**
     * 处理后端服务状态
     * 根据传入的数据类型和状态列表，筛选并处理相应的后端服务
     *
     * @param dataType 数据类型，用于筛选后端服务的类型
     * @param statusList 状态列表，用于筛选后端服务的状态
     */
    @Override
    public void handleBackendServiceStatus(String dataType, List<String> statusList) {
        log.info("处理后端服务状态 handleBackendServiceStatus begin,statusList.size={}",statusList.size());
        List<BackendServicePO> backendServicePOS = backendServiceMongoDao.selectByDataType(dataType, statusList);
        for (BackendServicePO backendServicePO : backendServicePOS) {
            // Unlike getBackendServiceCloudAreaInfo, this set makes no platform call and adds no
            // https prefix; below, only its size is used.
            Set<ServiceExecuteLogV2ResVo.EnvInfo> backendCloudAreas = new HashSet<>();
            if (Objects.nonNull(backendServicePO)) {
                //获取map数据
                PresetData presetData = presetDataService.getPresetDataObject(SERVER_SOURCE_CODE_MAP_KEY);
                Map<String, String> serverSourceCodeMap = JSONObject.parseObject(presetData.getValue(), Map.class);
                //构建后端服务环境信息
                List<BackendServicePO.Region> regions = backendServicePO.getRegions();
                for (BackendServicePO.Region region : regions) {
                    String cloud = region.getCloud();
                    String cloudName = serverSourceCodeMap.get(cloud);
                    List<BackendServicePO.Area> areas = region.getAreas();
                    for (BackendServicePO.Area area : areas) {
                        ServiceExecuteLogV2ResVo.EnvInfo envInfo = new ServiceExecuteLogV2ResVo.EnvInfo();
                        String areaCode = area.getArea();
                        String areaName = serverSourceCodeMap.get(areaCode);
                        envInfo.setEnvCode(cloud + "_" + areaCode);
                        envInfo.setDomain(area.getDomain()); //节点数据有几个环境就返回几个环境的数据dap_domain
                        envInfo.setEnvName(cloudName + "_" + areaName);
                        backendCloudAreas.add(envInfo);
                    }
                }
            }

            // 首次开通后，数据已返回成功，但数据并未绑定小助手application, 但是删除无效应用(单独删除modelDriver)数据由于是失败状态，去erd数据表中查询成功的数据， 查询后若有成功数据，则进行appBindServiceCode绑定小助手应用操作
            ServiceDeployRecord serviceDeployRecord = serviceDeployRecordMongoDao.selectOneByApplication(backendServicePO.getServiceCode());
            if (Objects.nonNull(serviceDeployRecord)) {
                String adpTenantId = serviceDeployRecord.getAdpTenantId();
                ResultBean<String> integrationToken = deployServiceApiHelper.getIntegrationToken(adpTenantId);
                String iamToken = integrationToken.getData();
                // taskId 非空防卫
                if (StringUtil.isNotBlank(serviceDeployRecord.getTaskId())) {
                    List<SourceTaskResDto.TaskInfo> taskInfoList = deploymentDevPlatformApiHelper.getTaskList(serviceDeployRecord.getTaskId(), iamToken, adpTenantId);
                    // An empty task list skips this service, so the remaining services are still
                    // processed.
                    if (taskInfoList.isEmpty()) {
                        // 任务信息为空时跳过该服务
                        log.error("handleBackendServiceStatus" + serviceDeployRecord.getTaskId() + "查询任务信息返回内容为空！");
                        continue;
                    }
                    SourceTaskResDto.TaskInfo taskInfo = taskInfoList.get(taskInfoList.size() - 1);
                    backendServicePO.setStatus(taskInfo.getTaskStatus());

                    List<ServiceDeployUselessLog> serviceDeployUselessLogs = serviceDeployUselessLogMongoDao.selectByTaskId(serviceDeployRecord.getTaskId());
                    // Example with two areas: two distinct successful deploy ids bind and keep
                    // success; one success and one fail gives fail; one success alone also gives
                    // fail, as does having no auxiliary logs.
                    if ("success".equals(backendServicePO.getStatus())) {
                        if (CollectionUtils.isNotEmpty(serviceDeployUselessLogs)) {
                            // 获取无效应用success的数据进行绑定
                            List<String> useLessStatusList = serviceDeployUselessLogs.stream()
                                .filter(e -> "success".equals(e.getStatus()))
                                .collect(Collectors.toMap(ServiceDeployUselessLog::getDeployId,
                                    ServiceDeployUselessLog::getStatus,
                                    (existing, replacement) -> existing)).values().stream().collect(Collectors.toList());
                            List<String> statusFailList = serviceDeployUselessLogs.stream()
                                    .filter(e -> "fail".equals(e.getStatus()))
                                    .collect(Collectors.toMap(ServiceDeployUselessLog::getDeployId,
                                        ServiceDeployUselessLog::getStatus,
                                        (existing, replacement) -> existing)).values().stream().collect(Collectors.toList());
                            log.info("handleBackendServiceStatus deploymentDevPlatformApiHelper.getTaskList taskStatus={},useLessStatusList.size={},statusFailList.size={}",backendServicePO.getStatus(),useLessStatusList.size(),statusFailList.size());
                            if (CollectionUtils.isNotEmpty(useLessStatusList) && useLessStatusList.size() >= backendCloudAreas.size()) {
                                log.info("handleBackendServiceStatus 绑定应用后端服务 appBindServiceCode4Schedule useLessStatusList.size={} ",useLessStatusList.size());
                                appBindServiceCode4Schedule(serviceDeployRecord);
                                log.info("handleBackendServiceStatus 绑定应用后端服务 appBindServiceCode4Schedule 成功!");
                                backendServiceMongoDao.save(backendServicePO);
                            }else if(CollectionUtils.isNotEmpty(statusFailList) && statusFailList.size() > 0){
                                backendServicePO.setStatus("fail");
                                backendServiceMongoDao.save(backendServicePO);
                            }else {
                                log.info("handleBackendServiceStatus 任务开通成功了， 但是没有获取生成esp注册日志，需要进行重试");
                                backendServicePO.setStatus("fail");
                                backendServiceMongoDao.save(backendServicePO);
                            }
                        }else {
                            log.info("handleBackendServiceStatus 任务开通成功了， 但是没有获取生成esp注册日志，需要进行重试");
                            backendServicePO.setStatus("fail");
                            backendServiceMongoDao.save(backendServicePO);
                        }
                    } else if ("fail".equals(backendServicePO.getStatus())) {
                        backendServiceMongoDao.save(backendServicePO);
                    }
                }
            }
        }
        log.info("处理后端服务状态 handleBackendServiceStatus end,Date ={}",new Date());
    }

    /**
     * 创建或检查镜像仓库是否存在
     * @param req 创建镜像请求对象
     * @return 创建镜像结果响应对象
     */
    @Override
    public CreateImageResDto createImageRepositoryIfNotExist(CreateImageReq req) {
      // The flag stays true only when IAM returns a project name and the Harbor check for it
      // returns non-blank data; a blank name or a blank answer both clear it.
      Boolean devOpsExistFlag = true;
      String warehouseProjectName = iamServiceApiHelper.getCurrentDevImageImageRepositoryAuthInfo();
      if (!StrUtil.isBlank(warehouseProjectName)){
        CreateImageReq createImageReqNew = new CreateImageReq();
        createImageReqNew.setProjectName(warehouseProjectName);
        createImageReqNew.setCloud(currentImageCloud);
        String data = deploymentDevPlatformApiHelper.checkHarborRepositories(createImageReqNew);
        if(StrUtil.isBlank(data)){
          devOpsExistFlag = false;
        }
      }else {
        devOpsExistFlag = false;
      }


      CreateImageResDto res = new CreateImageResDto();
        // 调用API判断镜像仓库是否存在
        Boolean isExist = deploymentDevPlatformApiHelper.checkImageImageRepository(req);
        // 如果均不存在仓库，则创建仓库
        if (!devOpsExistFlag && !isExist) {
            res = deploymentDevPlatformApiHelper.createImageImageRepository(req);
        }else{
          //如果已存在仓库则返回已存在
          res.setSuccess(true);
          res.setMessage("镜像仓库已存在，无需重复创建");
        }
        return res;
    }




    /**
     * 向开发平台发送开通服务请求，失败时将部署记录置为失败
     *
     * @param serviceDeployRecords 服务部署记录列表
     * @param openServerSourceReqDto 开通服务请求对象
     * @return 开发平台返回的资源开通任务信息
     */
    private OpenServerSourceResDto openServerSourceV2(List<ServiceDeployRecord> serviceDeployRecords, OpenServerSourceV2ReqDto openServerSourceReqDto) {
        try {
            OpenServerSourceResDto openServerSourceResDto = deploymentDevPlatformApiHelper.openServerSourceV2(openServerSourceReqDto);
            return openServerSourceResDto;
        } catch (Exception e) {
            // 设置状态为失败，并更新部署记录
            for (ServiceDeployRecord deployRecord : serviceDeployRecords) {
                deployRecord.setTaskStatus("fail");
                serviceDeployRecordMongoDao.save(deployRecord);
            }
            throw e;
        }
    }

    /**
     * 为应用资源创建服务部署记录
     *
     * @param applicationInfoReqVo 应用信息请求对象，包含应用的详细信息
     * @param envJson              环境JSON数据，用于格式化后端环境配置
     * @param routingJson          路由JSON数据，用于格式化后端路由配置
     * @param imageInfo            镜像信息，包含入口环境代码
     */
    private void addServiceDeployRecords(ApplicationInfoReqVo applicationInfoReqVo, PresetData envJson, PresetData routingJson, Map<String, String> imageInfo) {
        // 遍历应用资源并为每个资源创建部署记录
        for (ApplicationResourceVo applicationResourceVo : applicationInfoReqVo.getServerResources()) {
            // Each child record is a fresh conversion of the same request, starting with status
            // waiting until the platform call returns.
            ServiceDeployRecord serviceDeployRecordChild = applicationInfoReqVo.convertServiceDeployRecordV2();
            serviceDeployRecordChild.setTaskStatus("waiting");
            String envCode = applicationResourceVo.getEnvCode();
            serviceDeployRecordChild.setEnvCode(envCode);
            // The resource env code must have the form "cloud_area"; for example, "c1_a1" becomes
            // cloud "c1" and area "a1".
            String cloud = envCode.split("_")[0];
            String area = envCode.split("_")[1];
            JsonTemplateParamDto jsonTemplateParamDto = applicationInfoReqVo.convertJsonTemplateParamDto(cloud,area);
            log.info("jsonTemplateParamDto 结果:" + JSONObject.toJSONString(jsonTemplateParamDto));
            // 格式化请求参数
            ServiceDeployRecord.RequestParam reqMain = new ServiceDeployRecord.RequestParam();
            reqMain.setBackendEnv(jsonTemplateParamDto.formatJson(envJson.getValue()));
            reqMain.setBackendRouting(jsonTemplateParamDto.formatJson(routingJson.getValue()));
            serviceDeployRecordChild.setCloud(cloud);
            serviceDeployRecordChild.setArea(area);
            ServiceDeployRecord.RequestParam cloudResource = new ServiceDeployRecord.RequestParam();
            cloudResource.setHostId(applicationResourceVo.getHostId());
            cloudResource.setDbId(applicationResourceVo.getDbId());
            // 编码请求参数中的环境和路由配置
            cloudResource.setBackendEnv(Base64.getEncoder().encodeToString(reqMain.getBackendEnv().getBytes(StandardCharsets.UTF_8)));
            cloudResource.setBackendRouting(Base64.getEncoder().encodeToString(reqMain.getBackendRouting().getBytes(StandardCharsets.UTF_8)));
            // 从镜像信息中获取入口环境代码，并设置到部署记录中
            String ingressEnvCode = imageInfo.get("ingressEnvCode");
            if (Objects.nonNull(ingressEnvCode)) {
                String[] ingressEnvCodes = ingressEnvCode.split("\\|");
                for (String code : ingressEnvCodes) {
                    String[] codeStr = code.split("\\:");
                    if (codeStr.length == 2 && codeStr[0].equals(envCode)) {
                        cloudResource.setIngress(codeStr[1]);
                        break;
                    }
                }
            }
            serviceDeployRecordChild.setReq(cloudResource);


            // 填充创建和编辑信息，并保存到数据库
            UserHelper.fillCreateInfo(serviceDeployRecordChild);
            UserHelper.fillEditInfo(serviceDeployRecordChild);
            serviceDeployRecordMongoDao.insert(serviceDeployRecordChild);
        }
    }

    /**
     * 更新服务部署记录并保存开发平台任务日志
     * 此方法旨在更新服务部署的状态和相关信息，并将开发平台的任务日志保存到数据库中
     *
     * @param serviceDeployRecords 服务部署记录列表，包含部署的详细信息
     * @param openServerSourceResDto 开发平台返回的资源开通任务信息，包括任务ID和状态
     */
    private void updateServiceDeployRecordsAndSaveLog(List<ServiceDeployRecord> serviceDeployRecords, OpenServerSourceResDto openServerSourceResDto) {
        log.info("修改云区资源开通记录, taskId: {}, taskStatus: {}", openServerSourceResDto.getTaskId(), openServerSourceResDto.getTaskStatus());
        // 获取服务部署记录列表中的第一条记录进行操作
        ServiceDeployRecord serviceDeployRecord = serviceDeployRecords.get(0);
        String taskId = openServerSourceResDto.getTaskId();
        String status = "pending";
        // Without a task id no record is changed or saved, so they keep the status waiting set at
        // creation.
        if (StringUtil.isNotBlank(taskId)) {
            // 根据任务ID获取云区资源任务的处理结果列表
            List<SourceTaskResDto.CloudAreaResult> taskInfoList = deploymentDevPlatformApiHelper.getCloudAreaResult(taskId, null, null, serviceDeployRecord.getAdpTenantId(), null);
            log.info("updateServiceDeployRecordsAndSaveLog getCloudAreaResult, taskInfoList.size: {}", taskInfoList.size());
            // 初始化状态为等待处理
            for (ServiceDeployRecord deployRecord : serviceDeployRecords) {
                // The status is reset for each record, so one area's result cannot carry over to
                // the next.
                status = "pending";
                deployRecord.setTaskStatus(status);
                // 如果任务信息列表不为空 ，则设置status 通过taskid获取状态。
                if (CollectionUtils.isNotEmpty(taskInfoList)) {
                    List<String> statusList = taskInfoList.stream().filter(taskInfo -> "a".equals(taskInfo.getType()) && taskInfo.getCloud().equals(deployRecord.getCloud()) && taskInfo.getArea().equals(deployRecord.getArea())).map(SourceTaskResDto.CloudAreaResult::getExecStatus).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(statusList)){
                        status = statusList.get(0);
                        deployRecord.setTaskStatus(status);
                    }
                }
                deployRecord.setTaskId(taskId);
                deployRecord.setType("multi");
                if ("pending".equals(deployRecord.getTaskStatus())) {
                    deployRecord.setTaskStatus("multi_pending");
                }
                serviceDeployRecordMongoDao.save(deployRecord);
                // 如果状态为成功，更新服务部署记录并保存日志
                if ("success".equals(status)) {
                    log.info("修改云区资源开通记录, 插入服务开通部署日志 status={}, deployRecord={}", status, JSONObject.toJSON(deployRecord));
                    // 无效数据判断记录
                    createServiceDeployUselessLog(deployRecord);
                }
            }
        }
    }

    /**
     * 部署应用程序
     * @param applicationInfoReqVo 应用信息请求对象，包含部署应用所需的所有信息
     * @param existingRecord 已有的部署记录，为空时新增记录
     * @return 部署应用程序后返回的专案ID
     */
    @Override
    public String deployApp(ApplicationInfoReqVo applicationInfoReqVo, ServiceDeployRecord existingRecord) {
        Boolean isAdd = Objects.isNull(existingRecord);
        applicationInfoReqVo.setAddFlag(isAdd);
        // 生成部署环境代码
        if (CollectionUtils.isNotEmpty(applicationInfoReqVo.getServerResources())) {
            // For example, resources "c1_a1" and "c2_a2" give the env code "c1|a1,c2|a2" used for
            // the project request and the steps.
            String cloudArea = applicationInfoReqVo.getServerResources().stream().map(resource -> resource.getEnvCode().replace("_", "|")).collect(Collectors.joining(","));
            applicationInfoReqVo.setEnvCode(cloudArea);
        }

        // For an existing record the task id field holds the project id stored by step 2 on an
        // earlier run, which step 3 needs when step 2 is skipped.
        String deployProjectId = isAdd ? null : existingRecord.getTaskId();
        List<ServiceDeployRecord.ExecuteInfo> createSteps = isAdd ? new ArrayList<>() : existingRecord.getCreateSteps();
        ServiceDeployRecord initRecord = isAdd ? initializeServiceDeployRecord(applicationInfoReqVo, createSteps) : existingRecord;

        try {
            // 步骤1：创建镜像仓库
            if (!isStepCompleted(createSteps, 1, "new")) {
                handleCreateImageStep(applicationInfoReqVo, createSteps, "new");
            }

            // 步骤2：申请专案
            if (!isStepCompleted(createSteps, 2, "new")) {
                DeployAppResDto deployAppResDto = handleDeployAppStep(applicationInfoReqVo, createSteps);
                if (Objects.nonNull(deployAppResDto)) {
                    deployProjectId = deployAppResDto.getId();
                    // The project id and the env code the platform returns are copied onto the
                    // record so a retry can skip step 2.
                    initRecord.setTaskId(deployProjectId);
                    initRecord.setEnvCode(deployAppResDto.getCloudArea());
                }
            }

            // 步骤3：开通专案
            if (!isStepCompleted(createSteps, 3, "new")) {
                // Step 3 records a platform failure as a 999 step without throwing; it throws only
                // when the project id is empty.
                handleOpenOpsStep(applicationInfoReqVo, deployProjectId, createSteps, "new");
            }
        } catch (Exception ex) {
            log.error("deployApp 开通专案异常: Application ID: {}, err={}", applicationInfoReqVo.getApplication().getCode(), ex);
            throw new BusinessException("该应用开通专案异常，请前往应用总览查看进行重试");
        } finally {
            // 填充创建信息或编辑信息
            log.info("deployApp 新增云区部署专案: Application ID: {}, req={}", applicationInfoReqVo.getApplication().getCode(), JSONObject.toJSONString(initRecord));
            if (isAdd) {
                UserHelper.fillCreateInfo(initRecord);
                serviceDeployRecordMongoDao.insert(initRecord);
            } else {
                UserHelper.fillEditInfo(initRecord);
                serviceDeployRecordMongoDao.save(initRecord);
            }
        }
        return deployProjectId;
    }

    /**
     * A step counts as done only when id, type and status 200 all match. For example, a step with
     * id 2, status 200 and type "new" completes step 2 for deployApp but not for deployApp4Update,
     * which asks for "append". Steps must carry a type and a non-null exec status, since both are
     * dereferenced.
     */
    private boolean isStepCompleted(List<ServiceDeployRecord.ExecuteInfo> steps, Integer stepId, String type) {
        return steps.stream().anyMatch(step -> stepId.equals(step.getId()) && step.getTaskExecStatus() == 200 && step.getType().equals(type));
    }

    /**
     * 更新应用部署状态，并启动新的部署过程
     * @param applicationInfoReqVo 应用信息请求对象，包含部署应用所需的所有信息
     * @param deployProjectId 部署项目ID，用于标识唯一的部署专案
     * @return 返回部署专案ID
     */
    @Override
    public String deployApp4Update(ApplicationInfoReqVo applicationInfoReqVo, String deployProjectId) {
        // 生成部署项目云区代码
        if (CollectionUtils.isNotEmpty(applicationInfoReqVo.getServerResources())) {
            String cloudArea = applicationInfoReqVo.getServerResources().stream().map(resource -> resource.getEnvCode().replace("_", "|")).collect(Collectors.joining(","));
            applicationInfoReqVo.setEnvCode(cloudArea);
        }
        String applicationCode = applicationInfoReqVo.getApplication().getCode();
        // The application code is passed as both application and service code, matching
        // initializeServiceDeployRecord, which sets both to the same code.
        List<ServiceDeployRecord> serviceDeployRecords = serviceDeployRecordMongoDao.selectListByParams(applicationCode,applicationCode,applicationInfoReqVo.getTenantId());
        if(CollectionUtil.isEmpty(serviceDeployRecords)){
          throw new BusinessException("无法找到首次的开通记录，请前往应用总览查看进行重试");
        }

        ServiceDeployRecord serviceDeployRecord = serviceDeployRecords.get(0);
        // The step list of the first record is modified in place by the step handlers and saved
        // with that record in the finally block.
        List<ServiceDeployRecord.ExecuteInfo> createSteps = serviceDeployRecord.getCreateSteps();
        try {
            // 步骤1：创建镜像仓库
            if (!isStepCompleted(createSteps, 1, "append")) {
                handleCreateImageStep(applicationInfoReqVo, createSteps, "append");
            }

            // 步骤2：新增专案（新增部署云区）
            if (!isStepCompleted(createSteps, 2, "append")) {
                // The caller's project id is used for both append steps; the response from this
                // step is not used here.
                handleAppendCloudAreaStep(applicationInfoReqVo, deployProjectId, createSteps);
            }

            // 步骤3：开通专案
            if (!isStepCompleted(createSteps, 3, "append")) {
                handleOpenOpsStep(applicationInfoReqVo, deployProjectId, createSteps, "append");
            }
        } catch (Exception e) {
            log.error("deployApp4Update 新增云区部署专案异常: Application ID: {}, err={}", applicationInfoReqVo.getApplication().getCode(), e);
            throw new BusinessException(" 应用新增云区部署专案异常异常，请前往应用总览查看进行重试");
        } finally {
            // 更新部署记录
            log.info("deployApp4Update 修改云区部署专案: Application ID: {}, req={}", applicationInfoReqVo.getApplication().getCode(), JSONObject.toJSONString(serviceDeployRecord));
            // The record is saved even when a step failed, so a retry sees which append steps
            // already reached 200.
            serviceDeployRecordMongoDao.save(serviceDeployRecord);
        }
        return deployProjectId;
    }

    /**
     * 处理部署应用的步骤。
     *
     * 此方法负责构建部署应用所需的请求参数，并调用部署应用的接口
     * 它会根据响应结果添加执行步骤，并处理可能发生的异常
     *
     * @param applicationInfoReqVo 应用信息请求对象，包含应用的基本信息和部署所需的其他信息
     * @param createSteps 执行步骤列表，用于记录部署过程中的各个步骤
     * @return 部署应用的响应对象，包含部署结果的信息
     */
    private DeployAppResDto handleDeployAppStep(ApplicationInfoReqVo applicationInfoReqVo, List<ServiceDeployRecord.ExecuteInfo> createSteps) {
        Integer currentStep = 2;
        DeployAppReq deployAppReq = new DeployAppReq();
        String cloudArea = applicationInfoReqVo.getEnvCode();
        try {
            deployAppReq = new DeployAppReq();
            deployAppReq.setAppId(applicationInfoReqVo.getApplication().getCode());
            deployAppReq.setAppName(applicationInfoReqVo.getApplication().getName());
            deployAppReq.setDeploymentType(applicationInfoReqVo.getApplication().getDeploymentType());
            deployAppReq.setType("a");
            deployAppReq.setState("C");
            deployAppReq.setName(applicationInfoReqVo.getApplication().getName());

            // 根据应用信息请求对象判断是否为新增应用，以确定部署环境
            Boolean addFlag = applicationInfoReqVo.getAddFlag();
            // On a retry the env code of the first unfinished "new" step 2 is reused, so the
            // application targets the same areas as the failed attempt; a new request keeps its
            // own env code.
            if(!addFlag){
              List<String> envCodes = createSteps.stream().filter(e -> currentStep.equals(e.getId())
                  && "new".equals(e.getType()) && !Objects.equals(Integer.valueOf(200), e.getTaskExecStatus()))
                  .map(ServiceDeployRecord.ExecuteInfo::getEnvCode).collect(Collectors.toList());
              cloudArea = CollectionUtil.isNotEmpty(envCodes) ? envCodes.get(0) : cloudArea;
            }
            deployAppReq.setCloudArea(cloudArea);
                        // 调用部署应用的接口进行部署
            DeployAppResDto deployAppResDto = deploymentDevPlatformApiHelper.deployApp(Arrays.asList(deployAppReq));  // 调用部署应用的接口
            // 根据响应结果确定状态码和消息
            Integer status = 999;
            // A non-blank project id is the only success signal, and the message is replaced by
            // one that carries that id.
            if (Objects.nonNull(deployAppResDto) && StringUtils.isNotBlank(deployAppResDto.getId())) {
                status = 200;
                deployAppResDto.setMessage("专案申请成功，专案编号：" + deployAppResDto.getId());
            }
            // 添加执行步骤并返回响应结果
            addStep(currentStep, Objects.nonNull(deployAppResDto) ? deployAppResDto.getId() : null, status, Objects.nonNull(deployAppResDto) ? (StrUtil.isNotBlank(deployAppResDto.getMessage()) ? deployAppResDto.getMessage() : "申请专案成功") : "系统异常", createSteps, deployAppReq, deployAppResDto, cloudArea, "new");
            return deployAppResDto;
        } catch (Exception e) {
            // 捕获异常并添加失败状态的执行步骤
            addStep(currentStep, null, 999, "申请专案失败：" + e.getMessage(), createSteps, deployAppReq, null, cloudArea, "new");
            throw new BusinessException("申请专案失败", e);
        }
    }

    /**
     * Opens the given deploy project and records step 3 under the request's env code and the given
     * type. The step is only recorded, never thrown, on platform failure or exceptions, so the
     * calling flow carries on to its finally block.
     */
    private void handleOpenOpsStep(ApplicationInfoReqVo applicationInfoReqVo, String deployProjectId,
                                   List<ServiceDeployRecord.ExecuteInfo> createSteps, String operateTye) {
        Integer currentStep = 3;
        // Nothing is recorded when the project id is empty, because there is no project to open.
        if (StringUtils.isEmpty(deployProjectId)) {
            throw new BusinessException("专案ID为空，无法进行专案开通");
        }
        DeployAppResDto openOpsResult = null;
        DeployAppReq req = new DeployAppReq();
        try {
            // 设置部署项目ID，并开通部署项目
            req.setDeployProjectId(deployProjectId);
            openOpsResult = deploymentDevPlatformApiHelper.openOpsDeployment(req);  // 开通专案
            // 根据开通结果设置状态码和消息
            Integer status = 999;
            // Success needs a non-null response with the success flag set and a code of 1001013 or
            // 200; the flag is unboxed, so a response without it ends in the catch branch.
            if (Objects.nonNull(openOpsResult) && openOpsResult.getSuccess() && Arrays.asList("1001013", "200").contains(openOpsResult.getCode())) {
                status = 200;
            }
            // 添加执行步骤
            addStep(currentStep, deployProjectId, status,
                Objects.nonNull(openOpsResult) ? (StrUtil.isNotBlank(openOpsResult.getMessage()) ? openOpsResult.getMessage() : "专案开通成功") : "系统异常", createSteps, req, openOpsResult, applicationInfoReqVo.getEnvCode(), operateTye);
        } catch (Exception e) {
            // 捕获异常并添加失败状态的执行步骤
            addStep(currentStep, deployProjectId, 999, "专案开通失败：" + e.getMessage(), createSteps, req, openOpsResult, applicationInfoReqVo.getEnvCode(), operateTye);
        }
    }

    /**
     * 根据云区域信息组装DNS值
     * @param cloudArea 云区域信息字符串，格式应为 "provider|environment"
     * @return 组装后的DNS值字符串
     * @throws IllegalArgumentException 如果输入格式错误
     */
    public static String assembleDnsValue(String cloudArea) {
        // 检查输入格式
        if (cloudArea == null || !cloudArea.contains("|")) {
            throw new IllegalArgumentException("输入格式错误，必须包含 '|'");
        }

        // 分割云区域信息
        String[] parts = cloudArea.split("\\|");
        // Examples: "c1|a1" becomes {"c1|a1":""}; "c1|a1|x" has three parts and is rejected; "c1|"
        // has only one part after split drops trailing empties and is rejected; "|a1" passes with
        // an empty provider.
        if (parts.length != 2) {
            throw new IllegalArgumentException("输入格式错误，必须为 'provider|environment'");
        }

        String provider = parts[0];
        String environment = parts[1];

        // 构建DNS值的JSON对象
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(provider + "|" + environment, "");

        // 返回JSON对象的字符串表示
        return jsonObject.toString();
    }

    /**
     * 处理专案申请流程中的云区域拼接步骤。
     *
     * 此方法负责将申请的专案与指定的云区域进行关联，并根据处理结果更新专案的执行状态。
     *
     * @param applicationInfoReqVo 应用信息请求对象，包含应用的基本信息和申请专案所需的参数。
     * @param deployProjectId 专案ID，用于标识需要处理的专案。
     * @param createSteps 执行步骤记录列表，用于跟踪专案申请过程中的各个步骤的执行状态。
     * @return 返回专案申请的处理结果，包括执行状态、结果信息等。
     */
    private DeployAppResDto handleAppendCloudAreaStep(ApplicationInfoReqVo applicationInfoReqVo, String deployProjectId, List<ServiceDeployRecord.ExecuteInfo> createSteps) {
        Integer currentStep = 2;
        DeployAppAppendCloudReq deployAppAppendCloudReq = new DeployAppAppendCloudReq();
        String cloudArea = applicationInfoReqVo.getEnvCode();
        try {
            deployAppAppendCloudReq.setId(deployProjectId);
            // On a retry the env code of the first unfinished append step 2 is reused, so the same
            // areas are sent again.
            List<String> envCodes = createSteps.stream().filter(e -> currentStep.equals(e.getId()) && "append".equals(e.getType()) && !Objects.equals(Integer.valueOf(200), e.getTaskExecStatus()))
                .map(ServiceDeployRecord.ExecuteInfo::getEnvCode).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(envCodes)) {
                cloudArea = envCodes.get(0); //取第一个未成功步骤的云区
            }
            deployAppAppendCloudReq.setCloudArea(cloudArea);
            // The DNS value is built from the same string sent as cloud area. Each comma-separated
            // "cloud|area" part is assembled on its own and all parts are merged into one object,
            // so "c1|a1,c2|a2" gives {"c1|a1":"","c2|a2":""}.
            JSONObject dnsValue = new JSONObject();
            for (String cloudAreaPart : cloudArea.split(",")) {
                dnsValue.putAll(JSONObject.parseObject(assembleDnsValue(cloudAreaPart)));
            }
            deployAppAppendCloudReq.setDnsValue(dnsValue.toString());
            deployAppAppendCloudReq.setDeploymentType(applicationInfoReqVo.getApplication().getDeploymentType());
            deployAppAppendCloudReq.setState("U");
            DeployAppResDto deployAppResDto = deploymentDevPlatformApiHelper.deployAppCloudAreaAdd(Arrays.asList(deployAppAppendCloudReq));
            Integer status = 999;
            // The success flag is unboxed, so a response without it throws and is recorded as a
            // failed step by the catch.
            if (Objects.nonNull(deployAppResDto) && deployAppResDto.getSuccess()) {
                status = 200;
            }
            addStep(currentStep, Objects.nonNull(deployAppResDto) ? deployAppResDto.getId() : null, status, Objects.nonNull(deployAppResDto) ? (StrUtil.isNotBlank(deployAppResDto.getMessage()) ? deployAppResDto.getMessage() : "新增部署云区成功") : "系统异常", createSteps, deployAppAppendCloudReq, deployAppResDto, cloudArea, "append");
            return deployAppResDto;
        } catch (Exception e) {
            addStep(currentStep, null, 999, "新增部署云区失败：" + e.getMessage(), createSteps, deployAppAppendCloudReq, null, cloudArea, "append");
            throw new BusinessException("申请专案失败", e);
        }

    }

    /**
     * 处理创建镜像步骤的方法。
     *
     * 本方法旨在通过给定的请求对象和创建步骤列表来管理镜像创建过程，包括创建请求、调用服务创建镜像、处理结果和错误。
     *
     * @param applicationInfoReqVo 包含应用信息的请求对象，用于获取租户ID、用户邮箱等信息。
     * @param createSteps 表示创建步骤的列表，每步包含具体的创建信息和状态，方法会根据创建结果添加新的步骤。
     */
    private void handleCreateImageStep(ApplicationInfoReqVo applicationInfoReqVo, List<ServiceDeployRecord.ExecuteInfo> createSteps, String operateTye) {
        Integer currentStep = 1;
        CreateImageReq createImageReq = null;
        try {
            // 创建请求对象，并设置相关参数。
            createImageReq = new CreateImageReq();
            //项目名称使用小写的租户ID。
            createImageReq.setProjectName(applicationInfoReqVo.getTenantId().toLowerCase());
            createImageReq.setUserEmail(applicationInfoReqVo.getUserEmail());
            createImageReq.setTenantSid(applicationInfoReqVo.getTenantSid());
            createImageReq.setCloud(currentImageCloud);
            // 调用服务创建镜像。
            CreateImageResDto createImageResDto = createImageRepositoryIfNotExist(createImageReq);
            //更新创建状态与子流程结果。
            Integer status = 999;
            if (Objects.nonNull(createImageResDto) && createImageResDto.getSuccess()) {
                status = 200;
            }
            // The step is recorded under the request's whole env code, for example "c1|a1,c2|a2",
            // rather than once per area.
            addStep(currentStep, null, status, Objects.nonNull(createImageResDto) ? (StrUtil.isNotBlank(createImageResDto.getMessage()) ? createImageResDto.getMessage() : "镜像仓库创建成功") : "系统异常", createSteps, createImageReq, createImageResDto, applicationInfoReqVo.getEnvCode(), operateTye);
        } catch (Exception e) {
            // 捕获异常并添加失败步骤。
            addStep(currentStep, null, 999, "创建镜像仓库失败：" + e.getMessage(), createSteps, createImageReq, null, applicationInfoReqVo.getEnvCode(), operateTye);
            throw new BusinessException("创建镜像仓库失败", e);
        }
    }

    /**
     * 添加一个执行步骤到执行步骤列表中
     * 如果步骤ID和云区域ID都匹配，则更新现有步骤；否则添加新步骤
     *
     * @param stepId 步骤ID，用于唯一标识一个执行步骤
     * @param taskId 任务ID，用于关联任务
     * @param status 任务执行状态，用于标识步骤的执行结果
     * @param message 任务状态描述，用于记录步骤执行的详细信息
     * @param createSteps 执行步骤列表，这是所有执行步骤的集合
     * @param req 请求参数，任务执行的请求数据
     * @param resp 任务执行的响应数据
     * @param cloudArea 云区域ID，用于标识任务执行的区域
     * @param type 操作类型（new/append）
     */
    private void addStep(Integer stepId, String taskId, Integer status, String message, List<ServiceDeployRecord.ExecuteInfo> createSteps, Object req, Object resp, String cloudArea, String type) {
        Boolean isExist = false;

        // 遍历执行步骤列表，查找是否存在相同的步骤ID和云区域ID
        for (ServiceDeployRecord.ExecuteInfo step : createSteps) {
            // The match uses id and env code but not type, so an "append" call can overwrite a
            // "new" step with the same id and env code and change its type. A step whose env code
            // is null is never matched, so a new entry is added instead.
            if (step.getId().equals(stepId) && Objects.nonNull(step.getEnvCode()) && step.getEnvCode().equals(cloudArea)) {
                // 更新找到的步骤信息
                step.setType(type);
                step.setEnvCode(cloudArea);
                step.setTaskId(taskId);
                step.setTaskExecStatus(status);
                step.setTaskStatusDesc(message);
                // Request and response are stored as JSON objects; a null response is stored as
                // null.
                step.setReq((JSONObject) JSON.toJSON(req));
                step.setResp((JSONObject) JSON.toJSON(resp));
                // The time is refreshed on every update, so it shows the latest attempt rather
                // than the first.
                step.setCreateTime(DateUtil.format(new Date(), "yyyy/MM/dd HH:mm:ss"));
                isExist = true;
                break;
            }
        }

        // 如果未找到匹配的步骤，则创建新的步骤并添加到列表中
        if (!isExist) {
            ServiceDeployRecord.ExecuteInfo step = new ServiceDeployRecord.ExecuteInfo();
            step.setId(stepId);
            step.setType(type);
            step.setEnvCode(cloudArea);
            step.setCreateTime(DateUtil.format(new Date(), "yyyy/MM/dd HH:mm:ss"));
            step.setTaskId(taskId);
            step.setTaskExecStatus(status);
            step.setTaskStatusDesc(message);
            step.setReq((JSONObject) JSON.toJSON(req));
            step.setResp((JSONObject) JSON.toJSON(resp));
            createSteps.add(step);
        }
    }

    /**
     * 初始化服务部署记录
     * 此方法用于创建一个新的服务部署记录，并填充相关的应用信息请求数据
     *
     * @param applicationInfoReqVo 应用信息请求对象，包含应用的服务代码、代码、租户ID等信息
     * @param createSteps 部署步骤列表，记录了部署过程中的具体步骤
     * @return 返回一个初始化后的 ServiceDeployRecord 对象，该对象包含了部署记录的基本信息
     */
    private ServiceDeployRecord initializeServiceDeployRecord(ApplicationInfoReqVo applicationInfoReqVo, List<ServiceDeployRecord.ExecuteInfo> createSteps) {
        ServiceDeployRecord serviceDeployRecord = new ServiceDeployRecord();
        serviceDeployRecord.setServiceCode(applicationInfoReqVo.getApplication().getCode());
        serviceDeployRecord.setApplication(applicationInfoReqVo.getApplication().getCode());
        serviceDeployRecord.setAdpTenantId(applicationInfoReqVo.getTenantId());
        serviceDeployRecord.setType(AppTypeEnum.TYPE_HIGH.getAppCode());
        serviceDeployRecord.setCreateSteps(createSteps);
        return serviceDeployRecord;
    }

    /**
      * 检查仓库是否存在
      * 此方法用于检查给定的应用信息请求对象中的仓库是否存在它使用了两个不同的API来检查仓库的存在性
      * 一个是通用的镜像仓库检查API，另一个是特定于Harbor的仓库方法
      * @param applicationInfoReqVo 应用信息请求对象，包含应用的租户ID、用户邮箱等信息
      */
    @Override
    public void checkRepository(ApplicationInfoReqVo applicationInfoReqVo){
        String warehouseProjectName = iamServiceApiHelper.getCurrentDevImageImageRepositoryAuthInfo();
        CreateImageReq createImageReqNew = new CreateImageReq();
        //命名规则与创建创建镜像的命名规则一致。
        if(StrUtil.isBlank(warehouseProjectName)){
          // 租户ID转换为小写作为项目名称
          JSONObject tenantJson = tenantService.getTenantInfoByToken(CurThreadInfoUtils.getIamToken());
          // The tenant id is read from the tenant info resolved with the current thread's IAM
          // token and lowercased to follow the creation naming rule.
          createImageReqNew.setProjectName(tenantJson.getString("tenantId").toLowerCase());
          createImageReqNew.setCloud(currentImageCloud);
          // 检查仓库是否存在
          Boolean isExist = deploymentDevPlatformApiHelper.checkImageImageRepository(createImageReqNew);
          if(isExist){
            // 如果仓库存在，则抛出业务异常
            throw new BusinessException("【新建镜像仓库】预检查：仓库名称重复，请前往运维中心的仓库管理中创建仓库，再创建应用");
          }
        }else {
          // 检查Harbor仓库是否存在
          createImageReqNew.setProjectName(warehouseProjectName);
          createImageReqNew.setCloud(currentImageCloud);
          // A blank answer from the Harbor check is treated as the project not existing.
          String data = deploymentDevPlatformApiHelper.checkHarborRepositories(createImageReqNew);
          if(StrUtil.isBlank(data)){
            // 如果仓库不存在，则抛出业务异常
            throw new BusinessException("【新建镜像仓库】预检查： harbor仓库查询失败，不存在该仓库! ");
          }
        }
    }




}
