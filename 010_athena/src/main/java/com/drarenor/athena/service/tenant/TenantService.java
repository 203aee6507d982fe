package com.drarenor.athena.service.tenant;

import com.alibaba.fastjson.JSONObject;

public interface TenantService {

    JSONObject getTenantInfoByToken(String token);

    String getTenantByToken(String token);
}
