/*
 * One page of results; lists holds the page's items, typed by T.
 */
package com.drarenor.athena.http.dataCenter.dto;

import lombok.Data;

@Data
public class PaginationResDto<T> {
    private Long totalCount;
    private Long pageNum;
    private Long pageSize;
    private T lists;
}
