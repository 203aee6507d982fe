/*
 * Keeps per-tenant backend service records in MongoDB, retries their cloud provisioning and app
 * deployment, and rewrites an uploaded template zip for an application. Most entry points resolve
 * the tenant from the current thread's IAM token through TenantService. They then read, merge or
 * edit a BackendServicePO by tenant and service code, stamping create and edit info through
 * UserHelper before insert or save. The retry methods read ServiceDeployRecord rows, call the
 * deployment platform helper, write new records with the status it returns, and hand binding and
 * log creation to ServiceDeployRecordService. The zip path works on disk under a configured base
 * directory, replacing a placeholder token with the application code and repacking the result.
 */
package com.drarenor.athena.service.ServerSource.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.excel.util.StringUtils;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationServiceCodeMongoDao;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCode;
import com.drarenor.athena.domain.modeldesign.BackendServicePO;
import com.drarenor.athena.domain.modeldesign.CloudResource;
import com.drarenor.athena.domain.modeldesign.ServiceDeployRecord;
import com.drarenor.athena.dto.serverSource.ApplicationInfoReqVo;
import com.drarenor.athena.dto.serverSource.ServerSourceInfoResVo;
import com.drarenor.athena.dto.serverSource.ServiceCodeSaveVo;
import com.drarenor.athena.dto.serverSource.ServiceExecuteLogV2ResVo;
import com.drarenor.athena.http.EaiPlatformApiHelper;
import com.drarenor.athena.http.deploymentDevPlatform.DeploymentDevPlatformApiHelper;
import com.drarenor.athena.http.deploymentDevPlatform.dto.OpenServerSourceReqDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.OpenServerSourceResDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.OpenServerSourceV2ReqDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.SourceTaskResDto;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.repository.serverSource.BackendServiceMongoDao;
import com.drarenor.athena.mongodb.repository.serverSource.ServiceDeployRecordMongoDao;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.service.ServerSource.BackendService;
import com.drarenor.athena.service.ServerSource.ServiceDeployRecordService;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import jodd.util.StringUtil;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * Spring service with field-injected collaborators; apart from the two configured strings it holds
 * no state, so calls share only the databases and the temp directory under baseDir.
 */
@Slf4j
@Service
public class BackendServiceImpl implements BackendService {
    @Resource
    private TenantService tenantService;

    @Resource
    private BackendServiceMongoDao backendServiceMongoDao;

    @Resource
    private EaiPlatformApiHelper eaiPlatformApiHelper;

    @Resource
    private ServiceDeployRecordMongoDao serviceDeployRecordMongoDao;

    @Resource
    private DeploymentDevPlatformApiHelper deploymentDevPlatformApiHelper;

    /**
     * Links between applications and service codes; deleteServiceCode removes them, and
     * moveOldData and getApplicationsByServiceCode read them.
     */
    @Resource
    private ApplicationServiceCodeMongoDao applicationServiceCodeMongoDao;
    @Resource
    private ApplicationMapper applicationMapper;
    @Resource
    private ServiceDeployRecordService serviceDeployRecordService;
    @Resource
    private PresetDataService presetDataService;

    @Resource
    private ApplicationService applicationService;

    /**
     * Comma-separated service codes that installServiceCode seeds for a tenant; entries are used
     * exactly as split, so "a, b" yields the codes "a" and " b" with a leading space.
     */
    @Value("${experience.serviceCode}")
    private String installServiceCode;

    /**
     * Working root for renameFile: each upload is unzipped into a random-named child and ends up
     * as a child directory and a zip named after the application code.
     */
    @Value("${appBaseBackendTempPath}")
    private String baseDir;

    /**
     * Inserts a new service or merges regions into the existing one for the caller's tenant.
     * Example: stored clouds [X] plus incoming [Y] gives 2 distinct clouds, which equals 1+1, so Y
     * is appended. Incoming [X] gives 1 distinct against 2 and fails. Every exception, including
     * the Assert failure and the modelDriver rejection, is caught below and rethrown as a
     * BusinessException with the prefixed message.
     */
    @Override
    public void createServiceCode(BackendServicePO backendServicePO) {
        try {
            //将服务设置为当前tenantId
            String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
            // The tenant id is overwritten from the token whatever the caller set, so the lookup
            // and any insert are scoped to the caller's tenant.
            backendServicePO.setAdpTenantId(tenantId);
            //查看老数据 增量同步服务数据
            BackendServicePO oldBackendServicePO = backendServiceMongoDao.selectByAdpTenantIdAndServiceCode(backendServicePO);
            if(oldBackendServicePO == null) {
                // A new record gets both create and edit stamps so both sets of fields are filled
                // on first insert.
                UserHelper.fillCreateInfo(backendServicePO);
                UserHelper.fillEditInfo(backendServicePO);
                backendServiceMongoDao.insert(backendServicePO);
            } else {
                //modelDriver不可添加
                if("modelDriver".equals(oldBackendServicePO.getType())) {
                    throw new BusinessException("当前租户下已经存在后端服务"+ backendServicePO.getServiceCode());
                }

                //regions合并
                List<BackendServicePO.Region> oldRegions = oldBackendServicePO.getRegions();
                List<BackendServicePO.Region> newRegions = backendServicePO.getRegions();
                // Counts distinct cloud names across old and new lists. Comparing that count with
                // the total size rejects any cloud that appears twice, whether across the two
                // lists or inside one of them.
                List<String> allClouds = Arrays.asList(oldRegions, newRegions).stream()
                        .flatMap(List::stream)
                        .map(BackendServicePO.Region::getCloud)
                        .distinct()
                        .collect(Collectors.toList());
                org.springframework.util.Assert.isTrue(allClouds.size() == oldRegions.size()+newRegions.size(),"该服务名已经存在对应云区");
                // Only regions are merged: the incoming regions are appended to the stored
                // record's list, and the incoming object's other fields are not saved.
                oldRegions.addAll(newRegions);

                UserHelper.fillEditInfo(oldBackendServicePO);
                backendServiceMongoDao.save(oldBackendServicePO);

            }
        } catch (Exception e) {
            log.error("添加后端服务记录异常：" + e.getMessage(), e);
            throw new BusinessException("添加后端服务记录异常："+e.getMessage());
        }
    }

    /**
     * Partial update keyed by the passed object through the same DAO lookup as createServiceCode.
     * Only a non-null taskId, status or dataType, or a non-empty regions list, overwrites the
     * stored value. Regions are replaced wholesale rather than merged, and an empty list leaves
     * them unchanged, so regions cannot be cleared here. tryCreateServiceV2 calls this to set a
     * new task id and a pending status.
     */
    @Override
    public void updateServiceCode(BackendServicePO backendServicePO) {
        BackendServicePO oldBackendServicePO = backendServiceMongoDao.selectByAdpTenantIdAndServiceCode(backendServicePO);
        if(Objects.nonNull(backendServicePO.getTaskId())) {
            oldBackendServicePO.setTaskId(backendServicePO.getTaskId());
        }
        if(Objects.nonNull(backendServicePO.getStatus())) {
            oldBackendServicePO.setStatus(backendServicePO.getStatus());
        }
        if(Objects.nonNull(backendServicePO.getDataType())) {
            oldBackendServicePO.setDataType(backendServicePO.getDataType());
        }
        if(CollectionUtil.isNotEmpty(backendServicePO.getRegions())) {
            oldBackendServicePO.setRegions(backendServicePO.getRegions());
        }
        UserHelper.fillEditInfo(oldBackendServicePO);
        backendServiceMongoDao.save(oldBackendServicePO);
    }

    /**
     * Field-level merging is left to BackendServicePO.editInfo; a code unknown for the current
     * tenant fails the Assert with an IllegalArgumentException.
     */
    @Override
    public void editServiceCode(ServiceCodeSaveVo serviceCodeSaveVo) {
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        BackendServicePO oldBackendServicePO = backendServiceMongoDao.selectByServiceCodeAndTenantId(serviceCodeSaveVo.getServiceCode(),tenantId);
        Assert.notNull(oldBackendServicePO,serviceCodeSaveVo.getServiceCode()+" 未查询到");
        oldBackendServicePO.editInfo(serviceCodeSaveVo);
        UserHelper.fillEditInfo(oldBackendServicePO);
        backendServiceMongoDao.save(oldBackendServicePO);
    }

    /**
     * Removes the region whose regionId equals the VO's objectId from a custom service of the
     * current tenant. If no region matches, the size check fails. If the last region goes, the
     * whole service and its application links are deleted.
     */
    @Override
    public void deleteServiceCode(ServiceCodeSaveVo serviceCodeSaveVo) {
        // 根据租户ID和后台服务编码查询数据库中旧的BackendServicePO对象
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        BackendServicePO oldBackendServicePO = backendServiceMongoDao.selectByServiceCodeAndTenantId(serviceCodeSaveVo.getServiceCode(), tenantId);
        Assert.notNull(oldBackendServicePO, serviceCodeSaveVo.getServiceCode() + " 未查询到");


        // Only services of type "custom" may lose regions; getCurTenantIdCustomServiceInfo lists
        // exactly this type.
        Assert.isTrue("custom".equals(oldBackendServicePO.getType()), "自动建立服务不允许删除");

        // 获取旧对象中的Regions列表，并过滤出要删除的地区
        List<BackendServicePO.Region> regions = oldBackendServicePO.getRegions();
        // Keeps regions whose id differs, so several regions sharing the id would all be removed
        // in one call.
        List<BackendServicePO.Region> newRegions = regions.stream().filter(r -> !r.getRegionId().equals(serviceCodeSaveVo.getObjectId())).collect(Collectors.toList());

        // 如果没有找到要删除的地区，则抛出异常
        Assert.isTrue(regions.size() > newRegions.size(), String.format("删除失败，%s 未找到要删除的云区", serviceCodeSaveVo.getServiceCode()));

        // 如果新的Regions列表为空，则删除整个BackendServicePO对象
        if (newRegions.isEmpty()) {
            // Application links for this code and tenant are deleted before the service document
            // itself.
            applicationServiceCodeMongoDao.deleteByServiceCodeAndTenantId(oldBackendServicePO.getServiceCode(), tenantId);
            backendServiceMongoDao.deleteById(oldBackendServicePO);
        } else {
            // 否则，将新的Regions列表赋值给旧对象，并更新数据库中的对象
            oldBackendServicePO.setRegions(newRegions);
            // Some regions remain: save the shortened list with fresh edit stamps.
            UserHelper.fillEditInfo(oldBackendServicePO);
            backendServiceMongoDao.save(oldBackendServicePO);
        }
    }


    /**
     * Returns the current tenant's services with status "success", at least one region, and a
     * service type other than the TYPE_HIGH one that tryDeployApp uses.
     */
    @Override
    public List<BackendServicePO> getAllSuccessBackendServiceList() {
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        List<BackendServicePO> backendServicePOList = backendServiceMongoDao.selectByTenantIdAndStatus(tenantId, "success");
        return backendServicePOList.stream().filter(b-> b.getRegions().size()>0 && !AppTypeEnum.TYPE_HIGH.getServiceType().equals(b.getServiceType())).collect(Collectors.toList());
    }


    /**
     * Asks the EAI platform whether the service code is registered, passing an empty second
     * argument; false fails the Assert with an IllegalArgumentException.
     */
    @Override
    public void validateServiceCodeIsRegistry(BackendServicePO backendServicePO) {
        //检查服务是否注册
        boolean checkRegisterResult = eaiPlatformApiHelper.queryApplicatonRegister(backendServicePO.getServiceCode(), "", CurThreadInfoUtils.getIamToken());
        Assert.isTrue(checkRegisterResult, "服务无效，请修改");
    }

    /**
     * Backfills service records from application links. Links without a tenant take the tenant of
     * their application, and links whose application or tenant cannot be resolved are dropped.
     * Each remaining link becomes a minimal record that is inserted only if missing. The tenant
     * ids set on the links exist only in memory; the links themselves are not saved back.
     */
    @Deprecated
    @Override
    public void moveOldData() {
        List<ApplicationServiceCode> applicationServiceCodeList = applicationServiceCodeMongoDao.selectAll();
        // The explicit iterator lets remove() drop entries during traversal; removing through the
        // list inside a for-each would throw ConcurrentModificationException.
        Iterator<ApplicationServiceCode> iterator = applicationServiceCodeList.iterator();
        while (iterator.hasNext()) {
            ApplicationServiceCode serviceCode = iterator.next();
            // Links that already carry a tenant id pass through unchanged.
            if (!StringUtils.isBlank(serviceCode.getAdpTenantId())) {
                continue;
            }
            Application applicationPO = applicationService.getApplication(serviceCode.getApplication());
            if (applicationPO != null && !StringUtils.isBlank(applicationPO.getTenantId())) {
                serviceCode.setAdpTenantId(applicationPO.getTenantId());
            } else {
                iterator.remove();
            }
        }
        // 处理剩余的 applicationServiceCodeList
        List<BackendServicePO> backendServicePOList = applicationServiceCodeList.stream().map(applicationServiceCode -> {
                    // Only the service code is carried into the VO; every other field of the new
                    // record comes from convertBackendServicePO.
                    ServiceCodeSaveVo serviceCodeSaveVo = new ServiceCodeSaveVo();
                    serviceCodeSaveVo.setServiceCode(applicationServiceCode.getServiceCode());
                    BackendServicePO backendServicePO = serviceCodeSaveVo.convertBackendServicePO();
                    backendServicePO.setAdpTenantId(applicationServiceCode.getAdpTenantId());
                    return backendServicePO;
                }).collect(Collectors.toList());

        // 插入不存在的记录
        for (BackendServicePO backendServicePO : backendServicePOList) {
            // The existence check per tenant and code makes reruns idempotent: stored records are
            // never touched.
            BackendServicePO oldBackendServicePO = backendServiceMongoDao.selectByAdpTenantIdAndServiceCode(backendServicePO);
            if (oldBackendServicePO == null) {
                UserHelper.fillCreateInfo(backendServicePO);
                UserHelper.fillEditInfo(backendServicePO);
                backendServiceMongoDao.insert(backendServicePO);
            }
        }

    }

    /**
     * Searches across all tenants for a record of type "RDS" using dbId. The next two methods do
     * the same search scoped to the current tenant and to a given tenant, returning every match.
     */
    @Override
    public BackendServicePO checkDBIdIsUsed(String dbId) {
        return backendServiceMongoDao.selectOneByRdbId(dbId, "RDS");
    }

    @Override
    public List<BackendServicePO> selectDBIdIsUsed(String dbId) {
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        return backendServiceMongoDao.selectListByAdpTenantIdAndRdbId(tenantId, dbId, "RDS");
    }

    @Override
    public List<BackendServicePO> selectDBIdIsUsedByTenantId(String dbId, String tenantId) {
        return backendServiceMongoDao.selectListByAdpTenantIdAndRdbId(tenantId, dbId, "RDS");
    }

    /**
     * Seeds the configured service codes for a tenant; codes already present are skipped, so
     * repeated calls add nothing. A blank setting does nothing.
     */
    @Override
    public void installServiceCode(String tenantId) {
        if (StringUtils.isNotBlank(installServiceCode)) {
            String[] serviceCode = installServiceCode.split(",");
            for (String code : serviceCode) {
                //构建新对象
                ServiceCodeSaveVo serviceCodeSaveVo = new ServiceCodeSaveVo();
                serviceCodeSaveVo.setServiceCode(code);
                BackendServicePO backendServicePO = serviceCodeSaveVo.convertBackendServicePO();
                backendServicePO.setAdpTenantId(tenantId);
                //查看老数据 增量同步服务数据
                BackendServicePO oldBackendServicePO = backendServiceMongoDao.selectByAdpTenantIdAndServiceCode(backendServicePO);
                if (null == oldBackendServicePO) {
                    UserHelper.fillCreateInfo(backendServicePO);
                    UserHelper.fillEditInfo(backendServicePO);
                    backendServiceMongoDao.insert(backendServicePO);
                }
            }
        }
    }

    /**
     * Lists the current tenant's "custom" services, the only type deleteServiceCode accepts.
     */
    @Override
    public List<BackendServicePO> getCurTenantIdCustomServiceInfo() {
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        return backendServiceMongoDao.selectByAdpTenantIdAndType(tenantId, "custom");
    }

    /**
     * Single-region retry of provisioning for an application. Without a deploy record it returns
     * silently, and while the record is "pending" it refuses. A blank taskId means the first
     * attempt, which updates the record in place. Otherwise the record is cloned into a new
     * document so earlier attempts stay. A "success" reply binds the service and writes a deploy
     * log at once, because no asynchronous process will.
     */
    @Override
    public void tryCreateService(String application) {
        //1、获取已经部署的记录
        ServiceDeployRecord serviceDeployRecord = serviceDeployRecordMongoDao.selectOneByApplication(application);
        if (serviceDeployRecord == null) {
            return;
        }
        if ("pending".equals(serviceDeployRecord.getTaskStatus())) {
            throw new BusinessException("创建状态是pending，不好重试");
        }



        // The "backendImageInfo" preset is a JSON object string parsed into a string-to-string
        // map, read once so both branches build their request from the same image info.
        PresetData backendImageInfoData = presetDataService.getPresetDataObject("backendImageInfo");
        Map<String, String> imageInfo = JSONObject.parseObject(backendImageInfoData.getValue(), new TypeReference<Map<String, String>>() {
        });

        //2、发起调用请求
        if (StringUtils.isBlank(serviceDeployRecord.getTaskId())) {
            //第一次部署
            OpenServerSourceReqDto openServerSourceReqDto = OpenServerSourceReqDto
                    .create(serviceDeployRecord, imageInfo);
            OpenServerSourceResDto openServerSourceResDto = deploymentDevPlatformApiHelper.openServerSource(openServerSourceReqDto);
            //3、记录返回状态，如果是success，绑定服务并创建记录
            log.info(String.format("application:%s , serviceDeployRecord id:%s ,OpenServerSourceResDto taskId:%s ,taskStatus:%s",
                    serviceDeployRecord.getApplication(), serviceDeployRecord.getId(),
                    openServerSourceResDto.getTaskId(), openServerSourceResDto.getTaskStatus()));

            // First attempt: the existing document keeps its id and is overwritten with the
            // platform's task id and status.
            serviceDeployRecord.setTaskId(openServerSourceResDto.getTaskId());
            serviceDeployRecord.setTaskStatus(openServerSourceResDto.getTaskStatus());
            UserHelper.fillEditInfo(serviceDeployRecord);
            serviceDeployRecordMongoDao.save(serviceDeployRecord);

            if ("success".equals(openServerSourceResDto.getTaskStatus())) {
                serviceDeployRecordService.appBindServiceCode(serviceDeployRecord);
                //没有相应的部署过程 也需要创建 创建记录
                serviceDeployRecordService.createServiceDeployUselessLog(serviceDeployRecord);
            }
        } else {
            //第n次部署，插入新的部署记录
            OpenServerSourceReqDto openServerSourceReqDto = OpenServerSourceReqDto
                    .create(serviceDeployRecord, imageInfo);
            OpenServerSourceResDto openServerSourceResDto = deploymentDevPlatformApiHelper.openServerSource(openServerSourceReqDto);
            //3、记录返回状态，如果是success，绑定服务并创建记录
            log.info(String.format("application:%s , serviceDeployRecord id:%s ,OpenServerSourceResDto taskId:%s ,taskStatus:%s",
                    serviceDeployRecord.getApplication(), serviceDeployRecord.getId(),
                    openServerSourceResDto.getTaskId(), openServerSourceResDto.getTaskStatus()));
            // Clearing the id makes the insert below create a new document; the in-memory object
            // then stands for that new row, which is what appBindServiceCode receives.
            serviceDeployRecord.setId(null);
            serviceDeployRecord.setTaskId(openServerSourceResDto.getTaskId());
            serviceDeployRecord.setTaskStatus(openServerSourceResDto.getTaskStatus());
            UserHelper.fillCreateInfo(serviceDeployRecord);
            UserHelper.fillEditInfo(serviceDeployRecord);
            serviceDeployRecordMongoDao.insert(serviceDeployRecord);

            if("success".equals(openServerSourceResDto.getTaskStatus())){
                serviceDeployRecordService.appBindServiceCode(serviceDeployRecord);
                //没有相应的部署过程 也需要创建 创建记录
                serviceDeployRecordService.createServiceDeployUselessLog(serviceDeployRecord);
            }
        }
    }


    /**
     * Multi-region retry where the service code equals the application code. It builds env codes
     * "cloud_area" from every region and area, e.g. cloud c1 with areas a1, a2 gives c1_a1 and
     * c1_a2. It loads the deploy records for those env codes and the service's current taskId, and
     * resubmits the failed ones in one platform call. The service then moves to the new task as
     * pending, and a new multi record is written per failed env code. If nothing failed it only
     * retries the ESP registration.
     */
    @Override
    public void tryCreateServiceV2(String application) {
        //获取token 和租户id
        String iamToken = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(iamToken);
        Set<String> backendCloudAreas = new HashSet<>();
        // 根据应用编码和租户id查询后台服务
        BackendServicePO backendServicePO = backendServiceMongoDao.selectByServiceCodeAndTenantId(application, tenantId);
        if (Objects.isNull(backendServicePO)) {
            throw new BusinessException("暂未找到当前应用需要重新开通资源的后端服务，不好重试");
        }
        List<BackendServicePO.Region> regions = backendServicePO.getRegions();
        //遍历后台服务的regions 获取 cloud_area
        for (BackendServicePO.Region region : regions) {
            String cloud = region.getCloud();
            List<BackendServicePO.Area> areas = region.getAreas();
            for (BackendServicePO.Area area : areas) {
                String areaCode = area.getArea();
                backendCloudAreas.add(cloud + "_" + areaCode);
            }
        }

        //后台服务当前的任务ID
        String taskId = backendServicePO.getTaskId();
        PresetData backendImageInfoData = presetDataService.getPresetDataObject("backendImageInfo");
        Map<String, String> imageInfo = JSONObject.parseObject(backendImageInfoData.getValue(), new TypeReference<Map<String, String>>() {});

        //查询对应后端服务的开通信息
        List<ServiceDeployRecord> serviceDeployRecords = serviceDeployRecordMongoDao.selectOneByApplicationAndEnvCodes(application, backendCloudAreas, taskId);
        if (CollectionUtils.isEmpty(serviceDeployRecords)) {
            throw new BusinessException("暂未找到需要重新开通的云资源的开通记录，不好重试");
        }
        // The first returned row serves as the template for the retry request and for the
        // registration-only path; which row that is depends on the DAO's ordering.
        ServiceDeployRecord record = serviceDeployRecords.get(0);
        List<CloudResource> cloudResources = new ArrayList<>();
        List<String> envCodeList = new ArrayList<>();
        // Any status other than "success" or "pending", including null, counts as failed.
        // envCodeList keeps only the first failed row per env code, so two failed rows for c1_a1
        // are resubmitted once.
        for (ServiceDeployRecord serviceDeployRecord : serviceDeployRecords) {
            //只获取开通失败的云资源开通记录，每个envCode只取一次
            if (!"success".equals(serviceDeployRecord.getTaskStatus()) && !("pending".equals(serviceDeployRecord.getTaskStatus()))
                    && !envCodeList.contains(serviceDeployRecord.getEnvCode())) {
                ServiceDeployRecord.RequestParam req = serviceDeployRecord.getReq();
                //转换为CloudResource（也就是之前的入参）
                OpenServerSourceV2ReqDto.CloudArea cloudResource = BeanUtil.copyProperties(req, OpenServerSourceV2ReqDto.CloudArea.class);
                cloudResource.setCloud(serviceDeployRecord.getCloud());
                cloudResource.setArea(serviceDeployRecord.getArea());
                cloudResources.add(cloudResource);
                envCodeList.add(serviceDeployRecord.getEnvCode());
            }
        }

        // With no failed resource there is nothing to resubmit, so only the registration retry
        // runs and the service is set back to pending.
        if (CollectionUtils.isEmpty(cloudResources)) {
            log.error("tryCreateServiceV2 暂未找到需要重新开通的云资源，无法调用开发者门户接口进行重试，进行服务ESP注册重试");
            serviceDeployRecordService.createServiceDeployUselessLogeRetry(record);

            //更改服务为开通中
            backendServicePO.setStatus("pending");
            updateServiceCode(backendServicePO);

            return;
        }

        //重新构建入参
        OpenServerSourceV2ReqDto openServerSourceReqDto = OpenServerSourceV2ReqDto
                .create4Retry(record, cloudResources, imageInfo);
        //重试
        OpenServerSourceResDto openServerSourceResDto = deploymentDevPlatformApiHelper.openServerSourceV2(openServerSourceReqDto);
        //记录返回状态
        log.info(String.format("application:%s , serviceDeployRecord id:%s ,OpenServerSourceResDto taskId:%s ,taskStatus:%s",
                record.getApplication(), record.getId(),
                openServerSourceResDto.getTaskId(), openServerSourceResDto.getTaskStatus()));
        //重试的开通任务也要記錄每個開通最終結果，重試新產生的開通記錄
        // 筛选出状态为fail的云资源记录

        Set<String> failEnvCodes = new HashSet<>();
        // Same selection as the loop above: failEnvCodes.add returns false for a repeat env code,
        // so failRecords lines up one to one, in order, with cloudResources.
        List<ServiceDeployRecord> failRecords = serviceDeployRecords.stream().filter(e -> {
            if (!"success".equals(e.getTaskStatus()) && !"pending".equals(e.getTaskStatus())) {
                return failEnvCodes.add(e.getEnvCode());
            }
            return false;
        }).collect(Collectors.toList());
        String newTaskId = openServerSourceResDto.getTaskId();

        //也需要更新后台服务的信息
        backendServicePO.setTaskId(newTaskId);
        backendServicePO.setStatus("pending");
        updateServiceCode(backendServicePO);

        //新任务id为空时不记录开通记录
        if (StringUtil.isNotBlank(newTaskId)) {
            // 查询任务信息列表
            List<SourceTaskResDto.CloudAreaResult> taskInfoList = deploymentDevPlatformApiHelper.getCloudAreaResult(newTaskId, null, null, tenantId, null);
            //对每个失败的云资源重新产生开通记录 一个云资源一个记录
            for (ServiceDeployRecord deployRecord : failRecords) {
                // Each failed record object is reused: with its id cleared, the insert writes a
                // new row and leaves the failed row in place.
                String status = "pending";
                deployRecord.setId(null);
                deployRecord.setTaskStatus(status);
                //更换为新的任务id
                deployRecord.setTaskId(newTaskId);
                // 如果任务信息列表不为空
                if (CollectionUtil.isNotEmpty(taskInfoList)) {
                    // 从任务信息列表中筛选出类型为"a"且与当前云资源匹配的任务信息，并获取这些任务信息的执行状态列表
                    List<String> statusList = taskInfoList.stream().filter(e -> "a".equals(e.getType()) && e.getCloud().equals(deployRecord.getCloud()) && e.getArea().equals(deployRecord.getArea())).map(SourceTaskResDto.CloudAreaResult::getExecStatus).collect(Collectors.toList());
                    // 如果执行状态列表不为空
                    if (CollectionUtil.isNotEmpty(statusList)) {
                        // 设置开通记录的任务状态为执行状态列表中的第一个状态
                        status = statusList.get(0);
                        deployRecord.setTaskStatus(status);
                    }
                }

                UserHelper.fillCreateInfo(deployRecord);
                UserHelper.fillEditInfo(deployRecord);
                // Retry rows are marked "multi", and a still-pending status is stored as
                // "multi_pending". The local status keeps the platform value: "success" stores
                // success and writes the log, while no match stores multi_pending and writes none.
                deployRecord.setType("multi");
                //重试产生的开通信息由pending改为multi_pending
                if ("pending".equals(deployRecord.getTaskStatus())) {
                    deployRecord.setTaskStatus("multi_pending");
                }
                serviceDeployRecordMongoDao.insert(deployRecord);
                if("success".equals(status)){
                    //没有相应的部署过程 也需要创建 创建记录
                    serviceDeployRecordService.createServiceDeployUselessLog(deployRecord);
                }
            }
        }

    }

    /**
     * 根据传入的taskStatusList数组，判断任务结果
     *
     * @param statusList 任务状态列表
     * @return 任务结果，可能的值为："fail"、"pending"、"success"
     */
    public String getTaskResult(List<String> statusList) {
        // 如果任务状态列表不为空
        if (CollectionUtil.isNotEmpty(statusList)) {
            // 如果任务状态列表中包含"fail"，则返回"fail"
            if (statusList.contains("fail")) {
                // Precedence is fail, then pending, then success: [success, pending, fail] gives
                // fail, [success, pending] gives pending, and a list holding only other strings
                // such as [done] falls through to success.
                return "fail";
            } else if (statusList.contains("pending")) {
                // 如果任务状态列表中包含"pending"，则返回"pending"
                return "pending";
            } else {
                // 否则返回"success"
                return "success";
            }
        }
        // 如果任务状态列表为空，则返回"pending"
        return "pending";
    }

    /**
     * Resolves each link for the given codes and tenant to its application, silently dropping
     * links whose application is not found. Duplicates are kept, so an application linked to two
     * of the codes appears twice.
     */
    @Override
    public List<ServerSourceInfoResVo.ApplicationInfoVo> getApplicationsByServiceCode(List<String> serviceCodes, String tenantId) {
        List<ServerSourceInfoResVo.ApplicationInfoVo> repList = new ArrayList<>();
        List<ApplicationServiceCode> applicationServiceCodes = applicationServiceCodeMongoDao.selectByServiceCodesAndTenantId(serviceCodes, tenantId);
        for (ApplicationServiceCode applicationServiceCode : applicationServiceCodes) {
            Application app = applicationService.getApplication(applicationServiceCode.getApplication());
            if (Objects.nonNull(app)) {
                // 如果应用程序存在，则构建ApplicationInfoVo对象并添加到返回列表中
                ServerSourceInfoResVo.ApplicationInfoVo applicationInfoVo = ServerSourceInfoResVo.ApplicationInfoVo.builder()
                        .applicationCode(app.getCode())
                        .applicationName(app.getName())
                        .build();
                repList.add(applicationInfoVo);
            }
        }
        return repList;
    }

    @Override
    public BackendServicePO selectBackendService(String serviceCode, String tenantId) {
        BackendServicePO backendServicePO = backendServiceMongoDao.selectByServiceCodeAndTenantId(serviceCode, tenantId);
        return backendServicePO;
    }


    /**
     * Rewrites an uploaded template zip for an application. It unzips into a random-named
     * directory and replaces the placeholder in five files. It then renames the inner backend
     * directory to the application code plus "_backend" and the unzip directory to the application
     * code, zips that under baseDir, and returns a stream over the zip. File edits must precede
     * the renames, because their paths use the original directory names. Outputs stay on disk
     * until the next call for the same application deletes them.
     */
    @Override
    public InputStream renameFile(String application, InputStream inputStream) {
        // Runs before the deletes, since their paths are built from the application code.
        checkApplicationDir(application);
        //先删除同名的目录和zip
        FileUtil.del(new File(baseDir + File.separator + application));
        // Removes an earlier zip at baseDir/application.zip, the path the zip call below writes
        // to; the line above cleared the earlier directory.
        FileUtil.del(new File(baseDir + File.separator + application) + ".zip");

        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        // A random directory name keeps the unzip apart from the application-named directory that
        // the renames will produce.
        String uuid = IdUtil.fastSimpleUUID();
        //1、先解压文件到本地
        File zipDir = ZipUtil.unzip(zipInputStream, new File(baseDir + File.separator + uuid));

        //2、修改 Makefile 和 Dockerfile 两个文件
        //修改 Makefile
        modifyFileContent(application, zipDir.getAbsolutePath(), "Makefile");
        //修改 Dockerfile
        modifyFileContent(application, zipDir.getAbsolutePath(), "Dockerfile");

        //3、修改 pom.xml
        //3.1 修改 app-base-dpbas_backend/pom.xml
        modifyFileContent(application, zipDir.getAbsolutePath() + File.separator + "app-base-dpbas_backend", "pom.xml");
        //3.2 修改develop/pom.xml
        modifyFileContent(application, zipDir.getAbsolutePath() + File.separator + "app-base-dpbas_backend" +
                File.separator + "develop", "pom.xml");
        //3.3 修改 module/pom.xml
        modifyFileContent(application, zipDir.getAbsolutePath() + File.separator + "app-base-dpbas_backend" +
                File.separator + "develop" + File.separator + "module", "pom.xml");
        //4、修改目录名称
        //4.1修改 app-base-dpbas_backend 目录名称
        FileUtil.rename(new File(zipDir.getAbsolutePath() + File.separator + "app-base-dpbas_backend"),
                application + "_backend", true);
        //4.2修改父目录名称
        FileUtil.rename(new File(zipDir.getAbsolutePath()), application, true);

        //5、将目录重新打成 zip 文件返回
        File file2 = new File(baseDir + File.separator + application);
        // Hutool writes the archive beside the directory, as baseDir/application.zip.
        File zip = ZipUtil.zip(file2, Charset.forName("utf-8"));
        BufferedInputStream zipSteam = FileUtil.getInputStream(zip);
        // The caller receives an open stream over that file.
        return zipSteam;
    }

    //应用编码必须对应 baseDir 下的直接子目录
    private void checkApplicationDir(String application) {
        // Both paths are made absolute and normalized, and the application must name a direct
        // child of baseDir. With baseDir /tmp/x, "demo" gives parent /tmp/x and passes; "../demo"
        // normalizes to /tmp/demo with parent /tmp and fails; "a/b" has parent /tmp/x/a and fails.
        Path base = Paths.get(baseDir + File.separator).toAbsolutePath().normalize();
        Path target = Paths.get(baseDir + File.separator + application).toAbsolutePath().normalize();
        if (!base.equals(target.getParent())) {
            throw new BusinessException("应用编码不合法：" + application);
        }
    }

    //将文件内容中的 app-base-dpbas 替换为应用编码
    private void modifyFileContent(String application, String path, String fileName) {
        // Rewrites one file line by line in UTF-8: it replaces every occurrence of the placeholder
        // with the application code, writes the result to a "_bak" sibling, deletes the original
        // and renames the copy back. Only file contents change; directory names are renamed
        // separately in renameFile.
        File makeFile = new File(path + File.separator + fileName);
        File makeFileBak = new File(path + File.separator + fileName + "_bak");
        List<String> makeFileLines = FileUtil.readLines(makeFile, "utf-8");
        for (int i = 0; i < makeFileLines.size(); i++) {
            String makeFileLine = makeFileLines.get(i);
            makeFileLine = makeFileLine.replaceAll("app-base-dpbas", application);
            makeFileLines.set(i, makeFileLine);
        }
        FileUtil.writeLines(makeFileLines, makeFileBak, "utf-8");
        FileUtil.del(makeFile);
        FileUtil.rename(makeFileBak, fileName, true);
    }

    /**
     * Retries deploying an application of service type TYPE_HIGH. It requires the application and
     * its backend service in the caller's tenant. With no earlier deploy records it creates a
     * deployment over all cloud areas. Otherwise it checks the steps of the first record: a failed
     * "new" step redeploys, and only when none exists does a failed "append" step re-add one area.
     * If no step failed, nothing is called.
     */
    @Override
    public void tryDeployApp(String application) {
        Application applicationInfo = applicationService.getApplication(application);
        if(Objects.isNull(applicationInfo)) {
            throw new BusinessException("当前应用不存在，applicationCode=" + application);
        }
        String appTokenInIam = applicationService.getAppToken(application);
        // Tenant id, sid and email are read by key from the tenant info JSON for the current
        // token.
        JSONObject tenantJson = tenantService.getTenantInfoByToken(CurThreadInfoUtils.getIamToken());
        ApplicationInfoReqVo applicationInfoReqVo = new ApplicationInfoReqVo();

        applicationInfoReqVo.setAppToken(appTokenInIam);
        String tenantId = tenantJson.getString("tenantId");
        applicationInfoReqVo.setTenantId(tenantId);
        applicationInfoReqVo.setTenantSid(tenantJson.getString("tenantSid"));
        applicationInfoReqVo.setUserEmail(tenantJson.getString("email"));
        applicationInfoReqVo.setServiceType(AppTypeEnum.TYPE_HIGH.getServiceType());
        applicationInfoReqVo.setApplication(applicationInfo);
        BackendServicePO backendServicePO = backendServiceMongoDao
                .selectByServiceCodeAndTenantId(application, tenantId);
        if(Objects.isNull(backendServicePO)) {
            throw new BusinessException("暂未找到当前应用需要重新开通专案的记录，不好重试");
        }
        // Env codes come from ServiceDeployRecordService rather than from the regions directly.
        Set<ServiceExecuteLogV2ResVo.EnvInfo> backendServiceCloudAreaInfo = serviceDeployRecordService.getBackendServiceCloudAreaInfo(backendServicePO);

        // Each env code has every underscore turned into "|" and the results are comma-joined,
        // e.g. {c1_a1, c2_a2} gives "c1|a1,c2|a2"; the order follows the returned set.
        String cloudArea = backendServiceCloudAreaInfo.stream()
                .map(resource -> resource.getEnvCode().replace("_", "|"))
                .collect(Collectors.joining(","));

        // Earlier deploy records for this application, service code and tenant.
        List<ServiceDeployRecord> serviceDeployRecords = serviceDeployRecordMongoDao.
                selectListByParams(application, backendServicePO.getServiceCode(), applicationInfoReqVo.getTenantId());
        //重试专案失败的任务不存在 直接调创建去创建
        if(CollectionUtil.isEmpty(serviceDeployRecords)) {
            // No earlier attempt exists, so a fresh deployment is requested over all cloud areas
            // with no record to reuse.
            applicationInfoReqVo.setEnvCode(cloudArea);
            //调用开通专案创建
            serviceDeployRecordService.deployApp(applicationInfoReqVo,null);
        } else {
            //取第一条
            ServiceDeployRecord record = serviceDeployRecords.get(0);
            //找出创建失败的任务
            Boolean newMatch = record.getCreateSteps().stream()
                    .anyMatch(step -> step.getTaskExecStatus() != 200 && step.getType().equals("new"));
            // Only a step status of 200 counts as done; a failed "new" step takes precedence over
            // a failed "append" step.
            Boolean appendMatch = record.getCreateSteps().stream()
                    .anyMatch(step -> step.getTaskExecStatus() != 200 && step.getType().equals("append"));
            //重试的失败任务是new 就调用创建 new的逻辑都是 都传入所有云区
            if(newMatch) {
                //之前的记录没有envCode 就直接以云区作为重试的新增参数调用创建重试
                String clouArea4NewMatch = Objects.isNull(record.getEnvCode())?cloudArea:record.getEnvCode();
                //调用开通专案创建
                applicationInfoReqVo.setEnvCode(clouArea4NewMatch);
                // The earlier record is passed so deployApp can reuse it; the env code is the
                // record's own, or all areas when the record has none.
                serviceDeployRecordService.deployApp(applicationInfoReqVo,record);
            }
            //重试的失败任务是 append 就调用添加开通云区 只能一个一个添加
            else if(appendMatch) {
                //只取第一条 只添加一个
                List<String> envCodes = record.getCreateSteps().stream()
                        .filter(e -> {
                            // Same predicate as appendMatch, so envCodes is non-empty whenever
                            // this branch runs.
                            if ("append".equals(e.getType()) && !Objects.equals(200, e.getTaskExecStatus())) {
                                return true;
                            } else {
                               return false;
                            }
                        }).map(ServiceDeployRecord.ExecuteInfo::getEnvCode)
                        .collect(Collectors.toList());
                if(CollectionUtil.isNotEmpty(envCodes)) {
                    // Areas are re-added one per call: only the first failed append env code is
                    // sent, and the others need later retries.
                    applicationInfoReqVo.setEnvCode(envCodes.get(0));
                }
                // The earlier record's task id is passed so the update attaches to that task.
                serviceDeployRecordService.deployApp4Update(applicationInfoReqVo, record.getTaskId());
            }
        }
    }
}
