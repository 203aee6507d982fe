/*
 * Reads and writes page views as business data, one record per code within an application.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.PageViewBusinessDataDto;
import com.drarenor.athena.mongodb.domain.task.PageView;

import org.springframework.stereotype.Component;

/**
 * A page view, keyed by code.
 */
@Component
public class PageViewBusinessDataOperate extends MongoBusinessDataOperate<PageViewBusinessDataDto, PageView> {

    /**
     * The process and task operates also reach page views through this bean when they write or
     * delete their own data.
     */
    public PageViewBusinessDataOperate() {
        super(PageView.class, "code", "application", true, PageViewBusinessDataDto::new, PageViewBusinessDataDto::getPageView, PageViewBusinessDataDto::setPageView);
    }
}
