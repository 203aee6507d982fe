package com.drarenor.athena.utils;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.domain.esp.response.StdData;

import java.util.Map;

/**
 * ESP (integration bus) payloads.
 */
public class EspCommonUtils {

    /**
     * The std_data of an ESP call-back, read into StdData by field name.
     */
    public static StdData toStdData(Map<String, Object> stdData) {
        return stdData == null ? null : JSON.parseObject(JSON.toJSONString(stdData), StdData.class);
    }
}
