package com.drarenor.athena.domain.modeldesign;

import com.drarenor.athena.dto.serverSource.ServiceCodeSaveVo;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A backend service of a tenant: its code, how it was made (type "custom" or "modelDriver"), the state of its
 * creation task and the clouds (regions), areas and resources (ECS hosts, RDS databases) it runs on.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Document("backendService")
public class BackendServicePO extends MongoBaseDto {
    @Id
    private String id;
    private String adpTenantId;
    private String serviceCode;
    private String type;
    private String serviceType;
    private String dataType;
    private String taskId;
    private String status;
    private List<Region> regions;

    /**
     * Takes the cloud and areas of the edited region (the one whose regionId is the request's objectId).
     */
    public void editInfo(ServiceCodeSaveVo serviceCodeSaveVo) {
        for (Region region : regions) {
            if (region.getRegionId().equals(serviceCodeSaveVo.getObjectId())) {
                if (serviceCodeSaveVo.getCloud() != null) {
                    region.setCloud(serviceCodeSaveVo.getCloud());
                }
                if (serviceCodeSaveVo.getAreas() != null) {
                    region.setAreas(serviceCodeSaveVo.getAreas());
                }
            }
        }
    }

    @Data
    public static class Region {
        private String regionId;
        private String cloud;
        private List<Area> areas;
    }

    @Data
    public static class Area {
        private String area;
        private String domain;
        private List<Resource> resources;
    }

    @Data
    public static class Resource {
        private String type;
        private String sid;
        private String name;
    }
}
