package com.drarenor.athena.domain.dmc;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.DMCConfig;
import com.drarenor.athena.config.ModuleConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The user token background jobs send to the DMC: signs the dmc.* account in to IAM on each call, as the login answer
 * does not tell how long its token lives.
 */
@Component
public class DMCTokenBean {

    @Autowired
    private DMCConfig dmcConfig;
    @Autowired
    private ModuleConfig moduleConfig;

    public String getToken() {
        JSONObject login = new JSONObject();
        login.put("tenantId", dmcConfig.getTenantId());
        login.put("userId", dmcConfig.getUserId());
        login.put("name", dmcConfig.getUserId());
        login.put("password", dmcConfig.getPassword());
        JSONObject res = JSON.parseObject(HttpUtil.post(moduleConfig.getIam().getDomain() + "/api/iam/v2/identity/login", login.toJSONString()));
        if (res == null || res.getString("token") == null) {
            throw new BusinessException("dmc account login failed");
        }
        return res.getString("token");
    }
}
