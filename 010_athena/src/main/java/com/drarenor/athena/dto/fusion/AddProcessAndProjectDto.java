package com.drarenor.athena.dto.fusion;

import com.drarenor.athena.domain.user.OperationUnit;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.process.ProcessConfig;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * A process (its properties copied over) and the project it is carried into (projectCode); synchronizeNames derives
 * the project's name, description and translations from the process.
 */
@Data
public class AddProcessAndProjectDto {
    private String application;
    private String processId;
    private String projectCode;
    private String processName;
    private String description;
    private String tenantId;
    private String adpStatus;
    private String adpVersion;
    private OperationUnit eocInfo;
    private ProcessConfig processConfig;
    private Map<String, MultiLanguageDTO> lang;
    private String projectName;
    private String projectDescription;
    private Map<String, MultiLanguageDTO> projectLang;

    /**
     * The project is named as the process config names it (projectName, projectDescription), else after the
     * process; its "name" translations are those of the config's project name, else of the process name.
     */
    public void synchronizeNames() {
        boolean configName = processConfig != null && StringUtils.isNotBlank(processConfig.getProjectName());
        this.projectName = configName ? processConfig.getProjectName() : processName;
        this.projectDescription = processConfig != null && StringUtils.isNotBlank(processConfig.getProjectDescription())
                ? processConfig.getProjectDescription() : description;
        this.projectLang = new HashMap<>();
        if (lang != null) {
            MultiLanguageDTO name = configName && lang.containsKey("projectName") ? lang.get("projectName") : lang.get("processName");
            if (name != null) {
                projectLang.put("name", name);
            }
        }
    }
}
