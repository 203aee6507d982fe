/*
 * Lombok @Data holder that pairs a model id and service code with language JSON.
 */
package com.drarenor.athena.domain.modeldesign;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

@Data
public class ModelLangVo {

    private String  modelId;

    private JSONObject lang;

    private String serviceCode;
}
