/*
 * Turns a stored application plugin config into its detail answer. create copies each same-named
 * property with Spring BeanUtils, except customControl, which it rebuilds through
 * CustomControlResDto.create.
 */
package com.drarenor.athena.dto.appCustomConfig;

import com.drarenor.athena.mongodb.domain.appCustomConfig.ApplicationCustomConfig;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.beans.BeanUtils;

/**
 * An application-level plugin config with its controls as DTOs.
 */
@Data
public class AppCustomConfigDetailResDto {
    private String id;
    private String adpCode;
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
    private List<CustomControlResDto> customControl;

    public static AppCustomConfigDetailResDto create(ApplicationCustomConfig applicationCustomConfig) {
        AppCustomConfigDetailResDto dto = new AppCustomConfigDetailResDto();
        // customControl is skipped because the source items are CustomControlRes and this field
        // wants CustomControlResDto. The next call converts them, and gives an empty list when the
        // source list is null.
        BeanUtils.copyProperties(applicationCustomConfig, dto, "customControl");
        dto.setCustomControl(CustomControlResDto.create(applicationCustomConfig.getCustomControl()));
        return dto;
    }
}
