/*
 * Declares the contract for application deployment records (ServiceDeployRecord): reading an
 * application's execution log and save status, adding records, binding them to service codes, and
 * reading the pending records. The getPendingRecord lists are of the type that the
 * queryChangeStatus methods take, for one cloud area or several. It also declares the steps that
 * create an image repository, check a repository and deploy an application, with string results.
 * Most steps come in pairs, plain and V2, 4Schedule, 4Multi or 4MultiCloudArea, and only the
 * implementation sets how each pair differs.
 */
package com.drarenor.athena.service.ServerSource;

import com.drarenor.athena.domain.modeldesign.BackendServicePO;
import com.drarenor.athena.domain.modeldesign.ServiceDeployRecord;
import com.drarenor.athena.dto.serverSource.ApplicationInfoReqVo;
import com.drarenor.athena.dto.serverSource.ServiceExecuteLogResVo;
import com.drarenor.athena.dto.serverSource.ServiceExecuteLogV2ResVo;
import com.drarenor.athena.http.deploymentDevPlatform.dto.CreateImageResDto;
import com.drarenor.athena.http.deploymentDevPlatform.req.CreateImageReq;
import java.util.List;
import java.util.Set;

public interface ServiceDeployRecordService {
    ServiceExecuteLogResVo getServiceLog(String application);

    ServiceExecuteLogV2ResVo getServiceLogV2(String application);

    ServiceExecuteLogV2ResVo getSaveServiceStatus(String application);

    Set<ServiceExecuteLogV2ResVo.EnvInfo> getBackendServiceCloudAreaInfo(BackendServicePO backendServicePO);

    void addDeployRecord(ApplicationInfoReqVo applicationInfoReqVo);

    void appBindServiceCode(ServiceDeployRecord serviceDeployRecord);

    void appBindServiceCode4Schedule(ServiceDeployRecord serviceDeployRecord);

    List<ServiceDeployRecord> getPendingRecord();

    List<ServiceDeployRecord> getPendingRecord4Multi();

    void queryChangeStatus(List<ServiceDeployRecord> taskIdList);

    void queryChangeStatus4MultiCloudArea(List<ServiceDeployRecord> taskIdList);

    void createServiceDeployUselessLog(ServiceDeployRecord record);

    void createServiceDeployUselessLogeRetry(ServiceDeployRecord record);

    String openServerSourceV2(ApplicationInfoReqVo applicationInfoReqVo);

    void handleBackendServiceStatus(String dataType, List<String> statusList);

    CreateImageResDto createImageRepositoryIfNotExist(CreateImageReq req);

    /**
     * Takes a ServiceDeployRecord besides the request, unlike deployApp4Update, which takes a
     * deploy project id string.
     */
    String deployApp(ApplicationInfoReqVo applicationInfoReqVo, ServiceDeployRecord existingRecord);

    String deployApp4Update(ApplicationInfoReqVo applicationInfoReqVo, String deployProjectId);

    void checkRepository(ApplicationInfoReqVo applicationInfoReqVo);
}
