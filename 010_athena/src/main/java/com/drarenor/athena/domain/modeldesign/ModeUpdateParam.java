package com.drarenor.athena.domain.modeldesign;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A model of a service to update (by code) with the APIs bound to it and its switches.
 */
@Data
@Accessors(chain = true)
public class ModeUpdateParam {
    private String application;
    private String code;
    private String serviceCode;
    private Model model;
    private List<RelevanceApiInfo> bindApiList;
    private JSONObject switchCfg;
}
