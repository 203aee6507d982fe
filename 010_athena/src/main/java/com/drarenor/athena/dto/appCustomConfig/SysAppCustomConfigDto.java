/*
 * Carries a system plugin config between the designer and storage.
 * createSysApplicationCustomConfig and create copy properties in each direction, matched by name
 * and type with Spring BeanUtils.
 */
package com.drarenor.athena.dto.appCustomConfig;

import com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRes;
import com.drarenor.athena.mongodb.domain.appCustomConfig.SysApplicationCustomConfig;
import com.drarenor.athena.validate.ValidateGroup;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.Data;

import org.springframework.beans.BeanUtils;

/**
 * Request and list form of a system (tenant-level) plugin config; refCount is the number of
 * applications using it.
 */
@Data
public class SysAppCustomConfigDto {
    /**
     * adpCode is checked only for delete and modify; no field of this class is checked on save.
     */
    @NotBlank(message = "adpCode is empty", groups = {ValidateGroup.Delete.class, ValidateGroup.modify.class})
    private String adpCode;
    private String adpTenantId;
    private String name;
    private List<CustomControlRes> customControl;
    private List<SysApplicationCustomConfigShareDto> shareTenantIdList;
    /**
     * refCount is a figure for the list view; it reaches the entity only if the entity has a
     * matching property.
     */
    private Integer refCount;

    /**
     * The copy is shallow, so the entity shares any list it copies from this DTO.
     */
    public SysApplicationCustomConfig createSysApplicationCustomConfig() {
        SysApplicationCustomConfig sysApplicationCustomConfig = new SysApplicationCustomConfig();
        BeanUtils.copyProperties(this, sysApplicationCustomConfig);
        return sysApplicationCustomConfig;
    }

    public static SysAppCustomConfigDto create(SysApplicationCustomConfig sysApplicationCustomConfig) {
        SysAppCustomConfigDto dto = new SysAppCustomConfigDto();
        BeanUtils.copyProperties(sysApplicationCustomConfig, dto);
        return dto;
    }
}
