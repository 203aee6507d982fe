/*
 * Project list query with application, filters, search text and paging. pageNum and pageSize are
 * primitives, so they default to zero when unset.
 */
package com.drarenor.athena.dto.fusion;

import lombok.Data;

@Data
public class QueryProjectListDto {
    private String application;
    private Boolean needFilterProjectChildren;
    private int pageNum;
    private int pageSize;
    private String projectFrom;
    private String searchValue;
    private String triggerType;
}
