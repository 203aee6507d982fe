package com.drarenor.athena.dto.serverSource;

import com.drarenor.athena.domain.modeldesign.BackendServicePO;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One cloud of a backend service as the page lists it (objectId is the region's id).
 */
@Data
public class BackendServiceInfoResVo {
    private String objectId;
    private String serviceCode;
    private String type;
    private String cloud;
    private List<BackendServicePO.Area> areas;

    /**
     * A not yet stored service on the given cloud, no areas.
     */
    public static BackendServiceInfoResVo initDomain(String serviceCode, String cloud) {
        BackendServiceInfoResVo vo = new BackendServiceInfoResVo();
        vo.setServiceCode(serviceCode);
        vo.setCloud(cloud);
        vo.setAreas(new ArrayList<>());
        return vo;
    }

    /**
     * One entry per region of the stored service.
     */
    public static List<BackendServiceInfoResVo> create(BackendServicePO backendServicePO) {
        List<BackendServiceInfoResVo> list = new ArrayList<>();
        for (BackendServicePO.Region region : backendServicePO.getRegions()) {
            BackendServiceInfoResVo vo = new BackendServiceInfoResVo();
            vo.setObjectId(region.getRegionId());
            vo.setServiceCode(backendServicePO.getServiceCode());
            vo.setType(backendServicePO.getType());
            vo.setCloud(region.getCloud());
            vo.setAreas(region.getAreas());
            list.add(vo);
        }
        return list;
    }
}
