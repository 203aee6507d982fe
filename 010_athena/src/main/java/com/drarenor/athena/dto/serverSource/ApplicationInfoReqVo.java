/*
 * Checks an application create or edit request and turns it into the stored backend service, the
 * deploy record and the template parameters used to open the backend. Each validate method checks
 * the application code first and then the fields its form needs. validate covers the single
 * envCode, hostId and dbId form, and both batch checks cover the serverResources list. The convert
 * methods read application.getCode(), so they need a request that has passed validation. Both
 * forms go through the shared addResource, which groups resources into one region per cloud and
 * one area per area and skips duplicate entries.
 */
package com.drarenor.athena.dto.serverSource;

import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.domain.modeldesign.BackendServicePO;
import com.drarenor.athena.domain.modeldesign.ServiceDeployRecord;
import com.drarenor.athena.mongodb.domain.application.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;

/**
 * An application as the page creates or edits it, with how its backend comes about (createType: 1 a new
 * backend service on opened server sources, 2 existing service codes) and the server resources
 * (envCode "cloud_area" with host and database) to open.
 */
@Data
public class ApplicationInfoReqVo {
    /**
     * The createType values are compared with equals, so a null createType matches neither and
     * skips every check that depends on the type.
     */
    public static final Integer CREATE_BACKEND_TYPE = 1;
    public static final Integer ALREADY_BACKEND_TYPE = 2;

    /**
     * Every backend service built here gets this type; the two resource types mark the host and
     * database entries inside an area.
     */
    private static final String BACKEND_TYPE_MODEL_DRIVER = "modelDriver";
    private static final String RESOURCE_TYPE_HOST = "ECS";
    private static final String RESOURCE_TYPE_DB = "RDS";

    private Application application;
    private Integer createType;
    /**
     * This is used only when createType is 2, and it must then be non-empty.
     */
    private List<String> serviceCode;
    /**
     * These fields are the single-resource form. validate, convertBackendServicePO,
     * convertServiceDeployRecord and the no-argument convertJsonTemplateParamDto read them, and
     * envCode is split at "_" into cloud and area.
     */
    private String dbId;
    private String hostId;
    private String envCode;
    /**
     * This is the list form. The batch checks, convertBackendServicePO4Update and the cloud/area
     * convertJsonTemplateParamDto read it.
     */
    private List<ApplicationResourceVo> serverResources;

    /**
     * These values are copied into the built service, record and template parameters, and no
     * validate method checks them.
     */
    private String appToken;
    private String tenantId;
    private String tenantSid;
    private String userEmail;
    private String serviceType;
    /** 1 opens a new backend service, 2 adds areas to the existing one. */
    private String opType;
    private String taskId;
    private Boolean addFlag;

    /**
     * The single-resource check requires dbId only for a new backend; it checks neither hostId nor
     * envCode.
     */
    public void validate() {
        validateApplication();
        if (CREATE_BACKEND_TYPE.equals(createType) && StringUtils.isBlank(dbId)) {
            throw new BusinessException("dbId 不能为空");
        }
        validateServiceCode();
    }

    /**
     * serverResources must be valid only when createType is 1; with createType 2 only serviceCode
     * is required.
     */
    public void batchValidate() {
        validateApplication();
        if (CREATE_BACKEND_TYPE.equals(createType)) {
            validateServerResources();
        }
        validateServiceCode();
    }

    /**
     * serverResources are required whatever createType is, and serviceCode is not checked.
     */
    public void batchValidate4highCodeApp() {
        validateApplication();
        validateServerResources();
    }

    private void validateApplication() {
        if (application == null || StringUtils.isBlank(application.getCode())) {
            throw new BusinessException("application 不能为空");
        }
    }

    private void validateServiceCode() {
        if (ALREADY_BACKEND_TYPE.equals(createType) && CollectionUtils.isEmpty(serviceCode)) {
            throw new BusinessException("serviceCode 不能为空");
        }
    }

    private void validateServerResources() {
        if (CollectionUtils.isEmpty(serverResources)) {
            throw new BusinessException("serverResources 不能为空");
        }
        for (ApplicationResourceVo resource : serverResources) {
            // split("_") must give exactly two parts, so "aliyun_hz" passes and "aliyun" or
            // "a_b_c" fail. split drops trailing empty strings, so "aliyun_" gives one part and
            // fails.
            if (StringUtils.isBlank(resource.getEnvCode()) || resource.getEnvCode().split("_").length != 2) {
                throw new BusinessException("envCode 须为 云_区域：" + resource.getEnvCode());
            }
        }
    }

    /**
     * The application's own backend service (its code is the application code) on the one database.
     */
    public BackendServicePO convertBackendServicePO() {
        BackendServicePO backendServicePO = newBackendServicePO();
        List<BackendServicePO.Region> regions = new ArrayList<>();
        // If envCode has no "_", no region is added and the service gets an empty region list.
        if (StringUtils.isNotBlank(envCode) && envCode.contains("_")) {
            ApplicationResourceVo resource = new ApplicationResourceVo();
            resource.setEnvCode(envCode);
            resource.setHostId(hostId);
            resource.setDbId(dbId);
            // Reusing the batch grouping turns the single resource into one region with one area,
            // holding at most one host entry and one DB entry.
            addResource(regions, resource);
        }
        backendServicePO.setRegions(regions);
        return backendServicePO;
    }

    /**
     * The application's own backend service on the server resources of each cloud area.
     */
    public BackendServicePO convertBackendServicePOV2() {
        BackendServicePO backendServicePO = newBackendServicePO();
        // The list starts empty, so the regions come only from serverResources.
        backendServicePO.setRegions(convertBackendServicePO4Update(new ArrayList<>()));
        return backendServicePO;
    }

    /**
     * The backend service of a high-code application (serviceType highCode) on its cloud areas.
     */
    public BackendServicePO convertBackendServicePOV3() {
        BackendServicePO backendServicePO = convertBackendServicePOV2();
        backendServicePO.setServiceType(serviceType);
        return backendServicePO;
    }

    /**
     * The regions given with the server resources added: a new cloud becomes a new region, a new
     * area is added to its cloud's region, the resources of a known area are added to it.
     */
    public List<BackendServicePO.Region> convertBackendServicePO4Update(List<BackendServicePO.Region> oldRegions) {
        // The copy keeps the caller's list from growing, but the Region objects are shared. New
        // areas and resources found for a known cloud are therefore added to the caller's regions
        // as well, and those regions need non-null area lists.
        List<BackendServicePO.Region> regions = oldRegions == null ? new ArrayList<>() : new ArrayList<>(oldRegions);
        // A null serverResources returns the copied old regions unchanged.
        if (serverResources != null) {
            for (ApplicationResourceVo resource : serverResources) {
                addResource(regions, resource);
            }
        }
        return regions;
    }

    private BackendServicePO newBackendServicePO() {
        BackendServicePO backendServicePO = new BackendServicePO();
        backendServicePO.setServiceCode(application.getCode());
        backendServicePO.setAdpTenantId(tenantId);
        backendServicePO.setType(BACKEND_TYPE_MODEL_DRIVER);
        backendServicePO.setServiceType(serviceType);
        backendServicePO.setTaskId(taskId);
        // Every service built here starts as "pending", while ServiceCodeSaveVo builds custom
        // services directly as "success".
        backendServicePO.setStatus("pending");
        return backendServicePO;
    }

    private static void addResource(List<BackendServicePO.Region> regions, ApplicationResourceVo resource) {
        // envCode is expected as "cloud_area", with index 0 the cloud and index 1 the area. A
        // value without "_" fails here with an index error.
        String[] cloudArea = resource.getEnvCode().split("_");
        // Regions are matched by cloud, and areas inside a region by area. For example,
        // "aliyun_hz" and "aliyun_sh" give one region, aliyun, with the areas hz and sh.
        BackendServicePO.Region region = regions.stream().filter(r -> Objects.equals(r.getCloud(), cloudArea[0])).findFirst().orElse(null);
        if (region == null) {
            region = new BackendServicePO.Region();
            // Each new region gets its id from a fresh ObjectId hex string;
            // BackendServiceInfoResVo later shows this id as objectId.
            region.setRegionId(new ObjectId().toHexString());
            region.setCloud(cloudArea[0]);
            region.setAreas(new ArrayList<>());
            regions.add(region);
        }
        BackendServicePO.Area area = region.getAreas().stream().filter(a -> Objects.equals(a.getArea(), cloudArea[1])).findFirst().orElse(null);
        if (area == null) {
            area = new BackendServicePO.Area();
            area.setArea(cloudArea[1]);
            area.setResources(new ArrayList<>());
            region.getAreas().add(area);
        }
        // The host and the DB are added separately, so a resource missing one of them still
        // records the other.
        addResource(area, RESOURCE_TYPE_HOST, resource.getHostId(), resource.getHostName());
        addResource(area, RESOURCE_TYPE_DB, resource.getDbId(), resource.getDbName());
    }

    private static void addResource(BackendServicePO.Area area, String type, String sid, String name) {
        // Blank ids are skipped, and an id already listed under the same type is not added again,
        // so a repeated resource leaves one entry.
        if (StringUtils.isBlank(sid) || area.getResources().stream().anyMatch(r -> type.equals(r.getType()) && sid.equals(r.getSid()))) {
            return;
        }
        BackendServicePO.Resource resource = new BackendServicePO.Resource();
        resource.setType(type);
        resource.setSid(sid);
        resource.setName(name);
        area.getResources().add(resource);
    }

    /**
     * The opening of the application's backend on the one host and database, pending.
     */
    public ServiceDeployRecord convertServiceDeployRecord() {
        // This builds on V2 and adds the single-resource envCode, cloud, area and host/DB request;
        // cloud and area stay unset when envCode has no "_".
        ServiceDeployRecord record = convertServiceDeployRecordV2();
        record.setTaskStatus("pending");
        record.setEnvCode(envCode);
        if (StringUtils.isNotBlank(envCode) && envCode.contains("_")) {
            record.setCloud(envCode.split("_")[0]);
            record.setArea(envCode.split("_")[1]);
        }
        ServiceDeployRecord.RequestParam req = new ServiceDeployRecord.RequestParam();
        req.setHostId(hostId);
        req.setDbId(dbId);
        record.setReq(req);
        return record;
    }

    /**
     * A record of the application's backend service (code = application code) for the tenant, bound
     * to the task given (when areas are added to an opened service).
     */
    public ServiceDeployRecord convertServiceDeployRecordV2() {
        ServiceDeployRecord record = new ServiceDeployRecord();
        record.setApplication(application.getCode());
        record.setServiceCode(application.getCode());
        record.setAdpTenantId(tenantId);
        record.setType(serviceType);
        record.setTaskId(taskId);
        return record;
    }

    public JsonTemplateParamDto convertJsonTemplateParamDto() {
        // Passing null cloud and area makes the two-argument form copy envCode as it is. hostId,
        // dbId, cloud and area are then taken from the single-resource fields.
        JsonTemplateParamDto dto = convertJsonTemplateParamDto(null, null);
        dto.setHostId(hostId);
        dto.setDbId(dbId);
        if (StringUtils.isNotBlank(envCode) && envCode.contains("_")) {
            dto.setCloud(envCode.split("_")[0]);
            dto.setArea(envCode.split("_")[1]);
        }
        return dto;
    }

    public JsonTemplateParamDto convertJsonTemplateParamDto(String cloud, String area) {
        JsonTemplateParamDto dto = new JsonTemplateParamDto();
        dto.setAppToken(appToken);
        dto.setTenantId(tenantId);
        dto.setApplication(application.getCode());
        dto.setServiceCode(application.getCode());
        dto.setCloud(cloud);
        dto.setArea(area);
        // With both cloud and area given, envCode is rebuilt as "cloud_area", and host and DB come
        // from the first serverResources entry with that envCode; for example, ("aliyun","hz")
        // picks the entry "aliyun_hz". If no entry matches, hostId and dbId stay null and
        // formatJson leaves their placeholders in place.
        if (cloud != null && area != null) {
            dto.setEnvCode(cloud + "_" + area);
            if (serverResources != null) {
                serverResources.stream().filter(r -> dto.getEnvCode().equals(r.getEnvCode())).findFirst().ifPresent(r -> {
                    dto.setHostId(r.getHostId());
                    dto.setDbId(r.getDbId());
                });
            }
        } else {
            // Otherwise envCode is copied as it is, and host and DB stay unset for the caller to
            // fill.
            dto.setEnvCode(envCode);
        }
        return dto;
    }
}
