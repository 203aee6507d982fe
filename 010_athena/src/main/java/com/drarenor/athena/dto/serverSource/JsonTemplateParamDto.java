package com.drarenor.athena.dto.serverSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import lombok.Data;

/**
 * The values put into the backend's env and routing JSON templates (presets backendEnvJson and
 * backendRoutingJson): each ${name} of the template is replaced by the field of that name.
 */
@Data
public class JsonTemplateParamDto {
    private String appToken;
    private String tenantId;
    private String application;
    private String serviceCode;
    private String envCode;
    private String cloud;
    private String area;
    private String hostId;
    private String dbId;

    /**
     * The template with every ${field} of a set field replaced; placeholders of unset fields stay.
     */
    public String formatJson(String template) {
        if (template == null) {
            return null;
        }
        String result = template;
        JSONObject params = (JSONObject) JSON.toJSON(this);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() != null) {
                result = result.replace("${" + param.getKey() + "}", String.valueOf(param.getValue()));
            }
        }
        return result;
    }
}
