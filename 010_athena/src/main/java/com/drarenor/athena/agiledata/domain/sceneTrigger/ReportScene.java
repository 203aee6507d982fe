/*
 * Carries report scene data as a mutable bean with no logic of its own. Lombok's @Data generates
 * getters, setters, equals, hashCode and toString from all fields, and @Accessors(chain = true)
 * makes each setter return this, so several values can be set in one chained expression.
 */
package com.drarenor.athena.agiledata.domain.sceneTrigger;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.domain.classification.Classification;
import com.drarenor.athena.agiledata.domain.metric.BusinessType;
import com.drarenor.athena.agiledata.dto.Recommend;
import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ReportScene {

    private String code;

    private String status;

    private String label;

    private List<String> labels;

    private String actionId;

    private String appCode;

    private String appName;

    private String version;

    private String sceneTitle;

    private String description;

    private Map<String, MultiLanguageDTO> lang;

    private String viewType;

    private List<String> productLine;

    private String formula;

    private BusinessType businessType;
    private List<FieldSchema> fieldSchema;
    private Scene scene;
    private List<Show> show;
    /**
     * Entries are untyped fastjson objects, so their keys are not checked here and readers must
     * look them up by name.
     */
    private List<JSONObject> showType;

    private String targetId;

    private String targetName;

    private String templateCode;

    private String templateName;

    private List<JSONObject> incrementalPatch;

    private JSONObject recast;

    private List<String> intentions;

    private List<JSONObject> relatedIntention;

    private List<JSONObject> actionDimension;

    private JSONObject actionParamDefine;

    private Classification classification;

    private List<ActionRelation> actionRelation;

    private List<Recommend> questions;

    /**
     * Declared as Object, so any value can be stored here and readers must cast or test its type
     * before use.
     */
    private Object metrics;

    private Object entities;

    private Object modules;

}
