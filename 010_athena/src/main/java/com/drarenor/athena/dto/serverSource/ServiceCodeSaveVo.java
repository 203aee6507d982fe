package com.drarenor.athena.dto.serverSource;

import com.drarenor.athena.domain.modeldesign.BackendServicePO;
import com.drarenor.athena.validate.ValidateGroup;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;

/**
 * A custom backend service as the page sends it: the code and one cloud with its areas; objectId names the
 * region to edit or delete.
 */
@Data
public class ServiceCodeSaveVo {
    @NotBlank(message = "objectId 不能为空", groups = {ValidateGroup.modify.class, ValidateGroup.Delete.class})
    private String objectId;
    @NotBlank(message = "serviceCode 不能为空", groups = {ValidateGroup.Save.class, ValidateGroup.modify.class, ValidateGroup.Delete.class})
    private String serviceCode;
    private String cloud;
    private List<BackendServicePO.Area> areas;

    /**
     * A registered custom service with the sent cloud as its one region (none when no cloud is sent).
     */
    public BackendServicePO convertBackendServicePO() {
        BackendServicePO backendServicePO = new BackendServicePO();
        backendServicePO.setServiceCode(serviceCode);
        backendServicePO.setType("custom");
        backendServicePO.setStatus("success");
        List<BackendServicePO.Region> regions = new ArrayList<>();
        if (StringUtils.isNotBlank(cloud)) {
            BackendServicePO.Region region = new BackendServicePO.Region();
            region.setRegionId(new ObjectId().toHexString());
            region.setCloud(cloud);
            region.setAreas(areas == null ? new ArrayList<>() : areas);
            regions.add(region);
        }
        backendServicePO.setRegions(regions);
        return backendServicePO;
    }
}
