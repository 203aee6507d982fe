package com.drarenor.athena.dto;

import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dto.activity.ActivityCopyVo;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.Task;

import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * A request to copy a case (project, task, data entry, detect, report or template) under new codes for the given
 * tenants (tenantIds separated by ";").
 */
@Data
public class CaseCopyReqDto {
    private String objectId;
    private String tenantIds;
    private String projectCode;
    private String newProjectCode;
    private String newProjectName;
    private String taskCode;
    private String newTaskCode;
    private String newTaskName;
    private String dataEntryCode;
    private String newDataEntryCode;
    private String newDataEntryName;
    private String detectCode;
    private String newDetectCode;
    private String newDetectName;
    private String reportCode;
    private String newReportCode;
    private String newReportName;
    /** the copy's project: the new main project of a copied sub-project, the new project of its copied task */
    private String primaryProjectCode;
    /** the translations of the copy's name, {"name": {locale: text}} (see TranslateService.translateCopyName) */
    private Map<String, Map<String, String>> lang;

    /**
     * The tenants to copy for must be given.
     */
    public CaseCopyReqDto validateTenantIds() {
        if (StringUtils.isBlank(tenantIds)) {
            throw new BusinessException("tenantIds cannot be empty");
        }
        return this;
    }

    /**
     * A report copy needs the report to copy and the copy's name.
     */
    public CaseCopyReqDto validateReportInfo() {
        if (StringUtils.isAnyBlank(reportCode, newReportName)) {
            throw new BusinessException("reportCode and newReportName cannot be empty");
        }
        return this;
    }

    /**
     * The copy of the report (the activity) for the tenants, under the new code and name.
     */
    public ActivityCopyVo createNewActivityCopyVo(Neo4jActivity activity) {
        return ActivityCopyVo.builder().code(reportCode).resCode(activity.getResCode()).pattern(activity.getPattern())
                .category(activity.getCategory()).categoryAbi(activity.getCategoryAbi()).application(activity.getNameSpace())
                .newCode(newReportCode).newResCode(newReportCode).newName(newReportName).lang(lang)
                .isUcTbb(false).tenantId(tenantIds).build();
    }

    /**
     * The copy of the task a manually started project runs, for the same tenants, belonging to the project's copy.
     */
    public static CaseCopyReqDto baseProjectCodeCreateNewCaseCopyDtoAboutTest(CaseCopyReqDto project, Task task) {
        CaseCopyReqDto dto = new CaseCopyReqDto();
        dto.setTenantIds(project.getTenantIds());
        dto.setTaskCode(task.getCode());
        dto.setNewTaskName(task.getName());
        dto.setPrimaryProjectCode(project.getNewProjectCode());
        return dto;
    }

    /**
     * The copy of the index-th sub-project of a copied main project: same tenants, the new main project, named after
     * the main project's copy.
     */
    public static CaseCopyReqDto baseParentCreateNewCaseCopyDtoAboutSubProject(CaseCopyReqDto parent, int index, Project subProject) {
        CaseCopyReqDto dto = new CaseCopyReqDto();
        dto.setTenantIds(parent.getTenantIds());
        dto.setProjectCode(subProject.getCode());
        dto.setNewProjectName(parent.getNewProjectName() + "_" + (index + 1));
        dto.setPrimaryProjectCode(parent.getNewProjectCode());
        return dto;
    }
}
