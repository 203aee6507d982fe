/*
 * Retargets a page view DTO by calling the inherited toApplication with only params "application"
 * as the target. It then renames the page view's code when a new code is given.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.PageViewBusinessDataDto;
import com.drarenor.athena.service.businessData.PageViewBusinessDataOperate;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Makes a page view a new one under params.pageViewTargetCode in params.application.
 */
@Component
public class PageViewCodeReplace extends AbstractApplicationReplace<PageViewBusinessDataDto> {

    public PageViewCodeReplace(PageViewBusinessDataOperate operate) {
        super(operate);
    }

    @Override
    public PageViewBusinessDataDto businessDataHandle(PageViewBusinessDataDto businessDataDto, Map<String, Object> params) {
        // A null DTO, or one without a page view, is returned untouched and nothing is applied to
        // it.
        if (businessDataDto == null || businessDataDto.getPageView() == null) {
            return businessDataDto;
        }
        Map<String, Object> target = new HashMap<>();
        target.put(TARGET_APPLICATION, params.get("application"));
        toApplication(businessDataDto, target);
        // The code is set after toApplication, so this value is the final one. String.valueOf
        // turns a non-string value such as 42 into "42".
        if (params.get("pageViewTargetCode") != null) {
            businessDataDto.getPageView().setCode(String.valueOf(params.get("pageViewTargetCode")));
        }
        return businessDataDto;
    }
}
