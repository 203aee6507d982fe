/*
 * Paged IAM application query; params carries the query conditions as JSON.
 */
package com.drarenor.athena.http.iam.dto;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

@Data
public class IamAppInfosReq {
    private int pageNum;
    private int pageSize;
    private JSONObject params;
}
