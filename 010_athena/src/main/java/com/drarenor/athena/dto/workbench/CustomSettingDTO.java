/*
 * Carries an application identifier and its workbench custom settings; both fields must be
 * non-null, though an empty settings list still passes validation.
 */
package com.drarenor.athena.dto.workbench;

import com.drarenor.athena.mongodb.domain.workBench.WorkBenchAppCustomSetting;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class CustomSettingDTO {

    @NotNull(message = "application不能为空")
    private String application;

    @NotNull(message = "customSettings不能为空")
    private List<WorkBenchAppCustomSetting> customSettings;
}
