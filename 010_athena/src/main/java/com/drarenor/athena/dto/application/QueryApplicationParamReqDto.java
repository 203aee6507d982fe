package com.drarenor.athena.dto.application;

import lombok.Data;

@Data
public class QueryApplicationParamReqDto {
    private Integer appType;
    private String auth;
    private String condition;
    private Integer pageNum;
    private Integer pageSize;
    private String tenantId;
}
