package com.drarenor.athena.service.tenant;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public interface TenantService {

    JSONObject getTenantInfoByToken(String token);

    String getTenantByToken(String token);

    /**
     * The tenants of the token's user: id, name, sid, teamId.
     */
    List<JSONObject> queryUserTenants(String token);
}
