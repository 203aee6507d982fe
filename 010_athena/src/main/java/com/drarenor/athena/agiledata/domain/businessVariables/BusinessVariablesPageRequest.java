/*
 * Query form for paging business variables: optional filters on names, types, creators and
 * editors, date ranges held as strings, and pageNum and pageSize as nullable Integers.
 */
package com.drarenor.athena.agiledata.domain.businessVariables;

import lombok.Data;

@Data
public class BusinessVariablesPageRequest {
    private String appCode;
    private String createBy;
    private String createDateEnd;
    private String createDateStart;
    private String data_name;
    private String data_type;
    private String description;
    private String editBy;
    private String editDateEnd;
    private String editDateStart;
    private String name;
    private String operationTag;
    private Integer pageNum;
    private Integer pageSize;
    private String source;
}
