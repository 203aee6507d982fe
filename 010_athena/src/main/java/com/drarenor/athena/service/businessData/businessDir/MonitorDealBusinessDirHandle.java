/*
 * Copies a business object's monitor rules from a source application and branch into the target
 * application.
 */
package com.drarenor.athena.service.businessData.businessDir;

import com.drarenor.athena.dto.businessData.MonitorRuleBusinessDataDto;
import com.drarenor.athena.service.businessData.individualApp.MonitorRuleApplicationReplace;

import org.springframework.stereotype.Component;

@Component
public class MonitorDealBusinessDirHandle extends AbstractDealBusinessDirHandle<MonitorRuleBusinessDataDto> {

    /**
     * Monitor rules are matched by businessCode and scoped by application, with the copy shaped by
     * the monitor-rule replace.
     */
    public MonitorDealBusinessDirHandle(MonitorRuleApplicationReplace replace) {
        super(replace, "businessCode", "application");
    }
}
