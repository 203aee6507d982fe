/*
 * Request wrapper pairing a typed value with optional paging index and size.
 */
package com.drarenor.athena.base;

import lombok.Data;

@Data
public class ParamBean<T> {
    private Integer pageIndex;
    private Integer pageSize;
    private T value;
}
