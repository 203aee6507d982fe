/*
 * Request body with filter and paging fields for a query; Lombok's @Data generates the getters and
 * setters, and any field a caller leaves unset keeps the default declared here.
 */
package com.drarenor.athena.http.dataCenter.dto;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Data;

@Data
public class DictManagementReqDto {

    /**
     * 模型Name
     */
    private String name;
    /**
     * 模型enName
     */
    private String enName;

    /**
     * 模型udid
     */
    private String udid;
    /**
     * 模型IdList
     */
    private Collection idList;

    /**
     * 租户id
     */
    private String tenantId;

    /**
     * 隐藏标识 0-隐藏
     */
    private Integer invisible = 1;

    /**
     * 状态 2-启用
     */
    private Integer state = 2;

    /**
     * 所属系统list
     */
    private Collection<Integer> systemIdList = new ArrayList<>();

    /**
     * Paging starts at page 1 with 10 rows unless a caller overrides it.
     */
    private long pageNum = 1;
    private long pageSize = 10;
}
