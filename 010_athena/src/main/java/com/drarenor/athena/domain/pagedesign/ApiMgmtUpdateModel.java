/*
 * Wraps a list of API base-info entries for one update request.
 */
package com.drarenor.athena.domain.pagedesign;

import java.util.List;

import lombok.Data;

@Data
public class ApiMgmtUpdateModel {
    private List<ApiMgmtBaseInfo> apiList;
}
