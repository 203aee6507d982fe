/*
 * Pairs a kit assignment JSON object with the tenant ids it targets.
 */
package com.drarenor.athena.domain.kitdesign;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * 发布套件分派信息
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PublishKitAssignInfo {

    /**
     * Chained setters return this, so both fields can be set in one expression.
     */
    private JSONObject kitAssign;
    private List<String> targetTenantIds;

}
