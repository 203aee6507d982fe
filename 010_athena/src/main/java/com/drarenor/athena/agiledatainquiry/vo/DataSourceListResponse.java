package com.drarenor.athena.agiledatainquiry.vo;

import lombok.Data;

@Data
public class DataSourceListResponse {
    private int total;
}
