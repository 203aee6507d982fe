/*
 * Builder-made page of data-view info results, giving the overall total and the current page
 * number beside the listed views.
 */
package com.drarenor.athena.domain.modeldesign.dateview;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@EqualsAndHashCode
@ToString
@Getter
@Setter
public class SearchViewsSelectPageResponse {
    List<GetDataViewInfoResponse> viewInfos;
    private Long total;
    private Integer curPageNum;
}
