package com.drarenor.athena.http;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;

/**
 * Shared by the HTTP helpers: an answer is {"code":0,...} on success, anything else fails with
 * its msg.
 */
public class BaseApiHelper {

    protected void parseResponse(JSONObject responseObj) {
        if (responseObj == null) {
            throw new BusinessException("empty response");
        }
        Integer code = responseObj.getInteger("code");
        if (code == null || code != 0) {
            throw new BusinessException(String.valueOf(code), responseObj.getString("msg"));
        }
    }
}
