package com.drarenor.athena.dto;

import lombok.Data;

/**
 * A page request: the 1-based page number, the page size, the search condition (a keyword or a typed
 * condition) and the advanced query, which takes precedence over a keyword where a query reads both.
 */
@Data
public class PageReqCondition<T> {
    private Integer pageNum = 1;
    private Integer pageSize = 10;
    private T condition;
    private AdvancedQueryParams advancedQueryParams;
}
