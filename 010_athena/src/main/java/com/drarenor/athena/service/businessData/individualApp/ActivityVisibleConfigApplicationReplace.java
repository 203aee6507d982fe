/*
 * Spring bean that specialises AbstractApplicationReplace for activity visible config business
 * data. It passes the ActivityVisibleConfigBusinessDataOperate to the superclass constructor and
 * inherits every other behaviour.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.ActivityVisibleConfigBusinessDataDto;
import com.drarenor.athena.service.businessData.ActivityVisibleConfigBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class ActivityVisibleConfigApplicationReplace extends AbstractApplicationReplace<ActivityVisibleConfigBusinessDataDto> {

    public ActivityVisibleConfigApplicationReplace(ActivityVisibleConfigBusinessDataOperate operate) {
        super(operate);
    }
}
