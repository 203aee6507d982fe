/*
 * Carries an application plugin config between the designer and storage.
 * createApplicationCustomConfig copies it into the stored entity, and the two create overloads
 * copy a stored application config or a system config back, each through Spring BeanUtils, which
 * matches properties by name and type.
 */
package com.drarenor.athena.dto.appCustomConfig;

import com.drarenor.athena.mongodb.domain.appCustomConfig.ApplicationCustomConfig;
import com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRes;
import com.drarenor.athena.mongodb.domain.appCustomConfig.SysApplicationCustomConfig;
import com.drarenor.athena.validate.ValidateGroup;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.beans.BeanUtils;

/**
 * Request and list form of an application-level plugin config (a system plugin used by the
 * application is listed in the same form).
 */
@Data
public class AppCustomConfigDto {
    private String id;
    /**
     * adpCode must be present to delete or modify, but it is not checked when saving.
     */
    @NotBlank(message = "adpCode is empty", groups = {ValidateGroup.Delete.class, ValidateGroup.modify.class})
    private String adpCode;
    /**
     * application is checked in all three groups: save, modify and delete.
     */
    @NotBlank(message = "application is empty", groups = {ValidateGroup.Save.class, ValidateGroup.modify.class, ValidateGroup.Delete.class})
    private String application;
    private String name;
    private String appId;
    private String description;
    private Map<String, Map<String, String>> lang;
    private String path;
    private String chunkName;
    private Boolean isMF;
    private String remoteName;
    private String exposedModule;
    private List<CustomControlRes> customControl;

    /**
     * BeanUtils copies shallowly, so the entity shares this DTO's lang map and customControl list
     * rather than getting copies.
     */
    public ApplicationCustomConfig createApplicationCustomConfig() {
        ApplicationCustomConfig applicationCustomConfig = new ApplicationCustomConfig();
        BeanUtils.copyProperties(this, applicationCustomConfig);
        return applicationCustomConfig;
    }

    public static AppCustomConfigDto create(ApplicationCustomConfig applicationCustomConfig) {
        AppCustomConfigDto dto = new AppCustomConfigDto();
        BeanUtils.copyProperties(applicationCustomConfig, dto);
        return dto;
    }

    /**
     * Properties of this DTO that have no same-named readable counterpart on the system config
     * stay null.
     */
    public static AppCustomConfigDto create(SysApplicationCustomConfig sysApplicationCustomConfig) {
        AppCustomConfigDto dto = new AppCustomConfigDto();
        BeanUtils.copyProperties(sysApplicationCustomConfig, dto);
        return dto;
    }
}
