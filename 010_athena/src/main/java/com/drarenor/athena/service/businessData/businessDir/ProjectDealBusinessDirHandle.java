/*
 * Copies projects from a source application and branch into the target application.
 */
package com.drarenor.athena.service.businessData.businessDir;

import com.drarenor.athena.dto.businessData.ProjectBusinessDataDto;
import com.drarenor.athena.service.businessData.individualApp.ProjectApplicationReplace;

import org.springframework.stereotype.Component;

@Component
public class ProjectDealBusinessDirHandle extends AbstractDealBusinessDirHandle<ProjectBusinessDataDto> {

    /**
     * Projects are matched on code, so the business code given must be a project code.
     */
    public ProjectDealBusinessDirHandle(ProjectApplicationReplace replace) {
        super(replace, "code", "application");
    }
}
