/*
 * A query action that supplies data, as in a tree's dataSources: its parameters, a data view query
 * kept as raw JSON, a paging switch, free-form paras and per-locale texts.
 */
package com.drarenor.athena.domain.dsl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class TmQueryAction {
    private String actionId;
    private String actionName;
    private List<ActionParameterMapping> actionParams;
    private JSONObject dataViewQuery;
    private Boolean enablePaging;
    private Map<String,MultiLanguageDTO> lang;
    private Map<String,Object> paras;
    /**
     * A primitive int, so this reads 0 when not sent.
     */
    private int sequence;
    private String serviceName;
    private String title;
    private String type;
    private String viewCode;
}
