/*
 * Carries a page design code and the data views to reorder for it; Lombok @Data supplies accessors
 * and a no-args constructor.
 */
package com.drarenor.athena.domain.modeldesign.dateview.requestandresponse;

import com.drarenor.athena.domain.modeldesign.dateview.DataView;

import java.util.List;

import lombok.Data;

@Data
public class SortDataViewQuerysRequest {
    /**
     * 页面code
     */
    private String pageDesignCode;

    /**
     * 需要排序的数据视图
     */
    private List<DataView> dataViewQuerys;
}
