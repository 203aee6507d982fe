package com.drarenor.athena.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of results: curPageNum is 1-based, limit is the page size, total the count of all matches.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Pagination<T> {
    private Integer curPageNum;
    private Integer totalPageNum;
    private Integer limit;
    private Long total;
    private List<T> data;

    /**
     * Raw on purpose: callers build a page of any element type and return it as the page type of their method.
     */
    @SuppressWarnings("rawtypes")
    public static PaginationBuilder builder() {
        return new PaginationBuilder();
    }
}
