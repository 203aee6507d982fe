/*
 * Generic paged-query wrapper: a total count plus a results payload of any type T.
 */
package com.drarenor.athena.vo.workbench;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PageQueryVO<T> {
    private Long totalResults;
    private T results;
}
