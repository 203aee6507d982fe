package com.drarenor.athena.dto.pageDesign;

import com.drarenor.athena.domain.pagedesign.PageDesign;
import lombok.Data;

@Data
public class SearchPageDesignCodeReqDto {
    private String application;
    private String serviceCode;
    private String modelCode;

    /**
     * The page design holding the keys the page designs of a model are searched by.
     */
    public PageDesign convertPageDesign() {
        PageDesign pageDesign = new PageDesign();
        pageDesign.setApplication(application);
        pageDesign.setServiceCode(serviceCode);
        pageDesign.setSimpleModelCode(modelCode);
        return pageDesign;
    }
}
