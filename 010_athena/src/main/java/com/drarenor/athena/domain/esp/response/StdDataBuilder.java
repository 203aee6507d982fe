package com.drarenor.athena.domain.esp.response;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds the std_data answered to the ESP: a successful execution (code "0") with no parameters.
 */
public final class StdDataBuilder {

    private StdDataBuilder() {
    }

    public static StdData build() {
        JSONObject execution = new JSONObject();
        execution.put("code", "0");
        execution.put("description", "");
        JSONObject result = new JSONObject();
        result.put("execution", execution);
        result.put("parameter", new JSONObject());
        StdData stdData = new StdData();
        stdData.setEaiResult(result.toJSONString());
        return stdData;
    }
}
