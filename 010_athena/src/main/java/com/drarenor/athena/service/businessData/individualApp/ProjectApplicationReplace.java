/*
 * Component tying AbstractApplicationReplace to project business data. Its only code passes the
 * injected ProjectBusinessDataOperate to the superclass.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.ProjectBusinessDataDto;
import com.drarenor.athena.service.businessData.ProjectBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class ProjectApplicationReplace extends AbstractApplicationReplace<ProjectBusinessDataDto> {

    public ProjectApplicationReplace(ProjectBusinessDataOperate operate) {
        super(operate);
    }
}
