package com.drarenor.athena.http.deploymentDevPlatform.dto;

import com.drarenor.athena.domain.modeldesign.ServiceDeployRecord;

import java.util.Map;

import lombok.Data;

/**
 * The opening of one backend service's server sources in one cloud area (OpenServerSource): the host and
 * database, the backend's env and routing JSON and ingress, and the image to run (preset backendImageInfo).
 */
@Data
public class OpenServerSourceReqDto {
    private String tenantId;
    private String appId;
    private String serviceCode;
    private String cloud;
    private String area;
    private String hostId;
    private String dbId;
    private String backendEnv;
    private String backendRouting;
    private String ingress;
    private Map<String, String> imageInfo;

    public static OpenServerSourceReqDto create(ServiceDeployRecord serviceDeployRecord, Map<String, String> imageInfo) {
        OpenServerSourceReqDto dto = new OpenServerSourceReqDto();
        dto.setTenantId(serviceDeployRecord.getAdpTenantId());
        dto.setAppId(serviceDeployRecord.getApplication());
        dto.setServiceCode(serviceDeployRecord.getServiceCode());
        dto.setCloud(serviceDeployRecord.getCloud());
        dto.setArea(serviceDeployRecord.getArea());
        ServiceDeployRecord.RequestParam req = serviceDeployRecord.getReq();
        if (req != null) {
            dto.setHostId(req.getHostId());
            dto.setDbId(req.getDbId());
            dto.setBackendEnv(req.getBackendEnv());
            dto.setBackendRouting(req.getBackendRouting());
            dto.setIngress(req.getIngress());
        }
        dto.setImageInfo(imageInfo);
        return dto;
    }
}
