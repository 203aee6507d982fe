package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.PageDesignModelBusinessDataDto;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;

import org.springframework.stereotype.Component;

/**
 * A page design model, keyed by code within its serviceCode (the application argument is the service code).
 */
@Component
public class PageDesignModelBusinessDataOperate extends MongoBusinessDataOperate<PageDesignModelBusinessDataDto, PageDesignModel> {

    public PageDesignModelBusinessDataOperate() {
        super(PageDesignModel.class, "code", "serviceCode", false, PageDesignModelBusinessDataDto::new, PageDesignModelBusinessDataDto::getPageDesignModel, PageDesignModelBusinessDataDto::setPageDesignModel);
    }
}
