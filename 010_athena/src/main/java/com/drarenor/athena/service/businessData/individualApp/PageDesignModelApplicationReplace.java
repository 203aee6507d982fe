/*
 * Page design model variant of AbstractApplicationReplace, created by Spring with a
 * PageDesignModelBusinessDataOperate. That operate goes unchanged to the superclass, and no method
 * is overridden.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.PageDesignModelBusinessDataDto;
import com.drarenor.athena.service.businessData.PageDesignModelBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class PageDesignModelApplicationReplace extends AbstractApplicationReplace<PageDesignModelBusinessDataDto> {

    public PageDesignModelApplicationReplace(PageDesignModelBusinessDataOperate operate) {
        super(operate);
    }
}
