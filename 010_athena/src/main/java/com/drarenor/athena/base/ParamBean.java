package com.drarenor.athena.base;

import lombok.Data;

@Data
public class ParamBean {
    private Integer pageIndex;
    private Integer pageSize;
}
