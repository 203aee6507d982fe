/*
 * Pairs one page of data views with the total count used for paging; other packages build it
 * through the Lombok builder, since the all-args constructor is package-private.
 */
package com.drarenor.athena.domain.modeldesign.dateview.requestandresponse;

import com.drarenor.athena.domain.modeldesign.dateview.DataViewBase;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * 分页返回的数据结构，表格数据列表，total值用于前端分页
 */
@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class SelectPageResponse {
	private List<DataViewBase> dataViews;
	private Long total;
}
