/*
 * Request with filter and paging fields for a query; Lombok's @Data supplies the accessors, and
 * idList and systemIdList start as empty lists rather than null.
 */
package com.drarenor.athena.http.dataCenter.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Data;

@Data
public class ExpressionTypeReqDto {
    private String name;

    private String zhName;

    // the state of ExpressionTypeDo
    // 状态，1-停用 2-启用 3-数据标准禁用
    private Integer state = 2;

    // 隐藏标识 0-隐藏
    private Integer invisible = 1;

    private String tenantId;

    private List<Long> idList = new ArrayList<>();

    // 所属系统list
    private Collection<Integer> systemIdList = new ArrayList<>();

    /**
     * By default this asks for the first page of 10 rows.
     */
    private long pageNum = 1;
    private long pageSize = 10;

}
