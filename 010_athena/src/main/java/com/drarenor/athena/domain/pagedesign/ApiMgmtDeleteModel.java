/*
 * Lombok data holder pairing an int source status with a list of APIs, each named by name, version
 * and tenant.
 */
package com.drarenor.athena.domain.pagedesign;

import java.util.List;

import lombok.Data;

/**
 * 行为删除模型
 */
@Data
public class ApiMgmtDeleteModel {

    private int statusId;//来源状态

    private List<ApiMgmtBaseInfo> apiList;

}
