/*
 * Section configuration built through the Lombok builder, keeping showType, recast and
 * actionParamDefine as untyped JSON objects.
 */
package com.drarenor.athena.agiledata.domain.screen;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.domain.sceneTrigger.Show;
import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class AgileDataSectionConfig {
    private String actionId;
    private String bkCode;
    private String bkName;
    private List<JSONObject> showType;
    private List<Show> show;
    private String appCode;
    private Map<String, MultiLanguageDTO> lang;
    private JSONObject recast;
    private JSONObject actionParamDefine;
}
