/*
 * Registers the plain AbstractApplicationReplace for page view business data, giving the
 * superclass the PageViewBusinessDataOperate. PageViewCodeReplace is a second bean over the same
 * DTO type that overrides businessDataHandle.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.PageViewBusinessDataDto;
import com.drarenor.athena.service.businessData.PageViewBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class PageViewApplicationReplace extends AbstractApplicationReplace<PageViewBusinessDataDto> {

    public PageViewApplicationReplace(PageViewBusinessDataOperate operate) {
        super(operate);
    }
}
