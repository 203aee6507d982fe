package com.drarenor.athena.agiledata.synonym.domain.po;

import java.util.List;

import lombok.Data;

/**
 * One page of a list: the rows, the page asked for and the total count.
 */
@Data
public class PageVo<T> {
    private List<T> list;
    private int pageNo;
    private int pageSize;
    private long total;
    private int totalPage;
}
