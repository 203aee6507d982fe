/*
 * Page number and page size, posted as JSON to list data sources.
 */
package com.drarenor.athena.agiledatainquiry.domain.datasource;

import lombok.Data;

@Data
public class DataSourceListReq {
    private int pageNum;
    private int pageSize;
}
