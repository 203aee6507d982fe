/*
 * Binds monitor rule business data to AbstractApplicationReplace as a component. The
 * MonitorRuleBusinessDataOperate it receives is handed to the superclass, which provides all the
 * behaviour.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.MonitorRuleBusinessDataDto;
import com.drarenor.athena.service.businessData.MonitorRuleBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class MonitorRuleApplicationReplace extends AbstractApplicationReplace<MonitorRuleBusinessDataDto> {

    public MonitorRuleApplicationReplace(MonitorRuleBusinessDataOperate operate) {
        super(operate);
    }
}
