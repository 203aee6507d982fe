/*
 * Groups an application's home page data: a generic overview value plus DTD flow, data-entry and
 * report activity lists, with Lombok generating the accessors.
 */
package com.drarenor.athena.mongodb.domain.application;

import com.drarenor.athena.dto.activity.ActivityDto;

import java.util.List;

import lombok.Data;

/**
 * 应用首页数据传输对象
 */
@Data
public class ApplicationHomePageData<T> {
    /**
     * 应用概况数据
     */
    private T applicationOverView;

    /**
     * DTD流程数据
     */
    private ApplicationDTDFlow applicationDTDFlow;

    /**
     * 数据录入列表数据
     */
    private List<ActivityDto> dataEntryList;

    /**
     * 报表数据
     */
    private List<ActivityDto> reportList;

    public ApplicationHomePageData(T applicationOverView) {
        this.applicationOverView = applicationOverView;
    }
}
