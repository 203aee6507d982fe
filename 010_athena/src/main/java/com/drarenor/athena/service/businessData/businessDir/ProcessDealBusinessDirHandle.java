/*
 * Copies processes from a source application and branch into the target application.
 */
package com.drarenor.athena.service.businessData.businessDir;

import com.drarenor.athena.dto.businessData.ProcessDataBusinessDataDto;
import com.drarenor.athena.service.businessData.individualApp.ProcessApplicationReplace;

import org.springframework.stereotype.Component;

@Component
public class ProcessDealBusinessDirHandle extends AbstractDealBusinessDirHandle<ProcessDataBusinessDataDto> {

    /**
     * Processes are matched on processId, so the business code given must be a processId.
     */
    public ProcessDealBusinessDirHandle(ProcessApplicationReplace replace) {
        super(replace, "processId", "application");
    }
}
