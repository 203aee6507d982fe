/*
 * Declares the operations on backend service records (BackendServicePO). Changes take a record or
 * a ServiceCodeSaveVo. Lookups are keyed by database id, service code and tenant id and return one
 * record or a list. The remaining steps take only an application code, and one of them maps an
 * InputStream to another. The interface holds no state, and nothing in its signatures fixes an
 * order of calls.
 */
package com.drarenor.athena.service.ServerSource;

import com.drarenor.athena.domain.modeldesign.BackendServicePO;
import com.drarenor.athena.dto.serverSource.ServerSourceInfoResVo;
import com.drarenor.athena.dto.serverSource.ServiceCodeSaveVo;
import java.io.InputStream;
import java.util.List;

public interface BackendService {
    void createServiceCode(BackendServicePO backendServicePO);

    void updateServiceCode(BackendServicePO backendServicePO);

    void editServiceCode(ServiceCodeSaveVo serviceCodeSaveVo);

    void deleteServiceCode(ServiceCodeSaveVo serviceCodeSaveVo);

    List<BackendServicePO> getAllSuccessBackendServiceList();

    void validateServiceCodeIsRegistry(BackendServicePO backendServicePO);

    void moveOldData();

    BackendServicePO checkDBIdIsUsed(String dbId);

    List<BackendServicePO> selectDBIdIsUsed(String dbId);

    List<BackendServicePO> selectDBIdIsUsedByTenantId(String dbId, String tenantId);

    void installServiceCode(String tenantId);

    List<BackendServicePO> getCurTenantIdCustomServiceInfo();

    void tryCreateService(String application);

    void tryCreateServiceV2(String application);

    List<ServerSourceInfoResVo.ApplicationInfoVo> getApplicationsByServiceCode(List<String> serviceCodes, String tenantId);

    BackendServicePO selectBackendService(String serviceCode, String tenantId);

    InputStream renameFile(String application, InputStream inputStream);

    void tryDeployApp(String application);
}
