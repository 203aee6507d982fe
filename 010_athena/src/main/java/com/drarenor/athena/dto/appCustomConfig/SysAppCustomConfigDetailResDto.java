/*
 * Turns a stored system plugin config into its detail answer. It copies same-named properties with
 * Spring BeanUtils and rebuilds the controls as CustomControlResDto.
 */
package com.drarenor.athena.dto.appCustomConfig;

import com.drarenor.athena.mongodb.domain.appCustomConfig.SysApplicationCustomConfig;

import java.util.List;

import lombok.Data;

import org.springframework.beans.BeanUtils;

/**
 * A system plugin config with its controls as DTOs and the tenants it is shared to.
 */
@Data
public class SysAppCustomConfigDetailResDto {
    private String adpCode;
    private String adpTenantId;
    private String name;
    private List<CustomControlResDto> customControl;
    private List<SysApplicationCustomConfigShareDto> shareTenantIdList;

    public static SysAppCustomConfigDetailResDto create(SysApplicationCustomConfig sysApplicationCustomConfig) {
        SysAppCustomConfigDetailResDto dto = new SysAppCustomConfigDetailResDto();
        // customControl is excluded because its element type differs from the source's. The
        // converted list is empty, not null, when the source has no controls.
        BeanUtils.copyProperties(sysApplicationCustomConfig, dto, "customControl");
        dto.setCustomControl(CustomControlResDto.create(sysApplicationCustomConfig.getCustomControl()));
        return dto;
    }
}
