/*
 * Lists data sources for a paging request; the response carries only their total count.
 */
package com.drarenor.athena.agiledatainquiry.service;

import com.drarenor.athena.agiledatainquiry.domain.datasource.DataSourceListReq;
import com.drarenor.athena.agiledatainquiry.vo.DataSourceListResponse;

public interface DataSourceService {
    DataSourceListResponse getList(DataSourceListReq req);
}
